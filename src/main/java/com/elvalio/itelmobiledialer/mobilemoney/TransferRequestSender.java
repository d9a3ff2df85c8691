/*
 * Builds one request line: the request name, a tab before each URL-encoded field, and a closing
 * newline. The line is sent as UTF-8 bytes in one write. On an IOException the shared connection
 * is closed.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import java.io.IOException;
import java.net.Socket;
import java.net.URLEncoder;

/**
 * Writes one request line: the request and its URL-encoded fields, tab-separated.
 */
final class TransferRequestSender {
    static void send(Socket socket, String request, String[] data) {
        StringBuilder line = new StringBuilder(request);
        try {
            // Encoding keeps field contents from breaking the line: "a b\tc" is sent as "a+b%09c".
            for (String field : data)
                line.append('\t').append(URLEncoder.encode(field, "UTF-8"));
            socket.getOutputStream().write(line.append('\n').toString().getBytes("UTF-8"));
        } catch (IOException e) {
            // the reader sees the closed socket and reports it
            MoneyTransferActivity.connection.close();
        }
    }
}
