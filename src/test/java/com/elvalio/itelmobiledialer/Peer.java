/*
 * A far-end user for tests. It registers with the stub switch over UDP, sends tab-separated text
 * datagrams and collects incoming ones. expect receives with a 5 ms timeout inside
 * AppHarness.waitFor, so the app's main looper keeps running between reads. Datagrams that do not
 * match stay in got for later expect calls.
 */
package com.elvalio.itelmobiledialer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubswitch.StubSwitch;

/** A far-end user for tests: a UDP client registered with the stub switch, speaking its wire protocol. */
public final class Peer {
    public final DatagramSocket socket = new DatagramSocket();
    private final InetSocketAddress switchAddress;
    private final List<String> got = new ArrayList<String>();

    public Peer(StubSwitch stub, String user) throws Exception {
        switchAddress = new InetSocketAddress("127.0.0.1", stub.port());
        // A short timeout keeps each receive brief, so waitFor's loop goes on idling the main
        // looper.
        socket.setSoTimeout(5);
        stub.addUser(user, "pw");
        send("REGISTER", user, "pw");
        // Blocks until the stub accepts the login, so the peer is registered before use.
        expect("REGISTERED");
    }

    public void send(String... fields) throws IOException {
        // Fields are joined with tabs, the separator of the switch's text protocol.
        byte[] data = String.join("\t", fields).getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, switchAddress));
    }

    /** Waits (running the app's main looper) for a datagram starting with start; returns and consumes it. */
    public String expect(String start) throws Exception {
        String[] found = new String[1];
        AppHarness.waitFor(() -> {
            try {
                DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
                socket.receive(packet);
                got.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            } catch (SocketTimeoutException e) {
                // nothing yet
            }
            // Scans everything buffered, so the last matching datagram wins when several match;
            // only that one is removed.
            for (String datagram : got)
                if (datagram.startsWith(start))
                    found[0] = datagram;
            return found[0] != null;
        });
        got.remove(found[0]);
        return found[0];
    }
}
