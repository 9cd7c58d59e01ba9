/*
 * Websocket client for the device the scanner found; constructing it starts connecting, incoming
 * text is printed, and close and error events are only logged.
 */
package com.mellania.chloros.remotecontroller;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class webSocketClient extends WebSocketClient {

    webSocketClient(URI serverUri) {
        super(serverUri);
        // A timeout of 0 turns off the library's lost-connection ping check, so an idle link is
        // not dropped.
        setConnectionLostTimeout(0);
        this.connect();
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {

    }

    @Override
    public void onMessage(String message) {
        System.out.println(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        System.out.println("Connection closed by " + ( remote ? "remote peer" : "us" ) + " Code: " +code + " Reason: "+ reason);
    }

    @Override
    public void onError(Exception ex) {
        ex.printStackTrace();
    }
}
