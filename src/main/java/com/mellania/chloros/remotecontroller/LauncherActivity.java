/*
 * Shows a portrait, untitled launcher layout and then immediately starts MenuActivity, without
 * waiting for any input.
 */
package com.mellania.chloros.remotecontroller;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    	// requestWindowFeature has to run before setContentView, otherwise Android throws when the
    	// title feature is requested after content is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_launcher);
        Intent i = new Intent(this, MenuActivity.class);
        startActivity(i);
    }
}
