/*
 * Holds search result contacts in a static fixed-size array, filled in the order they arrive.
 * addContact parses one key/value message into a ContactInfo and appends it. getCount and
 * getItemAtIndex read the list back, and dropAll empties it.
 */
package com.vellavik.triocc;

import static com.vellavik.triocc.xtag.stringOrDefault;

// ***************************************************************************
// ContactInfo
// Holds one item from search result or contact details
public class ContactInfo {
    public static final int MAX_CONTACTS_IN_LIST = 200;

    /**
     * Created by addContact on first use and replaced by dropAll; holds at most
     * MAX_CONTACTS_IN_LIST entries.
     */
    static ContactInfo[] theContacts;
    static int itemCount;

    public int cdUserID = 0;
    public String name       = "";
    public String phone      = "";
    public String mobile     = "";
    public String email      = "";
    public String location   = "";
    public String position   = "";
    public String room       = "";
    public String department  = "";
    public int offCause      = -1;
    public String offDate    = "";
    public String offTime   = "";
    public AbsenceState absenceState = null;

    public static void addContact( String fullInfo) {
        if (theContacts == null) {
            theContacts = new ContactInfo[MAX_CONTACTS_IN_LIST];
            itemCount = 0;
        }
        // Contacts after the 200th are dropped without notice.
        if (itemCount >= MAX_CONTACTS_IN_LIST)
            return;     // No more room !

        ContactInfo anItem;
        anItem = new ContactInfo();

        // The two parts are joined with one space, so a contact with only a surname gets a leading
        // space.
        anItem.name = stringOrDefault( fullInfo,"chrname", "")
                    + " " + stringOrDefault( fullInfo,"surname", "");

        anItem.phone = stringOrDefault( fullInfo,"phone", "");
        anItem.mobile= stringOrDefault( fullInfo,"mobile", "");
        anItem.email = stringOrDefault( fullInfo,"email", "");
        anItem.department = stringOrDefault( fullInfo,"dept", "");
        anItem.room  = stringOrDefault( fullInfo,"room", "");
        anItem.position  = stringOrDefault( fullInfo,"title", "");

        String offCause = stringOrDefault(fullInfo,"offcause", "");
        // Absence data is read only when offcause is present, so a present contact keeps offCause
        // -1. A non-numeric offcause makes Integer.parseInt throw before the contact is stored.
        if (offCause.length() > 0) {
            // We're absent
            anItem.absenceState = AbsenceState.parseStdFormat( fullInfo);
            anItem.offCause = Integer.parseInt( offCause);
            anItem.offDate   = stringOrDefault(fullInfo,"offdate", "");
            anItem.offTime   = stringOrDefault(fullInfo,"offtime", "");
        }
        theContacts[itemCount] = anItem;
        ++itemCount;
    }

    public static int getCount() {
        if (theContacts == null)
            return 0;
        return itemCount;
    }

    public static ContactInfo getItemAtIndex( int index) {
        // Returns null for an index at or past the count; the index must not be negative.
        if (index < itemCount)
            return theContacts[ index];
        return null;
    }

    public static void dropAll() {
        itemCount = 0;
        // Replaces the array instead of clearing it, so ContactInfo objects handed out earlier
        // stay unchanged.
        theContacts = new ContactInfo[MAX_CONTACTS_IN_LIST];	// reinit
    }

    public ContactInfo() {
        cdUserID = 0;
        name       = "";
        phone      = "";
        mobile     = "";
        email      = "";
        location   = "";
        position   = "";
        room       = "";
        department = "";
        offCause  = -1;
        offDate   = "";
        absenceState = null;
    }
}
// ***************************************************************************
// END ContactInfo
// ***************************************************************************
