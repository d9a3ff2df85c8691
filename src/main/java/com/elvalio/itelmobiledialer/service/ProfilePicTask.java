/*
 * Fetches the file at the provider's picture base URL followed by the username and writes it to
 * the local profile image file. An IO failure is only logged. The base URL stays empty until the
 * switch's STUN_OK answer sets it.
 */
package com.elvalio.itelmobiledialer.service;

import android.util.Log;

import com.elvalio.itelmobiledialer.ims.ProfileImageHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;

/** Downloads the user's own profile picture from the switch's store after its hash changed. */
final class ProfilePicTask implements Runnable {
    final DialerService service;

    ProfilePicTask(DialerService service) {
        this.service = service;
    }

    public void run() {
        try {
            SIPProvider.download(service.sipProvider.profilePictureBaseUrl + service.getUsername(),
                    ProfileImageHelper.getProfileImageFile(service, null));
        } catch (IOException e) {
            Log.e("DialerService", "profile picture", e);
        }
    }
}
