package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;

import com.elvalio.itelmobiledialer.data.CallThroughState;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

/** Watches the call log for the pending call-through call and clears the call-through state once it is logged. */
public final class CallLogObserver extends ContentObserver {
    final DialerService service;
    final CallThroughState state;

    public CallLogObserver(Handler handler, DialerService service, CallThroughState state) {
        super(handler);
        this.service = service;
        this.state = state;
    }

    public void onChange(boolean selfChange) {
        if (state.state != 3)
            return;
        String number = NumberFormatter.format(state.number, service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE));
        Cursor cursor = service.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls._ID },
                CallLog.Calls.NUMBER + "=? AND " + CallLog.Calls.DATE + ">=?",
                new String[] { number, String.valueOf(state.time - 5000) }, null);
        if (cursor == null)
            return;
        if (cursor.getCount() > 0) {
            state.state = 0;
            DialerService.callThroughActive = false;
            DialerService.directDialAllowed = true;
        }
        cursor.close();
    }
}
