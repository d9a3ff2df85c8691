/*
 * Reacts to screen broadcasts. ACTION_SCREEN_OFF schedules the pause. Any other action cancels the
 * pending pause alarm and posts the refresh task to the worker handler, which either asks for the
 * balance or registers again.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Screen off schedules the pause 3 minutes ahead; screen on cancels it and refreshes. */
final class ScreenReceiver extends BroadcastReceiver {
    final DialerService service;

    ScreenReceiver(DialerService service) {
        this.service = service;
    }

    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            service.schedulePause();
        } else {
            service.alarmManager.cancel(service.pauseIntent);
            service.workerHandler.post(service.refreshTask);
        }
    }
}
