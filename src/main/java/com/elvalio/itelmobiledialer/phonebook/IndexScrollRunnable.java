/*
 * A Runnable that sets the index popup's text to the letter it was built with.
 */
package com.elvalio.itelmobiledialer.phonebook;

/** Shows the jumped-to letter in the index popup. */
final class IndexScrollRunnable implements Runnable {
    final ContactsFragment fragment;
    private final String tag;

    IndexScrollRunnable(ContactsFragment fragment, String tag) {
        this.fragment = fragment;
        this.tag = tag;
    }

    public void run() {
        // Runs wherever it is executed; it only sets the text and leaves the popup's visibility
        // unchanged.
        fragment.indexPopup.setText(tag);
    }
}
