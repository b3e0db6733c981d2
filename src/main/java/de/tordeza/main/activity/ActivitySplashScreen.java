/*
 * Passes the launch intent's data URI on to ActivityFragmentController and finishes at once, so
 * the splash screen never stays on the back stack.
 */
package de.tordeza.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivitySplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(null, getIntent().getData(), this, ActivityFragmentController.class));
        finish();
    }
}
