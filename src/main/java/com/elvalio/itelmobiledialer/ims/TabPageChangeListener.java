/*
 * Keeps the activity's three tab labels in step with the ViewPager. On page selection the matching
 * tab gets its selected background and white text, while the other two get plain backgrounds and
 * black text. The activity is then told which side is active: pages 0 and 1 both call
 * onLeftOrMiddleTabSelected, and page 2 calls onRightTabSelected. Scroll state changes end
 * selection mode in the history or chat fragment.
 */
package com.elvalio.itelmobiledialer.ims;

import android.support.v4.view.ViewPager;

import com.elvalio.mobiledialer.star_net.star_gold.R;

final class TabPageChangeListener implements ViewPager.OnPageChangeListener {
	final IMSFragmentActivity activity;

	TabPageChangeListener(IMSFragmentActivity activity) {
		this.activity = activity;
	}

	/**
	 * No per-frame work is done; the method exists only to satisfy the interface.
	 */
	@Override
	public final void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	@Override
	public final void onPageSelected(int position) {
		// Positions outside 0 to 2 leave the tabs unchanged.
		switch (position) {
		case 0:
			this.activity.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
			this.activity.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
			this.activity.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
			
			this.activity.leftTab.setTextColor(this.activity.getResources().getColor(android.R.color.white));
			this.activity.middleTab.setTextColor(this.activity.getResources().getColor(android.R.color.black));
			this.activity.rightTab.setTextColor(this.activity.getResources().getColor(android.R.color.black));

			IMSFragmentActivity.onLeftOrMiddleTabSelected(this.activity);

			break;
		case 1:
			this.activity.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
			this.activity.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
			this.activity.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);

			this.activity.leftTab.setTextColor(this.activity.getResources().getColor(android.R.color.black));
			this.activity.middleTab.setTextColor(this.activity.getResources().getColor(android.R.color.white));
			this.activity.rightTab.setTextColor(this.activity.getResources().getColor(android.R.color.black));

			IMSFragmentActivity.onLeftOrMiddleTabSelected(this.activity);
			break;
		case 2:
			this.activity.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
			this.activity.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
			this.activity.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);
			
			this.activity.leftTab.setTextColor(this.activity.getResources().getColor(android.R.color.black));
			this.activity.middleTab.setTextColor(this.activity.getResources().getColor(android.R.color.black));
			this.activity.rightTab.setTextColor(this.activity.getResources().getColor(android.R.color.white));

			IMSFragmentActivity.onRightTabSelected(this.activity);
			break;
		default:
			break;
		}
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
		// State 0 (idle) ends selection mode in the history fragment and 1 (dragging) in the chat
		// fragment. State 2 (settling) and any other value do nothing.
		switch (state) {
			case ViewPager.SCROLL_STATE_IDLE:
				this.activity.historyFragment.exitSelectionMode();
				break;
			case ViewPager.SCROLL_STATE_DRAGGING:
				this.activity.chatFragment.exitSelectionMode();
				break;
			default:
				break;
		}
	}
}
