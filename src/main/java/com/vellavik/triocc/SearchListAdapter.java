/*
 * Feeds a list view with search results: each row shows a contact's name, a short line saying why
 * it matched, and either an absence-state icon or a default badge. Row data is read on each
 * getView call from SearchFragment's result accessors and its current search field and pattern,
 * not held in the adapter, while the row count comes from ContactInfo. Setting fetchPending turns
 * the whole list into a single placeholder row. subMatch decides which contact field is named as
 * the match reason.
 */
package com.vellavik.triocc;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

// In this case, the adapter access the list data directly from the global search
// results array, stored in a ContactInfo object
// ====================================================================================

public class SearchListAdapter extends BaseAdapter 
{
    /**
     * When true, the list shows one "fetching" row instead of results; count and rows are read
     * only when the list asks again, so a change shows once the list is refreshed.
     */
    public Boolean  fetchPending = false;

    @Override
    public int getCount() 
    {
        // One row while fetching, so the placeholder branch in getView has a slot to render into.
        if (fetchPending) return 1;
        else return ContactInfo.getCount() ;
    }

    @Override
    public Object getItem(int position) 
    {
        // Gives a label only for the first ten positions and null beyond; the row content is built
        // in getView, not from this value.
        if (position < 10) {
            return "Item " + position;
        }
        return null;
    }

    @Override
    public long getItemId(int position) 
    {
        if (position < 10) {
            return position;
        }
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) 
    {
        // Inflate the XML resource, if it's not already inflated
        if (v == null) {
            v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.history_list_item, parent, false);
        }

        // Defaults for a position with no contact: the name shows as "--" and the second line
        // stays empty.
        boolean     showMatchReason = false;
        String      strName         = "--";
        String      strMatchReason  = "";
        String      strAbsence      = "";

        TextView tvName        = v.findViewById(R.id.eventDescription);
        TextView tvMatchReason = v.findViewById(R.id.picComment);
        ImageView ivBadge      = v.findViewById(R.id.badgeView);
        ImageView ivState      = v.findViewById(R.id.stateView);

        // Set Display Text
        if (fetchPending) {
            // Recycled views may still hold a previous contact's text and icons, so every field is
            // reset before the placeholder row is returned.
            tvName.setText(MainActivity.mainContext.getString(R.string.FetchingList));
            tvMatchReason.setText("");
            ivBadge.setImageBitmap(null);
            ivState.setImageBitmap(null);
            return v;
        }

        ContactInfo sr = SearchFragment.getContactInfo(position);
        String searchField = SearchFragment.getSearchField();
        String searchPattern =  SearchFragment.getSearchPattern();

        if (sr != null) {
            strName = sr.name;

            // Display matching reason
            if (sr.offCause >= 0 && sr.absenceState != null) {
                AbsenceState absence = sr.absenceState;
                showMatchReason = true;
                strAbsence = absence.toDisplayFormat(AbsenceState.FORMAT_SHORT, AbsenceState.FORMAT_RELATIVE);
            }

            // An explicit search field shows that field's value with no label. Only when none of
            // the three is selected are the fields tested against the pattern, in the order room,
            // position, department, phone, mobile, and the first hit wins with its label: pattern
            // "52" with room "5201" and phone "520" shows the location label.
            if (searchField.equals("room")) {
                strMatchReason = sr.room;
                showMatchReason = true;
            } else if (searchField.equals("title")){
                strMatchReason = sr.position;
                showMatchReason = true;
            } else if (searchField.equals("organization")) {
                strMatchReason = sr.department;
                showMatchReason = true;
            } else if (subMatch(searchPattern, sr.room)) {
                strMatchReason = MainActivity.mainContext.getString(R.string.AB_Location) + ": " + sr.room;
                showMatchReason = true;
            } else if (subMatch(searchPattern, sr.position)) {
                strMatchReason = MainActivity.mainContext.getString(R.string.AB_Position)+ ": " + sr.position;
                showMatchReason = true;
            } else if (subMatch(searchPattern, sr.department)) {
                // The same department field is labelled as a company when searching the alternate
                // source.
                if (SearchFragment.searchSource == SearchFragment.SOURCE_ALT) {
                    strMatchReason = MainActivity.mainContext.getString(R.string.AB_Company) + ": " + sr.department;
                }
                else {
                    strMatchReason = MainActivity.mainContext.getString(R.string.AB_Department) + ": " + sr.department;
                }
                showMatchReason = true;
            } else if (subMatch(searchPattern, sr.phone)) {
                strMatchReason = MainActivity.mainContext.getString(R.string.AB_Phone) + ": " + sr.phone;
                showMatchReason = true;
            } else if (subMatch(searchPattern, sr.mobile)) {
                strMatchReason = MainActivity.mainContext.getString(R.string.AB_Mobile) + ": " + sr.mobile;
                showMatchReason = true;
            }
        }


        tvName.setText(strName);

        // With both parts present the line reads absence, a dash, then the reason; with only one
        // part, that part alone.
        if (showMatchReason) {
            if (strAbsence.length() > 0) {
                if (strMatchReason.length() > 0) {
                    tvMatchReason.setText(strAbsence + " - " + strMatchReason);
                }
                else {
                    tvMatchReason.setText(strAbsence);
                }
            }
            else {
                tvMatchReason.setText(strMatchReason);
            }
        } else {
            tvMatchReason.setText("");
        }

        // One of the two image views gets an image and the other is cleared, so a recycled row
        // keeps no stale icon.
        if (sr != null && sr.offCause >= 0) {
            String imgName = AbsenceInfo.getIconNameForCode(sr.offCause);
            String imUri = "android.resource://" + MainActivity.getMainPackageName() + "/raw/" + imgName;
            ivState.setImageURI(Uri.parse(imUri));
            ivBadge.setImageURI(null);
        }
        else {
            String imUri = "android.resource://" + MainActivity.getMainPackageName() + "/raw/agent_blue_badge";
            ivBadge.setImageURI(Uri.parse(imUri));
            ivState.setImageURI(null);
        }

        // Return the view
        return v;
    }

    // returns true if testStr is contained in the first characters of the
    // testField string
    //
    public Boolean subMatch(String testStr, String testField) {

        // Both arguments must be non-null; empty inputs never match, and a pattern longer than the
        // field cannot be its prefix.
        if (testField.length()  == 0) return false;
        if (testStr.length() == 0) return false;
        if (testStr.length() > testField.length())  return false;

        // Check for the start of the string (case insensitive)
        String subStr = testStr.toUpperCase();
        String realStr = testField.toUpperCase();

        int strLen = testStr.length();
        // Compares the pattern with the field's leading characters, ignoring case: "sm" against
        // "Smith" gives "SM" equals "SM", a match.
        realStr = realStr.substring(0, strLen);
        if (realStr.equals(subStr)) {
            return true;
        }

        // Check the whole string
        if (SearchFragment.searchSource == SearchFragment.SOURCE_ALT) {
            if (testField.toUpperCase().contains(subStr)) {
                return true;
            }
        }
        return false;
    }
}
