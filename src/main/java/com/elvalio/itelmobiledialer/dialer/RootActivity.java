/*
 * Builds the main tab screen and passes the service's local broadcasts to it. onCreate adds four
 * tabs, each an Intent for a child activity, and registers a TabNotificationReceiver on
 * "splash_intent" that stays registered until onDestroy. A new-message broadcast shows the
 * messaging tab's mark only while another tab is current, and switching to that tab hides the
 * mark. onResume reads the static serviceDestroyed flag and clears it, so the service is started
 * again at most once per stop.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TabHost;

import com.elvalio.itelmobiledialer.ims.IMSFragmentActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Main screen: tabs holding the dialpad, phonebook, messaging and more pages as child activities.
 */
public class RootActivity extends TabActivity implements TabHost.OnTabChangeListener
{
	/** Set by DialerService.onDestroy; the service is started again when this screen comes back. */
	public static boolean serviceDestroyed = false;

	/**
	 * Held in a field so that onCreate registers and onDestroy unregisters the very same instance.
	 */
	private final BroadcastReceiver receiver = new TabNotificationReceiver(this);

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root);
		addTab("dialpad", R.string.tab_dialpad, ITelMobileDialerGUI.class);
		addTab("phonebook", R.string.tab_phonebook, PhoneBookContainerActivity.class);
		addTab("ims", R.string.tab_messages, IMSFragmentActivity.class);
		addTab("more", R.string.tab_more, MorePageActivity.class);
		getTabHost().setOnTabChangedListener(this);
		// This is the same action the splash screen listens on; TabNotificationReceiver ignores
		// every extra except "show_tab_notification".
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("splash_intent"));
	}

	private void addTab(String tag, int title, Class<?> activity)
	{
		TabHost host = getTabHost();
		// The tag is what onTabChanged and showTabNotification compare, so "ims" must stay the
		// messaging tab's tag.
		host.addTab(host.newTabSpec(tag).setIndicator(getString(title)).setContent(new Intent(this, activity)));
	}

	protected void onResume()
	{
		super.onResume();
		if (serviceDestroyed)
		{
			// The flag is cleared before starting the service, so later resumes leave the service
			// alone until the flag is set again.
			serviceDestroyed = false;
			startService(new Intent(this, DialerService.class));
		}
	}

	protected void onDestroy()
	{
		// Unregistered before super.onDestroy, so no broadcast reaches the activity while it is
		// being torn down.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	/** Opening the messaging tab clears its new-message mark. */
	public void onTabChanged(String tag)
	{
		if ("ims".equals(tag))
			findViewById(R.id.tab_notification).setVisibility(View.GONE);
	}

	/** Marks the messaging tab when a message arrives while another tab is shown. */
	final void showTabNotification()
	{
		// The check uses the current tab's tag, so a message that arrives while the messaging tab
		// is open leaves the mark hidden.
		if (!"ims".equals(getTabHost().getCurrentTabTag()))
			findViewById(R.id.tab_notification).setVisibility(View.VISIBLE);
	}

	/** Back on any tab keeps the app running in the background. */
	public final void handleBackPressed()
	{
		// The task moves back instead of this activity finishing, so the tabs are kept as they
		// were.
		moveTaskToBack(true);
	}
}
