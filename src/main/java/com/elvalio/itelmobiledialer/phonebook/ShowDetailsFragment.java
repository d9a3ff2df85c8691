/*
 * Fills a contact details screen from a bundle carrying "name" and "_id", looking up phone
 * numbers, favourite state and photo through ContactUtils. onCreateView binds the views, registers
 * a local receiver for dialpad intents and, when contact data exists, fills them in. updateContact
 * repeats that filling for a new bundle without rebuilding the view. The call, SMS and IMS buttons
 * send the digits of phoneNumber to the dialer as a local broadcast and then hide their options
 * bar.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.ParallaxScrollView;
import com.elvalio.itelmobiledialer.util.AppStateTracker;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.util.ArrayList;

/**
 * Shows one contact's name, photo, phone numbers and favourite star. The contact comes from the
 * bundle saved under "dataKey", or from the fragment arguments when none is saved, and
 * updateContact can replace it in place.
 */
public class ShowDetailsFragment extends Fragment implements View.OnClickListener {

	/**
	 * Static flags shared by all instances: updated is set to true by updateContact, and noData
	 * records whether the last onCreateView found no bundle.
	 */
	public static boolean updated = false;
	public static boolean noData;

	private Bundle detailsArguments = null;

	private View rootView = null;

	private ImageButton favButton = null, editButton = null;
	private TextView displayNameView = null;
	
	private String contactName = null;
	/**
	 * Read with a default of -1, so a bundle without "_id" yields -1; ContactUtils receives it as
	 * a string, such as "42".
	 */
	Long contactId = null;

	private ImageView contactImage = null;

	private ListView phoneNumberList = null;

	ParallaxScrollView scrollView;

	/**
	 * Starts empty; onClick strips it to digits before each send.
	 */
	String phoneNumber = "";

	private LinearLayout optionsLayout = null;
	private ImageButton callButton = null;
	private ImageButton smsButton = null;
	private ImageButton imsButton = null;

	private Bitmap contactPhoto = null;

	private Handler handler;

	private BroadcastReceiver dialpadReceiver = new DialerReceiver(this);

	@SuppressLint("NewApi")
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.phonebook_show_details, container, false);

		// Saved state wins over arguments: the bundle under "dataKey" holds the contact last
		// shown, which updateContact may have replaced; the arguments are read when none is saved.
		Bundle data = null;
		if (savedInstanceState != null) {
			data = savedInstanceState.getBundle("dataKey");
		}
		if (data == null) {
			data = getArguments();
		}
		// True only when neither saved state nor arguments hold a bundle; the views are still
		// bound but left unfilled.
		noData = (data == null);

		if (!noData) {
			this.detailsArguments = data;
			this.contactName = detailsArguments.getString("name");
			this.contactId = detailsArguments.getLong("_id", -1);
		}

		handler = new Handler(getActivity().getMainLooper());

		optionsLayout = (LinearLayout) rootView.findViewById(R.id.show_options_layout);
		callButton = (ImageButton) optionsLayout.findViewById(R.id.call_button);
		callButton.setOnClickListener(this);
		smsButton = (ImageButton) optionsLayout.findViewById(R.id.sms_button);
		smsButton.setOnClickListener(this);
		imsButton = (ImageButton) optionsLayout.findViewById(R.id.ims_button);
		imsButton.setOnClickListener(this);
		// The options bar starts hidden and is hidden again after every button click.
		optionsLayout.setVisibility(View.GONE);

		// The matching unregister is in onDestroyView(); each view creation registers once, so the two calls
		// must stay paired.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dialpadReceiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		displayNameView = (TextView) rootView.findViewById(R.id.display_name);
		phoneNumberList = (ListView) rootView.findViewById(R.id.phoneno);
		favButton = (ImageButton) rootView.findViewById(R.id.fav);
		editButton = (ImageButton) rootView.findViewById(R.id.edit);
		favButton.setOnClickListener(new FavouriteClickListener(this));
		editButton.setOnClickListener(new EditClickListener(this));
		contactImage = (ImageView) rootView.findViewById(R.id.contact_image);

		// scrollView is looked up here only when there is data; updateContactImage fetches it
		// itself otherwise, which covers updateContact after an empty start.
		if (!noData) {
			scrollView = (ParallaxScrollView) rootView.findViewById(R.id.scrollView);
			updateContactImage();
		}
		if (!noData) {
			updateFavouriteState();
			// Numbers are fetched by contact id as a string and shown through DetailsAdapter.
			ArrayList numbers = ContactUtils.getPhoneNumbers(getActivity(), "" + contactId);
			displayNameView.setText(contactName);

			phoneNumberList.setAdapter(new DetailsAdapter(this, getActivity(), numbers));
		}

		return rootView;
	}

	final void updateFavouriteState() {
		boolean isFavourite = false;
		// Any failure reading the favourite state is logged and treated as not favourite, so the
		// star shows off.
		try {
			isFavourite = ContactUtils.isFavourite(getActivity(), "" + contactId);
		} catch (Exception e) {
			Log.e("ShowDetailsActivity", "Could not load favourite data. cause (" + e.getMessage() + ")");
		}
		if (isFavourite) {
			favButton.setBackgroundResource(android.R.drawable.btn_star_big_on);
		} else {
			favButton.setBackgroundResource(android.R.drawable.btn_star_big_off);
		}
	}

	@Override
	public final void onDestroyView() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dialpadReceiver);
		super.onDestroyView();
	}

	@Override
	public final void onResume() {
		super.onResume();
		AppStateTracker.activityResumed();
	}

	@Override
	public void onClick(View v) {
		// Non-digits are removed first, so "(555) 123-4567" becomes "5551234567", and the cleaned
		// value is kept in the field.
		phoneNumber = phoneNumber.replaceAll("\\D", "");

		switch (v.getId()) {
			case R.id.call_button:
				sendDialerIntent("startcall", phoneNumber);
				Log.d("Call", phoneNumber);
				break;

			case R.id.sms_button:
				sendDialerIntent("startsms", phoneNumber);
				Log.d("Call", phoneNumber);
				break;

			case R.id.ims_button:
				sendDialerIntent("startims", phoneNumber);
				Log.d("Call", phoneNumber);
				break;

			default:
				break;
		}

		optionsLayout.setVisibility(View.GONE);
	}

	/**
	 * The action name is the extra key and the number its value, for example extra startcall with
	 * "5551234567" on the dialerguiintent action, delivered within the app by
	 * LocalBroadcastManager.
	 */
	private void sendDialerIntent(String action, String data) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(action, data);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	private void updateContactImage() {
		// Above API 14 (ICE_CREAM_SANDWICH) the current photo loader is used, otherwise the legacy
		// one; a null photo leaves the image view as it was.
		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			contactPhoto = ContactUtils.loadContactPhoto(getActivity(), contactId);
		else
			contactPhoto = ContactUtils.loadContactPhotoLegacy(getActivity(), contactId);
		if(contactPhoto != null) 
			contactImage.setImageBitmap(contactPhoto);
		if (scrollView == null)
			scrollView = (ParallaxScrollView) rootView.findViewById(R.id.scrollView);
		// Each call registers the image again as the scroll view's parallax view.
		scrollView.setParallaxView(contactImage);
	}

	/**
	 * Needs the view from onCreateView, since it writes straight into its widgets; the new bundle
	 * replaces detailsArguments and is what onSaveInstanceState stores next.
	 */
	public final void updateContact(Bundle newData) {
		updated = true;
		this.detailsArguments = newData;
		this.contactName = detailsArguments.getString("name");
		this.contactId = detailsArguments.getLong("_id", -1);

		updateFavouriteState();
		ArrayList numbers = ContactUtils.getPhoneNumbers(getActivity(), "" + contactId);
		displayNameView.setText(contactName);

		phoneNumberList.setAdapter(new DetailsAdapter(this, getActivity(), numbers));

		updateContactImage();
	}

	@Override
	public final void onStart() {
		super.onStart();
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved when no contact was ever set, so a recreated view falls back to the
		// arguments.
		if (detailsArguments != null) {
			outState.putBundle("dataKey", detailsArguments);
		}
	}

	public void onCall(View v) {

	}

	public void onSMS(View v) {

	}

	public void onChat(View v) {

	}
}
