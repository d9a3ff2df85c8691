/*
 * Runs DialerService.registerAccount on an AsyncTask background thread. The task keeps the service
 * it was built with and returns no result.
 */
package com.elvalio.itelmobiledialer.service;

import android.os.AsyncTask;

/** Adds the user's account to the device's accounts off the main thread. */
final class InitTask extends AsyncTask<Void, Void, Void> {
    final DialerService service;

    InitTask(DialerService service) {
        this.service = service;
    }

    protected Void doInBackground(Void... params) {
        service.registerAccount();
        return null;
    }
}
