package com.mellania.chloros.remotecontroller;

import static com.mellania.chloros.remotecontroller.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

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
public class MenuActivityTest {
    private StandInServer server;
    private MenuActivity menu;

    @After
    public void tearDown() throws Exception {
        reset();
        // Tests that bind no server leave it null.
        if (server != null) server.stop(1000);
    }

    private void open() {
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    private void assertText(int expected) {
        assertEquals(menu.getString(expected), MenuActivity.text.getText().toString());
    }

    private void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the dialog button posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void withoutWifiConnectAndSwitchShowNotWifiAndTheReceiverReports() throws Exception {
        open();
        // No wifi call was made, so the active network is not Wi-Fi; connect must leave its
        // Connect label and show notwifi.
        press(MenuActivity.connect_button);
        assertText(R.string.notwifi);
        assertEquals(menu.getString(R.string.Connect), MenuActivity.connect_button.getText().toString());
        // Turning the switch on without Wi-Fi is refused: the switch is turned off again and
        // notwifi is shown.
        MenuActivity.manual_connect.setChecked(true);
        assertText(R.string.notwifi);
        assertFalse(MenuActivity.manual_connect.isChecked());

        // The same connectivity broadcast gives a notwifi toast before wifi(1, ...) and a wifion
        // toast after it.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(menu.getString(R.string.notwifi), ShadowToast.getTextOfLatestToast());
        wifi(1, 12345);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(menu.getString(R.string.wifion), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectFindsTheStandInOnTheWifiSubnetAndStartOpensTheTouchpad() throws Exception {
        int port = freePort();
        server = server("127.0.0.3", port);
        wifi(9, port);
        open();
        press(MenuActivity.connect_button);
        assertText(R.string.Searching);
        // While a search runs, the button reads Stop; it changes to Start once the host is found.
        assertEquals(menu.getString(R.string.Stop), MenuActivity.connect_button.getText().toString());
        waitFor(() -> MenuActivity.text.getText().toString().equals(menu.getString(R.string.Connected)));
        assertEquals(menu.getString(R.string.Start), MenuActivity.connect_button.getText().toString());
        waitFor(() -> MenuActivity.ws != null && MenuActivity.ws.isOpen());
        assertEquals("/127.0.0.3", MenuActivity.ws.getRemoteSocketAddress().getAddress().toString());

        release(MenuActivity.connect_button);
        // The release ends the earlier press; this new press, on the Start label, opens
        // MainActivity.
        press(MenuActivity.connect_button);
        assertEquals(MainActivity.class.getName(), started(menu));
    }

    @Test
    public void connectWithNoHostAnsweringShowsDeviceNotFound() throws Exception {
        // freePort closed its socket, so nothing listens on that port and every probe fails.
        wifi(9, freePort());
        open();
        press(MenuActivity.connect_button);
        waitFor(() -> MenuActivity.text.getText().toString().equals(menu.getString(R.string.Device_not_found)));
        assertEquals(menu.getString(R.string.Connect), MenuActivity.connect_button.getText().toString());
        // A failed search leaves no socket in ws.
        assertNull(MenuActivity.ws);
    }

    @Test
    public void connectWaitsForAHostAtTheTopOfTheSubnetThatAnswersLate() throws Exception {
        InetAddress top = InetAddress.getByName("127.0.0.254");
        List<Socket> queued = new ArrayList<>();
        // Backlog 1 on the top address of the range, so the listen queue fills after very few
        // connections.
        try (ServerSocket host = new ServerSocket(0, 1, top)) {
            // Connections that fill the host's listen queue until one times out, so that the
            // app's probe is answered only by its retry, about a second later.
            while (true) {
                Socket s = new Socket();
                queued.add(s);
                try {
                    s.connect(new InetSocketAddress(top, host.getLocalPort()), 200);
                } catch (SocketTimeoutException full) {
                    break;
                }
            }
            wifi(9, host.getLocalPort());
            open();
            press(MenuActivity.connect_button);
            // The app's first probe meets the full queue during this pause.
            Thread.sleep(900);
            // The last socket in the list is the one that timed out and was never queued, so only
            // size - 1 connections are accepted.
            for (int i = 1; i < queued.size(); i++) host.accept().close(); // frees the queue
            waitFor(() -> MenuActivity.text.getText().toString().equals(menu.getString(R.string.Connected)));
            assertEquals(menu.getString(R.string.Start), MenuActivity.connect_button.getText().toString());
        } finally {
            // Closes every client socket even if the test fails.
            for (Socket s : queued) s.close();
        }
    }

    @Test
    public void manualCodeConnectsToTheDecodedAddress() throws Exception {
        server = connected();
        // connected() does not return the menu it built, so the activity is taken from the context
        // of the static status view.
        menu = (MenuActivity) MenuActivity.text.getContext();
        assertEquals(menu.getString(R.string.Manual_code_isRight), MenuActivity.Mtext.getText().toString());
        assertText(R.string.Connected);
        assertEquals(menu.getString(R.string.Start), MenuActivity.connect_button.getText().toString());
        assertTrue(MenuActivity.manual_connect.isChecked());

        press(MenuActivity.connect_button);
        assertEquals(MainActivity.class.getName(), started(menu));
    }

    @Test
    public void manualCodeTooShortOrNotAnsweringIsRefused() throws Exception {
        wifi(1, freePort());
        open();
        // A two-character last field is refused as too short, and the switch is turned off.
        connectManually("242", "116", "117", "11");
        assertEquals(menu.getString(R.string.Conn_code_lenght_small), MenuActivity.Mtext.getText().toString());
        assertFalse(MenuActivity.manual_connect.isChecked());

        connectManually();
        assertEquals(menu.getString(R.string.Manual_code_isWrong), MenuActivity.Mtext.getText().toString());
        assertText(R.string.Welcome);
        assertFalse(MenuActivity.manual_connect.isChecked());
        assertNull(MenuActivity.ws);
    }

    @Test
    public void connectWithTheSwitchOnButUnconfirmedStartsNoManualCheck() throws Exception {
        int port = freePort();
        server = server("127.0.1.1", port);
        wifi(9, port);
        open();
        // With "24x" in a field, the switch stays on but no manual check runs.
        connectManually("24x", "116", "118", "119");
        assertTrue(MenuActivity.manual_connect.isChecked());
        MenuActivity.Con_code[0].setText("242");
        press(MenuActivity.connect_button);
        assertFalse(MenuActivity.manual_connect.isChecked());
        waitFor(() -> MenuActivity.text.getText().toString().equals(menu.getString(R.string.Device_not_found)));
        assertNull(MenuActivity.ws);
    }

    @Test
    public void mouseAndKeyboardNeedAConnectionAndOptionsOpens() throws Exception {
        int port = freePort();
        server = server("127.0.0.1", port);
        wifi(1, port);
        open();
        menu.findViewById(R.id.mouse_menu).performClick();
        // Before a connection, the mouse key only toasts, the keyboard key starts nothing, and b1
        // still opens the options.
        assertEquals("You need to connect first", ShadowToast.getTextOfLatestToast());
        menu.findViewById(R.id.keyboard_menu).performClick();
        assertEquals("nothing", started(menu));
        menu.findViewById(R.id.b1).performClick();
        assertEquals(OptionsActivity.class.getName(), started(menu));

        // After the manual connection, both keys open their screens.
        connectManually();
        menu.findViewById(R.id.mouse_menu).performClick();
        assertEquals(MainActivity.class.getName(), started(menu));
        menu.findViewById(R.id.keyboard_menu).performClick();
        assertEquals(KeyboardActivity.class.getName(), started(menu));
    }

    @Test
    public void rateOpensTheStorePageFallingBackToTheWebPage() {
        open();
        menu.findViewById(R.id.support_btn).performClick();
        clickPositive();
        // Robolectric records a started intent even when nothing resolves it, so the first attempt
        // shows the store link.
        Intent market = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.mellania.chloros.remotecontroller"), market.getData());

        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.mellania.chloros.remotecontroller"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web link gets a resolver. checkActivities(true) makes starting an unresolved
        // intent throw ActivityNotFoundException, so the store link fails and the web link is
        // started instead.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app()).checkActivities(true);
        menu.findViewById(R.id.support_btn).performClick();
        clickPositive();
        assertEquals(web.getData(), shadowOf(app()).getNextStartedActivity().getData());
    }

    @Test
    public void backAskedAndConfirmedGoesToTheHomeScreen() {
        open();
        menu.onBackPressed();
        clickPositive();
        // Confirming the back dialog starts the home screen by ACTION_MAIN with CATEGORY_HOME.
        Intent home = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void failedSendOnTheTouchpadResetsTheMenuAndReturnsToIt() throws Exception {
        server = connected();
        menu = (MenuActivity) MenuActivity.text.getContext();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The socket is closed from the server side, so the next send fails.
        server.stop(1000);
        waitFor(() -> MenuActivity.ws.isClosed());

        // The DOWN on button1 tries a send on the closed socket. The test expects the interrupt
        // toast, ws set to null, the Connect label, the switch off, and a return to MenuActivity.
        touch(main.findViewById(R.id.button1), MotionEvent.ACTION_DOWN, 0, 0);
        assertEquals(menu.getString(R.string.Conn_interrupt), ShadowToast.getTextOfLatestToast());
        assertNull(MenuActivity.ws);
        assertEquals(menu.getString(R.string.Connect), MenuActivity.connect_button.getText().toString());
        assertFalse(MenuActivity.manual_connect.isChecked());
        assertEquals(MenuActivity.class.getName(), started(main));
    }
}
