/*
 * Routes every start by one boolean extra. Without EXIT it starts MainActivity and stays in the
 * back stack beneath it; with EXIT it finishes before showing anything.
 */
package gr.lanlaza.atticabtscheckin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher. Opens the scan screen; reached again with the extra EXIT true (the scan screen's
 * Back dialog), it finishes and so closes the app.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            // Without this return, a finishing activity would still start the scan screen again.
            return;
        }
        startActivity(new Intent(this, MainActivity.class));
    }
}
