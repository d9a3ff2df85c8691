/*
 * Rates activity: the rate button broadcasts the typed number on the dialer GUI action.
 * RateReceiver is registered for the dialpad action from onCreate to onDestroy; it posts the rate
 * answer and registration changes back through the shared handler.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Rates screen: asks the switch the rate and duration for a number and shows the answer.
 */
public class RateActivity extends Activity
{
	/**
	 * Main-thread handler, shared with the receiver, for posting view updates.
	 */
	final Handler handler = new Handler();
	private final BroadcastReceiver receiver = new RateReceiver(this);

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate);
		showRegistration(SIPProvider.registered);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
	}

	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	/** The rate button (android:onClick) asks the service for the typed number's rate. */
	public void requestRate(View v)
	{
		// The number is sent as typed, empty or not; nothing is checked here.
		String number = ((EditText) findViewById(R.id.rate_number)).getText().toString();
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("rate", number);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	final void showRegistration(boolean registered)
	{
		// Posted rather than applied directly, so the image changes after the current callback
		// returns.
		handler.post(new RateRegistrationStatusRunnable(this, registered ? R.drawable.active : R.drawable.inactive));
	}
}
