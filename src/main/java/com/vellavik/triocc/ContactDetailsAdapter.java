/*
 * Supplies a fixed seven-row list of one contact's details to an Android list view, with a title
 * and a value on each row. setInfo must be called with a contact before any row is drawn, because
 * getView reads that contact's fields directly.
 */
package com.vellavik.triocc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

// ***************************************************************************
//  ContactDetailsAdapter
public class ContactDetailsAdapter extends BaseAdapter {
    ContactInfo currentContact;
    public Boolean fetchPending = false;

    // **************************************************
    // setInfo
    public void setInfo( ContactInfo forContact) {
        currentContact = forContact;
    }
    // ********************************
    // Just implemented for composition

    @Override
    public Object getItem(int position) {
        // Returns placeholder values such as "Item 3"; the rows themselves are built from the
        // contact in getView.
        if (position < 10)
            return "Item " + position;
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (position < 10)
            return position ;
        return 0;
    }

    @Override
    public int getCount() {
        // Matches cases 0 to 6 in getView, so the list never asks for the default branch.
        return 7;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final String sTitle, info;
        // A recycled row is reused; only a missing row is inflated.
        if(convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            convertView = inflater.inflate(R.layout.contact_detail_item_single, parent, false);
        }

        switch (position) {
        case 0:
            sTitle = MainActivity.mainContext.getString( R.string.AB_Phone);
            info = currentContact.phone;
            break;
        case 1:
            sTitle = MainActivity.mainContext.getString( R.string.AB_Mobile);
            info = currentContact.mobile;
            break;
        case 2:
            sTitle = MainActivity.mainContext.getString( R.string.AB_Email);
            info = currentContact.email;
            break;
        case 3:
            sTitle = MainActivity.mainContext.getString( R.string.AB_Location);
            info = currentContact.room;
            break;
        case 4:
            sTitle = MainActivity.mainContext.getString( R.string.AB_Position);
            info = currentContact.position;
            break;
        case 5:
            // The same department field is labelled as the company when the search used the
            // alternate source.
            if (SearchFragment.searchSource == SearchFragment.SOURCE_ALT)
                sTitle = MainActivity.mainContext.getString( R.string.AB_Company);
            else sTitle = MainActivity.mainContext.getString( R.string.AB_Department);
            info = currentContact.department;
            break;
        case 6:
            sTitle = MainActivity.mainContext.getString( R.string.AB_Absence);
            // Shows "--" when the contact has no absence cause or no parsed absence state.
            if (currentContact.offCause < 0   ||  currentContact.absenceState == null)
                info = "--";
            else info = currentContact.absenceState.toDisplayFormat( AbsenceState.FORMAT_SHORT, AbsenceState.FORMAT_RELATIVE);
            break;
        default:
            sTitle = "";
            info = "";
        }
        TextView title  = convertView.findViewById(R.id.title);
        TextView detail = convertView.findViewById(R.id.info);
        String theInfo = info;
        // A value longer than 20 characters is broken before each at sign, so a long email shows
        // its domain on a second line.
        if (theInfo.length() > 20)
            theInfo = theInfo.replace("@", "\n@");
        title.setText(sTitle);
        detail.setText(theInfo);
        return convertView;
    }
}
// ***************************************************************************
// END ContactDetailsAdapter
// ***************************************************************************
