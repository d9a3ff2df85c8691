/*
 * Builds the about screen from its layout, then posts two runnables that fill in the info text and
 * the registration image.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * About screen: the app's version and operator with the registration status image.
 */
public class AboutActivity extends Activity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// The handler binds to the main looper because onCreate runs there, so both posts run
		// after onCreate returns, once the layout is set.
		Handler handler = new Handler();
		// The info string is formatted with the app version and the stored operator name, which is
		// empty when none was saved.
		handler.post(new AboutInfoTextRunnable(this, getString(R.string.about_info, DialerService.appVersion,
				getSharedPreferences("MobileDialer", MODE_PRIVATE).getString("operator_name", ""))));
		// The image shows the registration state at creation only; nothing here changes it later.
		handler.post(new AboutRegistrationStatusRunnable(this,
				SIPProvider.registered ? R.drawable.active : R.drawable.inactive));
	}
}
