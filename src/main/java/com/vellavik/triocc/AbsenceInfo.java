/*
 * Holds the table of absence codes parsed from a tag string and answers lookups by id for names
 * and icon resource names. handleAbsenceCode rebuilds the static theCodes array and codeCount,
 * which getCount, the description lookups and AbsenceActivity.setButtons then read. Until a
 * non-empty list has been parsed, the count is 0.
 */
package com.vellavik.triocc;

import android.util.Log;

public class AbsenceInfo {
    public int id;
    public int addHour;
    public int addMinute;
    /**
     * Clock time as HHMM, used when addDay is above zero.
     */
    public int toTime;
    public int addDay;
    public String shortName;
    public String longName;

    static final String TAG = "AbsenceInfo";

    /**
     * Only the first codeCount entries are filled; the rest stay null.
     */
    static AbsenceInfo[] theCodes = null;
    static int codeCount = 0;

    public static final int MAX_ABSENCE_CODES = 20;

    //
    // codes = id:shortName:longName:addDay:addHour:addMinute:toTime,...
    //
    public static void handleAbsenceCode (String s) {
        // An empty or missing list returns early and keeps the previous table.
        String codes = xtag.stringOrDefault(s, "codes", "");
        Log.i("XX", "codes = " + codes);
        if (codes.length() == 0) {
            return;
        }
        String[] codeArray = codes.split(",");
        // Entries with fewer than seven fields are skipped, and entries past MAX_ABSENCE_CODES
        // are dropped, so the first codeCount slots all hold a code.
        codeCount = 0;
        Log.i("XX", "Found " + codeArray.length + " codes");
        theCodes = new AbsenceInfo[MAX_ABSENCE_CODES];
        for (int i = 0;  i < codeArray.length;  i++) {
            String[] parts = codeArray[i].split(":");
            if (parts.length >= 7  &&  codeCount < MAX_ABSENCE_CODES) {
                AbsenceInfo ai = new AbsenceInfo();
                // Example: 3:Lunch:Out for lunch:0:1:0:0 gives id 3, a one-hour offset and no day
                // offset. A non-numeric field throws NumberFormatException out of this method,
                // leaving the entries stored so far in place.
                ai.id = Integer.parseInt(parts[0]);
                ai.shortName = parts[1];
                ai.longName = parts[2];
                ai.addDay = Integer.parseInt(parts[3]);
                ai.addHour = Integer.parseInt(parts[4]);
                ai.addMinute = Integer.parseInt(parts[5]);
                ai.toTime = Integer.parseInt(parts[6]);
                theCodes[codeCount++] = ai;
            }
        }
    }

    public static int getCount () {
        return codeCount;
    }

    /**
     * Linear search by id, where the first matching entry wins. A negative code means no absence,
     * and an unknown id gives ???.
     */
    public static String shortDescription (int code) {
        if (code < 0) {
            return MainActivity.mainContext.getString(R.string.NoAbsence);
        }
        for (int i = 0;  i < codeCount;  i++) {
            AbsenceInfo info = theCodes[i];
            if (info.id == code) {
                return info.shortName;
            }
        }
        return "???";
    }

    public static String longDescription (int code) {
        if (code < 0) {
            return MainActivity.mainContext.getString(R.string.NoAbsence);
        }
        for (int i = 0;  i < codeCount;  i++) {
            AbsenceInfo info = theCodes[i];
            if (info.id == code) {
                return info.longName;
            }
        }
        return "???";
    }

    // Android resource names must be lower case
    public static String getIconNameForCode (int code) {
        // Example: code 7 gives abs_icon_7.
        return String.format("abs_icon_%d", code);
    }
}
