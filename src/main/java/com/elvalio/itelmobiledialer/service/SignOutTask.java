/*
 * Sends SIGNOUT through the provider when one exists, which also clears the registration flags.
 * The dialpad updates (image off, status text 2, empty balance) run even when there is no
 * provider.
 */
package com.elvalio.itelmobiledialer.service;

/** Signs the user out of the switch (unregister and unpublish) and clears the dialpad's status. */
final class SignOutTask implements Runnable {
    final DialerService service;

    SignOutTask(DialerService service) {
        this.service = service;
    }

    public void run() {
        if (service.sipProvider != null)
            service.sipProvider.signOut();
        service.updateRegistrationImage(false);
        service.updateDisplayStatus(service.getStatusText(2));
        service.updateBalance("");
    }
}
