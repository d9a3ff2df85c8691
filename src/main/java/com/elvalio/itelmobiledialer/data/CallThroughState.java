/*
 * Plain holder for one call-through call's number, placing time and state, with public mutable
 * fields and no logic of its own.
 */
package com.elvalio.itelmobiledialer.data;

/** The call-through call placed over the phone network, shared with the call log observer. */
public final class CallThroughState {
    public String number;
    /** When the call was placed, in ms. */
    public long time;
    /** 3 while a call-through call is pending. */
    public int state;
}
