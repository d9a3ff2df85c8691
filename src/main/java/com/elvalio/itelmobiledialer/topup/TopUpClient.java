/*
 * Redeems a top-up voucher. start spawns a thread that opens a TCP connection to the top-up
 * server, sends one TOPUP line with the user's credentials and the voucher stored in the
 * MobileDialer preferences, and reads one line back. Whatever comes of it is shown as a toast on
 * the main thread: the answer, the I/O error text or a connection-closed message.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Sends the voucher in the settings to the top-up server and shows its answer (new balance or error). */
public final class TopUpClient implements Runnable {
    final String user, password, host;
    final int port;

    private TopUpClient(String user, String password, String host, int port) {
        this.user = user;
        this.password = password;
        this.host = host;
        this.port = port;
    }

    public static void start(String user, String password, String host, int port) {
        // Network I/O is not allowed on Android's main thread, so each request runs on a new
        // thread.
        new Thread(new TopUpClient(user, password, host, port)).start();
    }

    public void run() {
        // SIPProvider's service serves as the context for the preferences, the strings and the
        // toast.
        final Context context = SIPProvider.getInstance().service;
        String voucher = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("voucher", "");
        String answer;
        try (Socket socket = new Socket(host, port)) {
            OutputStream out = socket.getOutputStream();
            out.write(("TOPUP " + user + " " + password + " " + voucher + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Only the first line is read; readLine returns null when the server closes without
            // sending one.
            answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } catch (IOException e) {
            Log.e("TopUpClient", "top-up", e);
            answer = e.getMessage();
        }
        // A null answer becomes the connection-closed alert; this covers a closed connection and
        // also an exception that has no message.
        final String text = answer != null ? answer : context.getString(R.string.connection_closed_alert);
        // Toasts must be shown from a looper thread, so the text is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }
}
