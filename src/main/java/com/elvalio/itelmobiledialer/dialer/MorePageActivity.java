/*
 * More tab activity: builds a list of icon, title and intent items and hands it to a grid adapter.
 * Clicks on a cell either start its screen or open dialog 100 for a voucher code. Back presses go
 * to the hosting RootActivity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.GridView;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.util.ArrayList;

/**
 * More tab: a grid of the screens and actions the other tabs do not offer.
 */
public class MorePageActivity extends Activity
{
	/** Side of a square grid cell in pixels: a third of the screen width. */
	int cellSize;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.morepage);
		// Example: a 1080-pixel-wide screen gives 360-pixel cells, and integer division drops any
		// remainder.
		cellSize = getResources().getDisplayMetrics().widthPixels / 3;
		ArrayList<MorePageItem> items = new ArrayList<MorePageItem>();
		items.add(item(R.drawable.more_about, R.string.about, new Intent(this, AboutActivity.class)));
		items.add(item(R.drawable.more_rates, R.string.rates, new Intent(this, RateActivity.class)));
		items.add(item(R.drawable.more_invite, R.string.invite_friends, new Intent(this, InviteFriendsActivity.class)));
		items.add(item(R.drawable.more_money, R.string.money_transfer, new Intent(this, MoneyTransferActivity.class)));
		// This intent names no component, which the click listener takes as "ask for a voucher"
		// rather than "start a screen".
		items.add(item(R.drawable.more_topup, R.string.topup, new Intent("com.elvalio.itelmobiledialer.dialerguiintent")));
		((GridView) findViewById(R.id.morepage_grid)).setAdapter(new MorePageAdapter(this, items));
	}

	private MorePageItem item(int icon, int title, Intent action)
	{
		return new MorePageItem(icon, getText(title), action);
	}

	/** Id 100 asks the top-up voucher code; OK sends it to the service as the "topup" value. */
	protected Dialog onCreateDialog(int dialogId)
	{
		EditText input = new EditText(this);
		input.setHint(R.string.voucher_code);
		AlertDialog dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.topup)
				.setPositiveButton(android.R.string.ok, new VoucherOkListener(this, input)).create();
		// The 10-pixel spacing on each side keeps the field away from the dialog's edges.
		dialog.setView(input, 10, 10, 10, 10);
		return dialog;
	}

	/**
	 * The cast requires this tab to be hosted inside RootActivity.
	 */
	public void onBackPressed()
	{
		((RootActivity) getParent()).handleBackPressed();
	}
}
