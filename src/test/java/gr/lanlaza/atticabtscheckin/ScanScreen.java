/*
 * Base class of the Robolectric tests. Before each test it starts a StandInServer on PORT, given
 * the stubs folder, and swaps AsyncTask's executor for a paused one; after each test it stops
 * both. Background work therefore waits until finishCall runs it, which lets tests act between a
 * scan and its reply.
 */
package gr.lanlaza.atticabtscheckin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToneGenerator;

import standin.StandInServer;

/** Test helper: the stand-in on settings.json's port, the app started from its launcher. */
public abstract class ScanScreen {

    /**
     * Must equal the port in the URL from settings.json, because the app reads its address from
     * there.
     */
    static final int PORT = 8089;
    StandInServer server;
    final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void startStandIn() throws Exception {
        server = new StandInServer(PORT, Paths.get("stubs"));
        // Routes AsyncTask work to the paused executor, so nothing runs until runAll.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void stopStandIn() {
        server.stop();
        executor.shutdown();
    }

    /** IntroActivity as the launcher starts it, then the scan screen it opens. */
    MainActivity startScanScreen() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Builds MainActivity from the very intent IntroActivity started, so its extras match the
        // running app.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
    }

    /** Runs the background call, onPostExecute and the delayed result handler. */
    void finishCall() {
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // The extra 300 ms of looper time releases the result handler, which the app posts with a
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** How long the last tone the app played lasts. */
    static int lastToneMillis() {
        List<ShadowToneGenerator.Tone> played = ShadowToneGenerator.getPlayedTones();
        // Throws IndexOutOfBoundsException if no tone has been played yet.
        return (int) played.get(played.size() - 1).duration().toMillis();
    }

    /** The details page the activity opened last, started as the app starts it. */
    TicketInfoActivity openedDetails(android.app.Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(TicketInfoActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(TicketInfoActivity.class, next).setup().get();
    }
}
