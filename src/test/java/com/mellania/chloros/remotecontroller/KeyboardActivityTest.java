/*
 * Drives KeyboardActivity's keys, dialogs and text field under Robolectric, and checks each line
 * the StandInServer receives over the app's socket. setUp connects through the menu's manual code
 * first, so every test starts with an open socket. tearDown clears MenuActivity's static state
 * before stopping the server. Keys are looked up by resource name at run time, and tap sends an
 * ACTION_DOWN and then an ACTION_UP at the origin. Expected lines are checked in the order sent.
 */
package com.mellania.chloros.remotecontroller;

import static com.mellania.chloros.remotecontroller.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pc.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class KeyboardActivityTest {
    private StandInServer server;
    private KeyboardActivity keyboard;

    @Before
    public void setUp() throws Exception {
        // The activity is built only after connected() returns, so lines sent by its keys reach a
        // socket that is already open.
        server = connected();
        keyboard = Robolectric.buildActivity(KeyboardActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // reset runs before stop so the client socket is closed and MenuActivity's static fields
        // are cleared; being static, they could otherwise carry a connected state into the next
        // test.
        reset();
        server.stop(1000);
    }

    private View v(int id) {
        return keyboard.findViewById(id);
    }

    private View key(String name) {
        // getIdentifier returns 0 when no id has this name, so a mistyped key such as "L26" yields
        // no view and the test fails where that view is used.
        return v(keyboard.getResources().getIdentifier(name, "id", keyboard.getPackageName()));
    }

    private String label(String name) {
        return ((Button) key(name)).getText().toString();
    }

    private void tap(View view) {
        press(view);
        release(view);
    }

    private void expect(String... lines) throws InterruptedException {
        // next returns "nothing" after five seconds with no line, so a missing send fails as an
        // expected line that was "nothing".
        for (String line : lines) assertEquals(line, next(server));
    }

    @Test
    public void sendSendsTheTypedTextOnceAndNothingWhenEmpty() throws Exception {
        EditText texter = (EditText) v(R.id.texter);
        texter.setText("hello, you");
        // Typing alone makes the warning visible; the first send must clear both the text and the
        // warning.
        assertEquals(View.VISIBLE, v(R.id.warning).getVisibility());
        v(R.id.buttonSend).performClick();
        assertEquals("", texter.getText().toString());
        assertEquals(View.INVISIBLE, v(R.id.warning).getVisibility());
        // This click is made with the field now empty, and the next expected line is the Esc
        // command, so this click must send nothing.
        v(R.id.buttonSend).performClick();
        tap(v(R.id.Esc));
        // The plaintext line keeps the comma typed inside the text.
        expect("plaintext,hello, you", "m,SP,esc");
    }

    @Test
    public void lettersShiftActsOnOneLetterAndCapsFlipsAll() throws Exception {
        press(key("L0"));
        // Shift acts on one letter only: the first L1 after it is sent as B with c, and the second
        // falls back to b with l.
        press(v(R.id.shift));
        press(key("L1"));
        press(key("L1"));
        press(v(R.id.caps));
        expect("m,L,a,l,English", "m,SP,sh", "m,L,B,c,English", "m,L,b,l,English", "m,SP,caps");
        // After caps, each label L0..L25 must be upper case; (char)('A' + i) gives the letter for
        // key i, e.g. i = 2 gives C.
        for (int i = 0; i < 26; i++) assertEquals(String.valueOf((char) ('A' + i)), label("L" + i));
    }

    @Test
    public void heldNumberRepeatsUntilReleased() throws Exception {
        press(key("n0"));
        expect("m,N,1");
        // The clock starts after the first line has arrived, so the measured time covers only the
        // two repeats.
        long start = System.currentTimeMillis();
        expect("m,N,1", "m,N,1");
        // Two repeats taking over 800 ms means the repeats arrive more than 400 ms apart on
        // average.
        assertEquals(true, System.currentTimeMillis() - start > 800);
        release(key("n0"));
        // The 150 ms pause lets a repeat already under way arrive before the queue is cleared; the
        // 400 ms that follow must then bring no line.
        Thread.sleep(150);
        server.received.clear();
        Thread.sleep(400);
        assertNull(server.received.poll());
    }

    @Test
    public void symbolsSendTheirLabelAndPagesWalkBothWays() throws Exception {
        tap(key("s4"));
        tap(key("s0"));
        expect("m,S,Comma", "m,S,`");
        // Five next taps move to a page where s0 shows < and s4 is hidden; one prev then shows the
        // page whose seven labels read #$%[]_*.
        for (int i = 0; i < 5; i++) tap(v(R.id.next));
        assertEquals("<", label("s0"));
        assertEquals(View.INVISIBLE, key("s4").getVisibility());
        tap(v(R.id.prev));
        assertEquals("#$%[]_*", String.join("", label("s0"), label("s1"), label("s2"), label("s3"),
                label("s4"), label("s5"), label("s6")));
        assertEquals(View.VISIBLE, key("s4").getVisibility());
        tap(key("s1"));
        // Four more prev taps return to the page whose s0 is `, the same label sent at the start.
        for (int i = 0; i < 4; i++) tap(v(R.id.prev));
        assertEquals("`", label("s0"));
        // s1 was tapped while the page read #$%[]_*, so $ is sent.
        expect("m,S,$");
    }

    @Test
    public void functionKeysSendTheirLabelAndF6SwitchesTheSet() throws Exception {
        tap(key("F0"));
        // The F6 taps send nothing themselves, since the expected list holds only the three sends
        // from F0, F0 and F5, in that order.
        tap(key("F6"));
        // After one switch, F5 reads F12; after the second switch, it reads F6 again.
        assertEquals("F12", label("F5"));
        tap(key("F0"));
        tap(key("F6"));
        assertEquals("F6", label("F5"));
        tap(key("F5"));
        expect("m,F,F1", "m,F,F7", "m,F,F6");
    }

    @Test
    public void specialKeysSendTheirCommands() throws Exception {
        int[] keys = {R.id.backspace, R.id.enter, R.id.space, R.id.ctrl, R.id.alt, R.id.win, R.id.Esc, R.id.Del,
                R.id.lang_switch};
        for (int id : keys) tap(v(id));
        expect("m,SP,bs", "m,SP,En", "m,SP,space", "m,SP,ctl", "m,SP,alt", "m,SP,wi", "m,SP,esc", "m,SP,del",
                "m,SP,lang_switch");
        // lang_switch is tapped last, so its lang toast is the latest one.
        assertEquals(keyboard.getString(R.string.lang), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreDialogHasShortcutsTouchpadButtonsAndScroll() throws Exception {
        v(R.id.moreButton).performClick();
        AlertDialog more = (AlertDialog) ShadowDialog.getLatestDialog();
        more.findViewById(R.id.p_keyboard).performClick();
        more.findViewById(R.id.cp_keyboard).performClick();
        more.findViewById(R.id.c_keyboard).performClick();
        // Cut was clicked last, so its toast is the latest one.
        assertEquals(keyboard.getString(R.string.cut), ShadowToast.getTextOfLatestToast());
        View pad = more.findViewById(R.id.embedded_touch);
        touch(pad, MotionEvent.ACTION_DOWN, 100, 200);
        touch(pad, MotionEvent.ACTION_MOVE, 112, 195);
        tap(more.findViewById(R.id.leftC));
        tap(more.findViewById(R.id.rightC));
        View scroll = more.findViewById(R.id.scroll2);
        touch(scroll, MotionEvent.ACTION_DOWN, 0, 100);
        touch(scroll, MotionEvent.ACTION_MOVE, 0, 90);
        touch(scroll, MotionEvent.ACTION_MOVE, 0, 95);
        // The pad move 100,200 to 112,195 gives 12,-5; this test stores no sensitivity, and 1.0 is
        // sent. leftC sends 1 then 2, and rightC sends 3 then 4. The scroll move from y 100 to 90
        // sends 6, and the move from 90 to 95 sends 5.
        expect("m,SP,paste", "m,SP,copy", "m,SP,cut", "12,-5,1.0", "bytes: 1", "bytes: 2", "bytes: 3", "bytes: 4",
                "bytes: 6", "bytes: 5");
    }

    @Test
    public void helpPowerAndNavigationKeys() throws Exception {
        v(R.id.helpButton).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(keyboard.getString(R.string.helptext), message.getText().toString());

        v(R.id.power_keyboard).performClick();
        AlertDialog power = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.poweroff, R.id.restart, R.id.sleep, R.id.logout}) {
            power.findViewById(id).performClick();
        }
        // The four power entries send 9 to 12 in the order they were clicked.
        expect("bytes: 9", "bytes: 10", "bytes: 11", "bytes: 12");

        int[] keys = {R.id.home_keyboard, R.id.options_keyboard, R.id.mouse_keyboard};
        Class<?>[] screens = {MenuActivity.class, OptionsActivity.class, MainActivity.class};
        for (int i = 0; i < 3; i++) {
            v(keys[i]).performClick();
            // started takes the next recorded intent, so checking after each click pairs each key
            // with the screen it opened.
            assertEquals(screens[i].getName(), started(keyboard));
        }
    }
}
