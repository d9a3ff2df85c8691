package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.AppStateTracker;
import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Launch screen. It seeds the login preferences when none are stored, starts DialerService and
 * receives "splash_intent" local broadcasts until it is destroyed.
 */
public class SplashScreen extends Activity
{
	SharedPreferences prefs;
	SplashCallback splashCallback = new SplashCallback(this);
	/**
	 * Created during construction on the main thread, so posted runnables run on the main looper.
	 */
	Handler handler = new Handler();
	private SplashRunnable splashRunnable;
	BroadcastReceiver receiver = new SplashIntentReceiver(this);

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);

		// commit() writes synchronously, so these values are stored before DialerService is
		// started below. They are seeded only while no login is stored, so a saved one is kept.
		if (!prefs.contains("username"))
			prefs.edit().putString("op_code", "81725").putString(
					"username", "8800000000000").putString(
					"password", "YOUR_PASSWORD").commit();

		startService(new Intent(this, DialerService.class));
		setContentView(R.layout.splash);

		// Registered here and unregistered in onDestroy, so broadcasts reach this screen for its
		// whole lifetime.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter("splash_intent"));
		// The field is null until this line. postSplashRunnable posts it, so it must not be called
		// before onCreate has run.
		splashRunnable = new SplashRunnable(this);
	}

	protected void onDestroy()
	{

		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();

	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		// onUserLeaveHint fires only when the user chooses to leave, for example by pressing Home.
		AppStateTracker.onUserLeave();
	}

	public final void postSplashRunnable()
	{
		handler.post(splashRunnable);
	}

	/**
	 * Only id 100, the operator code prompt, is built. Any other id returns null.
	 */
	protected Dialog onCreateDialog(int dialogId)
	{
		AlertDialog dialog = null;

		switch (dialogId)
		{

			case 100:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.icon).setTitle(R.string.operator_code);
				final EditText input = new EditText(this);
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				input.setHint(R.string.operator_code_hint);
				builder.setPositiveButton(android.R.string.ok, new OperatorCodeOkListener(this,
						input));
				builder.setOnCancelListener(new OperatorCodeCancelListener(this));

				dialog = builder.create();
				// Spacing, in pixels, on each side of the input.
				dialog.setView(input, 10, 10, 10, 10);
				break;
		}

		return dialog;
	}
	/** Asks the dialer GUI to restart the SIP provider. */
	final synchronized void restartSipProvider()
	{
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		// The value is empty; only the key is set.
		intent.putExtra("restart_sip_provider", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

}
