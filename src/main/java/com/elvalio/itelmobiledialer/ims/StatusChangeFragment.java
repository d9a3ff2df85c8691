/*
 * Shows and edits the user's presence state, status note and profile picture. The presence state
 * (available, busy, away or closed) and the note live in the "MobileDialer" preferences.
 * onCreateView reads them, selectStatus keeps at most one of the four option views ticked, and
 * postStatus writes both back and broadcasts changestatus. A picture change runs from
 * openImageChooser, which prepares a camera file in imageUri and starts a chooser with request
 * code 100, to onActivityResult, which resolves the picked file and uploads it. imageUri survives
 * recreation through the saved instance state, and uploadReceiver listens for uploadComplete while
 * the view exists.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.afilechooser.FileChooserUtils;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.EmoticonFormatter;
import com.elvalio.itelmobiledialer.util.ImageFileUtils;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class StatusChangeFragment extends Fragment implements View.OnClickListener {

	private SharedPreferences prefs = null;
	/**
	 * presenceStatus holds one of available, busy, away or closed, as set by selectStatus or read
	 * from preferences.
	 */
	private String presenceStatus = "", presenceNote = "";

	private LinearLayout statusLayout;
	TextView statusText;
	/**
	 * selectedCheck is the option selectStatus last ticked, and stays null until the first
	 * selection.
	 */
	private CheckedTextView busyCheck, awayCheck, availableCheck, offlineCheck, selectedCheck = null;
	private TextView currentStateText;
	ImageView ownerImage;
	private String username;
	private String password;
	private BroadcastReceiver uploadReceiver = new UploadCompleteReceiver(this);
	private String imagePath;
	private ViewGroup rootView = null;
	/**
	 * The file the camera apps write into, or null when it could not be created.
	 */
	Uri imageUri;

	// Offers the camera apps and a gallery picker in one chooser
	static void openImageChooser(StatusChangeFragment fragment) {
		try {
			fragment.imageUri = Uri.fromFile(ImageFileUtils.createImageFile());
		} catch (IOException e) {
			// no file for the camera: an earlier one is not this pick's to delete
			fragment.imageUri = null;
			Log.e("ProfileImage", "Expetion creating Image File " + e);
			e.printStackTrace();
		}

		// Builds one explicit intent per installed camera activity, each told to write to
		// imageUri, so the chooser lists every camera beside the gallery.
		List<Intent> cameraIntents = new ArrayList<Intent>();
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		for (ResolveInfo info : fragment.getActivity().getPackageManager().queryIntentActivities(captureIntent, 0)) {
			Intent cameraIntent = new Intent(captureIntent);
			cameraIntent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
			cameraIntent.setPackage(info.activityInfo.packageName);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fragment.imageUri);
			cameraIntents.add(cameraIntent);
		}

		// Any app that returns an image through ACTION_GET_CONTENT serves as the gallery source.
		Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));
		// Request code 100 is the one onActivityResult handles.
		fragment.startActivityForResult(chooserIntent, 100);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera's file outlives a recreation of the screen while the chooser is open.
		if (savedInstanceState != null)
			imageUri = savedInstanceState.getParcelable("imageUri");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("imageUri", imageUri);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.ims_status_change_new_layout, null);

		// The credentials are read once here and later passed to the profile image upload.
		prefs = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		username = prefs.getString("username", "");
		password = prefs.getString("password", "");
		statusText = (TextView) rootView.findViewById(R.id.ims_status_textview);
		currentStateText = (TextView) rootView.findViewById(R.id.ims_status_current_state);
		// Defaults to available. A stored value other than the four known ones leaves no option
		// ticked.
		presenceStatus = prefs.getString("presence_status", "available");

		availableCheck = (CheckedTextView) rootView.findViewById(R.id.ims_status_available_chek);
		availableCheck.setOnClickListener(this);
		busyCheck = (CheckedTextView) rootView.findViewById(R.id.ims_status_busy_chek);
		busyCheck.setOnClickListener(this);
		awayCheck = (CheckedTextView) rootView.findViewById(R.id.ims_status_away_chek);
		awayCheck.setOnClickListener(this);
		offlineCheck = (CheckedTextView) rootView.findViewById(R.id.ims_status_offline_chek);
		offlineCheck.setOnClickListener(this);

		if (presenceStatus.equals("available")) {
			selectStatus(R.id.ims_status_available_chek);
		} else if (presenceStatus.equals("busy")) {
			selectStatus(R.id.ims_status_busy_chek);
		} else if (presenceStatus.equals("away")) {
			selectStatus(R.id.ims_status_away_chek);
		} else if (presenceStatus.equals("closed")) {
			selectStatus(R.id.ims_status_offline_chek);
		}

		statusLayout = (LinearLayout) rootView.findViewById(R.id.ims_status_layout);
		statusLayout.setOnClickListener(this);

		statusText.setText(EmoticonFormatter.getSmiledText(getActivity(), prefs.getString("presence_note", "")));

		ownerImage = (ImageView) rootView.findViewById(R.id.ownerImage);

		// The picture falls back from the saved profile image file, to the owner's contact photo,
		// to the placeholder.
		Bitmap profileImage = ProfileImageHelper.decodeScaledBitmap(ProfileImageHelper.getProfileImageFile(getActivity(), null).getAbsolutePath(), ownerImage.getHeight(), ownerImage.getWidth());
		if (profileImage != null) {
			ownerImage.setImageBitmap(profileImage);
		} else {
			Uri currentUserImageUri = ContactUtils.getOwnerPhotoUri(getActivity());
			if (currentUserImageUri != null)
				ownerImage.setImageURI(currentUserImageUri);
			else
				ownerImage.setImageResource(R.drawable.pic_phonebook_no_image);
		}

		ImageView uploadImage = (ImageView) rootView.findViewById(R.id.upload_image);

		// Without a profile picture base URL the upload icon is hidden, since the upload in
		// onActivityResult is sent to that URL.
		if (SIPProvider.getInstance().profilePictureBaseUrl.isEmpty()) {
			uploadImage.setVisibility(View.GONE);
		}
		uploadImage.setOnClickListener(new UploadClickListener(this));

		// Paired with the unregister in onDestroyView().
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uploadReceiver, new IntentFilter("uploadComplete"));
		return rootView;
	}

	public void onDestroyView() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploadReceiver);
		super.onDestroyView();
	}

	public void postStatus() {
		// Saves whatever statusText currently shows, together with presenceStatus. commit writes
		// synchronously before the broadcast goes out, so a receiver that reads the preferences
		// sees the new values.
		presenceNote = statusText.getText().toString();
		prefs.edit().putString("presence_note", presenceNote).putString("presence_status", presenceStatus)
				.commit();

		Intent broadcastIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		// Receivers key on the changestatus extra; its value is an empty array.
		broadcastIntent.putExtra("changestatus", new String[0]);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);

		statusText.setTextKeepState(EmoticonFormatter.getSmiledText(getActivity(), presenceNote));

		Toast.makeText(getActivity(), R.string.status_posted, Toast.LENGTH_LONG).show();
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ims_status_layout:

			// Tapping the note row opens a dialog seeded with the current note and capped at 500
			// characters, with the cursor at the end. OK and Cancel are handled by their own
			// listener classes.
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			alert.setTitle(R.string.set_status);

			final EditText input = new EditText(getActivity());

			input.setText(statusText.getText().toString());

			input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
			input.setSelection(input.getText().toString().length());

			alert.setView(input);

			alert.setPositiveButton(R.string.ok_button, new StatusOkListener(this, input));

			alert.setNegativeButton(R.string.cancel, new StatusCancelListener(this));

			alert.create().show();
			break;
		// Any other clicked view is one of the four presence options, which is ticked and posted
		// at once.
		default:
			selectStatus(v.getId());

			postStatus();
			break;
		}
	}

	/**
	 * Maps a view id to its option, presence value and presence icon, then unticks every other
	 * option and ticks the chosen one unless it already is. For example, with available ticked,
	 * choosing busy unticks available, ticks busy and sets selectedCheck to busy; choosing busy
	 * again toggles nothing. Unknown ids return without any change.
	 */
	private void selectStatus(int id) {
		CheckedTextView options[] = new CheckedTextView[4];
		CheckedTextView neededOption;
		options[0] = availableCheck;
		options[1] = busyCheck;
		options[2] = awayCheck;
		options[3] = offlineCheck;

		int statusDrawable = 0;

		switch (id) {
		case R.id.ims_status_busy_chek:
			neededOption = busyCheck;
			presenceStatus = "busy";
			statusDrawable = android.R.drawable.presence_busy;
			break;
		case R.id.ims_status_away_chek:
			neededOption = awayCheck;
			presenceStatus = "away";
			statusDrawable = android.R.drawable.presence_away;
			break;
		case R.id.ims_status_available_chek:
			neededOption = availableCheck;
			presenceStatus = "available";
			statusDrawable = android.R.drawable.presence_online;
			break;
		case R.id.ims_status_offline_chek:
			neededOption = offlineCheck;
			presenceStatus = "closed";
			statusDrawable = android.R.drawable.presence_offline;
			break;
		default:
			return;
		}

		// Each other option is toggled only while it is checked, so every one of them ends
		// unchecked.
		for (int i = 0; i < 4; i++) {
			if (options[i] != neededOption)
				if (neededOption.getId() != options[i].getId())
					if (options[i].isChecked())
						options[i].toggle();
		}

		// Comparing with selectedCheck keeps a repeated choice from toggling the chosen option
		// back off.
		if (selectedCheck != neededOption) {
			neededOption.toggle();
			selectedCheck = neededOption;
		}

		// The state label copies the option's text and shows the matching presence icon on its
		// right.
		currentStateText.setText(neededOption.getText().toString());
		currentStateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, statusDrawable, 0);
	}


	@Override
	public void onPause() {
		super.onPause();
		// Hides the soft keyboard when the screen is paused.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(statusText.getWindowToken(), 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

		// Only the chooser started by openImageChooser uses request code 100.
		if (requestCode == 100) {

			if (resultCode == Activity.RESULT_OK) {

				Log.d("ProfileImage", "On activity result");

				boolean isCamera = false;

				// A camera writing to EXTRA_OUTPUT may return no intent, or one with no action and
				// no data, so both count as a camera result. An intent with data and no action
				// counts as a gallery pick.
				if (imageReturnedIntent == null) {
					isCamera = true;
				} else {
					final String action = imageReturnedIntent.getAction();
					if (action == null) {
						isCamera = imageReturnedIntent.getData() == null;
					} else
						isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
				}

				Uri selectedImageUri;

				if (isCamera) {
					// A camera result takes the prepared file. That file is null if creating it
					// failed, which leads to the no-image toast.
					selectedImageUri = imageUri;
				} else {
					selectedImageUri = imageReturnedIntent == null ? null : imageReturnedIntent.getData();
					// On a gallery pick, the file prepared for the camera is unused and is
					// deleted, if one could be made.
					if (imageUri != null)
						deleteFile(FileChooserUtils.getPath(getActivity(), imageUri));
				}
				Log.d("ProfileImage", "Image uri " + selectedImageUri);
				if (selectedImageUri != null) {

					// Turns the URI into a file path. A null path or a file that does not exist
					// stops here with a toast, and nothing is uploaded.
					imagePath = FileChooserUtils.getPath(getActivity(), selectedImageUri);

					if (imagePath == null || !new File(imagePath).exists()) {
						Toast.makeText(getActivity(), R.string.selected_file_path_could_not_be_resolved, Toast.LENGTH_SHORT).show();
						return;
					}

					// The upload goes to the base URL with the stored username and password, and
					// ownerImage is handed to the helper along with them.
					new ProfileImageHelper(getActivity()).uploadProfileImage(SIPProvider.getInstance().profilePictureBaseUrl.toString(), ownerImage, username, password, imagePath);

				} else
					Toast.makeText(getActivity(), R.string.no_image_was_selected, Toast.LENGTH_SHORT).show();

			} else if (resultCode == Activity.RESULT_CANCELED) {

				Toast.makeText(getActivity(), R.string.no_image_was_selected, Toast.LENGTH_SHORT).show();
				// Cancelling also deletes the file prepared for the camera, if one could be made.
				if (imageUri != null)
					deleteFile(FileChooserUtils.getPath(getActivity(), imageUri));
			}
		}
	}

	/**
	 * Returns whether the file was removed; both callers ignore the result.
	 */
	private static boolean deleteFile(String fileName) {
		return new File(fileName).delete();
	}
}
