/*
 * Plain int constants for the call states, compared by value wherever callState is read.
 */
package com.elvalio.itelmobiledialer.util;

/** Values of SIPProvider.callState. */
public final class CallState {
    /** No call. */
    public static final int READY = 0;
    public static final int IN_CALL = 1;
    /** An incoming call ringing, not yet answered. */
    public static final int RINGING = 2;
}
