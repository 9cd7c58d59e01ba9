package com.mellania.chloros.remotecontroller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import pc.StandInServer;

/** Sets the device's Wi-Fi and the stored port, starts the stand-in PC and drives touches. */
final class TestSupport {
    private TestSupport() {
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A port where nothing listens on any address. */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Wi-Fi active with the given loopback address, and the port stored as the options screen does. */
    static void wifi(int lastOctet, int port) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, (byte) lastOctet}));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app().getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putInt("port", port).commit();
    }

    static StandInServer server(String host, int port) throws Exception {
        StandInServer server = new StandInServer(host, port);
        server.start();
        waitFor(() -> server.getPort() != 0 && canConnect(host, port));
        return server;
    }

    private static boolean canConnect(String host, int port) {
        try (java.net.Socket s = new java.net.Socket(host, port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The next line that the stand-in printed. */
    static String next(StandInServer server) throws InterruptedException {
        String line = server.received.poll(5, TimeUnit.SECONDS);
        return line == null ? "nothing" : line;
    }

    /** The class name of the screen that the app started next, or "nothing". */
    static String started(android.app.Activity activity) {
        android.content.Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? "nothing" : next.getComponent().getClassName();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void press(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 0, 0);
    }

    static void release(View view) {
        touch(view, MotionEvent.ACTION_UP, 0, 0);
    }

    /** Manual connection with code 242 116 117 119, that is 127.0.0.1, on the menu's switch. */
    static void connectManually(String... code) {
        String[] fields = code.length == 4 ? code : new String[]{"242", "116", "117", "119"};
        for (int i = 0; i < 4; i++) MenuActivity.Con_code[i].setText(fields[i]);
        MenuActivity.manual_connect.setChecked(true);
    }

    /** The stand-in on 127.0.0.1 with the app connected to it by the menu's manual code. */
    static StandInServer connected() throws Exception {
        int port = freePort();
        StandInServer server = server("127.0.0.1", port);
        wifi(1, port);
        org.robolectric.Robolectric.buildActivity(MenuActivity.class).setup();
        connectManually();
        waitFor(() -> MenuActivity.ws != null && MenuActivity.ws.isOpen());
        return server;
    }

    /** Drops the socket and the menu's static state left by a test. */
    static void reset() {
        if (MenuActivity.ws != null) MenuActivity.ws.close();
        MenuActivity.ws = null;
        MenuActivity.isConnected = false;
        MenuActivity.isManuallyConnected = false;
        MenuActivity.isSearching = false;
        MenuActivity.isSwitched = false;
        MenuActivity.backPressed = false;
    }
}
