/*
 * Keeps a cache of call and task records keyed by visit number, built from incoming key/value
 * messages. updateItem parses one message, fetches or creates the record for its vid, and copies
 * over only the fields that carry usable values, so several messages about one visit build up a
 * single record. getCaseInfo reads records back and falls back to the shared activeCase for the
 * current visit. The remaining static helpers turn job classes, seconds and service IDs into
 * display text.
 */
package com.vellavik.triocc;

import static com.vellavik.triocc.xtag.intOrDefault;
import static com.vellavik.triocc.xtag.stringOrDefault;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

// ***************************************************************************
// CaseInfo
// Class for storing and retrieving detailed call or task description data
public class CaseInfo {
    /**
     * Shared record that getCaseInfo returns for the current visit when the cache has no entry;
     * each such lookup overwrites its visit and jobClass.
     */
    static CaseInfo activeCase  = new CaseInfo();
    /**
     * Records keyed by the visit number as a decimal string, e.g. visit 512 is stored under "512".
     */
    static Map theCases = new HashMap();

    public int visit   = 0;
    public int jobNo   = 0;
    public int serviceID = 0;
    public int qTicket = 0;
    /**
     * Tag edit rights as a bit set. -1 has both low bits set, so a record that never received
     * tagctrl still allows label editing.
     */
    public int tagCtrl = -1;
    public String timeStamp   = "";
    public String serviceName = "";
    public String jobClass    = "";
    public String subject = "";
    public String recFile = "";
    public String fullInfo= "";
    public int queueTime  = 0;
    public int duration   = 0;
    public Long arrivalTime = 0L;
    public String docs   = "";
    public String body   = "";
    public String gps    = "";
    public String cmb    = "";
    public String ano    = "";
    public String cust   = "";
    public String custName = "";
    public int iconID    = 0;

    /**
     * Merges one message into the cache and drops messages without a non-zero vid. Numbers
     * overwrite only when they pass their check (positive, or non-negative for wait, qticket and
     * iconid), and text overwrites only when non-empty, so a later partial message never blanks
     * earlier data.
     */
    static public void updateItem (String info) {
        int newVisit;
        CaseInfo anItem;

        String fc = stringOrDefault( info, "fc", "NONE").toUpperCase();
        if ((newVisit = intOrDefault(info, "vid", 0)) == 0)
            return;

        String vid = ""+newVisit;
        anItem = (CaseInfo)(theCases.get(vid));

        if (anItem == null) {
            anItem = new  CaseInfo();
            anItem.visit = newVisit;
        }
        // Only full info messages replace the stored raw text; other function codes update single
        // fields only.
        if (fc.equals("CALLINFO") || fc.equals("TASKINFO"))
            anItem.fullInfo = info;

        int n = intOrDefault( info, "sid", 0);
        if (n > 0) anItem.serviceID = n;

        n = intOrDefault( info, "jobno", 0);
        if (n > 0) anItem.jobNo = n;

        String nam = stringOrDefault( info, "sname", "");
        if ( nam.length() > 0) anItem.serviceName = nam;

        nam = stringOrDefault( info, "d.name", "");
        if ( nam.length() > 0) anItem.custName = nam;

        nam = stringOrDefault( info, "subj", "");
        if ( nam.length() > 0) anItem.subject = nam;

        nam = stringOrDefault( info, "body", "");
        if ( nam.length() > 0) anItem.body = nam;

        nam = stringOrDefault( info, "gps", "");
        if ( nam.length() > 0) anItem.gps = nam;

        // Both the message and the value are lower-cased, so the class key is matched in any
        // letter case and stored as, e.g., "task".
        nam = stringOrDefault( info.toLowerCase(), "class", "");
        if ( nam.length() > 0) anItem.jobClass = nam.toLowerCase();

        nam = stringOrDefault( info, "cmb", "");
        if ( nam.length() > 0) anItem.cmb = nam;

        nam = stringOrDefault( info, "ano", "");
        if ( nam.length() > 0) anItem.ano = nam;

        nam = stringOrDefault( info, "cust", "");
        if ( nam.length() > 0) anItem.cust = nam;

        nam = stringOrDefault( info, "recfile", "");
        if ( nam.length() > 0) anItem.recFile = nam;

        nam = stringOrDefault( info, "atimeqp", "");
        // The arrival time is shifted by UserStatus.qpDiffTime. A non-numeric value makes
        // Long.parseLong throw, which ends the update before the record is put into the cache.
        if ( nam.length() > 0)
            anItem.setArrTime( Long.parseLong(nam) + UserStatus.qpDiffTime);

        nam = stringOrDefault( info, "Timestamp", "");
        if ( nam.length() > 0) anItem.timeStamp = nam;

        nam = stringOrDefault( info, "docs", "");
        if ( nam.length() > 0) anItem.docs = nam;

        n = intOrDefault( info, "duration", 0);
        if (n > 0) anItem.duration = n;

        n = intOrDefault( info, "wait", -1);
        if (n >= 0) anItem.queueTime = n;

        n = intOrDefault( info, "qticket", -1);
        if (n >= 0) anItem.qTicket = n;

        n = intOrDefault( info, "iconid", -1);
        if (n >= 0) anItem.iconID = n;

        if (fc.equals("CALLINFO") || fc.equals("TASKINFO") || fc.equals("TAKECALL")) {
            // tagctrl is read only for these three codes and defaults to 3, so such a message
            // without the key grants both edit bits.
            n = intOrDefault( info, "tagctrl", 3);
            if (n >= 0) anItem.tagCtrl = n;
        }
        theCases.put( vid, anItem);
        Log.i("CaseInfo", "Adding visit " + newVisit + ": " + info);
    }
    // **************************************************
    // setArrTime
    public void setArrTime( Long unixTime) {
        arrivalTime = unixTime;
    }
    // **************************************************
    // getServiceName()
    // If no name is provided - get a placeholder
    public String getServiceName() {
        // A record with no name whose ID equals 1000000 plus the agent ID (agent 42 gives 1000042)
        // is shown as the personal queue; otherwise the text is "Service " plus the number.
        if (serviceName.length() > 0)
            return serviceName;
        if (serviceID == (1000000 + UserStatus.agentID))
           return MainActivity.mainContext.getString(R.string.PersonalQueue);
        return "Service " + serviceID;
    }
    // **************************************************
    // getLargeIconUri
    // Get base icon - based on job class
    public Uri getLargeIconUri() {
        String iconName;

        // "out" shares the cmb icon, and task and irl then override the choice. Any other class,
        // including an empty one, keeps class_in_white.
        if (jobClass.equals("cmb")  ||  jobClass.equals("out"))
            iconName = "class_cmb_white";
        else iconName = "class_in_white";

        if (jobClass.equals("task"))
            iconName = "class_task_white";

        if (jobClass.equals("irl"))
            iconName = "class_irl_white";

        return Uri.parse("android.resource://" + MainActivity.getMainPackageName() + "/drawable/" + iconName);
    }


    /**
     * Returns the cached record, else activeCase when vid is the current visit, else null, so
     * callers must handle null.
     */
    public static CaseInfo getCaseInfo( int vid) {
        String strVid = ""+vid;
        CaseInfo theOne = (CaseInfo)( theCases.get( strVid));
        if (theOne != null)
            return theOne;

        // Fall back to the active case for the current visit
        if (vid == UserStatus.currentVisit) {
            theOne = activeCase;
            theOne.visit = vid;
            theOne.jobClass = UserStatus.currentClass;
        }
        return theOne;
    }

    /**
     * Any class not listed, including an empty one, falls through to the plain call title.
     */
    public static String getJobClassName( String jobClass) {
        if (jobClass.equals("task")) return MainActivity.mainContext.getString(R.string.TitleTask);
        if (jobClass.equals("out")) return MainActivity.mainContext.getString(R.string.TitleOutgoing);
        if (jobClass.equals("cmb")) return MainActivity.mainContext.getString(R.string.TitleCMB);
        if (jobClass.equals("irl")) return MainActivity.mainContext.getString(R.string.TitleIRL);return MainActivity.mainContext.getString( R.string.TitleCall);
    }

    /**
     * Splits seconds into hours, minutes and seconds and shows hours only when there is at least
     * one: 3725 gives "1:02:05" and 125 gives "2:05".
     */
    public static String formatTime( int seconds) {
        long mins, sec;
        long hrs = seconds / 3600;

        long secsLeft = seconds - 3600L * hrs;
        if (hrs > 0) {
            mins = secsLeft / 60;
            sec  = secsLeft % 60;
            return hrs + ":" + String.format("%02d", mins) + ":"
                          + String.format("%02d", sec);
        } else {
            mins = secsLeft / 60;
            sec  = secsLeft % 60;
            return mins + ":" + String.format("%02d", sec);
        }
    }
    // **************************************************
    // stripASpace
    // Remove a slash and following text from a string
    public static String stripASpace( String original) {
        if (original == null)
            return original;
        // Cuts at the first slash: "abc/def/x" gives "abc". Null and strings without a slash come
        // back unchanged.
        int pos = original.indexOf("/");
        if (pos < 0)
            return original;
        return original.substring(0, pos);
    }
}
// ***************************************************************************
// END CaseInfo
// ***************************************************************************
