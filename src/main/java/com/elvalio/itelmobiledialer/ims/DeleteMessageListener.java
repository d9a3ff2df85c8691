/*
 * Handles the Delete button of the message options popup. In a group chat it deletes the selected
 * message from the group in SendMessageActivity.groupId; otherwise it deletes by forwardText and
 * the selected message id. It then broadcasts the change, shows a toast and closes the popup.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.star_net.star_gold.R;

final class DeleteMessageListener implements View.OnClickListener{
		final MessageOptionsPopup popup;
		
		DeleteMessageListener(MessageOptionsPopup popup) {
			this.popup = popup;
		}

		public void onClick(View v) {
			
			if (SendMessageActivity.isGroupChat) {
					popup.dataManager.deleteGroupMessage(SendMessageActivity.groupId, SendMessageActivity.selectedMessageId);
					
				} else  {
					
					popup.dataManager.deleteMessage(SendMessageActivity.forwardText, SendMessageActivity.selectedMessageId);
				}
				
			// The open chat reloads on changestatus.
			android.support.v4.content.LocalBroadcastManager.getInstance(popup.context).sendBroadcast(new android.content.Intent("com.elvalio.itelmobiledialer.messageintent").putExtra("changestatus", true));
			Toast.makeText(popup.context, R.string.deleted, Toast.LENGTH_SHORT).show();
			popup.dismiss();
		}
	}
