/*
 * Builds the one MainClass the whole process shares. onCreate first relaxes StrictMode, then Gson
 * fills MainClass from the raw settings resource, and activities read it through getMain. If the
 * resource cannot be read, the app stops with IllegalStateException.
 */
package gr.lanlaza.atticabtscheckin;

import android.app.Application;
import android.os.StrictMode;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The application: loads res/raw/settings.json once at start into the one MainClass that every
 * screen reads.
 */
public class CHECKIN extends Application {

    private MainClass main;

    @Override
    public void onCreate() {
        super.onCreate();
        // The scan screen fetches Greek declarations on the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        try (Reader reader = new InputStreamReader(getResources().openRawResource(R.raw.settings), "UTF-8")) {
            // Gson sets only the non-transient fields named in the JSON. The transient fields keep
            // their initializers, so selectedTrip starts null and lastCheckinMillis starts at 0.
            main = new Gson().fromJson(reader, MainClass.class);
        } catch (IOException e) {
            throw new IllegalStateException("settings.json cannot be read", e);
        }
    }

    public MainClass getMain() {
        return main;
    }
}
