/*
 * Called by the contact and favourite lists with a Bundle of the contact's name and id.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;

/** The host that shows a contact's details ("name", "_id"). */
interface DetailsRequestListener {
    void showDetails(Bundle args);
}
