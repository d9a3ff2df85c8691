package com.elvalio.itelmobiledialer.dialer;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Copies the edit field's selected text to the clipboard and always closes the dialog.
 */
final class CopySelectionListener implements View.OnClickListener
{
	/** Stores a reference to the outer class. */
	final EditTextDialogController owner;

	/**
	 * Creates a new CopySelectionListener.
	 *
	 * @param owner  The Edit Text dialog Controller.
	 */
	CopySelectionListener(EditTextDialogController owner)
	{
		this.owner = owner;
	}

	public final void onClick(View v)
	{
		// A selection made backwards starts after its end, so the lower index is taken as start.
		int start = Math.min(owner.activity.editText.getSelectionStart(), owner.activity.editText.getSelectionEnd());
		int end = Math.max(owner.activity.editText.getSelectionStart(), owner.activity.editText.getSelectionEnd());

		// copy operations aren't possible if there is no selection
		if (end != start)
		{
			String toCopy = owner.activity.editText.getText().toString().substring(start, end);
			try
			{
				// Below API 11 only the text-only android.text.ClipboardManager exists, and
				// ClipData needs API 11.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				{
					((android.text.ClipboardManager) owner.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(toCopy);
				}
				else
				{
					((android.content.ClipboardManager) owner.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Copied Text", toCopy));
				}
				Toast.makeText(owner.activity.getApplicationContext(), R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
			}
			catch (Exception e)
			{
				// A clipboard failure is only logged. The toast is skipped, and the dialog still
				// closes.
				e.printStackTrace();
			}
		}

		// either way, dismiss the dialog
		owner.activity.dialog.dismiss();
	}
}
