/*
 * Plain record of one chat message's fields. Other code fills and reads the public fields; the
 * record holds no logic and checks no values.
 */
package com.elvalio.itelmobiledialer.data;

/** One chat message as stored in the messages or groupmessages table. */
public final class ChatMessage {
    public String number;
    public String content;
    /** 0 outgoing, 1 incoming, 2 group event line. */
    public int type;
    public long date;
    /** Delivery status: 200 delivered, 202 stored for an offline user, 404 failed, -1 not sent. */
    public int status;
    public int readStatus;
    /** The message id sent to the switch. */
    public String callerId;
    /** Empty for one-to-one messages. */
    public String groupId;
}
