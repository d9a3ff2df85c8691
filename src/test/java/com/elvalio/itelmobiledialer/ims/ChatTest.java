/*
 * Drives the chat screen end to end. Each test starts the app registered through AppHarness and,
 * usually, a Peer that registers PEER at the stub switch and reads the datagrams sent to it. Chats
 * open through a local "startims" broadcast to the service; the screen is then worked through its
 * views, popups, pickers and activity results. Outgoing traffic is checked with got, which splits
 * the next datagram of a verb on tabs, and text, which URL-decodes a field. Screen state is polled
 * with until and read row by row with shown.
 */
package com.elvalio.itelmobiledialer.ims;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.Peer;
import com.elvalio.itelmobiledialer.afilechooser.FileChooserActivity;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Callable;

/** The chat screen's jobs, each from the app's start, with a second user at the stub switch. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * PEER is the user the chats are with; THIRD joins groups and receives forwards.
     */
    static final String PEER = "8800000000001", THIRD = "8800000000002";
    /**
     * Fixed bytes written as the content of picked, photographed and recorded files.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    private AppHarness app;
    /**
     * Null until join runs; stop closes its socket only when one was made.
     */
    private Peer peer;

    @After
    public void stop() throws Exception {
        // The finally still closes the peer socket and the harness when the log check fails; only
        // SocketException entries are accepted in the SIPProvider log.
        try {
            // every datagram from the switch was handled without an exception
            for (ShadowLog.LogItem entry : ShadowLog.getLogsForTag("SIPProvider"))
                assertTrue(entry.toString(), entry.throwable instanceof SocketException);
        } finally {
            if (peer != null)
                peer.socket.close();
            app.close();
        }
    }

    @Test
    public void sendText() throws Exception {
        start(true);
        SendMessageActivity chat = chat();
        EditText in = chat.messageInput;
        // The input's IME action, masked out of its options, must be Send.
        assertEquals(EditorInfo.IME_ACTION_SEND, in.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        in.setText("   ");
        in.onEditorAction(EditorInfo.IME_ACTION_SEND);
        in.setText("hello there");
        in.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // the blank text never went out: the first MSG is the second text
        assertEquals("hello there", text(got("MSG")[6]));
        until(() -> shown(chat).equals("hello there|" + chat.getString(R.string.chat_delivered) + "\n"));
        toService("signout", "");
        in.setText("later");
        // The sign-out reaches the service asynchronously, so the send is retried until the
        // not-registered toast appears; the list must then still hold only the first message.
        until(() -> {
            chat.sendButton.performClick();
            return chat.getString(R.string.dialer_not_registered).equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals(1, chat.messageList.getCount());
    }

    @Test
    public void receiveText() throws Exception {
        start(true);
        // PEER sends MSG with id r1, its own number, ours, an empty group and a URL-encoded text,
        // so "first+one" shows as "first one".
        peer.send("MSG", "r1", PEER, AppHarness.USER, "", "first+one");
        NotificationManager nm = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
        until(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("first one", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        SendMessageActivity chat = chat();
        peer.send("MSG", "r2", PEER, AppHarness.USER, "", "second");
        until(() -> shown(chat).startsWith("first one|") && shown(chat).contains("\nsecond|"));
        // Shown in the open chat, the peer's messages count as read.
        assertEquals(0, CallHistoryManager.getInstance(app.app).getUnreadMessageCount(PEER));
        // notifications of a sender replace each other: the open chat's message posted none
        notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("first one", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void messageOptions() throws Exception {
        start(true);
        SendMessageActivity chat = chat();
        // Keeps the controller of this first chat, because app.built later holds the forwarded
        // one.
        ActivityController<?> first = app.built;
        send(chat, "one");
        send(chat, "two");
        until(() -> chat.messageList.getChildCount() == 2);
        // A long click on a row opens the options popup for that message.
        row(chat, 0).performLongClick();
        chat.optionsPopup.copyButton.performClick();
        ClipboardManager cm = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("one", cm.getPrimaryClip().getItemAt(0).getText().toString());
        row(chat, 0).performLongClick();
        chat.optionsPopup.deleteButton.performClick();
        until(() -> shown(chat).startsWith("two|") && chat.messageList.getChildCount() == 1);
        row(chat, 0).performLongClick();
        // THIRD is stored as a contact with a formatted number; the forward must reduce "+88
        // 000-0000-0002" to its digits, 8800000000002.
        long third = ContactsStore.install().add("Third", "+88 000-0000-0002", null, null, false);
        chat.optionsPopup.forwardButton.performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Clears the recorded starts so app.next later returns the chat the forward opens.
        shadowOf(app.app).clearNextStartedActivities();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        first.pause().stop(); // under the picker, then the chat it opens
        // The picker answers with the contact's URI, which carries the id add returned.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + third)));
        SendMessageActivity to = app.next(SendMessageActivity.class);
        assertEquals(THIRD, SendMessageActivity.peerNumber);
        // The forwarded chat opens with the message text waiting in its input, not yet sent.
        assertEquals("two", to.messageInput.getText().toString());
        // back from that chat: this one sends to its own peer again
        app.built.pause().stop().destroy();
        first.restart().resume();
        // These take PEER's still-queued MSG datagrams for "one" and "two", so the next read is
        // "three" and shows this chat sends to PEER again.
        got("MSG");
        got("MSG");
        send(chat, "three");
        assertEquals("three", text(got("MSG")[6]));
    }

    @Test
    public void files() throws Exception {
        start(true);
        SendMessageActivity chat = chat();
        chat.findViewById(R.id.button_filetransfer).performClick();
        until(() -> chat.findViewById(R.id.multimedia_share_grid_view) != null);
        GridView grid = (GridView) chat.findViewById(R.id.multimedia_share_grid_view);
        // The share grid has four entries; the fourth opens the file browser for a result.
        until(() -> grid.getChildCount() == 4);
        grid.getChildAt(3).findViewById(R.id.sharing_icon).performClick();
        Intent browse = shadowOf(chat).getNextStartedActivityForResult().intent;
        File pic = new File(Environment.getExternalStorageDirectory(), "pic.png");
        write(pic, PNG);
        // The chooser is built from the chat's own browse intent, and the click picks pic.png by
        // its index among the directory's names.
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, browse).setup().get();
        shadowOf(chooser.getListView()).performItemClick(Arrays.asList(pic.getParentFile().list()).indexOf("pic.png"));
        // The chooser's result intent is passed back to the chat as the browse result.
        shadowOf(chat).receiveResult(browse, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        String url = text(got("MSG")[6]);
        // The file is uploaded and sent as "[file]:" plus an http URL ending in /files/pic.png.
        assertTrue(url, url.matches("\\[file\\]:http://.*/files/pic.png"));
        until(() -> shown(chat).startsWith("pic.png|") && shown(chat).contains(chat.getString(R.string.chat_delivered)));
        View thumb = chat.messageList.getChildAt(0).findViewById(R.id.chat_thumb);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        // Tapping the thumbnail views the local file; after the file is deleted, the same tap must
        // toast file_does_not_exist.
        thumb.performClick();
        Intent view = shadowOf(app.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(pic), view.getData());
        pic.delete();
        thumb.performClick();
        assertEquals(chat.getString(R.string.file_does_not_exist), ShadowToast.getTextOfLatestToast());
        File notes = new File(chat.getFilesDir(), "notes.txt");
        write(notes, "n".getBytes(UTF_8));
        // Typing "[file]:" and a path sends that file just as picking it does.
        send(chat, "[file]:" + notes);
        assertTrue(text(got("MSG")[6]).endsWith("/files/notes.txt"));
        // a taken photo is sent; a video capture cancelled after it leaves the photo's file
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        for (String action : new String[] { MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE })
            shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        // Option 0 captures a photo into the file named by EXTRA_OUTPUT; RESULT_OK comes with no
        // data intent.
        chat.onMediaOptionSelected(0);
        Intent shot = shadowOf(chat).getNextStartedActivityForResult().intent;
        File photo = new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        write(photo, PNG);
        shadowOf(chat).receiveResult(shot, Activity.RESULT_OK, null);
        assertTrue(text(got("MSG")[6]).endsWith("/files/" + photo.getName()));
        // Option 1 captures video; cancelling it must not delete the photo's file.
        chat.onMediaOptionSelected(1);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(photo.exists());
    }

    @Test
    public void voiceNote() throws Exception {
        start(true);
        SendMessageActivity chat = chat();
        chat.soundButton.performClick();
        until(() -> chat.findViewById(R.id.recordSound) != null);
        View rec = chat.findViewById(R.id.recordSound);
        AudioRecorderFragment recorder = (AudioRecorderFragment) chat.getSupportFragmentManager().findFragmentByTag("soundrecorderfragment");
        // Touch down starts recording into the fragment's outputFile.
        rec.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        write(recorder.outputFile, PNG); // what the microphone recorded
        // Waits over a second of wall time, because fileRefusals shows that shorter notes are
        // dropped.
        long started = System.currentTimeMillis();
        until(() -> System.currentTimeMillis() - started > 1000);
        // Touch up stops the recording and sends it as an uploaded RECORDING_<n>_<n>.m4a file; the
        // emoticon pad must stay hidden.
        rec.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(text(got("MSG")[6]).matches("\\[file\\]:http://.*/files/RECORDING_\\d+_\\d+\\.m4a"));
        assertEquals(View.GONE, chat.emoPadContainer.getVisibility());
    }

    @Test
    public void emoticons() throws Exception {
        start(true);
        SendMessageActivity chat = chat();
        chat.messageInput.setText("so happy ");
        chat.findViewById(R.id.button_emoticon).performClick();
        until(() -> chat.emoPadContainer.getChildCount() == 1);
        GridView pad = (GridView) ((ViewGroup) chat.emoPadContainer.getChildAt(0)).getChildAt(0);
        // The third emoticon appends ":D" to the typed text.
        pad.performItemClick(null, 2, 0);
        assertEquals("so happy :D", chat.messageInput.getText().toString());
        chat.sendButton.performClick();
        assertEquals("so happy :D", text(got("MSG")[6]));
        until(() -> chat.messageList.getChildCount() == 1);
        Spanned shown = (Spanned) ((TextView) row(chat, 0)).getText();
        ImageSpan[] spans = shown.getSpans(0, shown.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        // The sent row draws ":D" as one image span starting at index 9, the length of "so happy
        // ".
        assertEquals(9, shown.getSpanStart(spans[0]));
    }

    @Test
    public void groups() throws Exception {
        start(true);
        // THIRD must be a user at the switch before it is added to the group.
        app.stub.addUser(THIRD, "pw");
        IMSFragmentActivity ims = Robolectric.buildActivity(IMSFragmentActivity.class).setup().get();
        until(() -> ims.historyFragment.isAdded());
        // Request code 1001 with selected numbers and a group name is the group picker's answer,
        // delivered straight to the history fragment.
        ims.historyFragment.onActivityResult(1001, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("selectednumbers", new ArrayList<>(Arrays.asList(PEER)))
                .putExtra("groupname", "Team"));
        SendMessageActivity chat = app.next(SendMessageActivity.class);
        // The input stays disabled until the switch answers with GROUP_CREATED, whose field 2 is
        // the group id and field 3 its URL-encoded name.
        assertFalse(chat.messageInput.isEnabled());
        until(() -> chat.messageInput.isEnabled());
        String[] created = got("GROUP_CREATED");
        String id = created[2];
        assertEquals(id, SendMessageActivity.groupId);
        assertEquals("Team", text(created[3]));
        assertEquals("Team", label(chat, R.id.name));
        send(chat, "hi all");
        String[] msg = got("MSG");
        // A group message carries the group id in field 3.
        assertEquals(id, msg[3]);
        assertEquals("hi all", text(msg[6]));
        until(() -> shown(chat).contains("hi all|" + chat.getString(R.string.chat_delivered)));
        menu(chat, R.id.textViewChangeGroupName);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Crew");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Crew", text(got("GROUP_NAME")[3]));
        menu(chat, R.id.textViewAddPeople);
        result(chat, THIRD);
        // Field 3 of GROUP_MEMBERS is the member with + for added or - for removed; the count goes
        // from USER, PEER and THIRD = 3 back to 2.
        assertEquals("+" + THIRD, got("GROUP_MEMBERS")[3]);
        until(() -> label(chat, R.id.number).equals("3 participants"));
        menu(chat, R.id.textViewRemovePeople);
        result(chat, THIRD);
        assertEquals("-" + THIRD, got("GROUP_MEMBERS")[3]);
        until(() -> label(chat, R.id.number).equals("2 participants"));
        // A rename from PEER must update the title.
        peer.send("GROUP_RENAME", id, PEER, "Peers");
        until(() -> label(chat, R.id.name).equals("Peers"));
        chat.findViewById(R.id.contact_info_bar).performClick();
        // The contact bar opens a new dialog, told apart from the rename dialog by identity, and
        // it must list the two members.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        AlertDialog members = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, members.getListView().getAdapter().getCount());
        menu(chat, R.id.textViewLeaveChat);
        // Leaving sends GROUP_LEFT with our user in field 2 and hides the sending area.
        assertEquals(AppHarness.USER, got("GROUP_LEFT")[2]);
        until(() -> chat.findViewById(R.id.message_sending_layout).getVisibility() == View.GONE);
    }

    @Test
    public void pagingLoadsFiftyAtATime() throws Exception {
        start(true);
        // Stores 100 messages, m0 to m99, from PEER directly in the history.
        for (int i = 0; i < 100; i++) {
            ChatMessage message = new ChatMessage();
            message.number = PEER;
            message.content = "m" + i;
            message.groupId = "";
            message.callerId = "c" + i;
            CallHistoryManager.getInstance(app.app).insertMessage(message);
        }
        SendMessageActivity chat = chat();
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(chat.messageList, "mOnScrollListener");
        // The chat first shows the last 50 (m50 at the top); a scroll to the top loads the other
        // 50 (m0); a third scroll finds no more, shown by the chat_list_start toast, and the list
        // then holds 100.
        for (String first : new String[] { "m50", "m0", "m0" }) {
            // Column 2 of a row's cursor holds the message content.
            until(() -> first.equals(((Cursor) chat.messageList.getItemAtPosition(0)).getString(2)));
            // The touch-scroll state is reported before onScroll with first visible 0, five
            // visible and the current total, as a drag to the top would report.
            scroll.onScrollStateChanged(chat.messageList, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            scroll.onScroll(chat.messageList, 0, 5, chat.messageList.getCount());
        }
        until(() -> chat.getString(R.string.chat_list_start).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(100, chat.messageList.getCount());
    }

    @Test
    public void resendFailed() throws Exception {
        start(false);
        SendMessageActivity chat = chat();
        send(chat, "are you there");
        // Without PEER at the switch, the message is marked failed.
        until(() -> shown(chat).equals("are you there|" + chat.getString(R.string.chat_failed) + "\n"));
        join();
        // After PEER joins, its PUBLISH with "1" must make the chat resend the failed message,
        // which is then delivered.
        peer.send("PUBLISH", PEER, "1", "");
        assertEquals("are you there", text(got("MSG")[6]));
        until(() -> shown(chat).equals("are you there|" + chat.getString(R.string.chat_delivered) + "\n"));
    }

    @Test
    public void fileRefusals() throws Exception {
        start(true);
        SendMessageActivity chat = chat();
        // a voice note shorter than a second is dropped
        chat.soundButton.performClick();
        until(() -> chat.findViewById(R.id.recordSound) != null);
        View rec = chat.findViewById(R.id.recordSound);
        rec.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        File note = ((AudioRecorderFragment) chat.getSupportFragmentManager().findFragmentByTag("soundrecorderfragment")).outputFile;
        write(note, PNG);
        rec.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Released at once, under a second, so the recorded file itself must be gone.
        assertFalse(note.exists());
        // a gallery picture that is not on the phone, a cancelled file choice
        chat.onMediaOptionSelected(2);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("http://127.0.0.1/p.png")));
        assertEquals(chat.getString(R.string.selected_file_is_not_locally_stored), ShadowToast.getTextOfLatestToast());
        // Option 3 cancelled must give the file_selection_cancelled toast.
        chat.onMediaOptionSelected(3);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(chat.getString(R.string.file_selection_cancelled), ShadowToast.getTextOfLatestToast());
        toService("signout", "");
        until(() -> !SIPProvider.registered);
        // Once signed out, sending the file must be refused with the not-registered toast.
        send(chat, "[file]:" + note);
        assertEquals(chat.getString(R.string.dialer_not_registered), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        Cursor shown = chat.messageAdapter.getCursor();
        // Forces the loader to reload; once the cursor changes, an empty list shows that none of
        // the refused sends was stored.
        chat.getSupportLoaderManager().getLoader(0).onContentChanged();
        until(() -> chat.messageAdapter.getCursor() != shown); // the list has reloaded
        assertEquals(0, chat.messageList.getCount());
    }

    @Test
    public void groupOfAnotherMemberOpensFromTheList() throws Exception {
        start(true);
        // PEER creates a group with us as a member; the app answers GROUP_CREATED with the group's
        // id in field 2.
        peer.send("GROUP_CREATE", "g1", PEER, "Their+group", AppHarness.USER);
        String id = got("GROUP_CREATED")[2];
        // A group MSG names the group id both as recipient and as group; it must count as one
        // unread group message.
        peer.send("MSG", "m1", PEER, id, id, "hello+group");
        until(() -> CallHistoryManager.getInstance(app.app).getUnreadGroupMessageCount(id) == 1);
        IMSFragmentActivity ims = Robolectric.buildActivity(IMSFragmentActivity.class).setup().get();
        until(() -> ims.findViewById(R.id.pcl_content) != null);
        // Tapping the list entry opens the group chat.
        ims.findViewById(R.id.pcl_content).performClick();
        SendMessageActivity chat = app.next(SendMessageActivity.class);
        assertEquals("Their group", label(chat, R.id.name));
        assertEquals("2 participants", label(chat, R.id.number));
        // not its admin: no removing, but leaving
        assertEquals(View.GONE, chat.findViewById(R.id.textViewRemovePeople).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.textViewLeaveChat).getVisibility());
        // The group's message is the second row, with no status after its time; deleting it must
        // leave one row.
        until(() -> shown(chat).endsWith("\nhello group|\n"));
        row(chat, 1).performLongClick();
        chat.optionsPopup.deleteButton.performClick();
        until(() -> !shown(chat).contains("hello group"));
        assertEquals(1, chat.messageList.getCount());
    }

    /** Starts the app registered; with join, PEER is a registered user at the switch too. */
    private void start(boolean join) throws Exception {
        app = new AppHarness();
        app.startRegistered();
        if (join)
            join();
    }

    private void join() throws Exception {
        // A Peer built with the stub and PEER makes PEER a registered user there.
        peer = new Peer(app.stub, PEER);
    }

    /** Opens the chat with PEER as the service does on "startims". */
    private SendMessageActivity chat() throws Exception {
        toService("startims", PEER);
        return app.next(SendMessageActivity.class);
    }

    private void toService(String key, String value) {
        // Commands such as startims and signout reach the service as this local broadcast with one
        // extra.
        LocalBroadcastManager.getInstance(app.app)
                .sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra(key, value));
    }

    private static void send(SendMessageActivity chat, String text) {
        chat.messageInput.setText(text);
        chat.sendButton.performClick();
    }

    /** Opens the group menu, which must show, and taps an option. */
    private static void menu(SendMessageActivity chat, int option) {
        chat.menuImageView.performClick();
        assertTrue(chat.findViewById(R.id.include_options_layout).isShown());
        chat.findViewById(option).performClick();
    }

    /** The people picker returns number. */
    private static void result(SendMessageActivity chat, String number) {
        // Answers the chat's pending picker request with one selected number.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("selectednumbers", new ArrayList<>(Arrays.asList(number))));
    }

    private static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private static String text(String field) throws IOException {
        // Datagram fields are URL-encoded, so "first+one" decodes to "first one".
        return URLDecoder.decode(field, "UTF-8");
    }

    private static String label(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The fields of the next datagram of that verb the far end gets. */
    private String[] got(String verb) throws Exception {
        // The -1 limit keeps trailing empty fields, so field positions stay fixed.
        return peer.expect(verb + "\t").split("\t", -1);
    }

    /** waitFor that also runs the main looper's clock (delayed posts, layout). */
    private static void until(Callable<Boolean> condition) throws Exception {
        AppHarness.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.call();
        });
    }

    /** The text view of the list's row i. */
    private static View row(SendMessageActivity a, int i) {
        return a.messageList.getChildAt(i).findViewById(R.id.chat_text);
    }

    /** Each row the list shows: its text and its status (after the time). */
    private static String shown(SendMessageActivity chat) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < chat.messageList.getChildCount(); i++) {
            // The status is whatever follows the first double space in the info line: an info of
            // "T  S" gives "S", and an info without a double space gives an empty status.
            String info = label(chat.messageList.getChildAt(i), R.id.chat_info);
            rows.append(((TextView) row(chat, i)).getText()).append('|')
                    .append(info.contains("  ") ? info.substring(info.indexOf("  ") + 2) : "").append('\n');
        }
        return rows.toString();
    }

    private static String label(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
