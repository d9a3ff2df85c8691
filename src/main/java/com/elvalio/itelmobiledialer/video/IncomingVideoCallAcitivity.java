/*
 * Runs the screen for a ringing video call: onCreate reads the caller number and the switch's
 * codec code from the launching intent, shows the contact name or the bare number and the codec,
 * and keeps RingingVideoCallReceiver registered until onDestroy. A button tap sends the service an
 * accept or reject command by local broadcast and closes this screen; on accept it first opens
 * VideoCallFrameActivity with the number, the mapped codec number and "incoming".
 */
package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.star_net.star_gold.R;

/** A video call ringing: shows the caller and the codec; accept opens the call, decline ends it. */
public class IncomingVideoCallAcitivity extends Activity {
    final RingingVideoCallReceiver receiver = new RingingVideoCallReceiver(this);
    String number;
    String codecType;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.video_incoming);
        number = getIntent().getStringExtra("number");
        // Kept in the call screen's form ("264", "263" or "2631998"), which is what the accept
        // path forwards.
        codecType = VideoSupport.codecType(getIntent().getStringExtra("codec_type"));
        String name = ContactUtils.getDisplayName(this, number);
        ((TextView) findViewById(R.id.video_caller)).setText(name == null ? number : name);
        // Any codec number other than "264" or "263" is labelled H.263-1998.
        String codec = codecType.equals("264") ? "H.264" : codecType.equals("263") ? "H.263" : "H.263-1998";
        ((TextView) findViewById(R.id.video_codec_type)).setText(getString(R.string.video_codec, codec));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
    }

    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    public void onClick(View view) {
        Intent command = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // Every view other than the accept button sends reject, so any other button declines the
        // call.
        if (view.getId() == R.id.video_accept_button) {
            command.putExtra("from_call", "accept");
            startActivity(new Intent(this, VideoCallFrameActivity.class).putExtra("number", number)
                    .putExtra("codec_type", codecType).putExtra("from_dialer", "incoming"));
        } else {
            command.putExtra("from_call", "reject");
        }
        // Sent after the call screen is started, and finish() follows, so this screen does not
        // stay behind the call.
        LocalBroadcastManager.getInstance(this).sendBroadcast(command);
        finish();
    }
}
