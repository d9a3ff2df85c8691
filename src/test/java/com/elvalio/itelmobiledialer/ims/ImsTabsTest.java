/*
 * Drives the messaging screen under Robolectric against the harness's signalling stub, with a
 * scripted far end and an in-memory phone book. Each test first calls start, which seeds stored
 * chats, a group and one unread line, then builds the screen and waits for its history to load.
 * The row, tap and click helpers read and press the screen's views. openPicker and then answer
 * round-trip the people picker through the shared pickerRequest, so they must be called in that
 * order. Work the app does in the background is awaited with waitFor polls rather than assumed
 * done.
 */
package com.elvalio.itelmobiledialer.ims;

import static com.elvalio.itelmobiledialer.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.Peer;
import com.elvalio.itelmobiledialer.data.CallHistoryManager;
import com.elvalio.itelmobiledialer.data.ChatMessage;
import com.elvalio.itelmobiledialer.phonebook.ContactsStore;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;

/** The messaging tab: history, conversations, delete, new group, presence and profile picture. */
@RunWith(RobolectricTestRunner.class)
public class ImsTabsTest {
    /**
     * ME is the harness's registered user; PEER is the number that start files under the name
     * Alice in the phone book.
     */
    static final String PEER = "8800000000001", ME = AppHarness.USER;
    /**
     * One day in milliseconds, used to backdate the seeded messages.
     */
    private static final long DAY = 86400000L;
    private AppHarness app;
    private Peer peer;
    private IMSFragmentActivity ims;
    private ActivityController<IMSFragmentActivity> imsController;
    /**
     * Set by openPicker and read by answer, so a picker's result goes back against the very
     * request that started it.
     */
    private Intent pickerRequest;

    @After
    public void stop() throws Exception {
        app.close();
    }

    /** Registered; far end "Alice" made group "Trip", sent "hello"; chats of yesterday, of days before; the tab. */
    private void start(int old) throws Exception {
        // Alice goes into the phone book before the app starts, so rows for PEER show her name
        // while the seeded numbers stay unknown.
        ContactsStore.install().add("Alice", PEER, null, null, false);
        app = new AppHarness();
        peer = new Peer(app.stub, PEER);
        app.startRegistered();
        // The app's own presence line must reach the far end before the test goes on.
        peer.expect("PRESENCE\t" + ME);
        CallHistoryManager db = CallHistoryManager.getInstance(app.app);
        // Seeds old + 1 rows. At i = -1 the row is one day back, from 8800000000002: the Yesterday
        // row. Each i ≥ 0 is 3 + i days back, from its own number. So start(60) stores 61 chats,
        // and with Alice and the group there are 63 rows in all.
        for (int i = -1; i < old; i++) {
            ChatMessage message = new ChatMessage();
            message.number = i < 0 ? "8800000000002" : "88000000001" + (10 + i);
            message.content = message.callerId = "old " + i;
            message.date = System.currentTimeMillis() - (i < 0 ? 1 : 3 + i) * DAY;
            db.insertMessage(message);
        }
        // The far end creates group Trip of PEER and ME, which the app stores as group "1", the id
        // later expected as groupid.
        peer.send("GROUP_CREATE", "g1", PEER, "Trip", ME);
        waitFor(() -> db.groupExists("1"));
        Thread.sleep(20); // the group's first line is stored just after the group: hello comes later
        peer.send("MSG", "m1", PEER, ME, "", "hello");
        // This single unread line is the "1" that row 0 shows in its notification badge.
        waitFor(() -> db.getUnreadMessageCount(PEER) == 1);
        ims = (imsController = Robolectric.buildActivity(IMSFragmentActivity.class).setup()).get();
        // The activity is built on its own, so its mParent field is filled by reflection with the
        // RootActivity the harness hands out next.
        ReflectionHelpers.setField(ims, "mParent", app.next(com.elvalio.itelmobiledialer.dialer.RootActivity.class));
        waitFor(() -> ims.historyFragment.historyAdapter.getCount() > 0);
    }

    /**
     * Advances the paused main looper by ms, running posted work and layout that fall due in that
     * time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Row i as it binds: the shown texts of the given views ("-" when hidden). */
    private static String row(ListView list, int i, int... ids) {
        // Binds a fresh view with no convert view, so nothing from an earlier row carries over.
        View item = list.getAdapter().getView(i, null, list);
        String texts = "";
        for (int id : ids) {
            View v = item.findViewById(id);
            // A view counts as shown only if both it and its direct parent are visible, since
            // headers and badges are hidden either way. For example, the group row on the same day
            // as Alice gives "-" for its header.
            boolean shown = v.getVisibility() == View.VISIBLE && ((View) v.getParent()).getVisibility() == View.VISIBLE;
            texts += (texts.isEmpty() ? "" : "|") + (shown ? ((TextView) v).getText() : "-");
        }
        return texts;
    }

    private static String row(ListView list, int i) {
        // Default columns are day header, name, number, last text and unread count, e.g.
        // "Today|Alice|8800000000001|hello|1".
        return row(list, i, R.id.pcl_header, R.id.pcl_name, R.id.pcl_number, R.id.pcl_duration, R.id.notification);
    }

    /** Scrolls the list to i and taps the row shown first. */
    private static void tap(ListView list, int i) {
        list.setSelection(i);
        idle(100);
        // After the scroll and 100 ms of layout the first child is row i, as long as the list can
        // scroll that far.
        list.getChildAt(0).findViewById(R.id.pcl_content).performClick();
    }

    private static String url(String user) {
        return SIPProvider.getInstance().profilePictureBaseUrl + user;
    }

    private static void jpeg(String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // A 300 × 300 picture, the width the picture test checks to tell it from the
            // placeholder.
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private void click(int id) {
        ims.findViewById(id).performClick();
    }

    @Test
    public void historyShowsDaysNamesUnreadThenPagesSearchesAndOpensChat() throws Exception {
        start(60);
        ListView list = ims.historyFragment.historyList;
        // start(60) makes 63 rows, but the first page holds only 50.
        assertEquals(50, list.getCount());
        assertEquals("Today|Alice|" + PEER + "|hello|1", row(list, 0));
        // The group falls on the same day as Alice's row, so its header is hidden.
        assertEquals("-|Trip|2 Participants", row(list, 1, R.id.pcl_header, R.id.pcl_name, R.id.pcl_number));
        assertEquals("Yesterday|8800000000002|" + ims.getString(R.string.unknown) + "|old -1|-", row(list, 2));
        // Older days get a dated header; row 3 is the chat from 3 days back (i = 0).
        assertEquals(new SimpleDateFormat("dd, MMM yyyy").format(System.currentTimeMillis() - 3 * DAY),
                row(list, 3, R.id.pcl_header));
        // Showing the last loaded row pulls the next page: 50 + 13 = 63.
        list.setSelection(49);
        waitFor(() -> list.getCount() == 63);
        // Only "hello" matches, so one row remains, and tapping it opens the chat by number.
        ims.historyFragment.searchText.setText("hel");
        waitFor(() -> list.getCount() == 1);
        tap(list, 0);
        assertEquals(PEER, shadowOf(app.app).getNextStartedActivity().getStringExtra("number"));
    }

    @Test
    public void conversationsTabShowsRowsPagesAndOpensGroupChat() throws Exception {
        start(60);
        ims.middleTab.performClick();
        ListView list = ims.chatFragment.listView;
        assertEquals(50, list.getCount());
        assertEquals("Today|Alice|" + PEER + "|hello|1", row(list, 0));
        list.setSelection(49);
        waitFor(() -> list.getCount() == 63);
        // Row 1 is group Trip, so the chat opens by groupid rather than by number.
        tap(list, 1);
        assertEquals("1", shadowOf(app.app).getNextStartedActivity().getStringExtra("groupid"));
    }

    @Test
    public void deleteRemovesTickedConversationThenAllWithSelectAll() throws Exception {
        // start(0) leaves three rows: Alice, Trip and the Yesterday chat.
        start(0);
        ImsHistoryFragment history = ims.historyFragment;
        ListView chats = ims.chatFragment.listView;
        click(R.id.delete_ims_log);
        tap(history.historyList, 0);
        history.getView().findViewById(R.id.take_action).performClick();
        // Deleting Alice's ticked row drops both the history and the conversation lists to 2, so
        // the two tabs read the same store.
        waitFor(() -> history.historyList.getCount() == 2 && chats.getCount() == 2);
        assertEquals("Trip", row(history.historyList, 0, R.id.pcl_name));
        ims.middleTab.performClick();
        click(R.id.delete_ims_log);
        // Select all followed by the action empties both lists.
        ims.chatFragment.getView().findViewById(R.id.edit_option_select_all).performClick();
        ims.chatFragment.getView().findViewById(R.id.take_action).performClick();
        waitFor(() -> history.historyList.getCount() == 0 && chats.getCount() == 0);
    }

    /** Taps the new-group button and builds the people picker it asks for. */
    private IMSPeopleSelectionActivity openPicker() {
        ims.historyFragment.getView().findViewById(R.id.create_group_button).performClick();
        pickerRequest = shadowOf(ims).getNextStartedActivityForResult().intent;
        // The picker is built with the very intent the screen started, so it sees whatever extras
        // the screen put in.
        return Robolectric.buildActivity(IMSPeopleSelectionActivity.class, pickerRequest).setup().get();
    }

    private void answer(IMSPeopleSelectionActivity picker) {
        // Hands the picker's result code and intent back to the screen as the answer to
        // pickerRequest.
        shadowOf(ims).receiveResult(pickerRequest, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void newGroupFromPickedPeopleIsCreatedThroughSwitchAndCancelIsShown() throws Exception {
        start(0);
        IMSPeopleSelectionActivity picker = openPicker();
        ListView people = (ListView) picker.findViewById(R.id.people_list);
        idle(100);
        // Row 0 is Alice, the only phone book contact.
        people.getChildAt(0).performClick();
        ((TextView) picker.findViewById(R.id.group_name)).setText("Party");
        picker.findViewById(R.id.selection_ok).performClick();
        answer(picker);
        // A confirmed group opens the send-message screen, taken here from the harness.
        app.next(SendMessageActivity.class);
        idle(200);
        // The group-create line from ME carries the chosen name as one tab-separated field.
        assertTrue(peer.expect("GROUP_CREATED\t" + ME).contains("\tParty\t"));
        picker = openPicker();
        picker.findViewById(R.id.selection_cancel).performClick();
        answer(picker);
        // A cancelled picker is reported with a toast, and no group is made.
        assertEquals(ims.getString(R.string.selection_cancelled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void presenceChoicesArePublishedAndPeersPresenceIsShown() throws Exception {
        start(0);
        ims.rightTab.performClick();
        String me = "PRESENCE\t" + ME + "\t";
        // Each choice publishes its code: busy 2, then away 3, available 1 and offline 0 in the
        // loop below.
        click(R.id.ims_status_busy_chek);
        peer.expect(me + "2\t");
        click(R.id.ims_status_layout);
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(note).getView()).setText("at work");
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The note is sent form-encoded, so its space becomes +. It stays on later choices until
        // offline, which sends an empty note.
        peer.expect(me + "2\tat+work");
        int[] ids = { R.id.ims_status_away_chek, R.id.ims_status_available_chek, R.id.ims_status_offline_chek };
        String[] published = { "3\tat+work", "1\tat+work", "0\t" };
        for (int i = 0; i < 3; i++) {
            ims.findViewById(ids[i]).performClick();
            peer.expect(me + published[i]);
        }
        // The far end publishes away (3) with its own note; the picker row then shows the note
        // decoded and the away icon.
        peer.send("PUBLISH", PEER, "3", "on+holiday");
        waitFor(() -> CallHistoryManager.getInstance(app.app).getPresence(PEER) == 3);
        ListView people = (ListView) openPicker().findViewById(R.id.people_list);
        assertEquals("on holiday", row(people, 0, R.id.status));
        assertEquals(android.R.drawable.presence_away, shadowOf(people.getAdapter().getView(0, null, people)
                .findViewById(R.id.state).getBackground()).getCreatedFromResId());
    }

    @Test
    public void chosenPictureIsUploadedAndShownAndPeersNewPictureIsFetched() throws Exception {
        start(0);
        ims.rightTab.performClick();
        click(R.id.upload_image);
        File pick = new File(app.app.getCacheDir(), "pick.jpg");
        jpeg(pick.getPath());
        shadowOf(ims).receiveResult(shadowOf(ims).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(pick)));
        // After the upload the presence line no longer ends with an empty last field.
        assertFalse(peer.expect("PRESENCE\t" + ME).endsWith("\t"));
        // A null user names the user's own picture file.
        waitFor(() -> ProfileImageHelper.getProfileImageFile(app.app, null).length() > 0);
        // the 300 px picture, not the placeholder
        waitFor(() -> ((BitmapDrawable) ((ImageView) ims.findViewById(R.id.ownerImage)).getDrawable()).getBitmap().getWidth() == 300);
        IMSPeopleSelectionActivity picker = openPicker();
        // Posting 3 bytes to PEER's picture address on the stub changes their picture. The open
        // picker fetches it, as its stored file reaches exactly those 3 bytes.
        HttpURLConnection post = (HttpURLConnection) new URL(url(PEER)).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(new byte[] { 1, 2, 3 });
        assertEquals(200, post.getResponseCode());
        File theirs = ProfileImageHelper.getProfileImageFile(picker, PEER);
        waitFor(() -> theirs.length() == 3);
    }

    @Test
    public void emptyListNoPickMissingOrCancelledPictureAreRefusedTakenPictureIsUploaded() throws Exception {
        start(0);
        ImsHistoryFragment history = ims.historyFragment;
        // A search that matches nothing empties the list, and delete mode is then not entered.
        history.searchText.setText("none");
        waitFor(() -> history.historyList.getCount() == 0);
        click(R.id.delete_ims_log);
        assertFalse(history.selectionMode);
        IMSPeopleSelectionActivity picker = openPicker();
        // OK with nothing ticked is refused with a toast.
        picker.findViewById(R.id.selection_ok).performClick();
        assertEquals(picker.getString(R.string.no_contacts_selected), ShadowToast.getTextOfLatestToast());
        ims.rightTab.performClick();
        // A result pointing at a file that does not exist, and a cancel, each get their own toast.
        int[][] cases = { { Activity.RESULT_OK, R.string.selected_file_path_could_not_be_resolved },
                { Activity.RESULT_CANCELED, R.string.no_image_was_selected } };
        for (int[] testCase : cases) {
            click(R.id.upload_image);
            shadowOf(ims).receiveResult(shadowOf(ims).getNextStartedActivityForResult().intent, testCase[0],
                    new Intent().setData(Uri.fromFile(new File(app.app.getCacheDir(), "gone.jpg"))));
            assertEquals(ims.getString(testCase[1]), ShadowToast.getTextOfLatestToast());
        }
        // the camera's file is deleted on a cancel that comes after the screen was recreated
        click(R.id.upload_image);
        // Clicking upload creates the camera's target file and keeps it in the status fragment's
        // imageUri.
        File prepared = new File(status().imageUri.getPath());
        Intent chooser = shadowOf(ims).getNextStartedActivityForResult().intent;
        // Recreating the screen before the answer shows that the cancel is still handled
        // afterwards.
        ims = imsController.recreate().get();
        shadowOf(ims).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertFalse(prepared.exists());
        // a camera answers with an intent that has neither action nor data, or with none
        for (Intent answer : new Intent[] { new Intent(), null }) {
            click(R.id.upload_image);
            File taken = new File(status().imageUri.getPath());
            jpeg(taken.getPath());
            shadowOf(ims).receiveResult(shadowOf(ims).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
            // The taken picture is kept, and the last wait sees the stub serve ME's uploaded
            // picture.
            assertTrue(taken.exists());
        }
        waitFor(() -> ((HttpURLConnection) new URL(url(ME)).openConnection()).getResponseCode() == 200);
    }

    private StatusChangeFragment status() {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; position 2
        // is the third page, status.
        return (StatusChangeFragment) ims.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.ims_pager + ":2");
    }
}
