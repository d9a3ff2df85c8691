/*
 * Sends a GROUP_INFO request for its group id through the service's provider. It does nothing
 * while no provider exists.
 */
package com.elvalio.itelmobiledialer.service;

/** Asks the switch for a group's name and members. */
final class PendingMessageTask implements Runnable {
    final DialerService service;
    final String groupId;

    PendingMessageTask(DialerService service, String groupId) {
        this.service = service;
        this.groupId = groupId;
    }

    public void run() {
        if (service.sipProvider != null)
            service.sipProvider.requestGroupInfo(groupId);
    }
}
