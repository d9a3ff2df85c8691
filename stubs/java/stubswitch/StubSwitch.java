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
        // Flag name and value pairs; tests may overwrite them through flags() before or after
        // start, since STUN reads them afresh on each request.
        String[] defaults = { "VOIP", "1", "CALLTHROUGH", "0", "IM", "1", "FILE_TRANSFER", "1", "AUTO_PROVISION", "1",
                "signup", "", "operator", "Stub operator", "website", "", "codec", "0", "rate", "880:0.05,1:0.02,:0.10" };
        for (int i = 0; i < defaults.length; i += 2)
            flags.put(defaults[i], defaults[i + 1]);
    }

    public static void main(String[] args) throws Exception {
        StubSwitch stub = new StubSwitch(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        for (int i = 1; i < args.length; i++) {
            String[] userAndPassword = args[i].split(":");
            stub.addUser(userAndPassword[0], userAndPassword[1]);
        }
        System.out.println("stub switch on " + stub.port() + " " + stub.flags());
        Thread.currentThread().join();
    }

    public StubSwitch start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        sig = new DatagramSocket(wantedPort, loopback);
        rtp = new DatagramSocket(0, loopback);
        sms = new DatagramSocket(0, loopback);
        final ServerSocket topup = new ServerSocket(0, 50, loopback);
        final HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/pics/", ex -> store(ex, pics));
        http.createContext("/files/", ex -> store(ex, files));
        http.start();
        servers.addAll(Arrays.<Closeable>asList(sig, rtp, sms, topup, () -> http.stop(0)));
        flags.put("sms_port", "" + sms.getLocalPort());
        flags.put("topup_port", "" + topup.getLocalPort());
        flags.put("http_port", "" + http.getAddress().getPort());
        // Money-transfer server: its own class in this package, started on this line; it adds itself to servers and sets money_port.
        new MoneyServer(this, loopback);
        loop(() -> {
            DatagramPacket packet = receive(sig);
            handle(text(packet).split("\t", -1), (InetSocketAddress) packet.getSocketAddress());
        });
        loop(() -> relay(receive(rtp)));
        loop(() -> {
            DatagramPacket packet = receive(sms);
            send(sms, packet.getSocketAddress(), sms(text(packet).split("\t", -1)));
        });
        loop(() -> {
            try (Socket client = topup.accept()) {
                String[] fields = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))
                        .readLine().split(" ", -1);
                PrintWriter out = new PrintWriter(client.getOutputStream(), true);
                out.println(topUp(fields[1], fields[2], fields[3]));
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
        Thread thread = new Thread(() -> {
            while (!closed) {
                try {
                    step.run();
                } catch (IOException | RuntimeException e) {
                    if (!closed)
                        e.printStackTrace();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static DatagramPacket receive(DatagramSocket socket) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        socket.receive(packet);
        return packet;
    }

    private static String text(DatagramPacket packet) {
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    private static void send(DatagramSocket socket, SocketAddress to, String... fields) throws IOException {
        byte[] data = String.join("\t", fields).getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to));
    }

    private void sendTo(String user, String... fields) throws IOException {
        InetSocketAddress address = online.get(user);
        if (address != null)
            send(sig, address, fields);
    }

    private static String fmt(double d) {
        return String.format(Locale.US, "%.2f", d);
    }

    private static String enc(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** The rate of the longest prefix of number in the "rate" flag's prefix:rate pairs ("" matches every number). */
    private double rate(String number) {
        // With the default flag, 8801712 matches 880 and gives 0.05, 15551234 gives 0.02, and 4420
        // falls to the empty prefix at 0.10; a number that no prefix matches gives 0.
        String best = null;
        double rate = 0;
        for (String pair : flags.get("rate").split(",")) {
            String[] prefixAndRate = pair.split(":");
            if (number.startsWith(prefixAndRate[0]) && (best == null || prefixAndRate[0].length() > best.length())) {
                best = prefixAndRate[0];
                rate = Double.parseDouble(prefixAndRate[1]);
            }
        }
        return rate;
    }

    private synchronized void handle(String[] fields, InetSocketAddress from) throws IOException {
        Call call = calls.get(fields.length > 1 ? fields[1] : "");
        Group group = groups.get(fields.length > 1 ? fields[1] : "");
        switch (fields[0]) {
        case "STUN":
            List<String> out = new ArrayList<String>(Collections.singletonList("STUN_OK"));
            synchronized (flags) {
                for (Map.Entry<String, String> flag : flags.entrySet())
                    out.add(flag.getKey() + "=" + (flag.getKey().matches("operator|website") ? enc(flag.getValue()) : flag.getValue()));
            }
            send(sig, from, out.toArray(new String[0]));
            break;
        case "REGISTER":
            if (!auth(fields[1], fields[2])) {
                send(sig, from, "UNAUTHORIZED");
                break;
            }
            online.put(fields[1], from);
            send(sig, from, "REGISTERED", fmt(balance(fields[1])), "" + rtp.getLocalPort());
            deliverOffline(fields[1], from);
            for (Map.Entry<String, String[]> entry : presence.entrySet())
                if (!entry.getKey().equals(fields[1]))
                    send(sig, from, "PRESENCE", entry.getKey(), entry.getValue()[0], entry.getValue()[1], picHash(entry.getKey()));
            break;
        case "UNREGISTER":
            online.remove(fields[1]);
            break;
        case "SIGNOUT":
            publish(fields[1], "0", "");
            online.remove(fields[1]);
            break;
        case "KEEPALIVE":
        case "BALANCE":
            send(sig, from, "BALANCE", fmt(balance(fields[1])));
            break;
        case "RATE":
            // Minutes left are the balance over that number's rate, cut to an int: a balance of
            // 1.00 at 0.05 gives 20.
            send(sig, from, "RATE", fields[2], fmt(rate(fields[2])), "" + (int) (balance(fields[1]) / rate(fields[2])));
            break;
        case "INVITE":
            invite(fields, from);
            break;
        case "ANSWER":
            call.answered = System.currentTimeMillis();
            toOther(call, from, "ANSWERED", call.id);
            break;
        case "REJECT":
        case "BYE":
            endCall(call, from);
            break;
        case "DTMF":
            toOther(call, from, "DTMF", call.id, fields[2]);
            break;
        case "MSG":
            message(fields, from);
            break;
        case "PUBLISH":
            publish(fields[1], fields[2], fields[3]);
            break;
        case "UNPUBLISH":
            publish(fields[1], "0", "");
            break;
        case "GROUP_CREATE":
            group = new Group();
            String id = "" + ++groupSeq;
            group.name = fields[3];
            group.admin = fields[2];
            group.members.add(fields[2]);
            group.members.addAll(Arrays.asList(fields[4].split(",")));
            groups.put(id, group);
            for (String member : group.members)
                sendTo(member, "GROUP_CREATED", fields[2], id, group.name, members(group), member.equals(group.admin) ? "1" : "0");
            break;
        case "GROUP_RENAME":
            group.name = fields[3];
            toGroup(group, "GROUP_NAME", fields[1], fields[2], fields[3]);
            break;
        case "GROUP_ADD":
            group.members.addAll(Arrays.asList(fields[3].split(",")));
            toGroup(group, "GROUP_MEMBERS", fields[1], fields[2], "+" + fields[3]);
            break;
        case "GROUP_REMOVE":
            // Members are told before the removal, so the removed member also gets the notice;
            // GROUP_LEAVE does the same.
            toGroup(group, "GROUP_MEMBERS", fields[1], fields[2], "-" + fields[3]);
            group.members.remove(fields[3]);
            break;
        case "GROUP_LEAVE":
            toGroup(group, "GROUP_LEFT", fields[1], fields[2]);
            group.members.remove(fields[2]);
            break;
        case "GROUP_INFO":
        case "SUBSCRIBE_GROUP":
            send(sig, from, "GROUP_INFO", fields[1], group.name, members(group), group.admin);
            break;
        case "SIGNUP":
            // The PIN is four zero-padded digits from 0000 to 9999; a second SIGNUP for the same
            // number replaces the earlier PIN.
            String pin = String.format(Locale.US, "%04d", random.nextInt(10000));
            pins.put(fields[1], pin);
            send(sig, from, "PIN", fields[1], pin);
            break;
        case "VERIFY":
            // an empty number is no user: refused where the app's PIN check listens for the answer
            if (!fields[1].isEmpty() && fields[2].equals(pins.get(fields[1]))) {
                pins.remove(fields[1]);
                // The verified PIN becomes the new user's password, and a number that is already a
                // user keeps the balance it had.
                addUser(fields[1], fields[2]);
                send(sig, from, "SIGNUP_OK", fields[1]);
            } else {
                send(sig, from, "SIGNUP_FAIL", fields[1]);
            }
            break;
        case "POLL":
            deliverOffline(fields[1], from);
            break;
        case "SYNC":
            List<String> known = new ArrayList<String>();
            for (String number : fields[2].split(","))
                if (passwords.containsKey(number))
                    known.add(number);
            send(sig, from, "FRIENDS", String.join(",", known));
            break;
        default:
            System.err.println("stub switch: unknown request " + fields[0]);
        }
    }

    private static String members(Group group) {
        return String.join(",", group.members);
    }

    private String picHash(String user) {
        String hash = picHashes.get(user);
        return hash == null ? "" : hash;
    }

    private void toGroup(Group group, String... fields) throws IOException {
        for (String member : group.members)
            sendTo(member, fields);
    }

    private void publish(String user, String state, String note) throws IOException {
        presence.put(user, new String[] { state, note });
        for (String onlineUser : online.keySet())
            if (!onlineUser.equals(user))
                sendTo(onlineUser, "PRESENCE", user, state, note, picHash(user));
    }

    /**
     * INVITE callId from to type codec: rings the callee, or fails with 401 (caller not registered from there),
     * 404 (callee not registered) or 486 (busy).
     */
    private void invite(String[] fields, InetSocketAddress from) throws IOException {
        // The caller must be registered from the very address the INVITE came from; the callee
        // counts as busy when it is either party of any open call.
        if (!from.equals(online.get(fields[2]))) {
            send(sig, from, "CALL_FAIL", fields[1], "401");
            return;
        }
        boolean busy = false;
        for (Call call : calls.values())
            busy |= call.from.equals(fields[3]) || call.to.equals(fields[3]);
        if (!online.containsKey(fields[3]) || busy) {
            send(sig, from, "CALL_FAIL", fields[1], busy ? "486" : "404");
            return;
        }
        Call call = new Call();
        call.id = fields[1];
        call.from = fields[2];
        call.to = fields[3];
        calls.put(call.id, call);
        send(sig, from, "RINGING", call.id);
        sendTo(call.to, "INVITE", call.id, call.from, fields[4], fields[5]);
    }

    /** Sends to the party of the call that did not send this request. */
    private void toOther(Call call, InetSocketAddress from, String... fields) throws IOException {
        sendTo(from.equals(online.get(call.from)) ? call.to : call.from, fields);
    }

    /** Ends the call and charges the caller rate per started minute of an answered call. */
    private void endCall(Call call, InetSocketAddress from) throws IOException {
        calls.remove(call.id);
        media.remove(call.fromMedia);
        media.remove(call.toMedia);
        toOther(call, from, "BYE", call.id);
        // Charged per started minute at the callee number's rate: 61 seconds after the answer is
        // ceil(1.02) = 2 minutes, 0.04 at rate 0.02; an unanswered call costs nothing.
        if (call.answered > 0)
            balance(call.from, balance(call.from) - rate(call.to) * Math.ceil((System.currentTimeMillis() - call.answered) / 60000.0));
    }

    /** HELLO user callId binds a media address to its call; any other datagram goes to the other party. */
    private synchronized void relay(DatagramPacket packet) throws IOException {
        SocketAddress from = packet.getSocketAddress();
        String text = text(packet);
        // HELLO names a call that INVITE created; after it, datagrams from that address go to the
        // other party's bound address, and those from an unbound address, or sent before the other
        // party's HELLO, are dropped.
        if (text.startsWith("HELLO\t")) {
            String[] fields = text.split("\t");
            Call call = calls.get(fields[2]);
            if (fields[1].equals(call.from))
                call.fromMedia = from;
            else
                call.toMedia = from;
            media.put(from, call);
            return;
        }
        Call call = media.get(from);
        SocketAddress to = call == null ? null : from.equals(call.fromMedia) ? call.toMedia : call.fromMedia;
        if (to != null)
            rtp.send(new DatagramPacket(packet.getData(), packet.getLength(), to));
    }

    /**
     * MSG msgId from to groupId content: delivered to the recipient (each member but the sender of a group)
     * or stored until it registers; the sender gets MSG_STATUS 200, 202 (stored) or 404 (unknown user).
     */
    private void message(String[] fields, InetSocketAddress from) throws IOException {
        String ts = "" + System.currentTimeMillis();
        Group group = groups.get(fields[4]);
        if (group == null) {
            if (!passwords.containsKey(fields[3])) {
                send(sig, from, "MSG_STATUS", fields[1], fields[3], "404");
                return;
            }
            boolean stored = deliver(fields[3], new String[] { "MSG", fields[1], fields[2], "", "", "", fields[5], ts });
            send(sig, from, "MSG_STATUS", fields[1], fields[3], stored ? "202" : "200");
            return;
        }
        // A group message counts as stored (202) when at least one member was offline, even if the
        // others got it at once.
        boolean stored = false;
        for (String member : group.members)
            if (!member.equals(fields[2]))
                stored |= deliver(member, new String[] { "MSG", fields[1], fields[2], fields[4], group.name, members(group), fields[5], ts });
        send(sig, from, "MSG_STATUS", fields[1], fields[4], stored ? "202" : "200");
    }

    /** Sends msg to user, or stores it when the user is offline (then returns true). */
    private boolean deliver(String user, String[] msg) throws IOException {
        if (online.containsKey(user)) {
            sendTo(user, msg);
            return false;
        }
        List<String[]> messages = offline.get(user);
        if (messages == null)
            offline.put(user, messages = new ArrayList<String[]>());
        messages.add(msg);
        return true;
    }

    private void deliverOffline(String user, InetSocketAddress to) throws IOException {
        List<String[]> messages = offline.remove(user);
        if (messages != null)
            for (String[] message : messages)
                send(sig, to, message);
    }

    /** SMS user password to text: SMS_OK to parts (160 characters a part) or SMS_FAIL to reason. */
    private String[] sms(String[] fields) throws IOException {
        if (!auth(fields[1], fields[2]))
            return new String[] { "SMS_FAIL", fields[3], enc("invalid user or password") };
        if (!fields[3].matches("\\d+"))
            return new String[] { "SMS_FAIL", fields[3], enc("invalid number") };
        // Parts count the decoded text in 160-character blocks, rounded up: 161 characters give 2
        // parts and an empty text gives 0.
        return new String[] { "SMS_OK", fields[3], "" + (URLDecoder.decode(fields[4], "UTF-8").length() + 159) / 160 };
    }

    /** TOPUP user password voucher: adds the voucher's value once; answers the new balance or an error. */
    private synchronized String topUp(String user, String password, String voucher) {
        if (!auth(user, password))
            return "invalid user or password";
        // remove makes a voucher good for one top-up only: a second top-up with the same code gets
        // invalid voucher.
        Double amount = vouchers.remove(voucher);
        if (amount == null)
            return "invalid voucher";
        balance(user, balance(user) + amount);
        return fmt(balance(user));
    }

    /** POST stores the body under the path's last part; GET serves it. A picture changes the user's hash. */
    private void store(HttpExchange exchange, Map<String, byte[]> into) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String key = path.substring(path.lastIndexOf('/') + 1);
        byte[] body;
        if (exchange.getRequestMethod().equals("POST")) {
            ByteArrayOutputStream upload = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;)
                upload.write(buf, 0, n);
            into.put(key, upload.toByteArray());
            if (into == pics) {
                // The hash is the hex of Arrays.hashCode over the body, so identical uploads give
                // the same hash; the key is taken as the user whose presence is republished with
                // it.
                String hash = Integer.toHexString(Arrays.hashCode(upload.toByteArray()));
                synchronized (this) {
                    picHashes.put(key, hash);
                    String[] status = presence.get(key);
                    publish(key, status == null ? "0" : status[0], status == null ? "" : status[1]);
                    sendTo(key, "PICHASH", hash);
                }
                body = hash.getBytes(StandardCharsets.UTF_8);
            } else {
                // A file upload answers with its own URL, built from the request's Host header and
                // path.
                body = ("http://" + exchange.getRequestHeaders().getFirst("Host") + path).getBytes(StandardCharsets.UTF_8);
            }
        } else {
            body = into.get(key);
        }
        // An unknown key on GET gives 404 with no body, since -1 means no response body.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }
}
