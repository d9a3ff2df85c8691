/*
 * The contacts list passes 1 and the favourites list passes 2.
 */
package com.elvalio.itelmobiledialer.phonebook;

/** The phonebook pager, told which list a contact was picked from so the other list drops its selection. */
interface OnContactClickedListener {
    void onTabPageSelected(int tabIndex);
}
