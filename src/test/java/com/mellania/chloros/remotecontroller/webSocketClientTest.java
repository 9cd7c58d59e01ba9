package com.mellania.chloros.remotecontroller;

import static com.mellania.chloros.remotecontroller.TestSupport.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pc.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class webSocketClientTest {
    /**
     * Keeps the real standard output so tearDown can put it back after a test swaps it out.
     */
    private final PrintStream out = System.out;

    @After
    public void tearDown() {
        System.setOut(out);
        reset();
    }

    @Test
    public void printsServerTextAndWhoClosed() throws Exception {
        StandInServer server = connected();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        server.broadcast("hello phone");
        // Text arrives on another thread, so the check goes through waitFor rather than being read
        // once.
        waitFor(() -> printed.toString().contains("hello phone\n"));
        server.stop(1000);
        // 1001 is the WebSocket "going away" close code.
        waitFor(() -> printed.toString().contains("Connection closed by remote peer Code: 1001 Reason: "));
    }
}
