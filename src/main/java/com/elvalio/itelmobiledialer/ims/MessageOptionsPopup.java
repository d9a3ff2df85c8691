/*
 * Builds a small popup with Copy, Delete and Forward buttons for a chat message, inflated from the
 * options layout and sized to its content. Each button gets a listener that holds this popup.
 * Through it, the listeners reach its context, the CallHistoryManager in dataManager, and
 * dismiss().
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.elvalio.itelmobiledialer.data.CallHistoryManager;
import com.elvalio.mobiledialer.star_net.star_gold.R;

public final class MessageOptionsPopup extends PopupWindow{
	
	public Context context;
	public Button copyButton, deleteButton, forwardButton;
	public View contentView;
	CallHistoryManager dataManager;

	public MessageOptionsPopup(Context context) {
		 super(context);
	        this.context = context;
	        
	        LayoutInflater inflater = LayoutInflater.from(context);
	        
	        contentView = inflater.inflate(R.layout.ims_popup_options_layout, null);
	        setContentView(contentView);
	        
	        // Looked up once here; DeleteMessageListener uses it through the popup to remove
	        // messages.
	        dataManager = CallHistoryManager.getInstance(this.context);
	        
	        copyButton = (Button) contentView.findViewById(R.id.im_popup_me_copy_textview);
	        deleteButton = (Button) contentView.findViewById(R.id.im_popup_me_delete_textview);
					
	     forwardButton  = (Button) contentView.findViewById(R.id.im_popup_me_forward_textview);
	        
	        setHeight(LayoutParams.WRAP_CONTENT);
	        setWidth(LayoutParams.WRAP_CONTENT);
	        // Outside touches, focus and a non-null background together let a tap outside the
	        // window or the back key dismiss it. The empty BitmapDrawable below supplies that
	        // background.
	        setOutsideTouchable(true);

	        setFocusable(true);
	        
	        setBackgroundDrawable(new BitmapDrawable());
	        
	        copyButton.setOnClickListener(new OptionsCopyListener(this));
	        deleteButton.setOnClickListener(new DeleteMessageListener(this));
	        forwardButton.setOnClickListener(new OptionsForwardListener(this));
	}
}
