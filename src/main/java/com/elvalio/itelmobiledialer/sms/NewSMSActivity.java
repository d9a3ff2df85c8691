/*
 * Lets the user type an SMS to a prefilled number and hands it, as a local broadcast, to the
 * dialer's signalling side, which sends it through the SMS server. The answer comes back as
 * another local broadcast, and the receiver shows it in the status line. The receiver is
 * registered in onCreate and removed in onDestroy.
 */
package com.elvalio.itelmobiledialer.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * SMS screen: sends the typed text to the "to1" number through the service's SMS server and shows the result.
 */
public class NewSMSActivity extends Activity
{
	private TextView to, text, status;

	/** Shows the SMS server's answer. */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent)
		{
			status.setText(intent.getStringExtra("sms_result"));
		}
	};

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_sms);
		to = (TextView) findViewById(R.id.sms_to);
		text = (TextView) findViewById(R.id.sms_text);
		status = (TextView) findViewById(R.id.sms_status);
		to.setText(getIntent().getStringExtra("to1"));
		// Registered for the screen's whole life, not only while it is visible, so an answer that
		// arrives while the screen is paused still updates status.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter("com.elvalio.itelmobiledialer.smsintent"));
	}

	protected void onDestroy()
	{
		// Pairs with the registration in onCreate; without it the manager would keep the finished
		// activity reachable through the receiver.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	/** The send button (android:onClick) hands the SMS to the service. */
	public void send(View v)
	{
		// Nothing is broadcast while the app is not registered with the switch; the user sees the
		// not-registered text instead.
		if (!SIPProvider.registered) {
			status.setText(R.string.dialer_not_registered);
			return;
		}
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("sendsms", "");
		// The recipient goes out as a one-element array, although the screen received it as a
		// single string.
		intent.putExtra("to1", new String[] { to.getText().toString() });
		intent.putExtra("compose", text.getText().toString());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
