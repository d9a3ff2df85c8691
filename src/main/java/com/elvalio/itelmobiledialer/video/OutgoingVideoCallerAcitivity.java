/*
 * Runs the screen for an outgoing video call while it rings: onCreate shows the callee's contact
 * name or number and registers AnsweredVideoCallReceiver, which updates statusView and calls
 * openCallScreen or finish. The end button sends the service a reject command by local broadcast
 * and closes the screen. The receiver stays registered until onDestroy.
 */
package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.star_net.star_gold.R;

/** Shows "calling" until the far end answers the video call, then opens the call screen. */
public class OutgoingVideoCallerAcitivity extends Activity {
    final AnsweredVideoCallReceiver receiver = new AnsweredVideoCallReceiver(this);
    String number;
    TextView statusView;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.video_outgoing);
        number = getIntent().getStringExtra("number");
        String name = ContactUtils.getDisplayName(this, number);
        ((TextView) findViewById(R.id.video_callee)).setText(name == null ? number : name);
        // Read by AnsweredVideoCallReceiver; it is assigned before the receiver is registered, so
        // a status broadcast always finds it set.
        statusView = (TextView) findViewById(R.id.video_status);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
    }

    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /** The end button: the call is given up. */
    public void onClick(View view) {
        Intent command = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        command.putExtra("from_call", "reject");
        LocalBroadcastManager.getInstance(this).sendBroadcast(command);
        finish();
    }

    final void openCallScreen() {
        startActivity(new Intent(this, VideoCallFrameActivity.class).putExtra("number", number)
                .putExtra("codec_type", VideoSupport.codecType(String.valueOf(SIPProvider.getVideoCodecType())))
                .putExtra("from_dialer", "outgoing"));
        finish();
    }
}
