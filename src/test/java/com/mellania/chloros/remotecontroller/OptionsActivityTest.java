/*
 * Checks that OptionsActivity stores its sensitivity step and port in the Options preferences and
 * that other screens use them, along with its help, rate and navigation keys. Each setting is read
 * back both from the preferences and through its effect: a touchpad move carrying the stored
 * sensitivity, and a menu search reaching the stored port. tearDown clears MenuActivity's static
 * state and stops any server.
 */
package com.mellania.chloros.remotecontroller;

import static com.mellania.chloros.remotecontroller.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pc.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {
    private StandInServer server;

    @After
    public void tearDown() throws Exception {
        reset();
        if (server != null) server.stop(1000);
    }

    private OptionsActivity open() {
        return Robolectric.buildActivity(OptionsActivity.class).setup().get();
    }

    private SharedPreferences prefs() {
        return app().getSharedPreferences("Options", Context.MODE_PRIVATE);
    }

    @Test
    public void sensitivityStepIsStoredAndUsedByTheTouchpad() throws Exception {
        server = connected();
        SeekBar bar = open().findViewById(R.id.Bar);
        bar.setProgress(3);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called by hand
        // to store the step.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // Step 3 is stored as the string 2.5.
        assertEquals("2.5", prefs().getString("sen", null));
        // A newly built screen shows the stored step again.
        assertEquals(3, ((SeekBar) open().findViewById(R.id.Bar)).getProgress());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        touch(main.findViewById(R.id.touch), MotionEvent.ACTION_DOWN, 0, 0);
        touch(main.findViewById(R.id.touch), MotionEvent.ACTION_MOVE, 1, 0);
        // The move 0,0 to 1,0 gives 1,0, followed by the stored 2.5.
        assertEquals("1,0,2.5", next(server));
    }

    @Test
    public void portIsStoredCappedAndUsedByTheMenuOpenedFromHome() throws Exception {
        wifi(1, 12345);
        OptionsActivity options = open();
        EditText port = options.findViewById(R.id.port_text);
        port.setText("70000");
        // 70000 is above the top TCP port, so both the field and the stored int become 65535.
        assertEquals("65535", port.getText().toString());
        assertEquals(65535, prefs().getInt("port", 0));

        int free = freePort();
        server = server("127.0.0.1", free);
        // Each text change is stored as it happens, with no save step.
        port.setText(String.valueOf(free));
        assertEquals(free, prefs().getInt("port", 0));
        options.findViewById(R.id.home_options).performClick();
        Intent home = shadowOf(options).getNextStartedActivity();
        // The menu is built from the intent the home key started.
        Robolectric.buildActivity(MenuActivity.class, home).setup();
        press(MenuActivity.connect_button);
        waitFor(() -> MenuActivity.ws != null && MenuActivity.ws.isOpen());
        // The search reaches the port taken from the preferences.
        assertEquals(free, MenuActivity.ws.getRemoteSocketAddress().getPort());
    }

    @Test
    public void helpRateAndNavigationKeys() throws Exception {
        OptionsActivity options = open();
        options.findViewById(R.id.porthelp).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(options.getString(R.string.porthelp), message.getText().toString());

        options.findViewById(R.id.heart).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive rate button starts the store link.
        assertEquals(Uri.parse("market://details?id=com.mellania.chloros.remotecontroller"),
                shadowOf(app()).getNextStartedActivity().getData());

        options.findViewById(R.id.keyboard_options).performClick();
        // Before a connection, the keyboard key only toasts and the mouse key starts nothing.
        assertEquals("You need to connect first", ShadowToast.getTextOfLatestToast());
        options.findViewById(R.id.mouse_options).performClick();
        assertEquals("nothing", started(options));

        server = connected();
        // The same screen, built before the connection, opens both screens once connected, so the
        // check happens at click time.
        options.findViewById(R.id.keyboard_options).performClick();
        assertEquals(KeyboardActivity.class.getName(), started(options));
        options.findViewById(R.id.mouse_options).performClick();
        assertEquals(MainActivity.class.getName(), started(options));
    }
}
