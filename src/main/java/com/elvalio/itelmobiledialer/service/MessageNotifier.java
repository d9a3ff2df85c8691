/*
 * A reusable runnable. setMessage stores the sender, content and group id, and run hands them to
 * the service's notification, then sends a local broadcast on the message action with changestatus
 * set to true.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/** Notifies the user of a stored incoming message and has the open chat reload. */
final class MessageNotifier implements Runnable {
    final DialerService service;
    private String sender, content, groupId;

    MessageNotifier(DialerService service) {
        this.service = service;
    }

    /**
     * Must be called before each run. The fields are overwritten each time, so a run always uses
     * whatever was set last.
     */
    void setMessage(String sender, String content, String groupId) {
        this.sender = sender;
        this.content = content;
        this.groupId = groupId;
    }

    public void run() {
        service.notifyNewMessage(sender, content, groupId);
        Intent i = new Intent("com.elvalio.itelmobiledialer.messageintent");
        i.putExtra("changestatus", true);
        LocalBroadcastManager.getInstance(service).sendBroadcast(i);
    }
}
