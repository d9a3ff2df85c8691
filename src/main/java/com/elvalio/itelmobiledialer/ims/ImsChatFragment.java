/*
 * Binds each message row of a chat from the message cursor. A row is placed right, left or centred
 * by its message type, and in group chats it shows the sender's display name. It then shows either
 * a file entry with a thumbnail or file icon, or emoticon-formatted text, and finally the local
 * time plus a delivery word for sent messages. Text and thumbnail share the activity's long-press
 * handler, which this adapter installs when it is built, and file rows open through openFile.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.EmoticonFormatter;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.io.File;
import java.util.Date;

/**
 * The chat's message list adapter (a CursorAdapter despite its name): text with emoticons, or a
 * file with its thumbnail; then the time and, for sent messages, the delivery status.
 */
public class ImsChatFragment extends CursorAdapter {
	/**
	 * Supplies display names, the thumbnail loader, the file icon and the long-press handler used
	 * while binding.
	 */
	final SendMessageActivity activity;

	ImsChatFragment(SendMessageActivity activity) {
		// Starts with no cursor and with auto-requery off; a cursor is supplied later.
		super(activity, null, false);
		this.activity = activity;
		// Created here so the handler already exists when the first bindView sets it on rows.
		activity.messageItemHandler = new MessageItemHandler(activity);
	}

	/** Opens the file in an app that views its type. */
	static void openFile(ImsChatFragment owner, File file) {
		String name = file.getName();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		owner.activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file),
				type == null ? "*/*" : type));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.ims_chat_row, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String content = cursor.getString(cursor.getColumnIndex("messagecontent"));
		String number = cursor.getString(cursor.getColumnIndex("number"));
		// Type 0 sent, 1 received, 2 a group event line.
		int type = cursor.getInt(cursor.getColumnIndex("messagetype"));
		boolean outgoing = type == 0;
		int status = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
		((LinearLayout) view).setGravity(outgoing ? Gravity.RIGHT : type == 1 ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL);

		// Group chats name the sender of each received message.
		TextView sender = (TextView) view.findViewById(R.id.chat_sender);
		sender.setVisibility(SendMessageActivity.isGroupChat && type == 1 ? View.VISIBLE : View.GONE);
		// Falls back to the raw number when the map has no display name for it.
		Object name = activity.displayNameMap.get(number);
		sender.setText(name == null ? number : name.toString());

		TextView text = (TextView) view.findViewById(R.id.chat_text);
		ImageView thumb = (ImageView) view.findViewById(R.id.chat_thumb);
		text.setOnLongClickListener(activity.messageItemHandler);
		thumb.setOnLongClickListener(activity.messageItemHandler);
		// Rows are recycled, so each branch sets every listener and visibility it relies on.
		if (content.startsWith("[file]:")) {
			// Dropping the seven characters of "[file]:" turns "[file]:/sdcard/a.jpg" into the
			// path "/sdcard/a.jpg", which is shown as "a.jpg".
			String path = content.substring(7);
			text.setText(new File(path).getName());
			text.setOnClickListener(new OpenFileClickListener(this, path));
			thumb.setOnClickListener(new OpenFileClickListener(this, path));
			thumb.setVisibility(View.VISIBLE);
			// The match is case-insensitive and covers the whole path, so "clip.MP4" gets a loaded
			// thumbnail while "notes.pdf" gets the generic file icon.
			if (path.matches("(?i).*\\.(jpe?g|png|gif|bmp|webp|mp4|3gp|mkv|webm)")) {
				activity.thumbnailLoader.loadImage(path, thumb);
			} else {
				// Clears any tag left by an earlier binding of this recycled view before the
				// static icon is set.
				thumb.setTag(null);
				thumb.setImageBitmap(activity.fileIconBitmap);
			}
		} else {
			text.setText(EmoticonFormatter.getSmiledText(context, content));
			// Without this, a recycled file row would still open its old file when tapped.
			text.setOnClickListener(null);
			thumb.setVisibility(View.GONE);
		}

		String info = DateFormat.getTimeFormat(context).format(
				new Date(cursor.getLong(cursor.getColumnIndex("date"))));
		// Status 200 reads delivered, 202 stored and 0 sending; any other value, such as 500,
		// reads failed, giving the time, two spaces, then that text.
		if (outgoing)
			info += "  " + context.getString(status == 200 ? R.string.chat_delivered
					: status == 202 ? R.string.chat_stored
					: status == 0 ? R.string.chat_sending : R.string.chat_failed);
		((TextView) view.findViewById(R.id.chat_info)).setText(info);
	}
}
