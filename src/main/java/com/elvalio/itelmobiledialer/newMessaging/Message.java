/*
 * Immutable holder for one chat message. The call id, sender, recipient, group details, content
 * and timestamp are set once by the constructor and read back only through the getters. There are
 * no setters, so building a changed message means constructing a new one.
 */
package com.elvalio.itelmobiledialer.newMessaging;

/** One chat message as it travels through the switch. */
public final class Message {
    private final String callId, fromUser, user, groupId, groupName, groupMembers, content;
    private final long timeStamp;

    /** user is the recipient; groupId is empty for one-to-one messages. */
    public Message(String callId, String fromUser, String user, String groupId, String groupName,
            String groupMembers, String content, long timeStamp) {
        this.callId = callId;
        this.fromUser = fromUser;
        this.user = user;
        this.groupId = groupId;
        this.groupName = groupName;
        this.groupMembers = groupMembers;
        this.content = content;
        this.timeStamp = timeStamp;
    }

    public String getCallID() { return callId; }
    public String getFromUser() { return fromUser; }
    public String getUser() { return user; }
    public String getGroupId() { return groupId; }
    public String getGroupName() { return groupName; }
    /**
     * Group members are kept as one string exactly as given; this class does no splitting or
     * parsing.
     */
    public String getGroupMembers() { return groupMembers; }
    public String getMsgContent() { return content; }
    public long getTimeStamp() { return timeStamp; }
}
