package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Opens a mail app with the invite subject and body, addressed to the typed address.
 */
final class SendEmailClickListener implements DialogInterface.OnClickListener
{
	/** Stores a reference to the outer class. */
	final InviteFriendsActivity activity;

	/** Stores a reference to the email address. */
	final EditText text;

	/**
	 * Constructs a new SendEmailClickListener.
	 * 
	 * @param activity  The InviteFriendsActivity screen.
	 * @param text  The text that holds the email.
	 */
	SendEmailClickListener(InviteFriendsActivity activity, EditText text)
	{
		super();
		this.activity = activity;
		this.text = text;
	}

	/** {@inheritDoc} */
	public final void onClick(DialogInterface dialog, int which)
	{
		String email = this.text.getText().toString();
		// An empty address starts nothing, and the dialog still closes.
		if (email.length() != 0)
		{
			// EXTRA_EMAIL expects a String array, hence the one-element array holding the typed
			// address.
			String[] recipients = { email };
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain")
			.putExtra(android.content.Intent.EXTRA_SUBJECT,
					activity.getString(R.string.email_subject))
			.putExtra(android.content.Intent.EXTRA_TEXT,
					activity.getString(R.string.email_content))
			.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);

			this.activity.startActivity(emailIntent);
		}
	}
}
