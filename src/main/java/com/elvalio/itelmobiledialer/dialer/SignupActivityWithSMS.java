/*
 * Also registers the parent's SignupReceiver for the system SMS-received broadcast, so one
 * receiver handles both the service's answer and an incoming SMS.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Signup screen used when the switch has signup SMS numbers: the PIN may also come as an SMS.
 */
public class SignupActivityWithSMS extends SignupActivity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		registerReceiver(receiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
	}

	protected void onDestroy()
	{
		// This undoes the global registration, and the parent's onDestroy then removes the local
		// one.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
