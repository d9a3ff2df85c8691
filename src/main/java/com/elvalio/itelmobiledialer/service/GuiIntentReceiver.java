/*
 * Receives the screens' commands on the GUI broadcast. Each extra key is one command and its value
 * is the argument: a string, or a String array for multi-part commands. handle dispatches on the
 * key to the SIP provider, the service or sendChat. sendChat stores an outgoing chat and sends it,
 * or keeps it as offline when messaging is not ready, and then broadcasts "changestatus".
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.data.ChatMessage;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.video.VideoSupport;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.util.UUID;

/** Carries out the screens' commands (the extra's key) sent on "com.elvalio.itelmobiledialer.dialerguiintent". */
final class GuiIntentReceiver extends BroadcastReceiver {
    final DialerService service;

    GuiIntentReceiver(DialerService service) {
        this.service = service;
    }

    public void onReceive(Context context, Intent intent) {
        // Every extra is treated as a command, so an intent with several keys runs several, in the
        // Bundle's key order.
        for (String key : intent.getExtras().keySet())
            handle(key, intent);
    }

    private void handle(String key, Intent intent) {
        // The provider is read once per command; "restart_sip_provider" replaces it.
        SIPProvider provider = service.sipProvider;
        Object value = intent.getExtras().get(key);
        // A non-string value gives an empty text, and a value that is not a String array gives
        // null args.
        String text = value instanceof String ? (String) value : "";
        String[] args = value instanceof String[] ? (String[]) value : null;
        switch (key) {
        case "startcall":
            service.updateNumberFrom(text); // closes the phonebook's details screens
            // a device without video support places no video call
            if (intent.getIntExtra("calltype", 0) == 1 && !VideoSupport.enabled)
                Toast.makeText(service, R.string.video_calling_is_not_supported, Toast.LENGTH_LONG).show();
            else
                DialerService.dialNumber(service, text, intent.getIntExtra("calltype", 0));
            break;
        case "startsms":
            DialerService.openSms(service, text);
            break;
        case "startims":
            DialerService.openChat(service, text);
            break;
        case "sendsms":
            // Sends the "compose" text to each number in "to1" separately.
            for (String to : intent.getStringArrayExtra("to1"))
                provider.sendSms(to, intent.getStringExtra("compose"));
            break;
        case "send_dtmf":
            // Sends only the first character of the text.
            provider.sendDtmf(text.charAt(0));
            break;
        case "from_call":
            // "reject" refuses a ringing call and hangs up any other. Text other than accept or
            // reject goes to the audio controller.
            if (text.equals("accept"))
                provider.answerCall();
            else if (text.equals("reject") && SIPProvider.callState == CallState.RINGING)
                provider.rejectCall();
            else if (text.equals("reject"))
                provider.endCall();
            else
                service.audio.control(text);
            break;
        case "restart_sip_provider":
            // Closes the old provider before clearing it and registering afresh.
            if (provider != null)
                provider.close();
            service.sipProvider = null;
            service.startRegistration();
            break;
        case "changestatus":
            provider.publishStatus();
            break;
        case "creategroup":
            // args[0] holds the members and args[1] the name; "a;b" is sent as "a,b" under a new
            // random group id.
            provider.createGroup(newId(), args[1], args[0].replace(';', ','));
            break;
        case "outgoingmessage":
            // One-to-one chat uses an empty group id.
            sendChat(args[0], "", args[1]);
            break;
        case "outgoinggroupmessage":
            // For a group message args[0] is the group id, used as both recipient and group.
            sendChat(args[0], args[0], args[1]);
            break;
        case "outgoingfile":
            // A file goes as a chat whose content is "[file]:" followed by args[1].
            sendChat(args[0], "", "[file]:" + args[1]);
            break;
        case "changegroupname":
            provider.changeGroupName(args[0], args[1]);
            break;
        case "addgroupmember":
            provider.addGroupMembers(args[0], args[1].replace(';', ','));
            break;
        case "removegroupmember":
            // Members are removed one request each: "a;b" sends two.
            for (String member : args[1].split(";"))
                provider.removeGroupMember(args[0], member);
            break;
        case "leavegroup":
            provider.leaveGroup(text);
            break;
        case "requesttype":
            if (text.equals("signup"))
                service.runSignupTask();
            else if (text.equals("pinverification"))
                provider.verifyPin(service.getPhone(), service.prefs.getString("TEMP_PIN", ""));
            break;
        case "rate":
            provider.requestRate(text);
            break;
        case "topup":
            // commit writes synchronously, so the voucher is stored before the top-up opens.
            service.prefs.edit().putString("voucher", text).commit();
            service.openTopUp();
            break;
        case "signout":
            // Sign-out runs on the service's worker thread.
            service.workerHandler.post(service.signOutTask);
            break;
        }
    }

    /**
     * Random UUID strings serve as both group ids and message ids.
     */
    private static String newId() {
        return UUID.randomUUID().toString();
    }

    /** Stores the outgoing message and sends it; unsendable now, it is stored as failed for a later resend. */
    private void sendChat(String to, String groupId, String content) {
        ChatMessage message = new ChatMessage();
        message.number = to;
        message.groupId = groupId;
        message.content = content;
        // A new outgoing message has type 0, readStatus 1 and the current time as its date.
        message.type = 0;
        message.date = System.currentTimeMillis();
        message.readStatus = 1;
        // The random id keeps the stored copy and the sent copy tied together.
        message.callerId = newId();
        if (SIPProvider.messagingReady) {
            // An empty group id selects the one-to-one table; otherwise the group table is used.
            if (groupId.length() == 0)
                service.db.insertMessage(message);
            else
                service.db.insertGroupMessage(message);
            service.sipProvider.messageSender.send(message);
        } else {
            // The offline copy reuses the same id and date.
            service.saveOfflineMessage(new Message(message.callerId, service.getUsername(), to, groupId, "", "", content, message.date), content);
        }
        // Broadcast in both cases; PresenceChangeReceiver ignores it because there is no
        // "presence_changed" extra.
        Intent i = new Intent("com.elvalio.itelmobiledialer.messageintent");
        i.putExtra("changestatus", true);
        LocalBroadcastManager.getInstance(service).sendBroadcast(i);
    }
}
