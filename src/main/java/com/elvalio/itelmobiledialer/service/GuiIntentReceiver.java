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
        for (String key : intent.getExtras().keySet())
            handle(key, intent);
    }

    private void handle(String key, Intent intent) {
        DialerService s = service;
        SIPProvider p = s.sipProvider;
        Object value = intent.getExtras().get(key);
        String v = value instanceof String ? (String) value : "";
        String[] a = value instanceof String[] ? (String[]) value : null;
        switch (key) {
        case "startcall":
            s.updateNumberFrom(v); // closes the phonebook's details screens
            // a device without video support places no video call
            if (intent.getIntExtra("calltype", 0) == 1 && !VideoSupport.enabled)
                Toast.makeText(s, R.string.video_calling_is_not_supported, Toast.LENGTH_LONG).show();
            else
                DialerService.dialNumber(s, v, intent.getIntExtra("calltype", 0));
            break;
        case "startsms":
            DialerService.openSms(s, v);
            break;
        case "startims":
            DialerService.openChat(s, v);
            break;
        case "sendsms":
            for (String to : intent.getStringArrayExtra("to1"))
                p.sendSms(to, intent.getStringExtra("compose"));
            break;
        case "send_dtmf":
            p.sendDtmf(v.charAt(0));
            break;
        case "from_call":
            if (v.equals("accept"))
                p.answerCall();
            else if (v.equals("reject") && SIPProvider.callState == CallState.RINGING)
                p.rejectCall();
            else if (v.equals("reject"))
                p.endCall();
            else
                s.audio.control(v);
            break;
        case "restart_sip_provider":
            if (p != null)
                p.close();
            s.sipProvider = null;
            s.startRegistration();
            break;
        case "changestatus":
            p.publishStatus();
            break;
        case "creategroup":
            p.createGroup(newId(), a[1], a[0].replace(';', ','));
            break;
        case "outgoingmessage":
            sendChat(a[0], "", a[1]);
            break;
        case "outgoinggroupmessage":
            sendChat(a[0], a[0], a[1]);
            break;
        case "outgoingfile":
            sendChat(a[0], "", "[file]:" + a[1]);
            break;
        case "changegroupname":
            p.changeGroupName(a[0], a[1]);
            break;
        case "addgroupmember":
            p.addGroupMembers(a[0], a[1].replace(';', ','));
            break;
        case "removegroupmember":
            for (String n : a[1].split(";"))
                p.removeGroupMember(a[0], n);
            break;
        case "leavegroup":
            p.leaveGroup(v);
            break;
        case "requesttype":
            if (v.equals("signup"))
                s.runSignupTask();
            else if (v.equals("pinverification"))
                p.verifyPin(s.getPhone(), s.prefs.getString("TEMP_PIN", ""));
            break;
        case "rate":
            p.requestRate(v);
            break;
        case "topup":
            s.prefs.edit().putString("voucher", v).commit();
            s.openTopUp();
            break;
        case "signout":
            s.workerHandler.post(s.signOutTask);
            break;
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    /** Stores the outgoing message and sends it; unsendable now, it is stored as failed for a later resend. */
    private void sendChat(String to, String groupId, String content) {
        DialerService s = service;
        ChatMessage m = new ChatMessage();
        m.number = to;
        m.groupId = groupId;
        m.content = content;
        m.type = 0;
        m.date = System.currentTimeMillis();
        m.readStatus = 1;
        m.callerId = newId();
        if (SIPProvider.messagingReady) {
            if (groupId.length() == 0)
                s.db.insertMessage(m);
            else
                s.db.insertGroupMessage(m);
            s.sipProvider.messageSender.send(m);
        } else {
            s.saveOfflineMessage(new Message(m.callerId, s.getUsername(), to, groupId, "", "", content, m.date), content);
        }
        Intent i = new Intent("com.elvalio.itelmobiledialer.messageintent");
        i.putExtra("changestatus", true);
        LocalBroadcastManager.getInstance(s).sendBroadcast(i);
    }
}
