// Stand-in for the operator's money-transfer server (see the class comment).
package stubswitch;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the operator's money-transfer server, which can't be had here: TCP on loopback, one request line
 * and one answer line at a time, fields tab-separated and URL-encoded. On connect it sends `ACCOUNT currency`;
 * `COUNTRIES` → `COUNTRIES code name ...`; `QUOTE country account type number amount notify` →
 * `QUOTE total smsCost message` or `FAIL reason`; `TRANSFER` with the same fields + user password →
 * `RESULT text` (the password is checked against the switch's users).
 */
final class MoneyServer implements Closeable {
    /** Dialling code, name and fee (share of the amount) of each country served. */
    private static final String[][] RATES = { { "233", "Ghana", "0.02" }, { "254", "Kenya", "0.025" },
            { "234", "Nigeria", "0.03" }, { "256", "Uganda", "0.015" } };
    /**
     * Fee shares, SMS cost and currency are fixed here: a QUOTE of 100 to 254 with a notify number
     * totals 100 + 2.50 + 0.05 = 102.55, with smsCost 0.05.
     */
    private static final double SMS_COST = 0.05;
    private static final String CURRENCY = "USD";
    private final StubSwitch stub;
    private final ServerSocket server;
    private final List<Socket> clients = new ArrayList<Socket>();
    private int transfers;

    /** Starts serving and adds itself to the switch's servers and money_port flag. */
    MoneyServer(StubSwitch stub, InetAddress loopback) throws IOException {
        this.stub = stub;
        server = new ServerSocket(0, 50, loopback);
        stub.servers.add(this);
        stub.flags().put("money_port", "" + server.getLocalPort());
        thread(() -> {
            while (true) {
                Socket client = server.accept();
                synchronized (clients) {
                    clients.add(client);
                }
                thread(() -> serve(client));
            }
        });
    }

    private static void thread(StubSwitch.Step step) {
        Thread thread = new Thread(() -> {
            try {
                step.run();
            } catch (IOException e) {
                // closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        PrintWriter out = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8), true);
        out.println("ACCOUNT\t" + CURRENCY);
        for (String line; (line = in.readLine()) != null;) {
            String[] fields = line.split("\t", -1);
            for (int i = 1; i < fields.length; i++)
                fields[i] = URLDecoder.decode(fields[i], "UTF-8");
            out.println(String.join("\t", answer(fields)));
        }
        client.close();
    }

    private synchronized String[] answer(String[] fields) throws IOException {
        if (fields[0].equals("COUNTRIES")) {
            List<String> reply = new ArrayList<String>();
            reply.add("COUNTRIES");
            for (String[] country : RATES) {
                reply.add(country[0]);
                reply.add(enc(country[1]));
            }
            return reply.toArray(new String[0]);
        }
        // Once the request type is known, an error answers FAIL to QUOTE but RESULT to TRANSFER,
        // so a failed transfer comes back as result text.
        String fail = fields[0].equals("TRANSFER") ? "RESULT" : "FAIL";
        if (!fields[0].equals("QUOTE") && !fields[0].equals("TRANSFER"))
            return new String[] { "FAIL", enc("unknown request") };
        String[] rate = null;
        for (String[] country : RATES)
            if (country[0].equals(fields[1]))
                rate = country;
        if (rate == null)
            return new String[] { fail, enc("country not served") };
        double amount;
        try {
            amount = Double.parseDouble(fields[5]);
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0)
            return new String[] { fail, enc("invalid amount") };
        double fee = amount * Double.parseDouble(rate[2]), sms = fields[6].isEmpty() ? 0 : SMS_COST;
        String total = fmt(amount + fee + sms);
        if (fields[0].equals("QUOTE"))
            return new String[] { "QUOTE", total, fmt(sms), enc(String.format("Send %s %s to %s in %s (%s, %s), fee %s %s?",
                    fmt(amount), CURRENCY, fields[4], rate[1], fields[2], fields[3], fmt(fee), CURRENCY)) };
        if (!stub.auth(fields[7], fields[8]))
            return new String[] { fail, enc("invalid user or password") };
        // transfers counts only transfers that pass every check, and answer is synchronized, so
        // two clients never get the same number; no balance is charged here.
        return new String[] { "RESULT", enc(String.format("Transfer %d done: %s %s to %s in %s, total %s %s%s", ++transfers,
                fmt(amount), CURRENCY, fields[4], rate[1], total, CURRENCY, sms > 0 ? ", SMS notice to " + fields[6] : "")) };
    }

    private static String fmt(double d) {
        return String.format(Locale.US, "%.2f", d);
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    public void close() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket client : clients)
                client.close();
        }
    }
}
