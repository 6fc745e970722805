/*
 * Checks the app's start path. IntroActivity must start MainActivity, whose labels, two tabs, port
 * and route text come from settings.json. An intent with EXIT true must make IntroActivity finish.
 */
package gr.lanlaza.atticabtscheckin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher opens the scan screen with the settings' labels, the two tabs and the route. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void introOpensScanScreenWithLabelsTabsAndSelectedRoute() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        // getNextStartedActivity returns the intent IntroActivity passed to startActivity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Select scan mode", ((TextView) main.findViewById(R.id.selectCheckMode)).getText().toString());
        TabLayout tabs = main.findViewById(R.id.simpleTabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Quick scan", tabs.getTabAt(0).getText().toString());
        assertEquals("Scan info", tabs.getTabAt(1).getText().toString());
        // These expected strings follow settings.json in res/raw; changing that file changes what
        // must be asserted here.
        assertEquals("Check-in port : Piraeus", main.checkinPort.getText().toString());
        assertEquals("PIR Vessel A Piraeus - Aegina 07:30", main.routeDetails.getText().toString());
    }

    @Test
    public void introWithExitFinishes() {
        // The intent has no component; buildActivity still creates IntroActivity from it.
        Intent exit = new Intent().putExtra("EXIT", true);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, exit).setup().get();
        assertTrue(intro.isFinishing());
    }
}
