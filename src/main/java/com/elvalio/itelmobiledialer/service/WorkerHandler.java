/*
 * A Handler on the given looper; runnables posted to it run in order on that looper's thread.
 */
package com.elvalio.itelmobiledialer.service;

import android.os.Handler;
import android.os.Looper;

/** Runs the service's tasks one at a time on its background thread. */
final class WorkerHandler extends Handler {
    WorkerHandler(Looper looper) {
        super(looper);
    }
}
