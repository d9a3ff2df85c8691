package com.elvalio.itelmobiledialer.signalling;

import android.text.TextUtils;

import com.elvalio.itelmobiledialer.data.CallHistoryManager;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Applies the switch's group events to the store, the group's conversation and the user's notifications. */
final class GroupEventHandler {
    final SIPProvider provider;

    GroupEventHandler(SIPProvider provider) {
        this.provider = provider;
    }

    void handle(String[] f) {
        DialerService s = provider.service;
        CallHistoryManager db = CallHistoryManager.getInstance(s);
        String me = s.getUsername();
        if (f[0].equals("GROUP_CREATED")) {
            // creator groupId name members role
            String name = SIPProvider.dec(f[3]);
            s.handleGroupCreated(f[1], f[1], f[2], name, f[4], 1);
            db.updateGroup(f[2], f[4], name, 1, Integer.parseInt(f[5]));
            return;
        }
        String g = f[1];
        if (f[0].equals("GROUP_INFO")) {
            // groupId name members admin
            s.updateGroupInfo(g, f[3], SIPProvider.dec(f[2]), Arrays.asList(f[3].split(",")).contains(me) ? 1 : 0,
                    f[4].equals(me) ? 1 : 0);
            return;
        }
        // an event of a group not known yet: its name and members come with the GROUP_INFO answer
        if (!db.groupExists(g))
            s.requestGroupInfo(g);
        String who = f[2], actor = name(s, who), name = db.getGroupName(g);
        if (name == null)
            name = "";
        List<String> members = new ArrayList<>(Arrays.asList(db.getGroupMembers(g)));
        int status = db.getMembershipStatus(g);
        boolean mine = who.equals(me);
        switch (f[0]) {
        case "GROUP_NAME":
            name = SIPProvider.dec(f[3]);
            db.addGroupInfoMessage(who, g, mine ? text(s, 13, name) : text(s, 14, actor, name));
            s.notifyGroupName(g);
            break;
        case "GROUP_LEFT":
            members.remove(who);
            if (mine) {
                status = 0;
                db.addGroupInfoMessage(who, g, text(s, 17));
                s.notifyGroupLeft(g);
            } else {
                db.addGroupInfoMessage(who, g, text(s, 18, actor));
                s.notifyNewMessage(who, text(s, 25, actor, name), g);
            }
            break;
        case "GROUP_MEMBERS":
            // "+a,b" added, "-a" removed
            boolean add = f[3].charAt(0) == '+';
            for (String n : f[3].substring(1).split(",")) {
                String other = name(s, n);
                if (add) {
                    if (!members.contains(n))
                        members.add(n);
                } else {
                    members.remove(n);
                }
                if (mine) {
                    db.addGroupInfoMessage(who, g, text(s, add ? 15 : 19, other));
                } else if (n.equals(me)) {
                    status = add ? 1 : 0;
                    db.addGroupInfoMessage(who, g, text(s, add ? 10 : 16, actor));
                    s.notifyNewMessage(who, add ? s.getString(R.string.someone_has_added_you_to_the_group, actor, name)
                            : text(s, 24, actor, name), g);
                    if (add)
                        s.notifyGroupJoined(g);
                    else
                        s.notifyGroupLeft(g);
                } else {
                    db.addGroupInfoMessage(who, g, text(s, add ? 12 : 20, actor, other));
                    s.notifyNewMessage(who, text(s, add ? 23 : 26, actor, other, name), g);
                }
            }
            s.updateGroupMembers(g);
            break;
        }
        s.updateGroupInfo(g, TextUtils.join(",", members), name, status, db.getAdminStatus(g));
    }

    private static String text(DialerService s, int code, Object... args) {
        return String.format(s.getStatusText(code), args);
    }

    /** The contact's name for a number, or the number. */
    private static String name(DialerService s, String number) {
        String n = ContactUtils.getContactName(s, number);
        return n != null ? n : number;
    }
}
