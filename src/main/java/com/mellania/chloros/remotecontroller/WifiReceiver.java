/*
 * Tests whether the active network is Wi-Fi, both on demand through isConn and on connectivity
 * broadcasts through onReceive. When it is not Wi-Fi, both of MenuActivity's connection modes are
 * reset and the not-Wi-Fi message is shown. The conn field holds the latest result. Both paths
 * write to MenuActivity's static views, so MenuActivity must have been created first.
 */
package com.mellania.chloros.remotecontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.widget.Toast;

import java.util.Objects;

public class WifiReceiver extends BroadcastReceiver {
    boolean conn = false;

    public boolean isConn(Context context) {

        try {
            // This permits every operation on the calling thread from here on.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            ConnectivityManager connectivityManager = (ConnectivityManager) Objects.requireNonNull(context.getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // No active network counts as not being on Wi-Fi
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                conn = true;
            } else {
                // backPressed stops the switch uncheck inside the reset from starting a manual
                // code check.
                MenuActivity.backPressed = true;
                MenuActivity.ResetAutoC();
                MenuActivity.ResetManC(false);
                MenuActivity.backPressed = false;
                MenuActivity.text.setTextColor(Color.parseColor("#FF0000"));
                MenuActivity.text.setText(R.string.notwifi);
                conn = false;
            }
            if (!conn) {
                MenuActivity.backPressed = true;
                MenuActivity.ResetAutoC();
                MenuActivity.ResetManC(false);
                MenuActivity.backPressed = false;
                conn = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If an exception occurs before conn is assigned, this returns whatever conn held from the
        // previous call.
        return conn;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            ConnectivityManager connectivityManager = (ConnectivityManager) Objects.requireNonNull(context.getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                Toast.makeText(context, R.string.wifion, Toast.LENGTH_LONG).show();
                conn = true;
            } else {
                // A broadcast without active Wi-Fi clears both connection modes, the same way
                // isConn does.
                MenuActivity.backPressed = true;
                MenuActivity.ResetAutoC();
                MenuActivity.ResetManC(false);
                MenuActivity.backPressed = false;
                MenuActivity.text.setTextColor(Color.parseColor("#FF0000"));
                MenuActivity.text.setText(R.string.notwifi);
                conn = false;
                Toast.makeText(context, R.string.notwifi, Toast.LENGTH_LONG).show();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
