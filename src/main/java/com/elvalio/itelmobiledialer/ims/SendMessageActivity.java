/*
 * Runs one chat screen, either with a single peer or with a group, and feeds its message rows from
 * a loader into the list adapter. Outgoing text, files and group commands leave as local
 * broadcasts on the "com.elvalio.itelmobiledialer.dialerguiintent" action, and a receiver on the
 * message intent takes incoming updates. The chat's identity is held in static fields (peerNumber,
 * groupId, isGroupChat) that the listener and runnable classes read through the static helpers,
 * which take the activity as a parameter. onPause saves those fields and onRestart restores them,
 * so a second chat opened on top does not leave this one pointing at the wrong peer. Camera,
 * gallery, file and contact picks come back through onActivityResult by request code, and most end
 * in sendFileMessage.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.afilechooser.FileChooserActivity;
import com.elvalio.itelmobiledialer.afilechooser.FileChooserUtils;
import com.elvalio.itelmobiledialer.asyncloading.DisplayUtils;
import com.elvalio.itelmobiledialer.asyncloading.ThumbnailCacheParams;
import com.elvalio.itelmobiledialer.asyncloading.ThumbnailLoader;
import com.elvalio.itelmobiledialer.asyncloading.VersionUtils;
import com.elvalio.itelmobiledialer.data.CallHistoryManager;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppStateTracker;
import com.elvalio.itelmobiledialer.util.ContactNumberResolver;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.EmoticonEntry;
import com.elvalio.itelmobiledialer.util.EmoticonFormatter;
import com.elvalio.itelmobiledialer.util.ImageFileUtils;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implements the loader callbacks for the message cursor, the dismiss callback of optionsPopup,
 * and the onAudioRecorded, onEmoticonSelected and onMediaOptionSelected callbacks used by the
 * bottom panel.
 */
public class SendMessageActivity extends FragmentActivity implements
		android.support.v4.app.LoaderManager.LoaderCallbacks, PopupWindow.OnDismissListener,
		RecordingCallback, EmoticonSelectedListener, OnOptionClickedListener {

	private volatile boolean active = true;
	private boolean menuVisible = false;
	
	Rect anchorRectLeft;
	Rect anchorRectRight;
	/**
	 * Pixel offsets set in onCreate by TypedValue.applyDimension from -40 dp and -190 dp. On a
	 * display density of 2.0 they come to -80 and -380.
	 */
	int popupOffsetX;
	int popupOffsetY;
	/**
	 * Set in onCreate from 5 dp, which is 10 px at density 2.0.
	 */
	int popupMargin;
	int popupExtraOffset;
	private int screenWidth;
	int screenHeight;
	/**
	 * Screen width minus the pixel size that DisplayUtils.dpToPx gives for optionsWidthDp. It is
	 * computed once in onCreate.
	 */
	int panelWidth;
	int participantPanelHeight;
	/**
	 * Id of the bottom button that last opened emoPadContainer. toggleBottomPanel compares against
	 * it so that a second press of the same button closes the panel.
	 */
	int lastMenuViewId;
	private static float optionsWidthDp = 150.0F;
	public MessageOptionsPopup optionsPopup;
	MessageItemHandler messageItemHandler;

	/**
	 * Request codes for startActivityForResult. onActivityResult also handles the literal codes
	 * 1001 (add people) and 1002 (remove people), so new codes must avoid those values.
	 */
	private final static int REQ_PICK_CONTACT = 100;
	private final static int REQ_CAM_CAPTURE = 101;
	private final static int REQ_FILE_CHOOSER = 102;
	private final static int REQ_VID_CAPTURE = 103;
	private final static int REQ_PICK_GALLERY = 104;

	/**
	 * Static, so the path outlives this instance for as long as the process lives. It is set
	 * before the camera starts and read in onActivityResult to send the file or delete it.
	 */
	private static String capturedMediaPath = null;

	private final int maxMessages = 100;
	/**
	 * Null for a one-to-one chat and for a group that has not been created yet. sendMessage relies
	 * on the null to pick the outgoingmessage action over outgoinggroupmessage.
	 */
	public static String groupId;
	public static Long selectedMessageId;
	private String pendingComposeText = "";
	/**
	 * Formatted number of the one-to-one peer. It is static and shared, so onDestroy resets it to
	 * empty and onRestart puts back this screen's own value.
	 */
	public static String peerNumber = "";
	public static boolean isVisibleToUser = false;
	public static boolean newMessageArrived = false;
	/**
	 * sendMessage sets this just before it broadcasts a text. onLoadFinished clears it on every
	 * non-null load, so one send yields at most one scroll to the new message.
	 */
	public static boolean sendPending = false;
	public static boolean isGroupChat = false;
	/** This screen's own chat, saved at pause and put back when it comes to the front again. */
	private String ownPeerNumber, ownGroupId;
	private boolean ownGroupChat;
	String[] participantNumbers = null;
	private boolean canRemoveMembers = true;
	private boolean canLeaveGroup = true;
	CallHistoryManager contactManager;
	String groupName;
	/**
	 * Passed as the "compose" extra when a picked contact opens a new chat. onCreate of that chat
	 * copies the extra into the input field.
	 */
	public static String composeText = "";
	public static String forwardText = "";

	private Handler uiHandler;
	/**
	 * Maps each number to the name shown for it. onCreate fills it for the peer and
	 * updateParticipantLabel fills it for group members. A number with no contact name maps to
	 * itself.
	 */
	HashMap displayNameMap;
	HashSet participantSet;
	Map threadMap = new HashMap();

	ImsChatFragment messageAdapter;
	CountDownTimer refreshTimer = null;
	ListView messageList;
	ImageView menuImageView;
	View optionsLayoutInclude;

	/**
	 * When true, the next dismissal of optionsPopup clears it and opens the system contact picker
	 * with REQ_PICK_CONTACT.
	 */
	public static boolean pendingContactPick = false;

	private BroadcastReceiver messageReceiver = new MessageReceiver(this);

	/**
	 * Rows per page. onLoadFinished treats a load of fewer rows than this as having reached the
	 * oldest message.
	 */
	final int pageSize = 50;

	/**
	 * Cursor row count recorded after a send scroll or a scroll restore. A page request that
	 * returns the same count as this brought no older rows.
	 */
	private int lastCount = 0;

	private LinearLayout optionsLayout = null; // view showing message list item
												// options

	EditText messageInput = null; // the editor where user inputs texts
									// to send

	private ImageButton fileTransferButton;

	private ImageButton emoticonButton;

	FrameLayout emoPadContainer;

	ImageButton soundButton;

	private ImageView stateIconHolder = null;

	ImageView presenceIcon = null;

	TextView nameText = null;

	private TextView numberText = null;

	private LinearLayout contactInfoBar = null;

	ImageButton sendButton = null;

	/**
	 * Decoded once in onCreate. placeholderMediumBitmap also serves as the thumbnail loader's
	 * loading image.
	 */
	private Bitmap audioIconBitmap;
	Bitmap placeholderMediumBitmap;
	Bitmap videoPlaceholderBitmap;
	Bitmap fileIconBitmap;

	/**
	 * A quarter of the screen width, set in onCreate; a 1080 px wide screen gives 270.
	 */
	int thumbnailSize;
	ThumbnailLoader thumbnailLoader;

	public SendMessageActivity() {
		sendButton = null;
		emoticonButton = null;
		soundButton = null;
	}

	/**
	 * Row count that onLoadFinished compares with pageSize and with lastCount.
	 */
	int loadedCount = 0;

	/**
	 * Pages asked of the loader. When it differs from lastRequestedPages at load finish,
	 * onLoadFinished treats the load as a paging request.
	 */
	int requestedPages = 1;

	/**
	 * Value of requestedPages at the previous load finish. It starts at 1 to match requestedPages,
	 * so the first load is not taken as paging.
	 */
	private int lastRequestedPages = 1;

	boolean atListEnd = false;

	int visibleCount;

	/**
	 * Stays false until setLoadRequested runs, and until then onLoadFinished skips all scroll
	 * handling.
	 */
	boolean loadRequested;

	/**
	 * Undoes what onCreate does when the user is no longer a member: it shows the menu icon and
	 * the sending layout again.
	 */
	static void showMessageSendingLayout(SendMessageActivity activity) {
		activity.menuImageView.setVisibility(View.VISIBLE);
		activity.findViewById(R.id.message_sending_layout).setVisibility(View.VISIBLE);
	}

	// Hides the bottom panel when its button is pressed again, otherwise
	// shows the panel that belongs to the pressed button.
	static void toggleBottomPanel(SendMessageActivity activity, View view) {
		// Both conditions are needed. Pressing the same button while the panel is hidden reopens
		// it instead of leaving it closed.
		if (activity.lastMenuViewId == view.getId()
				&& activity.emoPadContainer.getVisibility() == View.VISIBLE) {
			activity.emoPadContainer.setVisibility(View.GONE);
		} else {
			activity.lastMenuViewId = view.getId();
			activity.emoPadContainer.setVisibility(View.VISIBLE);
			if (view.getId() == R.id.button_emoticon) {
				// replace removes whatever fragment the container holds, so each press leaves
				// exactly one panel fragment there.
				activity.getSupportFragmentManager().beginTransaction()
						.replace(R.id.emo_pad_container, new EmoPadFragment(),
								"emopadfragment").commit();
			} else if (view.getId() == R.id.button_filetransfer) {
				activity.getSupportFragmentManager().beginTransaction()
						.replace(R.id.emo_pad_container, new MultimediaShareFragment(),
								"filetransferfragment").commit();
			} else if (view.getId() == R.id.button_sound) {
				activity.getSupportFragmentManager().beginTransaction()
						.replace(R.id.emo_pad_container, new AudioRecorderFragment(),
								"soundrecorderfragment").commit();
			}
		}
	}

	/**
	 * Broadcasts the rename, then updates the local name and title at once without waiting for any
	 * reply.
	 */
	static void changeGroupName(SendMessageActivity activity, String name) {
		activity.broadcastGroupAction("changegroupname", groupId, name);
		activity.groupName = name;
		activity.nameText.setText(name);
	}

	/**
	 * Sends a single string extra, unlike broadcastGroupAction, which wraps two strings in an
	 * array.
	 */
	static void sendToDialer(SendMessageActivity activity, String key, String value) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(key, value);
		android.support.v4.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	// Replaces any dialog already shown under the "dialog" tag.
	static void showGroupMembersDialog(SendMessageActivity activity, String[] numbers) {
		android.support.v4.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		Fragment previous = activity.getSupportFragmentManager().findFragmentByTag("dialog");
		if (previous != null) {
			transaction.remove(previous);
		}
		// Adding to the back stack means a back press pops the dialog transaction.
		transaction.addToBackStack(null);
		GroupMembersDialogFragment.newInstance(numbers, activity.groupName, groupId)
				.show(transaction, "dialog");
	}

	/**
	 * The payload under "creategroup" is a two-element array: the numbers passed through
	 * ImageFileUtils.join with ";", then the group name.
	 */
	static void createGroup(SendMessageActivity activity, String[] numbers, String name) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("creategroup",
				new String[] { ImageFileUtils.join(";", numbers), name });
		android.support.v4.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	// Sends the typed text; text starting with "[file]:" is sent as a file path.
	static void sendMessage(SendMessageActivity activity) {
		// Trimming means input that is only whitespace is never sent.
		String text = activity.messageInput.getText().toString().trim();
		if (SIPProvider.registered) {
			if (!text.equals("")) {
				if (text.startsWith("[file]:")) {
					// substring(7) removes the seven-character "[file]:" prefix, so
					// "[file]:/sdcard/a.jpg" sends "/sdcard/a.jpg".
					activity.sendFileMessage(text.substring(7));
				} else {
					sendPending = true;
					if (groupId == null) {
						activity.broadcastGroupAction("outgoingmessage",
								activity.contactManager.formatNumber(peerNumber), text);
					} else {
						activity.broadcastGroupAction("outgoinggroupmessage",
								groupId, text);
					}
				}
				// The input is cleared only after a send attempt while registered. When
				// unregistered, the text stays so the user can retry.
				activity.messageInput.setText("");
			}
		} else {
			Toast.makeText(activity, R.string.dialer_not_registered,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Always returns true.
	 */
	static boolean setLoadRequested(SendMessageActivity activity) {
		activity.loadRequested = true;
		return true;
	}

	@Override
	public final android.support.v4.content.Loader onCreateLoader(int id, Bundle args) {
		return new MessageCursorLoader(this, this);
	}

	@Override
	public final void onLoadFinished(android.support.v4.content.Loader loader,
			Object retcursor) {
		Cursor cursor = (Cursor) retcursor;
		// A null cursor leaves the adapter, the paging fields and sendPending untouched.
		if (cursor == null)
			return;
		messageAdapter.swapCursor(cursor);
		// With loadedCount 30, visibleCount becomes 30 and atListEnd true. With 120, visibleCount
		// becomes 50 and atListEnd false.
		if (loadedCount < pageSize) {
			visibleCount = loadedCount;
			atListEnd = true;
		} else {
			visibleCount = pageSize;
			atListEnd = false;
		}
		Log.d("Position", visibleCount + "");

		// Scroll handling runs only after setLoadRequested has been called. A send in progress
		// wins over paging. A changed requestedPages with a new count restores the scroll
		// position. A changed requestedPages with an unchanged count means no older rows came
		// back, so the list is at its end.
		if (loadRequested) {
			if (sendPending) {
				// Posted to the list rather than run inline, so it runs after the list has handled
				// the swapped cursor.
				messageList.post(new ScrollToNewMessageRunnable(this));
				lastCount = cursor.getCount();
			} else if (requestedPages != lastRequestedPages
					&& loadedCount != lastCount) {
				// Example: requestedPages 2, lastRequestedPages 1, loadedCount 100, lastCount 50
				// takes this branch and records the new row count. With loadedCount 50 it falls to
				// the next branch instead.
				messageList.post(new RestoreScrollPositionRunnable(this));
				lastCount = cursor.getCount();
			} else if (requestedPages != lastRequestedPages
					&& loadedCount == lastCount) {
				atListEnd = true;
				messageList.post(new ListEndRunnable(this));
			} else if (requestedPages == lastRequestedPages
					&& loadedCount == lastRequestedPages) {
				atListEnd = true;
			}

		}
		// Cleared on every non-null load, even when loadRequested is false, so a send triggers at
		// most one scroll to the new message. lastRequestedPages is updated last so the next
		// load compares against this request.
		sendPending = false;
		lastRequestedPages = requestedPages;
	}

	@Override
	public final void onLoaderReset(android.support.v4.content.Loader loader) {
		// Detaches the cursor from the adapter so the list no longer reads from a cursor the
		// loader is discarding.
		messageAdapter.swapCursor(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ims_message);

		// Keeps the soft keyboard hidden when the chat opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		uiHandler = new Handler();
		contactManager = CallHistoryManager.getInstance(this);

		// Null for one-to-one chats and for a group about to be created.
		groupId = getIntent().getStringExtra("groupid");
		groupName = getIntent().getStringExtra("groupname");
		if (groupName == null || groupName.length() == 0)
			groupName = "Group";

		peerNumber = getIntent().getStringExtra("number");
		peerNumber = contactManager.formatNumber(peerNumber);

		// True only when this screen was started from onActivityResult code 1001 to turn a
		// one-to-one chat into a new group. It triggers CreateGroupRunnable after 100 ms.
		boolean isNew = getIntent().getBooleanExtra("create_group", false);

		popupOffsetX = -(int) (TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 40f, getResources()
						.getDisplayMetrics()));
		popupOffsetY = -(int) (TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 190f, getResources()
						.getDisplayMetrics()));
		popupMargin = (int) (TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5f, getResources()
						.getDisplayMetrics()));
		optionsPopup = new MessageOptionsPopup(this);
		optionsPopup.setOnDismissListener(this);

		displayNameMap = new HashMap();

		peerNumber = getIntent().getStringExtra("number");

		// A null "number" with a "selectednumbers" array means a group chat. If both are missing,
		// isGroupChat keeps the value earlier screens left in the static field.
		if (peerNumber == null) {
			String[] numbers = getIntent().getStringArrayExtra(
					"selectednumbers");
			if (numbers != null) {
				isGroupChat = true;
				participantNumbers = new String[numbers.length];

				Log.d("MobileDialer", "Group members ");

				for (int i = 0; i < numbers.length; i++) {
					participantNumbers[i] = contactManager
							.formatNumber(numbers[i]);
					Log.d("MobileDialer", participantNumbers[i] + "");
				}
			}
		} else {
			isGroupChat = false;
			peerNumber = contactManager
					.formatNumber(peerNumber);
		}

		Display display = ((WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Before HONEYCOMB_MR2, Display.getSize does not exist, so the deprecated getters are used
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenWidth = display.getWidth();  // deprecated
        } else {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        }

		display = ((WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
        	screenHeight = display.getHeight();  // deprecated
        } else {
            Point size = new Point();
            display.getSize(size);
            screenHeight = size.y;
        }

		panelWidth = screenWidth
				- DisplayUtils.dpToPx(optionsWidthDp, this);

		optionsLayout = (LinearLayout) this
				.findViewById(R.id.show_options_layout);
		// The options layout starts hidden, and onResume hides it again each time the screen
		// returns.
		optionsLayout.setVisibility(View.GONE);
		
		findViewById(R.id.emo_pad_container).setVisibility(View.GONE);
		
		messageInput = (EditText) this.findViewById(R.id.message_out);

		messageInput.setOnEditorActionListener(new MessageEditorActionListener(this));

		// The watcher is added only when file transfer is on for a one-to-one chat; the same test
		// near the end of onCreate decides which buttons show.
		if (SIPProvider.getStunInfo().FILE_TRANSFER && !isGroupChat ){
			messageInput.addTextChangedListener(new MessageTextWatcher(this));
		}

		messageList = (ListView) this.findViewById(R.id.message_list);

		// Gives the list focus so the input field does not take it when the screen opens.
		messageList.requestFocus();

		messageAdapter = new ImsChatFragment(this);

		messageList.setAdapter(messageAdapter);

		// The adapter must already be set, because onLoadFinished swaps the loaded cursor into
		// messageAdapter.
		this.getSupportLoaderManager().initLoader(0, null, this);

		sendButton = (ImageButton) findViewById(R.id.button_send);
		sendButton.setOnClickListener(new SendButtonClickListener(this));

		emoPadContainer = (FrameLayout) findViewById(R.id.emo_pad_container);

		fileTransferButton = (ImageButton) findViewById(R.id.button_filetransfer);
		fileTransferButton
				.setOnClickListener(new FileTransferButtonClickListener(this));

		emoticonButton = (ImageButton) findViewById(R.id.button_emoticon);
		emoticonButton.setOnClickListener(new EmoticonButtonClickListener(this));

		soundButton = (ImageButton) findViewById(R.id.button_sound);
		soundButton.setOnClickListener(new SoundButtonClickListener(this));

		presenceIcon = (ImageView) findViewById(R.id.state);
		nameText = (TextView) findViewById(R.id.name);
		numberText = (TextView) findViewById(R.id.number);

		if (isGroupChat) {
			presenceIcon.setVisibility(View.GONE);
		}

		// getPresence below overrides this image for values 1 to 4. Any other value leaves the
		// online or offline image chosen here.
		if (contactManager
				.getOnlineStatus(peerNumber) == 1) {
			presenceIcon
					.setImageResource(android.R.drawable.presence_online);
		} else {
			presenceIcon
					.setImageResource(android.R.drawable.presence_offline);
		}

		if (isGroupChat == false) {

			String name = ContactUtils.getContactName(this, peerNumber);

			// With no contact name, the number is the title and the subtitle reads "unknown".
			if (name == null || name.equals("")) {
				nameText.setText(peerNumber);
				numberText.setText(R.string.unknown);
				displayNameMap.put(peerNumber, peerNumber);
			} else {
				nameText.setText(name);
				numberText.setText(peerNumber);
				displayNameMap.put(peerNumber, name);

			}
		} else {

			updateParticipantLabel();

			// A group without an id yet gets its name from the intent, and its input is disabled
			// with a wait hint.
			if (groupId == null) {
				nameText.setText(groupName);
				messageInput.setEnabled(false);
				messageInput.setHint("Please wait...");
			} else {
				// Once the group exists, the stored name replaces the one from the intent.
				groupName = CallHistoryManager.getInstance(this)
						.getGroupName(groupId);
				nameText.setText(groupName);
			}
		}

		int presenceValue = contactManager
				.getPresence(peerNumber);

		if (presenceValue == 1) {
			presenceIcon
					.setImageResource(android.R.drawable.presence_online);
		} else if (presenceValue == 4) {
			presenceIcon
					.setImageResource(android.R.drawable.presence_offline);
		} else if (presenceValue == 2) {
			presenceIcon.setImageResource(android.R.drawable.presence_busy);
		} else if (presenceValue == 3) {
			presenceIcon.setImageResource(android.R.drawable.presence_away);
		}

		contactInfoBar = (LinearLayout) findViewById(R.id.contact_info_bar);
		contactInfoBar.setOnClickListener(new ContactInfoClickListener(this));

		menuImageView = (ImageView) findViewById(R.id.imageViewMenu);

		menuImageView.setOnClickListener(new MenuClickListener(this));

		optionsLayoutInclude = findViewById(R.id.include_options_layout);

		TextView addPeopleButton = (TextView) findViewById(R.id.textViewAddPeople);
		TextView leaveGrpButton = (TextView) findViewById(R.id.textViewLeaveChat);
		TextView removePeopleButton = (TextView) findViewById(R.id.textViewRemovePeople);
		TextView changeNameButton = (TextView) findViewById(R.id.textViewChangeGroupName);

		if (isGroupChat == false) {
			leaveGrpButton.setVisibility(View.GONE);
			removePeopleButton.setVisibility(View.GONE);
			changeNameButton.setVisibility(View.GONE);
		}

		// Admin status 1 allows removing members, and membership status 1 allows leaving.
		// One-to-one chats keep both flags true.
		if (groupId != null) {
			canRemoveMembers = CallHistoryManager.getInstance(this)
					.getAdminStatus(groupId) == 1;
			canLeaveGroup = CallHistoryManager.getInstance(this)
					.getMembershipStatus(groupId) == 1;
		}

		// A non-member sees no menu and no sending layout; showMessageSendingLayout restores both.
		if (canLeaveGroup == false) {
			menuImageView.setVisibility(View.GONE);
			findViewById(R.id.message_sending_layout)
					.setVisibility(View.GONE);
		}

		if (canRemoveMembers == false) {
			removePeopleButton.setVisibility(View.GONE);
		}

		optionsLayoutInclude = findViewById(R.id.include_options_layout);

		addPeopleButton.setOnClickListener(new AddPeopleClickListener(this));

		removePeopleButton.setOnClickListener(new RemovePeopleClickListener(this));

		leaveGrpButton.setOnClickListener(new LeaveChatClickListener(this));

		changeNameButton.setOnClickListener(new ChangeGroupNameClickListener(this));

		placeholderMediumBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.placeholder_medium);

		videoPlaceholderBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.video_placeholder);

		fileIconBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_file_icon_big);

		audioIconBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_audio_file_icon);

		Display display1 = ((WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            width = display1.getWidth();  // deprecated
        } else {
            Point size = new Point();
            display1.getSize(size);
            width = size.x;
        }

		thumbnailSize = width / 4;

		messageList.setOnScrollListener(new MessageListScrollListener(this));

		ThumbnailCacheParams cacheParams = new ThumbnailCacheParams(this,
				"thumbs");

		// A tenth of the maximum heap, in kibibytes. A 256 MiB heap gives 0.1 * 268435456 / 1024 =
		// 26214.
		cacheParams.memoryCacheSize = Math.round(0.1f * Runtime.getRuntime().maxMemory()
				/ 1024);

		thumbnailLoader = new ThumbnailLoader(this,
				thumbnailSize);

		thumbnailLoader.setLoadingImage(placeholderMediumBitmap);
		thumbnailLoader.addCache(getSupportFragmentManager(), cacheParams);
		thumbnailLoader.initialize();

		// Text carried over by the "compose" extra, for example composeText from the chat that
		// picked this contact.
		if (getIntent().hasExtra("compose")) {
			pendingComposeText = getIntent().getStringExtra("compose");
			messageInput.setText(pendingComposeText);
		}

		// Unregistered in onDestroy, so the receiver stays active for the whole life of this
		// instance.
		android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
				new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));

		
		 // Sent on the same message action that the receiver above listens for, so this instance
		 // receives its own "changestatus" broadcast.
		 Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
		   intent.putExtra("changestatus", true);
		   android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		postDisplayName(ITelMobileDialerGUI.displayName);
		postPresence(SIPProvider.registered);
		participantPanelHeight = ImageFileUtils.getPanelHeight(this);

		// Group creation is posted after a short delay rather than run inline during onCreate.
		if (isNew) {
			uiHandler.postDelayed(new CreateGroupRunnable(
					this), 100);
		}

		participantSet = new HashSet();

		// A one-to-one chat with file transfer hides the send button. Otherwise the file and sound
		// buttons are hidden instead.
		if (SIPProvider.getStunInfo().FILE_TRANSFER && !isGroupChat) {
			sendButton.setVisibility(View.GONE);
		} else {
			fileTransferButton.setVisibility(View.GONE);
			soundButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		// Static flag: true while this screen is resumed, false again in onPause.
		isVisibleToUser = true;
		super.onResume();
		optionsLayout.setVisibility(View.GONE);
		AppStateTracker.onActivityResumed();
		thumbnailLoader.setPaused(false);
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// a chat opened from this one has set the shared fields to its own
		peerNumber = ownPeerNumber;
		groupId = ownGroupId;
		isGroupChat = ownGroupChat;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves this chat's identity before another chat screen can overwrite the shared static
		// fields.
		ownPeerNumber = peerNumber;
		ownGroupId = groupId;
		ownGroupChat = isGroupChat;
		isVisibleToUser = false;
		thumbnailLoader.setWorkPaused(false);
		// Thumbnail loading is paused and the cache flushed while the screen is not in front;
		// onResume unpauses it.
		thumbnailLoader.setPaused(true);
		thumbnailLoader.flushCache();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		AppStateTracker.onUserLeave();
	}

	@Override
	protected void onDestroy() {

		android.support.v4.content.LocalBroadcastManager.getInstance(
				this).unregisterReceiver(messageReceiver);

		// peerNumber is static, so clearing it affects every reader of the field; a chat still
		// open puts its own back in onRestart.
		peerNumber = "";

		super.onDestroy();

		// The thumbnail cache is closed after super.onDestroy, once the activity is fully torn
		// down.
		thumbnailLoader.closeCache();
	}

	/**
	 * Requires participantNumbers to be set. For each participant it stores the contact name, or
	 * the number if there is none, in displayNameMap. It then shows the count, for example "3
	 * participants", and hides the input when the group is empty.
	 */
	final void updateParticipantLabel() {
		String participantString = "";
		for (int i = 0; i < participantNumbers.length; i++) {
			String name = ContactUtils.getContactName(this,
					participantNumbers[i]);
			String separator;

			// Only the last participant gets no separator, so the built string has no trailing
			// comma.
			if (i < participantNumbers.length - 1) {
				separator = ", ";
			} else {
				separator = "";
			}

			if (name == null || name.equals("")) {
				participantString += participantNumbers[i] + separator;
				displayNameMap.put(participantNumbers[i],
						participantNumbers[i]);
			} else {
				participantString += name + separator;
				displayNameMap.put(participantNumbers[i], name);
			}

		}

		numberText.setText(participantNumbers.length + " participants");

		if (participantNumbers.length <= 0) {
			messageInput.setVisibility(View.GONE);
		} else {
			messageInput.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onBackPressed() {
		// Back closes the bottom panel first, then the options layout, and leaves the screen only
		// when neither is showing.
		if (findViewById(R.id.emo_pad_container).getVisibility() == View.VISIBLE) {
			findViewById(R.id.emo_pad_container).setVisibility(View.GONE);
		} else if (optionsLayout.getVisibility() == View.VISIBLE) {
			optionsLayout.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public final void onEmoticonSelected(int index) {
		EmoticonEntry entry = EmoticonFormatter.emoticons.get(index);

		// Appends the emoticon's code to the end of the current text; setTextKeepState keeps the
		// field's other state.
		messageInput.setTextKeepState(messageInput.getText() + entry.code);
	}

	@Override
	public final void onMediaOptionSelected(int optionId) {

		// Option 0 takes a photo, 1 records a video, 2 picks from the gallery and 3 opens the file
		// chooser.
		if (optionId == 0) {
			Intent takePictureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);

			// Ensure that there's a camera activity to handle the intent
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				File photoFile = null;
				try {
					SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
					// The timestamp is formatted in GMT as yyyyMMdd_HHmmss. createTempFile adds
					// random characters between the prefix and ".jpg", so two captures in the same
					// second still get distinct files.
					timeStampFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
					String timeStamp = timeStampFormat.format(new Date());
					String imageFileName = "JPEG_" + timeStamp + "_";

					File storageDir = null;
					// Uses the public Pictures directory where supported, otherwise a "Pictures"
					// folder at the root of external storage. mkdir creates only that last level.
					if (VersionUtils.supportsPublicDirectories()) {
						storageDir = Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
						if (!storageDir.exists()) {
							storageDir.mkdir();
						}
					} else {
						storageDir = new File(
								Environment.getExternalStorageDirectory(),
								"Pictures");
						if (!storageDir.exists()) {
							storageDir.mkdir();
						}
					}

					photoFile = File.createTempFile(imageFileName, /* prefix */
					".jpg", /* suffix */
					storageDir /* directory */
					);

					// Stored before the camera starts, because the capture result does not return
					// this path.
					capturedMediaPath = photoFile.getAbsolutePath();

				} catch (IOException ex) {
					Log.e("MobileDialer", String.valueOf(ex));
				}
				// Continue only if the File was successfully created
				if (photoFile != null) {
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(photoFile));
					startActivityForResult(takePictureIntent,
							REQ_CAM_CAPTURE);
				}
			}

		} else if (optionId == 1) {

			Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

			if (cameraIntent.resolveActivity(getPackageManager()) != null) {
				// The video's path comes with the result, so a cancel must not delete an earlier
				// capture's file.
				capturedMediaPath = null;
				startActivityForResult(cameraIntent,
						REQ_VID_CAPTURE);
			}
		} else if (optionId == 4) {
			// option 4 starts no activity
		} else if (optionId == 3) {
			Intent browseFileIntent = new Intent(this,
					FileChooserActivity.class);
			startActivityForResult(browseFileIntent,
					REQ_FILE_CHOOSER);
		} else if (optionId == 2) {// Select from Gallery
			// A missing gallery app makes startActivityForResult throw; the exception is caught
			// and only printed.
			Intent pickIntent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			try {
				startActivityForResult(pickIntent, REQ_PICK_GALLERY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void onAudioRecorded(String audioFilePath) {

		// A null path means nothing was recorded, so the panel stays open and nothing is sent.
		if (audioFilePath != null) {
			Log.d("MobileDialer", "Audio file path " + audioFilePath);

			emoPadContainer.setVisibility(View.GONE);

			sendFileMessage(audioFilePath);
		}
	}

	/**
	 * Always addresses the formatted peerNumber, even in a group chat. When unregistered it only
	 * shows a toast.
	 */
	private void sendFileMessage(String filePath) {
		if (SIPProvider.registered) {
			broadcastGroupAction("outgoingfile",
					contactManager
							.formatNumber(peerNumber),
					filePath);
		} else {
			Toast.makeText(this,
					R.string.dialer_not_registered,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Uses the action string as the extra name and a two-element array as its value. For example,
	 * ("outgoingmessage", "123", "hi") puts {"123", "hi"} under "outgoingmessage".
	 * LocalBroadcastManager delivers only to receivers in this process.
	 */
	final void broadcastGroupAction(String action, String param1, String param2) {
		Intent intent = new Intent(
				"com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(action, new String[] { param1, param2 });
		android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public final void postDisplayName(final String display) {
		uiHandler.post(new DisplayNameUpdater(this,
				display));
	}

	public final void postPresence(final boolean registered) {
		// Chooses the active or inactive drawable and posts the change to the UI handler.
		final int imageId = registered ? R.drawable.active
				: R.drawable.inactive;

		uiHandler.post(new PresenceUpdater(this,
				imageId));
	}

	final void toggleOptionsLayout() {
		if (optionsLayoutInclude.getVisibility() == View.GONE) {
			optionsLayoutInclude.setVisibility(View.VISIBLE);
		} else {
			optionsLayoutInclude.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {    

		// Code 1001 returns people to add. In a group they are broadcast as addgroupmember with
		// ";"-joined numbers. In a one-to-one chat, this screen finishes and a new screen opens as
		// a group made of the selected people plus the current peer.
		if (requestCode == 1001) {
			if (resultCode == RESULT_OK) {
				ArrayList<String> numbers = data
						.getStringArrayListExtra("selectednumbers");
				String name = data.getStringExtra("groupname");

				if (isGroupChat) {
					broadcastGroupAction(
							"addgroupmember",
							groupId,
							ImageFileUtils
									.join(";", numbers.toArray(new String[numbers.size()])));
				} else {
					finish();

					// finish only schedules teardown; the method still runs, and peerNumber still
					// holds this chat's peer.
					numbers.add(peerNumber);

					Log.d("MobileDialer", "Selected numbers " + numbers);

					Intent intent = new Intent(this, SendMessageActivity.class);
					intent.putExtra("selectednumbers",
							numbers.toArray(new String[numbers.size()]));
					intent.putExtra("groupname", name);
					intent.putExtra("create_group", true);
					startActivity(intent);
				}
			}

		} else if (requestCode == 1002) {
			if (resultCode == RESULT_OK) {
				ArrayList<String> numbers = data
						.getStringArrayListExtra("selectednumbers");

				broadcastGroupAction(
						"removegroupmember",
						groupId,
						ImageFileUtils
								.join(";", numbers.toArray(new String[numbers.size()])));
			}
		} else if (requestCode == REQ_PICK_CONTACT) {
			// Non-digits are stripped from the picked number, so "+1 (23) 45" becomes "12345".
			if (resultCode == RESULT_OK) {

				String phoneNumber = ContactNumberResolver.getInstance().getPhoneNumber(
						this.getApplicationContext(), data.getData());

				if (phoneNumber != null) {
					Intent intent = new Intent(this, SendMessageActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					intent.putExtra("number",
							phoneNumber.replaceAll("\\D", ""));
					intent.putExtra("compose", composeText);
					startActivity(intent);
				} else {
					Toast.makeText(this,
							R.string.no_number_found,
							Toast.LENGTH_LONG).show();
				}
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this,
						R.string.no_contacts_selected,
						Toast.LENGTH_SHORT).show();
			}

		} else if (requestCode == REQ_CAM_CAPTURE) {
			// The media scanner broadcast makes the new photo appear in the gallery. It is sent
			// before the file goes out, and a failure there only logs.
			if (resultCode == RESULT_OK) {
				if (capturedMediaPath != null) {
					// add image path to gallery
					Intent mediaScanIntent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

					try {
						mediaScanIntent.setData(Uri.fromFile(new File(capturedMediaPath)));
						this.sendBroadcast(mediaScanIntent);
					} catch (Exception e) {
						Log.e("MobileDialer",
								"Eexption in adding Image or video to gallery");
						e.printStackTrace();
					}

					Log.d("MobileDialer",
							"On activity result ok for image capture");
					Log.d("MobileDialer", "Current photo path : "
							+ capturedMediaPath);

					sendFileMessage(capturedMediaPath);

				} else {
					Toast.makeText(
							this,
							R.string.something_went_wrong,
							Toast.LENGTH_SHORT).show();
				}
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(
						getApplicationContext(),
						R.string.image_capture_cancelled,
						Toast.LENGTH_SHORT).show();
				// Deletes the empty file created before the camera started. A null path, as left
				// by a cancelled video capture, is ignored.
				deleteFileQuietly(capturedMediaPath);
				Log.d("MobileDialer", "Image capture canceled");
			}
		} else if (requestCode == REQ_FILE_CHOOSER) {
			if (resultCode == RESULT_OK) {
				// The chosen path is both sent and shown in a toast.
				String path = FileChooserUtils.getPath(
						this, data.getData());

				sendFileMessage(path);

				Toast.makeText(this, path, Toast.LENGTH_SHORT).show();

			} else if (resultCode == RESULT_CANCELED) {

				Toast.makeText(this,
						R.string.file_selection_cancelled,
						Toast.LENGTH_SHORT).show();

			}
		} else if (requestCode == REQ_VID_CAPTURE) {
			if (resultCode == RESULT_OK) {
				Log.d("MobileDialer", "On activity result ok for Video capture");
				// The video's file path is looked up from the returned content Uri.
				capturedMediaPath = getVideoPathFromUri(this, data.getData());
				Log.d("MobileDialer", "Current video path " + capturedMediaPath);
				sendFileMessage(capturedMediaPath);
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(
						getApplicationContext(),
						R.string.video_capture_cancelled,
						Toast.LENGTH_SHORT).show();
				deleteFileQuietly(capturedMediaPath);
				Log.d("MobileDialer", "Video capture canceled");
			}
		} else if (requestCode == REQ_PICK_GALLERY) {
			if (resultCode == RESULT_OK) {
				// Get the Uri of the selected file
				Uri uri = data.getData();
				Log.d("MobileDialer", "Uri " + uri);

				String filePath = FileChooserUtils.getPath(this, uri);
				Log.d("MobileDialer", "File path " + filePath);
				// Only a non-empty path that FileChooserUtils reports as local is sent; otherwise
				// a toast explains why.
				if (filePath == null || filePath.length() == 0
						|| !FileChooserUtils.isLocal(filePath)) {
					Toast.makeText(
							this,
							R.string.selected_file_is_not_locally_stored,
							Toast.LENGTH_LONG).show();
				} else {
					sendFileMessage(filePath);
				}

			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this,
						R.string.image_selection_cancelled,
						Toast.LENGTH_SHORT).show();
			}
		}
		
		
		// Checked after the request-code branches, for any request code whose result carries the
		// "PickFromMultipleContactsForText" return action. It opens a chat with the picked number
		// reduced to digits.
		if((data != null) && data.hasExtra("Return Action") && data.getStringExtra("Return Action").equals("PickFromMultipleContactsForText"))
        {
             String pickedNumber = data.getStringExtra("NumberPicked");
             
             Intent intent = new Intent(this, SendMessageActivity.class);
             intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
             intent.putExtra("number", pickedNumber.replaceAll("\\D", ""));
             intent.putExtra("compose", composeText);
             startActivity(intent);
        }
		   

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is prepared, so every menu key press flips the options layout.
		toggleOptionsLayout();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDismiss() {

		// The flag is cleared before the picker starts, so one dismissal opens it only once.
		if (pendingContactPick) {
			pendingContactPick = false;
			startActivityForResult(new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI), REQ_PICK_CONTACT);
		}
	}

	/**
	 * Returns null for a null view or when getLocationOnScreen throws. A view at (10, 20) sized
	 * 100 by 50 gives right 110 and bottom 70.
	 */
	public static Rect getViewScreenRect(View view) {
		Rect rect = null;

		int[] coords = new int[2];

		if (view != null) {

			try {
				view.getLocationOnScreen(coords);
			} catch (NullPointerException npe) {
				return rect;
			}
			rect = new Rect();
			rect.left = coords[0];
			rect.top = coords[1];
			rect.right = rect.left + view.getWidth();
			rect.bottom = rect.top + view.getHeight();

		}

		return rect;
	}

	/**
	 * A null path is ignored, and exceptions are printed, not thrown. File.delete simply returns
	 * false when the file is absent.
	 */
	private static void deleteFileQuietly(String path) {
		if (path != null) {
			try {
				new File(path).delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the MediaStore DATA column from the first row of the query and closes the cursor in
	 * finally whether or not the read succeeds.
	 */
	@SuppressWarnings("deprecation")
	private static String getVideoPathFromUri(Context context, Uri contentURI) {
		String filePath;
		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = context.getContentResolver().query(contentURI, projection, null, null, null);
		try {
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
			cursor.moveToFirst();
			filePath = cursor.getString(columnIndex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return filePath;
	}

}
