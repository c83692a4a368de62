/*
 * Holds one absence as a code with a date and time, in the offcause/offdate/offtime tag format.
 * parseStdFormat and toStdFormat convert to and from that format, and parseDateTime reads a
 * yyyy-MM-dd HH:mm string. toDisplayFormat builds the user-facing text from the code names in
 * AbsenceInfo and the date relative to today.
 */
package com.vellavik.triocc;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AbsenceState {
    static final String TAG = "AbsenceState";

    /**
     * Selectors for toDisplayFormat. For the name part, SHORT and LONG pick the short or long name
     * and any other value omits it. For the date part, LONG gives yyyy-MM-dd, RELATIVE a date
     * relative to today, and any other value only the time.
     */
    public static final int FORMAT_NONE = 0;
    public static final int FORMAT_SHORT = 1;
    public static final int FORMAT_LONG = 2;
    public static final int FORMAT_RELATIVE = 3;
    public int absenceCode;
    /**
     * A full year such as 2015 and a 1-based month; parseStdFormat adds 2000 to two-digit years.
     */
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;

    public String toStdFormat () {
        // A negative code drops the date and time, matching what parseStdFormat expects.
        if (absenceCode < 0) {
            return "offcause=-1";
        }
        return String.format("offcause=%d;offdate=%02d%02d%02d;offtime=%02d%02d",
                absenceCode,
                year % 100,
                month,
                day,
                hour,
                minute);
    }

    public String toDisplayFormat (int absFormat, int dateFormat) {
        if (absenceCode < 0) {
            return MainActivity.mainContext.getString(R.string.NoAbsence);
        }
        Calendar c = new GregorianCalendar();

        String result;
        // Done in two steps so that only SHORT or LONG yields a name; any other absFormat leaves
        // result empty.
        result = (absFormat == FORMAT_SHORT) ? AbsenceInfo.shortDescription(absenceCode) : "";
        result = (absFormat == FORMAT_LONG) ? AbsenceInfo.longDescription(absenceCode) : result;

        String ds;
        if (has24Hours()) {
            ds = String.format("%02d:%02d", hour, minute);
        } else {
            String hm;
            if (hour < 12) {
                int h = (hour == 0) ? 12 : hour;
                hm = String.format("%02d:%02d AM", h, minute);
            } else {
                int h = (hour == 12) ? 24 : hour;
                hm = String.format("%02d:%02d PM", h - 12, minute);
            }
            ds = String.format("%02d:%02d", hour, minute);
        }

        // c becomes today's midnight. nowDays holds its epoch seconds until it is reused below for
        // the day difference.
        c.setTime(new Date());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        long nowDays = c.getTimeInMillis()/1000;

        if (dateFormat == FORMAT_LONG) {
            ds = String.format("%04d-%02d-%02d %s", year, month, day, ds);
        } else if (dateFormat == FORMAT_RELATIVE) {
            // A target on today's date keeps just the time.
            if (c.get(Calendar.YEAR) != year  ||  c.get(Calendar.MONTH) + 1 != month  ||  c.get(Calendar.DAY_OF_MONTH) != day) {
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, month - 1);
                c.set(Calendar.DAY_OF_MONTH, day);
                long targetDays = c.getTimeInMillis()/1000;
                // This is whole days between the two midnights, minus one. Tomorrow gives 0, so
                // any target within about a week shows a weekday name, and a past date its date.
                nowDays = (targetDays - nowDays)/(24*3600) - 1;
                if (nowDays >= 0  &&  nowDays < 7) {
                    SimpleDateFormat sdf = new SimpleDateFormat("E");
                    ds = sdf.format(c.getTime()) + " " + ds;
                } else if (nowDays < 365) {
                    // Differences from 7 to 364 show the day and month name, and 365 or more add
                    // the year. Past targets give a negative difference and also land in this
                    // day-and-month branch.
                    SimpleDateFormat sdf = new SimpleDateFormat("d LLL");
                    ds = sdf.format(c.getTime()) + " " + ds;
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("d LLL y");
                    ds = sdf.format(c.getTime()) + " " + ds;
                }
            }
        }

        // Example: SHORT with a code named Lunch, on today's date at 08:00, gives Lunch - 08:00.
        if (result.length() > 0  &&  ds.length() > 0) {
            result += " - ";
        }
        result += ds;
        return result;
    }

    // offcause=0;offdate=151119;offtime=0800
    static public AbsenceState parseStdFormat (String absenceTag) {
        AbsenceState absenceState = new AbsenceState();
        String absenceCode = xtag.stringOrDefault(absenceTag, "offcause", "");
        String absenceDate = xtag.stringOrDefault(absenceTag, "offdate", "");
        String absenceTime = xtag.stringOrDefault(absenceTag, "offtime", "");
        // A missing offcause gives null. A negative code leaves date and time at 0 without parsing
        // them.
        if (absenceCode.length() == 0) {
            return null;
        }
        try {
            absenceState.absenceCode = Integer.parseInt(absenceCode);
            if (absenceState.absenceCode >= 0) {
                int date = Integer.parseInt(absenceDate);
                // Example from the tag above: 151119 gives year 15, then 2015, with month 11 and
                // day 19. offtime 0800 parses as 800, giving hour 8 and minute 0.
                absenceState.year = date / 10000;
                if (absenceState.year < 100) {
                    absenceState.year += 2000;
                }
                absenceState.month = (date % 10000) / 100;
                absenceState.day = date % 100;
                int time = Integer.parseInt(absenceTime);
                absenceState.hour = time / 100;
                absenceState.minute = time % 100;
            }
        } catch (Exception e) {
            Log.i(TAG, "Bad absence format - " + absenceTag);
            return null;
        }
        return absenceState;
    }

    // 2016-11-17 08:00
    static public AbsenceState parseDateTime (String dt) {
        // Short input returns the fields filled so far, with absenceCode left at 0. A non-numeric
        // part throws NumberFormatException to the caller.
        AbsenceState absenceState = new AbsenceState();

        String[] date_time = dt.split(" ");
        if (date_time.length < 2) {
            return absenceState;
        }
        String[] parts = date_time[0].split("-"); // Date
        if (parts.length < 3) {
            return absenceState;
        }
        absenceState.year = Integer.parseInt(parts[0]);
        absenceState.month = Integer.parseInt(parts[1]);
        absenceState.day = Integer.parseInt(parts[2]);
        parts = date_time[1].split(":"); // Time
        if (parts.length < 2) {
            return absenceState;
        }
        absenceState.hour = Integer.parseInt(parts[0]);
        absenceState.minute = Integer.parseInt(parts[1]);
        return absenceState;
    }

    private boolean has24Hours() {
        return true;
    }
}
