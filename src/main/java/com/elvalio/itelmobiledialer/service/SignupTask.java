/*
 * Passes the service's stored phone number to the provider's signup, which sends one SIGNUP
 * datagram. A provider must already exist.
 */
package com.elvalio.itelmobiledialer.service;

/** Sends the signup request for the phone number that the signup screen stored; the switch answers with a PIN. */
final class SignupTask implements Runnable {
    final DialerService service;

    SignupTask(DialerService service) {
        this.service = service;
    }

    public void run() {
        service.sipProvider.signup(service.getPhone());
    }
}
