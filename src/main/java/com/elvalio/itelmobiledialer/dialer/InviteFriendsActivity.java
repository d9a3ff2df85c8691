/*
 * Invite activity that fills its info text and registration image through posted runnables and
 * builds four dialogs by id. Ids 101 and 103 mean SMS, 102 and 104 mean email. Ids above 102 ask
 * for one typed recipient; the others list the ticked contacts' addresses and send to them on OK.
 * The SMS path goes to the service as a local broadcast, and the email path goes to any app that
 * handles ACTION_SEND.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.EndlessScrollListener;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.util.ArrayList;

/**
 * Invite screen: contacts to tick (InviteFriendsFragment). Dialogs 101/102 invite the ticked contacts by SMS
 * or email; 103/104 ask for a number or address when none is ticked.
 */
public class InviteFriendsActivity extends FragmentActivity implements DialogInterface.OnClickListener {
    static Context appContext;
    static EndlessScrollListener scrollListener;
    /**
     * Raw list of ticked contact ids, each matched against contact_id when a listing dialog
     * gathers recipients.
     */
    ArrayList selectedContacts = new ArrayList();
    /**
     * Recipients of the last listing dialog built, read again when its OK is pressed.
     */
    private String[] recipients;
    /**
     * Recorded each time a dialog is created and read by onClick.
     */
    private boolean bySms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_activity);
        Handler handler = new Handler();
        handler.post(new InviteInfoTextRunnable(this, getString(R.string.invite_info)));
        handler.post(new InviteRegistrationStatusRunnable(this,
                SIPProvider.registered ? R.drawable.active : R.drawable.inactive));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setNegativeButton(R.string.cancel, null);
        // Example: ids 101 and 103 give true, 102 and 104 give false.
        bySms = id == 101 || id == 103;
        // Ids 103 and 104 take one typed number or address through an edit field instead of the
        // ticked contacts.
        if (id > 102) {
            EditText text = new EditText(this);
            text.setInputType(bySms ? InputType.TYPE_CLASS_PHONE
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            return builder.setTitle(bySms ? R.string.invite_enter_number : R.string.invite_enter_email).setView(text)
                    .setPositiveButton(R.string.ok_button,
                            bySms ? new SendSmsClickListener(this, text) : new SendEmailClickListener(this, text))
                    .create();
        }
        // The list is gathered when the dialog is created, from the contacts ticked at that
        // moment.
        recipients = recipients(bySms ? Phone.CONTENT_URI : Email.CONTENT_URI);
        return builder.setTitle(bySms ? R.string.invite_sms_title : R.string.invite_email_title)
                .setMessage(TextUtils.join(", ", recipients)).setPositiveButton(R.string.ok_button, this).create();
    }

    /** The first number (digits only) or email address of each ticked contact. */
    private String[] recipients(Uri uri) {
        ArrayList<String> found = new ArrayList<String>();
        for (Object id : selectedContacts) {
            // data1 holds the number for Phone rows and the address for Email rows, and the id is
            // passed as a string selection argument.
            Cursor c = getContentResolver().query(uri, new String[] { "data1" }, "contact_id=?",
                    new String[] { "" + id }, null);
            // Only the first matching row is used, and a contact with no row adds nothing, so the
            // result can be shorter than the selection. For SMS every non-digit is stripped, e.g.
            // "+1 (555) 010" becomes "1555010".
            if (c.moveToFirst())
                found.add(bySms ? c.getString(0).replaceAll("\\D", "") : c.getString(0));
            // Closed for every contact, whether a row matched or not.
            c.close();
        }
        return found.toArray(new String[found.size()]);
    }

    /** OK on dialog 101 or 102: the SMS invite goes to the service, the email one to a mail app. */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (bySms) {
            Intent sms = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            // sendsms only needs to be present; the numbers travel in to1 and the message text in
            // compose.
            sms.putExtra("sendsms", "");
            sms.putExtra("to1", recipients);
            sms.putExtra("compose", getString(R.string.sms_content));
            LocalBroadcastManager.getInstance(this).sendBroadcast(sms);
        } else {
            // EXTRA_EMAIL carries the whole address array, and the user picks which mail app
            // handles the send.
            startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject))
                    .putExtra(Intent.EXTRA_TEXT, getString(R.string.email_content))
                    .putExtra(Intent.EXTRA_EMAIL, recipients));
        }
    }
}
