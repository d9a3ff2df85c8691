/*
 * Dialpad activity: at creation it reads starting values from the service's static fields and from
 * shared preferences. After that, a local broadcast receiver keeps the views up to date; it is
 * registered in onCreate and removed in onDestroy. Button handlers work on the number field, and
 * call sends the number with a call type on the dialer GUI action. A long press on the field opens
 * the copy/paste dialog.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Dialpad tab: the number field, the digits, the call and video-call buttons and what the service reports.
 */
public class ITelMobileDialerGUI extends Activity
{
	/** The user's own number as the dialpad shows it; the chat screen shows it too. */
	public static String displayName = "";

	SharedPreferences prefs;
	EditText editText;
	/** The copy/paste dialog while it is shown. */
	Dialog dialog;
	/**
	 * Created once as a field, so the same instance is both registered and unregistered.
	 */
	private final BroadcastReceiver receiver = new DialpadUpdateReceiver(this);

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialpad);
		// Loaded before showNumber and showOperatorWebsite, which both read it.
		prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		editText = (EditText) findViewById(R.id.number_field);
		editText.setOnLongClickListener(new EditTextDialogController(this));
		// An empty string is passed so the stored username shows at start.
		showNumber("");
		showOperatorWebsite();
		showRegistration(SIPProvider.registered);
		// Status and balance start from the service's last values, so a newly created dialpad
		// matches what earlier broadcasts reported.
		setText(R.id.display_status, DialerService.dialpadStatus);
		setText(R.id.balance, DialerService.dialpadBalance);
		// Registered last, after every view the receiver touches has been looked up.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
	}

	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Back is handled by the hosting RootActivity, so this cast requires the tab to run inside it.
	 */
	public void onBackPressed()
	{
		((RootActivity) getParent()).handleBackPressed();
	}

	/** A digit button (android:onClick) appends its label. */
	public void digit(View v)
	{
		editText.append(((Button) v).getText());
	}

	/** Removes the last character. */
	public void delete(View v)
	{
		int len = editText.length();
		if (len > 0)
			editText.getText().delete(len - 1, len);
	}

	/** Hands the number to the service's dial path, video from the video button; an empty field places no call. */
	public void call(View v)
	{
		String number = editText.getText().toString();
		if (number.length() == 0)
			return;
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("startcall", number);
		// Example: the video button gives calltype 1, while any other button or a null view gives
		// 0.
		intent.putExtra("calltype", v != null && v.getId() == R.id.video_call_button ? 1 : 0);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	final void setText(int id, CharSequence text)
	{
		((TextView) findViewById(id)).setText(text);
	}

	/** Shows the given number, or the stored username when it is empty. */
	final void showNumber(String number)
	{
		// Also updates the static displayName, so every later call changes what the chat screen
		// reads.
		displayName = number.length() == 0 ? prefs.getString("username", "") : number;
		setText(R.id.my_number, displayName);
	}

	final void showOperatorWebsite()
	{
		setText(R.id.operator_website, prefs.getString("operator_website", ""));
	}

	final void showRegistration(boolean registered)
	{
		((ImageView) findViewById(R.id.registration_status))
				.setBackgroundResource(registered ? R.drawable.active : R.drawable.inactive);
	}
}
