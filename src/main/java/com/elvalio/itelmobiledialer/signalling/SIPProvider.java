/*
 * Talks to the switch over one DatagramSocket. Requests are tab-joined text lines queued on a
 * single-thread executor, and replies reach handle as split fields. Registration takes two steps:
 * STUN first, to learn the flags, ports and codec, then REGISTER. The static flags registered,
 * messagingReady and callState are read by the service's tasks. Each call opens its own media
 * socket and queue, connects that socket to the relay when the call is answered, and finishCall
 * undoes it all. The latest instance is kept in a static field.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.data.CallHistoryManager;
import com.elvalio.itelmobiledialer.data.ChatMessage;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/** The app's side of the switch: one UDP socket for registration, presence, calls, chat, groups, signup and SMS. */
public final class SIPProvider {
    /**
     * These are static, so they describe whichever provider was active last and outlive it. close
     * and signOut clear the registration flags, and freeCallEnabled copies the VOIP flag at each
     * registration.
     */
    public static volatile boolean registered, published, callInProgress, messagingReady, freeCallEnabled;
    /**
     * Moves from READY to RINGING on an incoming INVITE, or to IN_CALL through makeCall or
     * answering, and back to READY in finishCall.
     */
    public static volatile int callState = CallState.READY;
    /** The media socket of the current call; closed when the call ends. */
    public static volatile DatagramSocket rtpSocket;
    /** The current call's video packets: the audio playback, the one reader of rtpSocket, hands them on. */
    public static volatile BlockingQueue<byte[]> videoPackets;
    /**
     * Set by each constructor, so the most recent provider wins even before start is called.
     */
    private static volatile SIPProvider instance;
    /**
     * Replaced as a whole only after a new object is fully parsed, so readers never see a
     * half-parsed one from handle.
     */
    private static volatile StunInfo stunInfo = new StunInfo();

    /**
     * 0 is a voice call. Any other value takes the video path, which adds the video accept
     * messages.
     */
    public int callType;
    public InetSocketAddress switchAddress, smsServerAddress;
    /**
     * Stays empty until STUN_OK builds it from the switch host and the HTTP port.
     */
    public String profilePictureBaseUrl = "";
    public final MessageSender messageSender = new MessageSender(this);
    public final DialerService service;
    /** Set while the user wants to be registered; KeepAliveTask retries register() while it holds. */
    public volatile boolean registering;
    final GroupEventHandler groupEvents = new GroupEventHandler(this);
    // every datagram goes out on this thread, in order, so callers on the main thread never block
    private final ExecutorService out = Executors.newSingleThreadExecutor();
    /**
     * Opened by start on a free local port, and closed through the executor by close.
     */
    DatagramSocket socket;
    /**
     * stunDone picks STUN or REGISTER in register. answered tells finishCall whether the call ever
     * connected.
     */
    private volatile boolean stunDone, answered;
    /**
     * Empty while no call is open. Call replies whose id differs from it are ignored.
     */
    private volatile String callId = "";
    /**
     * The relay's media port, taken from the REGISTERED reply and used when a call connects.
     */
    private int mediaPort;
    private Timer durationTimer;

    public SIPProvider(DialerService service, String host, int port) {
        this.service = service;
        switchAddress = new InetSocketAddress(host, port);
        instance = this;
    }

    public static SIPProvider getInstance() {
        return instance;
    }

    public static StunInfo getStunInfo() {
        return stunInfo;
    }

    /**
     * The codec from the last STUN answer, or the default StunInfo's before any answer.
     */
    public static int getVideoCodecType() {
        return stunInfo.videoCodec;
    }

    public int getCallState() {
        return callState;
    }

    /**
     * Form-encodes a field so that a tab, the field separator, cannot split it: a tab becomes %09
     * and a space becomes +. UTF-8 is always supported, so the catch is not expected to run.
     */
    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The inverse of enc. A malformed % escape throws IllegalArgumentException, which is not
     * caught here.
     */
    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the socket and starts the thread that reads the switch's datagrams. */
    public void start() throws SocketException {
        // The socket must exist before the listener starts and before any queued send runs, so
        // start has to come before register, as RegistrationTask does.
        socket = new DatagramSocket();
        new Thread(new SwitchListener(this), "SwitchListener").start();
    }

    /** Sends one datagram of tab-separated fields. */
    void send(final InetSocketAddress to, Object... fields) {
        // Each field goes through toString and the fields are tab-joined with no leading tab, so
        // ("KEEPALIVE", "100") becomes "KEEPALIVE\t100".
        StringBuilder line = new StringBuilder();
        for (Object field : fields)
            line.append(line.length() == 0 ? "" : "\t").append(field);
        final byte[] data = line.toString().getBytes(StandardCharsets.UTF_8);
        // After close has shut the executor down, new datagrams are dropped instead of being
        // submitted.
        if (!out.isShutdown())
            out.execute(() -> transmit(socket, new DatagramPacket(data, data.length, to)));
    }

    /**
     * A failed send is only logged; nothing in this class retries it.
     */
    private static void transmit(DatagramSocket socket, DatagramPacket packet) {
        try {
            socket.send(packet);
        } catch (IOException e) {
            Log.e("SIPProvider", "send", e);
        }
    }

    private String user() {
        return service.getUsername();
    }

    /** Asks for the flags first, then registers the user and password of the settings. */
    public void register() {
        // registering is set before sending so that the STUN_OK reply continues with REGISTER.
        // Until STUN has succeeded once, each call sends STUN again instead of REGISTER.
        registering = true;
        setRegistrationStatus(1);
        if (stunDone)
            send(switchAddress, "REGISTER", user(), service.getPassword());
        else
            send(switchAddress, "STUN");
    }

    /**
     * Same as register; once STUN has succeeded, it goes straight to REGISTER.
     */
    public void reRegister() {
        register();
    }

    public void stopRegistration() {
        // Clears registering and messagingReady at once, before the switch answers, but leaves
        // registered as it was.
        registering = false;
        messagingReady = false;
        send(switchAddress, "UNREGISTER", user());
    }

    /** Shows status n (DialerService.getStatusText) and the registration image on the dialpad; 0 only clears the image. */
    public void setRegistrationStatus(int status) {
        // The image is on only for status 3, the one REGISTERED sets; every other value turns it
        // off.
        service.updateRegistrationImage(status == 3);
        if (status > 0)
            service.updateDisplayStatus(service.getStatusText(status));
    }

    public void keepAlive() {
        send(switchAddress, "KEEPALIVE", user());
    }

    public void requestBalance() {
        send(switchAddress, "BALANCE", user());
    }

    public void requestRate(String number) {
        send(switchAddress, "RATE", user(), number);
    }

    /** Publishes the presence chosen in the settings; "closed" unpublishes. */
    public void publishStatus() {
        // Reads the presence from the MobileDialer preferences each time. "busy" sends 2, "away"
        // sends 3, and "available" or any other value sends 1. The note is encoded so that a tab
        // in it cannot split the fields.
        SharedPreferences prefs = service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        String status = prefs.getString("presence_status", "available");
        if (status.equals("closed"))
            unpublish();
        else {
            send(switchAddress, "PUBLISH", user(), status.equals("busy") ? 2 : status.equals("away") ? 3 : 1,
                    enc(prefs.getString("presence_note", "")));
            // Marked as soon as the datagram is queued; no answer is awaited.
            published = true;
        }
    }

    public void unpublish() {
        send(switchAddress, "UNPUBLISH", user());
        published = false;
    }

    /**
     * Shared by outgoing and incoming calls. Each call gets a fresh media socket and video queue,
     * and answered is reset.
     */
    private void openCall(String id) throws SocketException {
        callId = id;
        answered = false;
        callInProgress = true;
        rtpSocket = new DatagramSocket();
        videoPackets = new LinkedBlockingQueue<byte[]>();
    }

    public void makeCall(String number) throws SocketException {
        // The call id is the username, a dash and the wall-clock milliseconds, so user 100 at
        // 12345 ms gives "100-12345". The state goes straight to IN_CALL, not RINGING, so
        // answerCall does nothing for an outgoing call.
        openCall(user() + "-" + System.currentTimeMillis());
        callState = CallState.IN_CALL;
        send(switchAddress, "INVITE", callId, user(), number, callType, getVideoCodecType());
    }

    public void answerCall() {
        // Only an incoming call that is still ringing can be answered. ANSWER is queued before
        // connected starts the media.
        if (callState == CallState.RINGING) {
            send(switchAddress, "ANSWER", callId);
            connected();
        }
    }

    public void rejectCall() {
        // The REJECT is queued, then local state is torn down at once without waiting for the
        // switch; endCall does the same with BYE.
        send(switchAddress, "REJECT", callId);
        finishCall();
    }

    public void endCall() {
        send(switchAddress, "BYE", callId);
        finishCall();
    }

    /**
     * The digit is appended as a character, so '5' sends "DTMF", the call id and "5".
     */
    public void sendDtmf(char digit) {
        send(switchAddress, "DTMF", callId, digit);
    }

    /** Both sides answered: media starts through the relay and the duration ticks. */
    private void connected() {
        callState = CallState.IN_CALL;
        answered = true;
        // the media threads send on the connected socket, to the relay
        final DatagramSocket media = rtpSocket;
        // Connecting fixes the socket's peer to the switch's address at mediaPort, which is why
        // the HELLO packet below needs no address.
        media.connect(switchAddress.getAddress(), mediaPort);
        byte[] h = ("HELLO\t" + user() + "\t" + callId).getBytes(StandardCharsets.UTF_8);
        final DatagramPacket hello = new DatagramPacket(h, h.length);
        // Goes through the same executor as signalling, so it is sent after the ANSWER that
        // answerCall queued.
        out.execute(() -> transmit(media, hello));
        service.stopDialogue();
        service.displayStatus(service.getStatusText(4));
        service.setAudioMode(true);
        service.startAudio();
        // A video call confirms acceptance with 1. finishCall sends 0 for a video call that never
        // reached this point.
        if (callType != 0)
            service.sendVideoAccept(1);
        // A new Timer for each call. The first tick comes after 1 s, and finishCall cancels it.
        durationTimer = new Timer();
        durationTimer.scheduleAtFixedRate(new CallDurationTask(service), 1000, 1000);
    }

    private void finishCall() {
        if (durationTimer != null)
            durationTimer.cancel();
        // answered separates a video call that was refused or never connected, which sends 0, from
        // one that ran.
        if (callType != 0 && !answered)
            service.sendVideoAccept(0);
        // Resetting to READY is what lets the next INVITE through instead of having it rejected as
        // busy.
        callState = CallState.READY;
        callInProgress = false;
        callId = "";
        if (rtpSocket != null)
            rtpSocket.close();
        service.setAudioMode(false);
        service.callFinished();
    }

    /** Uploads the file to the switch's store, then sends its URL as the message. */
    public void sendFile(final ChatMessage message, final String path) {
        // The whole upload runs on the send executor, so datagrams queued meanwhile wait until it
        // ends. The MSG is queued from inside this task, behind them.
        out.execute(() -> {
            try {
                // The file goes to the switch's host at the HTTP port from STUN, under its encoded
                // file name. The response body is the URL that is sent on.
                String url = upload("http://" + host() + ":" + stunInfo.httpPort + "/files/"
                        + enc(new File(path).getName()), path);
                send(switchAddress, "MSG", message.callerId, user(), to(message), message.groupId, enc("[file]:" + url));
            } catch (IOException e) {
                Log.e("SIPProvider", "upload", e);
                // A failed upload marks the message as failed with status -1, as MessageSender
                // does.
                service.updateStatus(message.number, -1, message.callerId);
            }
        });
    }

    private String host() {
        return switchAddress.getAddress().getHostAddress();
    }

    private static String to(ChatMessage message) {
        // Group messages go to the group id. An empty group id means a one-to-one message to the
        // number.
        return message.groupId.length() > 0 ? message.groupId : message.number;
    }

    /**
     * setDoOutput makes HttpURLConnection send a POST with the file as the body. Returns the
     * trimmed response text; an error reply makes getInputStream throw an IOException.
     */
    private static String upload(String url, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream o = connection.getOutputStream(); InputStream in = new FileInputStream(path)) {
            copy(in, o);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            copy(in, body);
        }
        return body.toString("UTF-8").trim();
    }

    /** Fetches url into file (files, profile and group pictures). */
    public static void download(String url, File file) throws IOException {
        // Overwrites the file with the body, streamed in chunks. An error part-way leaves a
        // partial file.
        try (InputStream in = new URL(url).openStream(); OutputStream o = new FileOutputStream(file)) {
            copy(in, o);
        }
    }

    /**
     * Copies until read returns -1. The 8192-byte buffer bounds memory whatever the file size.
     */
    private static void copy(InputStream in, OutputStream o) throws IOException {
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0;)
            o.write(b, 0, n);
    }

    /**
     * The group name is encoded; msgId and members are sent as given.
     */
    public void createGroup(String msgId, String name, String members) {
        send(switchAddress, "GROUP_CREATE", msgId, user(), enc(name), members);
    }

    public void changeGroupName(String groupId, String name) {
        send(switchAddress, "GROUP_RENAME", groupId, user(), enc(name));
    }

    public void addGroupMembers(String groupId, String members) {
        send(switchAddress, "GROUP_ADD", groupId, user(), members);
    }

    public void removeGroupMember(String groupId, String member) {
        send(switchAddress, "GROUP_REMOVE", groupId, user(), member);
    }

    public void leaveGroup(String groupId) {
        send(switchAddress, "GROUP_LEAVE", groupId, user());
    }

    public void subscribeGroup(String groupId) {
        send(switchAddress, "SUBSCRIBE_GROUP", groupId, user());
    }

    public void requestGroupInfo(String groupId) {
        send(switchAddress, "GROUP_INFO", groupId);
    }

    public void signup(String phone) {
        send(switchAddress, "SIGNUP", phone);
    }

    public void verifyPin(String phone, String pin) {
        send(switchAddress, "VERIFY", phone, pin);
    }

    /**
     * Needs smsServerAddress, which STUN_OK sets. The text is encoded; the number is not.
     */
    public void sendSms(String to, String text) {
        send(smsServerAddress, "SMS", user(), service.getPassword(), to, enc(text));
    }

    public void poll() {
        send(switchAddress, "POLL", user());
    }

    public void signOut() {
        // Unlike stopRegistration, also clears registered and published, right away.
        registering = false;
        registered = published = messagingReady = false;
        send(switchAddress, "SIGNOUT", user());
    }

    public void sync(String numbers) {
        send(switchAddress, "SYNC", user(), numbers);
    }

    /** Closes the socket once the queued datagrams are out. */
    public void close() {
        // The socket is closed by a task queued behind all pending sends. shutdown lets those
        // tasks run but refuses new ones. registered is cleared, while published is left as it is.
        registering = false;
        registered = messagingReady = false;
        out.execute(() -> socket.close());
        out.shutdown();
    }

    /**
     * A local broadcast inside the app with one string extra.
     */
    private void broadcast(String action, String key, String value) {
        Intent i = new Intent(action);
        i.putExtra(key, value);
        LocalBroadcastManager.getInstance(service).sendBroadcast(i);
    }

    /** Handles one datagram from the switch or the SMS server (SwitchListener's thread). */
    void handle(String[] fields) throws IOException {
        // Types not listed are ignored. A datagram with too few fields throws
        // ArrayIndexOutOfBoundsException to the caller.
        switch (fields[0]) {
        case "STUN_OK":
            // Parsed into a new object that is published only when complete. The SMS server and
            // picture URL use the switch's host with ports from the answer.
            StunInfo info = new StunInfo();
            info.parse(fields);
            stunInfo = info;
            smsServerAddress = new InetSocketAddress(switchAddress.getAddress(), info.smsServerPort);
            profilePictureBaseUrl = "http://" + host() + ":" + info.httpPort + "/pics/";
            stunDone = true;
            service.setOperatorName(info.operatorName);
            service.setOperatorWebsite(info.operatorWebsite);
            service.onStunProcessed();
            // A register that came before STUN finished is resumed here; the flag decides this,
            // not the caller.
            if (registering)
                register();
            break;
        case "REGISTERED":
            // fields[1] is shown as the balance, and fields[2] is the media port for calls. Each
            // registration then publishes presence and starts a contact sync.
            registered = messagingReady = true;
            freeCallEnabled = stunInfo.VOIP;
            mediaPort = Integer.parseInt(fields[2]);
            setRegistrationStatus(3);
            service.updateBalance(service.getStatusText(21) + fields[1]);
            publishStatus();
            service.runSyncTask();
            break;
        case "UNAUTHORIZED":
            // A rejection also clears registering, so KeepAliveTask stops retrying.
            registered = messagingReady = registering = false;
            setRegistrationStatus(7);
            break;
        case "BALANCE":
            service.updateBalance(service.getStatusText(21) + fields[1]);
            break;
        case "RATE":
            service.displayRateDuration(fields[1] + ": " + fields[2] + "/min, " + fields[3] + " min");
            break;
        case "INVITE":
            // a second call, or one during a phone-network call, is turned away as busy
            if (callState != CallState.READY || DialerService.busy) {
                // Rejected with the offered call id; the current call's id and state stay
                // untouched.
                send(switchAddress, "REJECT", fields[1]);
                break;
            }
            // fields[2] goes to the call screen, fields[3] is the call type, and fields[4] is read
            // only for a video call.
            callType = Integer.parseInt(fields[3]);
            openCall(fields[1]);
            callState = CallState.RINGING;
            if (callType == 0)
                service.showCallScreen("incoming", fields[2]);
            else
                service.launchVideoCall("incoming", fields[2], fields[4]);
            break;
        case "RINGING":
            // Replies for an id other than the current call's are ignored, so a late reply to an
            // ended call changes nothing.
            if (fields[1].equals(callId))
                service.displayStatus(service.getStatusText(8));
            break;
        case "ANSWERED":
            if (fields[1].equals(callId))
                connected();
            break;
        case "CALL_FAIL":
        case "BYE":
            if (fields[1].equals(callId))
                finishCall();
            break;
        case "MSG":
            // The content is field 6, encoded. A "[file]:URL" content is downloaded on this thread
            // into the app's files directory, under the decoded last path segment, and replaced by
            // "[file]:" plus the local path. For example, ".../a%20b.jpg" becomes the file "a
            // b.jpg". Other datagrams wait until the download ends.
            String content = dec(fields[6]);
            if (content.startsWith("[file]:")) {
                String url = content.substring(7);
                File file = new File(service.getFilesDir(), dec(url.substring(url.lastIndexOf('/') + 1)));
                download(url, file);
                content = "[file]:" + file.getAbsolutePath();
            }
            service.handleIncomingMessage(fields[1], new Message(fields[1], fields[2], user(), fields[3], dec(fields[4]), fields[5], content,
                    Long.parseLong(fields[7])));
            break;
        case "MSG_STATUS":
            // Reordered to match the other updateStatus calls: fields[2] is the number, fields[3]
            // the status code and fields[1] the callerId.
            service.updateStatus(fields[2], Integer.parseInt(fields[3]), fields[1]);
            break;
        case "PRESENCE":
            // The store is updated before the broadcast, so listeners read the new presence.
            CallHistoryManager.getInstance(service).updatePresence(fields[1], Integer.parseInt(fields[2]), dec(fields[3]), fields[4]);
            // a user who comes online gets the messages that failed to reach him
            if (!"0".equals(fields[2]))
                service.resendFailedMessages(fields[1]);
            broadcast("com.elvalio.itelmobiledialer.messageintent", "presence_changed", fields[1]);
            break;
        case "PICHASH":
            service.downloadProfilePic(fields[1]);
            break;
        case "GROUP_CREATED":
        case "GROUP_NAME":
        case "GROUP_MEMBERS":
        case "GROUP_LEFT":
        case "GROUP_INFO":
            groupEvents.handle(fields);
            break;
        case "PIN":
            // with signup numbers the PIN comes by SMS; this answer only acknowledges the request
            if (stunInfo.signupNumbers.isEmpty())
                service.savePin(fields[1], fields[2]);
            else
                service.signupSmsAck();
            break;
        case "SIGNUP_OK":
            // the SMS signup stored no username (savePin does so when the PIN comes from the switch)
            service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("username", fields[1]).commit();
            // commit writes synchronously, so the username is stored before signupSucceeded runs.
            service.signupSucceeded();
            break;
        case "SIGNUP_FAIL":
            service.signupFailed();
            break;
        case "FRIENDS":
            // The answer to SYNC: the matched numbers, comma-separated, each passed to its own
            // runBroadcast.
            for (String number : fields[1].split(","))
                service.runBroadcast(number);
            break;
        case "SMS_OK":
        case "SMS_FAIL":
            // Both results share one broadcast. The chosen string resource is filled with
            // fields[1] and the decoded fields[2].
            broadcast("com.elvalio.itelmobiledialer.smsintent", "sms_result",
                    service.getString(fields[0].equals("SMS_OK") ? R.string.sms_sent : R.string.sms_failed, fields[1], dec(fields[2])));
            break;
        }
    }

    /** Sends chat messages through the switch; the switch answers each with MSG_STATUS. */
    public static final class MessageSender {
        final SIPProvider provider;

        MessageSender(SIPProvider provider) {
            this.provider = provider;
        }

        /** A "[file]:path" message is uploaded first; unsendable ones are marked failed (-1). */
        public void send(ChatMessage message) {
            // Checks the static messagingReady flag, so a message sent while not registered fails
            // at once instead of waiting. File content is uploaded first; any other text is
            // encoded and sent as a MSG.
            if (!messagingReady)
                provider.service.updateStatus(message.number, -1, message.callerId);
            else if (message.content.startsWith("[file]:"))
                provider.sendFile(message, message.content.substring(7));
            else
                provider.send(provider.switchAddress, "MSG", message.callerId, provider.user(), to(message), message.groupId,
                        enc(message.content));
        }
    }
}
