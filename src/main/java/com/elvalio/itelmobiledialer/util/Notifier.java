/*
 * Builds the dialer service's chat notifications. One instance is shared: getInstance creates it
 * with the first service it is given, and later getInstance calls ignore their argument, so attach
 * is what points it at a newer service. Each sender has one notification, keyed by the sender's
 * hash code, and it opens SendMessageActivity for that number.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.star_net.star_gold.R;

/** Shows the service's new-message notifications; a tap opens the sender's chat. */
public final class Notifier {
    private static Notifier instance;
    private DialerService service;

    private Notifier(DialerService service) {
        this.service = service;
    }

    public static synchronized Notifier getInstance(DialerService service) {
        if (instance == null)
            instance = new Notifier(service);
        return instance;
    }

    /** Binds the shared notifier to the running service. */
    public void attach(DialerService service) {
        this.service = service;
    }

    /** One notification per sender, titled with the contact's name when there is one. */
    public void showMessageNotification(String sender, String message) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent chat = new Intent(service, SendMessageActivity.class).putExtra("number", sender)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later a notification needs a channel. Creating the same channel id
            // again is allowed, so this is done on every call.
            manager.createNotificationChannel(new NotificationChannel("messages", service.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(service, "messages");
        } else {
            builder = new Notification.Builder(service);
        }
        String name = ContactUtils.getContactName(service, sender);
        // Uses the raw number as the title when no contact name is found. FLAG_IMMUTABLE is
        // required for PendingIntents on Android 12 and later.
        builder.setSmallIcon(R.drawable.icon).setContentTitle(name == null ? sender : name).setContentText(message)
                .setAutoCancel(true).setContentIntent(PendingIntent.getActivity(service, sender.hashCode(), chat,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Using the same id per sender means a new message replaces that sender's earlier
        // notification. FLAG_UPDATE_CURRENT, with the same request code, refreshes the intent's
        // extras.
        manager.notify(sender.hashCode(), builder.build());
    }
}
