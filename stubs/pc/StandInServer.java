/*
 * Stand-in for the PC program that the app remotely controls; the real one is not part of this project.
 * It only listens on a loopback address and prints every message that the phone sends: a text message
 * as it comes, a binary one as its byte values ("bytes: 1"). It moves no real mouse and answers nothing.
 * Start: mvn -q test-compile exec:java -Dexec.args=12345  (the port; 12345 when left out)
 */
package pc;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class StandInServer extends WebSocketServer {
    /** Every line printed for a received message, in the order received. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    public StandInServer(String host, int port) {
        super(new InetSocketAddress(host, port));
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        StandInServer server = new StandInServer("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 12345);
        server.start();
    }

    private void print(String line) {
        received.add(line);
        System.out.println(line);
    }

    @Override
    public void onStart() {
        System.out.println("listening on ws://" + getAddress().getHostString() + ":" + getPort());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("phone connected from " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        print(message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        StringBuilder line = new StringBuilder("bytes:");
        while (message.hasRemaining()) line.append(' ').append(message.get());
        print(line.toString());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("phone disconnected");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error: " + ex);
    }
}
