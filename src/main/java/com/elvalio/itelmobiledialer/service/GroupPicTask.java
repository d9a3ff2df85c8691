/*
 * Downloads a group's picture into its profile image file. The group's picture hash is recorded
 * only after the download succeeds.
 */
package com.elvalio.itelmobiledialer.service;

import android.util.Log;

import com.elvalio.itelmobiledialer.ims.ProfileImageHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;

/** Downloads a group's picture and keeps its hash. */
final class GroupPicTask implements Runnable {
    final DialerService service;
    final String groupId, hash;

    GroupPicTask(DialerService service, String groupId, String hash) {
        this.service = service;
        this.groupId = groupId;
        this.hash = hash;
    }

    public void run() {
        try {
            // The URL is the provider's base plus the group id. The provider must exist when this
            // runs.
            SIPProvider.download(service.sipProvider.profilePictureBaseUrl + groupId,
                    ProfileImageHelper.getProfileImageFile(service, groupId));
            // Skipped on failure, so the stored hash still reflects the last picture actually
            // downloaded.
            service.db.setGroupPicHash(groupId, hash);
        } catch (IOException e) {
            // The failure is logged and the task ends without retrying.
            Log.e("DialerService", "group picture", e);
        }
    }
}
