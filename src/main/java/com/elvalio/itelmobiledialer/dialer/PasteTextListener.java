package com.elvalio.itelmobiledialer.dialer;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Pastes clipboard text over the edit field's selection, or over the whole text, then closes the
 * dialog.
 */
final class PasteTextListener implements View.OnClickListener
{
	/** Stores a reference to the outer class. */
	final EditTextDialogController owner;
	
	/**
	 * Creates a new PasteTextListener.
	 * @param owner  The Edit Text dialog Controller.
	 */
	PasteTextListener(EditTextDialogController owner)
	{
		this.owner = owner;
	}

	public final void onClick(View v)
	{
		// get the text to paste
        String clip = "";
        // A clip that holds no text, or a clipboard that can't be read, closes the dialog like an
        // empty clipboard.
        try
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            {
                clip = ((android.text.ClipboardManager) owner.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
            }
            else
            {
                android.content.ClipboardManager clipboardManager = ((android.content.ClipboardManager) owner.activity.getSystemService(Context.CLIPBOARD_SERVICE));
                ClipData clipData = clipboardManager.getPrimaryClip();

                // An empty clipboard closes the dialog with no edit and no toast.
                if (clipData == null)
                {
                    owner.activity.dialog.dismiss();
                    return;
                }
                clip = clipData.getItemAt(0).getText().toString();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            owner.activity.dialog.dismiss();
            return;
        }
		
		// if the whole text is selected, just set the text to the pasted text
		// A selection made backwards starts after its end, so the lower index is taken as start.
		int start = Math.min(owner.activity.editText.getSelectionStart(), owner.activity.editText.getSelectionEnd());
		int end = Math.max(owner.activity.editText.getSelectionStart(), owner.activity.editText.getSelectionEnd());
		int len = owner.activity.editText.getText().length();
		// This is also true for empty text with no selection, since 0 - 0 == 0.
		if (end - start == len)
		{
			owner.activity.editText.setText(clip);
			owner.activity.editText.setSelection(owner.activity.editText.getText().length());
		}
		else
		{
			// otherwise replace the selection with the pasted text
			CharSequence head = owner.activity.editText.getText().subSequence(0, len);
			StringBuilder builder = new StringBuilder("");
			// For example, text "12345" with selection 1..3 and clip "9" gives "1" + "9" + "45" =
			// "1945", with the cursor at 2.
			builder.append(head, 0, start).append(clip).append(head, end, len);
			owner.activity.editText.setText(builder);
			owner.activity.editText.setSelection(start + clip.length());
		}
		
		// dismiss dialog
		owner.activity.dialog.dismiss();
		
		// and show a popup 
		Toast.makeText(owner.activity.getApplicationContext(), R.string.text_pasted, Toast.LENGTH_SHORT).show();
	}
}
