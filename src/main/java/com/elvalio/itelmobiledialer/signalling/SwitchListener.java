/*
 * Runs on its own thread, blocking on the provider's datagram socket. It passes each packet's
 * UTF-8 text, split on tabs into fields, to SIPProvider.handle, and it does this until the socket
 * is closed.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;

/** Reads the switch's datagrams until the socket closes and hands each to its provider. */
final class SwitchListener implements Runnable {
    final SIPProvider provider;

    SwitchListener(SIPProvider provider) {
        this.provider = provider;
    }

    public void run() {
        while (!provider.socket.isClosed()) {
            // 64 KiB holds any UDP datagram, so no packet is cut short.
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            try {
                provider.socket.receive(packet);
                // The -1 limit keeps trailing empty fields, so field positions stay fixed.
                provider.handle(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\t", -1));
            } catch (Exception e) {
                Log.e("SIPProvider", "receive", e);
            }
        }
    }
}
