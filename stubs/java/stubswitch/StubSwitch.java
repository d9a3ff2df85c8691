// Stand-in for the operator's VoIP switch and its SMS, top-up and picture/file servers (see the class comment).
package stubswitch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the operator's VoIP switch and its servers, which can't be had here: the switch's UDP
 * signalling (users, registration, balance, rates, calls, chat messages, presence, groups, signup with PIN,
 * feature flags), its UDP media relay, the UDP SMS server, the TCP top-up server and the HTTP picture/file
 * store, all on loopback, speaking the tab-separated text protocol of the app's SIPProvider. Users,
 * balances, presence, groups and offline messages live in memory.
 */
public final class StubSwitch {
    /** A chat group. */
    static final class Group {
        String name;
        String admin;
        final Set<String> members = new LinkedHashSet<String>();
    }

    /** A call between two registered users and the media addresses of both. */
    static final class Call {
        String id, from, to;
        long answered;
        SocketAddress fromMedia, toMedia;
    }

    /** One step of a server loop. */
    interface Step {
        void run() throws IOException;
    }

    private final int wantedPort;
    private final Map<String, String> flags = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, Double> balances = new HashMap<String, Double>();
    private final Map<String, Double> vouchers = new HashMap<String, Double>();
    private final Map<String, InetSocketAddress> online = new HashMap<String, InetSocketAddress>();
    private final Map<String, String[]> presence = new HashMap<String, String[]>();
    private final Map<String, String> picHashes = new HashMap<String, String>();
    private final Map<String, byte[]> pics = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, List<String[]>> offline = new HashMap<String, List<String[]>>();
    private final Map<String, Group> groups = new HashMap<String, Group>();
    private final Map<String, Call> calls = new HashMap<String, Call>();
    private final Map<SocketAddress, Call> media = new HashMap<SocketAddress, Call>();
    private final Map<String, String> pins = new HashMap<String, String>();
    /** Everything close() shuts; a server started with the switch adds itself here. */
    final List<Closeable> servers = new ArrayList<Closeable>();
    private final Random random = new Random();
    private DatagramSocket sig, rtp, sms;
    private int groupSeq;
    private volatile boolean closed;

    public StubSwitch(int port) {
        wantedPort = port;
        String[] defaults = { "VOIP", "1", "CALLTHROUGH", "0", "IM", "1", "FILE_TRANSFER", "1", "AUTO_PROVISION", "1",
                "signup", "", "operator", "Stub operator", "website", "", "codec", "0", "rate", "880:0.05,1:0.02,:0.10" };
        for (int i = 0; i < defaults.length; i += 2)
            flags.put(defaults[i], defaults[i + 1]);
    }

    public static void main(String[] args) throws Exception {
        StubSwitch s = new StubSwitch(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        for (int i = 1; i < args.length; i++) {
            String[] u = args[i].split(":");
            s.addUser(u[0], u[1]);
        }
        System.out.println("stub switch on " + s.port() + " " + s.flags());
        Thread.currentThread().join();
    }

    public StubSwitch start() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        sig = new DatagramSocket(wantedPort, lo);
        rtp = new DatagramSocket(0, lo);
        sms = new DatagramSocket(0, lo);
        final ServerSocket topup = new ServerSocket(0, 50, lo);
        final HttpServer http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        http.createContext("/pics/", ex -> store(ex, pics));
        http.createContext("/files/", ex -> store(ex, files));
        http.start();
        servers.addAll(Arrays.<Closeable>asList(sig, rtp, sms, topup, () -> http.stop(0)));
        flags.put("sms_port", "" + sms.getLocalPort());
        flags.put("topup_port", "" + topup.getLocalPort());
        flags.put("http_port", "" + http.getAddress().getPort());
        // Money-transfer server: its own class in this package, started on this line; it adds itself to servers and sets money_port.
        new MoneyServer(this, lo);
        loop(() -> {
            DatagramPacket p = receive(sig);
            handle(text(p).split("\t", -1), (InetSocketAddress) p.getSocketAddress());
        });
        loop(() -> relay(receive(rtp)));
        loop(() -> {
            DatagramPacket p = receive(sms);
            send(sms, p.getSocketAddress(), sms(text(p).split("\t", -1)));
        });
        loop(() -> {
            try (Socket s = topup.accept()) {
                String[] f = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))
                        .readLine().split(" ", -1);
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                out.println(topUp(f[1], f[2], f[3]));
            }
        });
        return this;
    }

    /** The signalling port. */
    public int port() {
        return sig.getLocalPort();
    }

    public synchronized void addUser(String user, String password) {
        passwords.put(user, password);
        if (!balances.containsKey(user))
            balances.put(user, 0.0);
    }

    public synchronized void balance(String user, double value) {
        balances.put(user, value);
    }

    public synchronized double balance(String user) {
        Double b = balances.get(user);
        return b == null ? 0 : b;
    }

    /** A top-up voucher worth amount, good for one top-up. */
    public synchronized void voucher(String code, double amount) {
        vouchers.put(code, amount);
    }

    /** The feature flags and server ports sent in STUN_OK; tests may change them. */
    public Map<String, String> flags() {
        return flags;
    }

    public synchronized boolean auth(String user, String password) {
        return password.equals(passwords.get(user));
    }

    public void close() throws IOException {
        closed = true;
        for (Closeable c : servers)
            c.close();
    }

    /** Runs step over and over on a daemon thread until the servers close. */
    private void loop(final Step step) {
        Thread t = new Thread(() -> {
            while (!closed) {
                try {
                    step.run();
                } catch (IOException | RuntimeException e) {
                    if (!closed)
                        e.printStackTrace();
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static DatagramPacket receive(DatagramSocket s) throws IOException {
        DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
        s.receive(p);
        return p;
    }

    private static String text(DatagramPacket p) {
        return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
    }

    private static void send(DatagramSocket s, SocketAddress to, String... fields) throws IOException {
        byte[] b = String.join("\t", fields).getBytes(StandardCharsets.UTF_8);
        s.send(new DatagramPacket(b, b.length, to));
    }

    private void sendTo(String user, String... fields) throws IOException {
        InetSocketAddress a = online.get(user);
        if (a != null)
            send(sig, a, fields);
    }

    private static String fmt(double d) {
        return String.format(Locale.US, "%.2f", d);
    }

    private static String enc(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** The rate of the longest prefix of number in the "rate" flag's prefix:rate pairs ("" matches every number). */
    private double rate(String number) {
        String best = null;
        double rate = 0;
        for (String pair : flags.get("rate").split(",")) {
            String[] p = pair.split(":");
            if (number.startsWith(p[0]) && (best == null || p[0].length() > best.length())) {
                best = p[0];
                rate = Double.parseDouble(p[1]);
            }
        }
        return rate;
    }

    private synchronized void handle(String[] f, InetSocketAddress from) throws IOException {
        Call c = calls.get(f.length > 1 ? f[1] : "");
        Group g = groups.get(f.length > 1 ? f[1] : "");
        switch (f[0]) {
        case "STUN":
            List<String> out = new ArrayList<String>(Collections.singletonList("STUN_OK"));
            synchronized (flags) {
                for (Map.Entry<String, String> e : flags.entrySet())
                    out.add(e.getKey() + "=" + (e.getKey().matches("operator|website") ? enc(e.getValue()) : e.getValue()));
            }
            send(sig, from, out.toArray(new String[0]));
            break;
        case "REGISTER":
            if (!auth(f[1], f[2])) {
                send(sig, from, "UNAUTHORIZED");
                break;
            }
            online.put(f[1], from);
            send(sig, from, "REGISTERED", fmt(balance(f[1])), "" + rtp.getLocalPort());
            deliverOffline(f[1], from);
            for (Map.Entry<String, String[]> e : presence.entrySet())
                if (!e.getKey().equals(f[1]))
                    send(sig, from, "PRESENCE", e.getKey(), e.getValue()[0], e.getValue()[1], picHash(e.getKey()));
            break;
        case "UNREGISTER":
            online.remove(f[1]);
            break;
        case "SIGNOUT":
            publish(f[1], "0", "");
            online.remove(f[1]);
            break;
        case "KEEPALIVE":
        case "BALANCE":
            send(sig, from, "BALANCE", fmt(balance(f[1])));
            break;
        case "RATE":
            send(sig, from, "RATE", f[2], fmt(rate(f[2])), "" + (int) (balance(f[1]) / rate(f[2])));
            break;
        case "INVITE":
            invite(f, from);
            break;
        case "ANSWER":
            c.answered = System.currentTimeMillis();
            toOther(c, from, "ANSWERED", c.id);
            break;
        case "REJECT":
        case "BYE":
            endCall(c, from);
            break;
        case "DTMF":
            toOther(c, from, "DTMF", c.id, f[2]);
            break;
        case "MSG":
            message(f, from);
            break;
        case "PUBLISH":
            publish(f[1], f[2], f[3]);
            break;
        case "UNPUBLISH":
            publish(f[1], "0", "");
            break;
        case "GROUP_CREATE":
            g = new Group();
            String id = "" + ++groupSeq;
            g.name = f[3];
            g.admin = f[2];
            g.members.add(f[2]);
            g.members.addAll(Arrays.asList(f[4].split(",")));
            groups.put(id, g);
            for (String m : g.members)
                sendTo(m, "GROUP_CREATED", f[2], id, g.name, members(g), m.equals(g.admin) ? "1" : "0");
            break;
        case "GROUP_RENAME":
            g.name = f[3];
            toGroup(g, "GROUP_NAME", f[1], f[2], f[3]);
            break;
        case "GROUP_ADD":
            g.members.addAll(Arrays.asList(f[3].split(",")));
            toGroup(g, "GROUP_MEMBERS", f[1], f[2], "+" + f[3]);
            break;
        case "GROUP_REMOVE":
            toGroup(g, "GROUP_MEMBERS", f[1], f[2], "-" + f[3]);
            g.members.remove(f[3]);
            break;
        case "GROUP_LEAVE":
            toGroup(g, "GROUP_LEFT", f[1], f[2]);
            g.members.remove(f[2]);
            break;
        case "GROUP_INFO":
        case "SUBSCRIBE_GROUP":
            send(sig, from, "GROUP_INFO", f[1], g.name, members(g), g.admin);
            break;
        case "SIGNUP":
            String pin = String.format(Locale.US, "%04d", random.nextInt(10000));
            pins.put(f[1], pin);
            send(sig, from, "PIN", f[1], pin);
            break;
        case "VERIFY":
            // an empty number is no user: refused where the app's PIN check listens for the answer
            if (!f[1].isEmpty() && f[2].equals(pins.get(f[1]))) {
                pins.remove(f[1]);
                addUser(f[1], f[2]);
                send(sig, from, "SIGNUP_OK", f[1]);
            } else {
                send(sig, from, "SIGNUP_FAIL", f[1]);
            }
            break;
        case "POLL":
            deliverOffline(f[1], from);
            break;
        case "SYNC":
            List<String> known = new ArrayList<String>();
            for (String n : f[2].split(","))
                if (passwords.containsKey(n))
                    known.add(n);
            send(sig, from, "FRIENDS", String.join(",", known));
            break;
        default:
            System.err.println("stub switch: unknown request " + f[0]);
        }
    }

    private static String members(Group g) {
        return String.join(",", g.members);
    }

    private String picHash(String user) {
        String h = picHashes.get(user);
        return h == null ? "" : h;
    }

    private void toGroup(Group g, String... fields) throws IOException {
        for (String m : g.members)
            sendTo(m, fields);
    }

    private void publish(String user, String state, String note) throws IOException {
        presence.put(user, new String[] { state, note });
        for (String u : online.keySet())
            if (!u.equals(user))
                sendTo(u, "PRESENCE", user, state, note, picHash(user));
    }

    /**
     * INVITE callId from to type codec: rings the callee, or fails with 401 (caller not registered from there),
     * 404 (callee not registered) or 486 (busy).
     */
    private void invite(String[] f, InetSocketAddress from) throws IOException {
        if (!from.equals(online.get(f[2]))) {
            send(sig, from, "CALL_FAIL", f[1], "401");
            return;
        }
        boolean busy = false;
        for (Call c : calls.values())
            busy |= c.from.equals(f[3]) || c.to.equals(f[3]);
        if (!online.containsKey(f[3]) || busy) {
            send(sig, from, "CALL_FAIL", f[1], busy ? "486" : "404");
            return;
        }
        Call c = new Call();
        c.id = f[1];
        c.from = f[2];
        c.to = f[3];
        calls.put(c.id, c);
        send(sig, from, "RINGING", c.id);
        sendTo(c.to, "INVITE", c.id, c.from, f[4], f[5]);
    }

    /** Sends to the party of c that did not send this request. */
    private void toOther(Call c, InetSocketAddress from, String... fields) throws IOException {
        sendTo(from.equals(online.get(c.from)) ? c.to : c.from, fields);
    }

    /** Ends the call and charges the caller rate per started minute of an answered call. */
    private void endCall(Call c, InetSocketAddress from) throws IOException {
        calls.remove(c.id);
        media.remove(c.fromMedia);
        media.remove(c.toMedia);
        toOther(c, from, "BYE", c.id);
        if (c.answered > 0)
            balance(c.from, balance(c.from) - rate(c.to) * Math.ceil((System.currentTimeMillis() - c.answered) / 60000.0));
    }

    /** HELLO user callId binds a media address to its call; any other datagram goes to the other party. */
    private synchronized void relay(DatagramPacket p) throws IOException {
        SocketAddress a = p.getSocketAddress();
        String t = text(p);
        if (t.startsWith("HELLO\t")) {
            String[] f = t.split("\t");
            Call c = calls.get(f[2]);
            if (f[1].equals(c.from))
                c.fromMedia = a;
            else
                c.toMedia = a;
            media.put(a, c);
            return;
        }
        Call c = media.get(a);
        SocketAddress to = c == null ? null : a.equals(c.fromMedia) ? c.toMedia : c.fromMedia;
        if (to != null)
            rtp.send(new DatagramPacket(p.getData(), p.getLength(), to));
    }

    /**
     * MSG msgId from to groupId content: delivered to the recipient (each member but the sender of a group)
     * or stored until it registers; the sender gets MSG_STATUS 200, 202 (stored) or 404 (unknown user).
     */
    private void message(String[] f, InetSocketAddress from) throws IOException {
        String ts = "" + System.currentTimeMillis();
        Group g = groups.get(f[4]);
        if (g == null) {
            if (!passwords.containsKey(f[3])) {
                send(sig, from, "MSG_STATUS", f[1], f[3], "404");
                return;
            }
            boolean stored = deliver(f[3], new String[] { "MSG", f[1], f[2], "", "", "", f[5], ts });
            send(sig, from, "MSG_STATUS", f[1], f[3], stored ? "202" : "200");
            return;
        }
        boolean stored = false;
        for (String m : g.members)
            if (!m.equals(f[2]))
                stored |= deliver(m, new String[] { "MSG", f[1], f[2], f[4], g.name, members(g), f[5], ts });
        send(sig, from, "MSG_STATUS", f[1], f[4], stored ? "202" : "200");
    }

    /** Sends msg to user, or stores it when the user is offline (then returns true). */
    private boolean deliver(String user, String[] msg) throws IOException {
        if (online.containsKey(user)) {
            sendTo(user, msg);
            return false;
        }
        List<String[]> q = offline.get(user);
        if (q == null)
            offline.put(user, q = new ArrayList<String[]>());
        q.add(msg);
        return true;
    }

    private void deliverOffline(String user, InetSocketAddress to) throws IOException {
        List<String[]> q = offline.remove(user);
        if (q != null)
            for (String[] m : q)
                send(sig, to, m);
    }

    /** SMS user password to text: SMS_OK to parts (160 characters a part) or SMS_FAIL to reason. */
    private String[] sms(String[] f) throws IOException {
        if (!auth(f[1], f[2]))
            return new String[] { "SMS_FAIL", f[3], enc("invalid user or password") };
        if (!f[3].matches("\\d+"))
            return new String[] { "SMS_FAIL", f[3], enc("invalid number") };
        return new String[] { "SMS_OK", f[3], "" + (URLDecoder.decode(f[4], "UTF-8").length() + 159) / 160 };
    }

    /** TOPUP user password voucher: adds the voucher's value once; answers the new balance or an error. */
    private synchronized String topUp(String user, String password, String voucher) {
        if (!auth(user, password))
            return "invalid user or password";
        Double amount = vouchers.remove(voucher);
        if (amount == null)
            return "invalid voucher";
        balance(user, balance(user) + amount);
        return fmt(balance(user));
    }

    /** POST stores the body under the path's last part; GET serves it. A picture changes the user's hash. */
    private void store(HttpExchange ex, Map<String, byte[]> into) throws IOException {
        String path = ex.getRequestURI().getPath();
        String key = path.substring(path.lastIndexOf('/') + 1);
        byte[] body;
        if (ex.getRequestMethod().equals("POST")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;)
                b.write(buf, 0, n);
            into.put(key, b.toByteArray());
            if (into == pics) {
                String hash = Integer.toHexString(Arrays.hashCode(b.toByteArray()));
                synchronized (this) {
                    picHashes.put(key, hash);
                    String[] p = presence.get(key);
                    publish(key, p == null ? "0" : p[0], p == null ? "" : p[1]);
                    sendTo(key, "PICHASH", hash);
                }
                body = hash.getBytes(StandardCharsets.UTF_8);
            } else {
                body = ("http://" + ex.getRequestHeaders().getFirst("Host") + path).getBytes(StandardCharsets.UTF_8);
            }
        } else {
            body = into.get(key);
        }
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream o = ex.getResponseBody();
            o.write(body);
        }
        ex.close();
    }
}
