/*
 * Drives MainActivity's touchpad, scroll strip, mouse buttons, drag toggle, shortcuts, sensitivity
 * and power dialogs and navigation keys, and checks each line the StandInServer receives, in
 * order. setUp connects through the menu's manual code and stores a sensitivity of 1.5 before the
 * activity is built. A pointer move is sent as x delta, y delta and sensitivity. Other controls
 * are checked by the "bytes: N" lines the server prints for them.
 */
package com.mellania.chloros.remotecontroller;

import static com.mellania.chloros.remotecontroller.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pc.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StandInServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = connected();
        // The value is written before the activity is built, with commit, which returns only once
        // the write is done, so it is in place when the screen starts.
        app().getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putString("sen", "1.5").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        reset();
        server.stop(1000);
    }

    private View v(int id) {
        return main.findViewById(id);
    }

    /**
     * One DOWN then one MOVE; the send is the difference between the two points, e.g. 100,200 to
     * 112,197 gives 12,-3.
     */
    private void move(float x0, float y0, float x1, float y1) {
        touch(v(R.id.touch), MotionEvent.ACTION_DOWN, x0, y0);
        touch(v(R.id.touch), MotionEvent.ACTION_MOVE, x1, y1);
    }

    /**
     * The id of the drawable the view's current background was created from, used to tell the
     * pressed look from the normal one.
     */
    private int background(int id) {
        return shadowOf(v(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void touchpadMoveSendsDeltaAndStoredSensitivity() throws Exception {
        move(100, 200, 112, 197);
        assertEquals("12,-3,1.5", next(server));
    }

    @Test
    public void scrollStripSends6UpAnd5Down() throws Exception {
        touch(v(R.id.scroll), MotionEvent.ACTION_DOWN, 10, 100);
        touch(v(R.id.scroll), MotionEvent.ACTION_MOVE, 10, 90);
        // This move repeats y = 90, a change of zero, and 5 is expected right after 6, so it must
        // send no line.
        touch(v(R.id.scroll), MotionEvent.ACTION_MOVE, 10, 90);
        touch(v(R.id.scroll), MotionEvent.ACTION_MOVE, 10, 95);
        assertEquals("bytes: 6", next(server));
        // Upward from 100 to 90 gives 6, and downward from 90 to 95 gives 5.
        assertEquals("bytes: 5", next(server));
    }

    @Test
    public void mouseButtonsSendPressAndReleaseWithPressedLook() throws Exception {
        press(v(R.id.button1));
        assertEquals(R.drawable.mouse_button_pressed, background(R.id.button1));
        release(v(R.id.button1));
        assertEquals(R.drawable.mouse_button, background(R.id.button1));
        press(v(R.id.button2));
        release(v(R.id.button2));
        // Press and release each send a line: button1 gives 1 then 2, and button2 gives 3 then 4.
        assertEquals("bytes: 1", next(server));
        assertEquals("bytes: 2", next(server));
        assertEquals("bytes: 3", next(server));
        assertEquals("bytes: 4", next(server));
    }

    @Test
    public void dragTogglesAndButtonsScrollAndNavigationEndIt() throws Exception {
        press(v(R.id.drag));
        assertEquals(View.VISIBLE, v(R.id.dragText).getVisibility());
        press(v(R.id.drag));
        assertEquals(View.INVISIBLE, v(R.id.dragText).getVisibility());
        // Turning drag on sends 7, and turning it off sends 8.
        assertEquals("bytes: 7", next(server));
        assertEquals("bytes: 8", next(server));

        press(v(R.id.drag));
        // Pressing a mouse button while dragging ends the drag, so 8 is sent ahead of the button's
        // own 3.
        press(v(R.id.button2));
        assertEquals(View.INVISIBLE, v(R.id.dragText).getVisibility());
        press(v(R.id.drag));
        // A scroll touch also ends the drag and sends 8, as does the home key below.
        touch(v(R.id.scroll), MotionEvent.ACTION_DOWN, 0, 0);
        press(v(R.id.drag));
        release(v(R.id.home_main));
        // The lines run: drag on and off (7, 8), button2 ending a drag (7, 8, 3), the scroll
        // ending one (7, 8), and home ending one (7, 8). The first 7 and 8 were already read
        // above.
        for (String expected : new String[]{"7", "8", "3", "7", "8", "7", "8"}) {
            assertEquals("bytes: " + expected, next(server));
        }
    }

    @Test
    public void copyPasteAndCutSendTheirShortcutWithAToast() throws Exception {
        press(v(R.id.copy_main));
        // The Copy toast is checked before paste replaces it; Cut is the last toast.
        assertEquals("Copy", ShadowToast.getTextOfLatestToast());
        press(v(R.id.paste_main));
        press(v(R.id.cut_main));
        assertEquals("Cut", ShadowToast.getTextOfLatestToast());
        assertEquals("m,SP,copy", next(server));
        assertEquals("m,SP,paste", next(server));
        assertEquals("m,SP,cut", next(server));
    }

    private void chooseSensitivity(int step, int button) {
        press(v(R.id.speed));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = dialog.findViewById(R.id.seekSens);
        bar.setProgress(step);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called by hand
        // as a finished drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        dialog.getButton(button).performClick();
        // Idling runs the work the button click posted to the main looper before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sensitivityDialogOkAppliesTheStepAndCancelDropsIt() throws Exception {
        chooseSensitivity(3, DialogInterface.BUTTON_POSITIVE);
        move(0, 0, 2, 2);
        chooseSensitivity(4, DialogInterface.BUTTON_NEGATIVE);
        move(0, 0, 2, 2);
        // OK with step 3 sets 2.5 for the first move; Cancel with step 4 leaves 2.5 in place, so
        // both moves carry it.
        assertEquals("2,2,2.5", next(server));
        assertEquals("2,2,2.5", next(server));
    }

    @Test
    public void powerDialogSendsPoweroffRestartSleepAndLogout() throws Exception {
        press(v(R.id.power_main));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        int[] ids = {R.id.poweroff, R.id.restart, R.id.sleep, R.id.logout};
        for (int id : ids) press(dialog.findViewById(id));
        // The power entries send 9, 10, 11 and 12 in the order of ids.
        for (int b = 9; b <= 12; b++) assertEquals("bytes: " + b, next(server));
    }

    @Test
    public void navigationKeysOpenTheirScreensAndBackSends8() throws Exception {
        int[] keys = {R.id.home_main, R.id.options_main, R.id.keyboard_main};
        Class<?>[] screens = {MenuActivity.class, OptionsActivity.class, KeyboardActivity.class};
        for (int i = 0; i < 3; i++) {
            press(v(keys[i]));
            assertEquals(screens[i].getName(), started(main));
        }
        // Back sends 8 and finishes the screen.
        main.onBackPressed();
        assertEquals("bytes: 8", next(server));
        assertTrue(main.isFinishing());
    }
}
