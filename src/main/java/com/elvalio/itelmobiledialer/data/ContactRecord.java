/*
 * Plain mutable holder pairing a contact's number with its presence state and note.
 */
package com.elvalio.itelmobiledialer.data;

/** A phonebook contact's presence, keyed by its contact id. */
public final class ContactRecord {
    public long id;
    public String number;
    public int presenceState;
    public String presenceNote;
}
