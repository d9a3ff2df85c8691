/*
 * Drives the phonebook container screen and the invite screen in Robolectric, against a seeded
 * contacts store and the stub switch. The start helper seeds the contacts and applies optional
 * switch flags. A peer publishes presence for the first contact, the app registers, and the
 * phonebook activity is built only once that presence is stored. Each test then reads list rows
 * through helpers that wait for the adapter to fill and scroll to a position before reading its
 * child, because a ListView holds child views only for visible rows. The harness is closed after
 * every test.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static com.elvalio.itelmobiledialer.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.data.CallHistoryManager;
import com.elvalio.itelmobiledialer.dialer.InviteFriendsActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.Peer;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The phonebook tab (contacts, favourites, friends, details) and the invite screen. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {
    /**
     * Both the first contact's number and the peer's identity, so presence, chats and calls for
     * that contact all route to this peer.
     */
    static final String ALICE = "8800000000001";
    private AppHarness app;
    private Peer peer;
    /**
     * Set by start; every helper reads from it, so each test must call start first.
     */
    private PhoneBookContainerActivity book;

    @After
    public void stop() throws Exception {
        app.close();
    }

    /** Contacts Alice (a user of the service, online with note "hi", starred, with email), Bob (photo, starred),
     *  Carol, Dave (no number), 30 under Z; the app registered, then the phonebook tab. */
    private void start(String... flags) throws Exception {
        ContactsStore contacts = ContactsStore.install();
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // A 10x10 PNG; a later assertion reads width 10 from the row's drawable to show these
        // bytes were decoded rather than a placeholder used.
        Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        contacts.add("Alice", ALICE, "alice@example.com", null, true);
        contacts.add("Bob", "8800000000002", null, photo.toByteArray(), true);
        contacts.add("Carol", "8800000000003", null, null, false);
        // A contact with no number, which the contacts list leaves out: 34 contacts are seeded,
        // but the list shows 33.
        contacts.add("Dave", null, null, null, false);
        // Runs for i = 10 to 39, giving 30 contacts "Zed 10" to "Zed 39" whose numbers are all 13
        // digits long and all different.
        for (int i = 10; i < 40; i++)
            contacts.add("Zed " + i, "88000000001" + i, null, null, false);
        app = new AppHarness();
        // Flags come in key/value pairs, so start("IM", "0", "VOIP", "0") stores IM=0 and VOIP=0;
        // an odd count would throw ArrayIndexOutOfBoundsException on the missing value. They are
        // set before the app starts so registration already sees them.
        for (int i = 0; i < flags.length; i += 2)
            app.stub.flags().put(flags[i], flags[i + 1]);
        peer = new Peer(app.stub, ALICE);
        peer.send("PUBLISH", ALICE, "1", "hi");
        app.startRegistered();
        // Waiting until the presence is stored keeps the friends and favourites lists from being
        // built before it, which would let the presence assertions race.
        waitFor(() -> CallHistoryManager.getInstance(app.app).getPresence(ALICE) == 1);
        RootActivity root = app.next(RootActivity.class);
        book = Robolectric.buildActivity(PhoneBookContainerActivity.class).setup().get();
        // The container is built on its own, so the root activity taken from the harness is
        // written into its mParent field by reflection.
        ReflectionHelpers.setField(book, "mParent", root);
    }

    private ListView list(int id) throws Exception {
        ListView list = (ListView) book.findViewById(id);
        // The adapter fills asynchronously; without the wait a fresh list would report 0 rows.
        waitFor(() -> list.getCount() > 0);
        return list;
    }

    /** The row at position i, shown after scrolling there. */
    private static View shown(ListView list, int i) {
        list.setSelection(i);
        idle();
        // Child indexes count from the first visible row: position 5 with first visible 3 is child
        // 2.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms so posted layout passes and short delayed
        // tasks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private View screen() {
        return book.getWindow().getDecorView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int image(View row, int id) {
        // Gives the resource id the drawable was loaded from; it only works for resource
        // drawables, which is why the photo row is read as a BitmapDrawable instead.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        book.findViewById(id).performClick();
    }

    @Test
    public void contactsWithNumbersByNameWithPhotosIndexJumpsAndSearchFilters() throws Exception {
        start();
        ListView list = list(android.R.id.list);
        assertEquals(33, list.getCount());
        String rows = "";
        // Each row adds its name plus "^" when its letter header is visible. Only the first name
        // under each letter shows one, so A, B, C and Z get headers and "Zed 11" does not.
        for (int i = 0; i < 5; i++)
            rows += text(shown(list, i), R.id.tvName) + (shown(list, i).findViewById(R.id.header).isShown() ? "^|" : "|");
        assertEquals("Alice^|Bob^|Carol^|Zed 10^|Zed 11|", rows);
        assertEquals(10, ((BitmapDrawable) ((ImageView) shown(list, 1).findViewById(R.id.contact_image)).getDrawable()).getBitmap().getWidth());
        assertEquals(R.drawable.pic_phonebook_no_image, image(shown(list, 2), R.id.contact_image));
        shown(list, 0);
        View index = book.findViewById(R.id.side_index);
        // A touch at the very bottom of the side index selects the last letter, Z, which should
        // show "Z" and jump the list to position 3, the first Zed row.
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, index.getHeight() - 1, 0));
        idle();
        assertEquals("Z|3", text(screen(), R.id.scroll_text) + "|" + list.getFirstVisiblePosition());
        ((TextView) book.findViewById(R.id.searchText)).setText("Car");
        waitFor(() -> list.getCount() == 1);
        assertEquals("Carol", text(shown(list, 0), R.id.tvName));
    }

    @Test
    public void favouritesShowStarredWithFreeCallMarkAndOpenDetails() throws Exception {
        start();
        click(R.id.favourites_tab);
        ListView list = list(R.id.favorite);
        // Only the two starred contacts appear.
        assertEquals("2|Alice|Bob", list.getCount() + "|" + text(shown(list, 0), R.id.tvName) + "|"
                + text(shown(list, 1), R.id.tvName));
        // Only the contact with a published presence gets the free-call mark; the other starred
        // contact gets the transparent image.
        assertEquals(R.drawable.ic_phonebook_inaani, image(shown(list, 0), R.id.callfree));
        assertEquals(R.drawable.ic_phonebook_transparent, image(shown(list, 1), R.id.callfree));
        // Tapping a favourite opens its details, which show the name in display_name.
        shown(list, 0).performClick();
        idle();
        assertEquals("Alice", text(screen(), R.id.display_name));
    }

    @Test
    public void friendsListUsersOfTheServiceWithPresence() throws Exception {
        start();
        click(R.id.subscribed_numbers_tab);
        // Only the contact whose number published presence is listed as a friend, with the note it
        // published.
        View alice = shown(list(R.id.friend_list), 0);
        assertEquals("Alice|hi", text(alice, R.id.name) + "|" + text(alice, R.id.status));
        assertEquals(android.R.drawable.presence_online,
                shadowOf(alice.findViewById(R.id.state).getBackground()).getCreatedFromResId());
        // a new presence shows while the tab is open
        peer.send("PUBLISH", ALICE, "2", "busy");
        // The list view is looked up again on every poll, so the check reads whatever the tab
        // shows now.
        waitFor(() -> text(shown(list(R.id.friend_list), 0), R.id.status).equals("busy"));
        // Status 2 maps to the busy icon, as status 1 mapped to online.
        assertEquals(android.R.drawable.presence_busy, shadowOf(shown(list(R.id.friend_list), 0)
                .findViewById(R.id.state).getBackground()).getCreatedFromResId());
    }

    @Test
    public void switchWithoutMessagingOrVoipHidesFriendsTabAndFreeCallMark() throws Exception {
        start("IM", "0", "VOIP", "0");
        // a chat asked for is refused, and none opens
        LocalBroadcastManager.getInstance(app.app).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startims", ALICE));
        waitFor(() -> book.getString(R.string.im_not_available).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app.app).getNextStartedActivity());
        assertEquals(View.GONE, book.findViewById(R.id.subscribed_numbers_tab).getVisibility());
        // With these flags the friends list is not inflated at all, not just hidden.
        assertNull(book.findViewById(R.id.friend_list));
        click(R.id.favourites_tab);
        // With VOIP off, even the contact that has presence, at row 0, loses the free-call mark.
        assertEquals(R.drawable.ic_phonebook_transparent, image(shown(list(R.id.favorite), 0), R.id.callfree));
    }

    /** Taps the shown contact's number, then one of the options that appear. */
    private void option(int id) {
        // Taps the first number row of the details screen to show the options, then the given
        // option view.
        shown((ListView) book.findViewById(R.id.phoneno), 0).performClick();
        book.findViewById(id).performClick();
    }

    @Test
    public void detailsShowNumbersCallSmsChatStarEditAndBackClosesOptionsFirst() throws Exception {
        start();
        ListView list = list(android.R.id.list);
        click(R.id.add_contact);
        // The add button asks the system to insert a new contact.
        assertEquals(Intent.ACTION_INSERT, shadowOf(app.app).getNextStartedActivity().getAction());
        shown(list, 0).performClick();
        idle();
        assertEquals("Alice|" + ALICE, text(screen(), R.id.display_name) + "|" + text(screen(), android.R.id.text1));
        option(R.id.show_options_layout);
        assertTrue(book.findViewById(R.id.show_options_layout).isShown());
        // The first back press closes only the options panel; the details stay on screen.
        book.onBackPressed();
        assertFalse(book.findViewById(R.id.show_options_layout).isShown());
        assertTrue(book.findViewById(R.id.display_name).isShown());
        View star = book.findViewById(R.id.fav);
        // The first contact starts starred, so the first click unstars it (on = 0 expects false
        // and the off image) and the second click stars it again (on = 1 expects true and the on
        // image). Contact id "1" is the first contact added.
        for (int on = 0; on < 2; on++) {
            star.performClick();
            assertEquals(on == 1, ContactUtils.isFavourite(book, "1"));
            assertEquals(on == 1 ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off,
                    shadowOf(star.getBackground()).getCreatedFromResId());
        }
        click(R.id.edit);
        // Edit opens the system contact by its content URI, with the same id as the star check.
        assertEquals("content://com.android.contacts/contacts/1", shadowOf(app.app).getNextStartedActivity().getDataString());
        option(R.id.sms_button);
        // SMS opens the compose screen with the number in the "to1" extra.
        assertEquals(ALICE, app.next(NewSMSActivity.class).getIntent().getStringExtra("to1"));
        option(R.id.ims_button);
        idle();
        assertEquals(ALICE, shadowOf(app.app).getNextStartedActivity().getStringExtra("number"));
        option(R.id.call_button);
        // The INVITE line is tab-separated: field 1 is the call id the rejection must echo, and
        // field 2 the calling user.
        String[] invite = peer.expect("INVITE").split("\t");
        assertEquals(AppHarness.USER, invite[2]);
        // Placing the call removes the details fragment.
        waitFor(() -> book.getSupportFragmentManager().findFragmentByTag("showDetailsFragment") == null);
        peer.send("REJECT", invite[1]);
        // The rejection must bring the call state back to 0, so the next test does not start with
        // a call open.
        waitFor(() -> SIPProvider.callState == 0);
    }

    /** Taps an invite button and OK on the dialog, typing text when the dialog asks for it. */
    private static AlertDialog invite(InviteFriendsActivity screen, int button, String typed) {
        screen.findViewById(button).performClick();
        // The dialog the button just showed; when the invite has no ticked contact it holds an
        // EditText to type into.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (typed != null)
            ((EditText) shadowOf(dialog).getView()).setText(typed);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the OK button posts, so sent SMS results and started activities are
        // visible to the caller.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void inviteTickedBySmsThroughSwitchOrEmailElseTypedOneAndEmptySendsNothing() throws Exception {
        start();
        List<String> sent = new ArrayList<String>();
        // Records the sms_result of every SMS broadcast in arrival order, which the final
        // assertion compares.
        LocalBroadcastManager.getInstance(app.app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringExtra("sms_result"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.smsintent"));
        InviteFriendsActivity screen = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // The invite screen lists the same 33 contacts that have numbers.
        waitFor(() -> list.getCount() == 33);
        View tick = shown(list, 0).findViewById(R.id.invite);
        tick.performClick();
        // With a contact ticked, the SMS dialog only shows that contact's number as its message
        // and asks for no input.
        assertEquals(ALICE, shadowOf(invite(screen, R.id.invite_by_sms, null)).getMessage().toString());
        waitFor(() -> sent.size() == 1);
        // The email goes to the ticked contact's address with the email_content string as its
        // body.
        invite(screen, R.id.invite_by_email, null);
        Intent mail = shadowOf(app.app).getNextStartedActivity();
        assertEquals("alice@example.com|" + screen.getString(R.string.email_content),
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + "|" + mail.getStringExtra(Intent.EXTRA_TEXT));
        // A second tap unticks the contact, so the next dialogs ask for a typed address instead.
        tick.performClick();
        invite(screen, R.id.invite_by_sms, "");
        invite(screen, R.id.invite_by_email, "");
        // Empty input sends nothing: no mail activity starts, and no SMS result arrives.
        assertNull(shadowOf(app.app).getNextStartedActivity());
        invite(screen, R.id.invite_by_sms, "8800000000009");
        invite(screen, R.id.invite_by_email, "x@example.com");
        assertEquals("x@example.com", shadowOf(app.app).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Both SMS invites report back: one to the ticked contact and one to the typed number,
        // each in one part.
        waitFor(() -> sent.size() > 1);
        assertEquals("[" + screen.getString(R.string.sms_sent, ALICE, "1") + ", "
                + screen.getString(R.string.sms_sent, "8800000000009", "1") + "]", sent.toString());
    }
}
