/*
 * Turns one tab-split group datagram into store updates, informational chat lines and
 * notifications. GROUP_CREATED and GROUP_INFO are handled on their own and return early. The other
 * events read the group's name, members and membership status from the store, change local copies
 * of them, and write them all back with one updateGroupInfo call at the end. Texts come from
 * numbered status strings, filled in with contact names where the store's numbers have one.
 */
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

    void handle(String[] fields) {
        DialerService service = provider.service;
        CallHistoryManager db = CallHistoryManager.getInstance(service);
        String me = service.getUsername();
        if (fields[0].equals("GROUP_CREATED")) {
            // creator groupId name members role
            String name = SIPProvider.dec(fields[3]);
            service.handleGroupCreated(fields[1], fields[1], fields[2], name, fields[4], 1);
            // Stores the group under fields[2] with membership 1. fields[5] is parsed as an int,
            // so a missing or non-numeric value throws.
            db.updateGroup(fields[2], fields[4], name, 1, Integer.parseInt(fields[5]));
            return;
        }
        String groupId = fields[1];
        // The user's flags are derived from the answer. Membership is 1 only when the username
        // equals one entry of the comma-split list: members "100,200" with user "200" give 1, but
        // user "20" gives 0. Admin is 1 only when fields[4] is the username.
        if (fields[0].equals("GROUP_INFO")) {
            // groupId name members admin
            service.updateGroupInfo(groupId, fields[3], SIPProvider.dec(fields[2]), Arrays.asList(fields[3].split(",")).contains(me) ? 1 : 0,
                    fields[4].equals(me) ? 1 : 0);
            return;
        }
        // an event of a group not known yet: its name and members come with the GROUP_INFO answer
        if (!db.groupExists(groupId))
            service.requestGroupInfo(groupId);
        // The remaining events carry the acting user in fields[2]. actor is that user's contact
        // name, or the number itself, and is used in the texts.
        String who = fields[2], actor = name(service, who), name = db.getGroupName(groupId);
        // A group the store does not know yet has no name. The empty string keeps the formatted
        // texts from showing "null".
        if (name == null)
            name = "";
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list, and the cases
        // below add and remove members.
        List<String> members = new ArrayList<>(Arrays.asList(db.getGroupMembers(groupId)));
        int status = db.getMembershipStatus(groupId);
        // When the user is the actor, the first-person texts are chosen, and in the leave and
        // member cases no new-message notification is sent.
        boolean mine = who.equals(me);
        switch (fields[0]) {
        case "GROUP_NAME":
            // Only the local name changes here. The store gets it through the final
            // updateGroupInfo, after the info line has been written with the new name.
            name = SIPProvider.dec(fields[3]);
            db.addGroupInfoMessage(who, groupId, mine ? text(service, 13, name) : text(service, 14, actor, name));
            service.notifyGroupName(groupId);
            break;
        case "GROUP_LEFT":
            members.remove(who);
            // When the user leaves, the status written back at the end becomes 0. When another
            // member leaves, only the member list shrinks.
            if (mine) {
                status = 0;
                db.addGroupInfoMessage(who, groupId, text(service, 17));
                service.notifyGroupLeft(groupId);
            } else {
                db.addGroupInfoMessage(who, groupId, text(service, 18, actor));
                service.notifyNewMessage(who, text(service, 25, actor, name), groupId);
            }
            break;
        case "GROUP_MEMBERS":
            // "+a,b" added, "-a" removed
            boolean add = fields[3].charAt(0) == '+';
            // The sign is stripped and each listed member is handled in turn, so "+100,200" runs
            // the loop twice with add true. Adding skips a member who is already listed, so the
            // list gets no duplicates.
            for (String member : fields[3].substring(1).split(",")) {
                String other = name(service, member);
                if (add) {
                    if (!members.contains(member))
                        members.add(member);
                } else {
                    members.remove(member);
                }
                if (mine) {
                    db.addGroupInfoMessage(who, groupId, text(service, add ? 15 : 19, other));
                } else if (member.equals(me)) {
                    status = add ? 1 : 0;
                    db.addGroupInfoMessage(who, groupId, text(service, add ? 10 : 16, actor));
                    service.notifyNewMessage(who, add ? service.getString(R.string.someone_has_added_you_to_the_group, actor, name)
                            : text(service, 24, actor, name), groupId);
                    if (add)
                        service.notifyGroupJoined(groupId);
                    else
                        service.notifyGroupLeft(groupId);
                } else {
                    db.addGroupInfoMessage(who, groupId, text(service, add ? 12 : 20, actor, other));
                    service.notifyNewMessage(who, text(service, add ? 23 : 26, actor, other, name), groupId);
                }
            }
            service.updateGroupMembers(groupId);
            break;
        }
        // Runs for every event except the two that returned early, including an unknown type. It
        // writes back the name, the comma-joined members, the status, and the stored admin flag
        // unchanged.
        service.updateGroupInfo(groupId, TextUtils.join(",", members), name, status, db.getAdminStatus(groupId));
    }

    /**
     * Looks up the format string for the code and fills it with args. A format that expects more
     * arguments than are given throws.
     */
    private static String text(DialerService service, int code, Object... args) {
        return String.format(service.getStatusText(code), args);
    }

    /** The contact's name for a number, or the number. */
    private static String name(DialerService service, String number) {
        String contactName = ContactUtils.getContactName(service, number);
        return contactName != null ? contactName : number;
    }
}
