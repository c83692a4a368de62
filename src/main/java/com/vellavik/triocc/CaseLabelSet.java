/*
 * Loads the tag choices and the recorded tags for one case in two host round trips.
 * startCaseTagLoader makes this set the static loadTarget and requests the service's tag list.
 * handleGetTagList stores that list and requests the job's case tags. handleCaseLabel then
 * receives one record at a time and groups the records by stamp into CaseLabelItem entries, and on
 * the eof record tells either the list screen or the add screen that loading is complete,
 * depending on cbType.
 */
package com.vellavik.triocc;

import static com.vellavik.triocc.xtag.intOrDefault;
import static com.vellavik.triocc.xtag.stringOrDefault;

import android.util.Log;

import java.util.ArrayList;

// ***************************************************************************
// CaseLabelSet
// ***************************************************************************
public class CaseLabelSet {
    public static final String TAG = "CaseLabelSet";
    /**
     * Only one set loads at a time: a newer startCaseTagLoader call sends all later host replies
     * to its own set.
     */
    static CaseLabelSet loadTarget;

    public int activeVisit;
    public int activeJobNo;
    public int serviceID;

    public int cbType       = 0;    // 0 = list, otherwise add
    public int tagListID;
    public int tagCtrl      = 0;    // Tag edit access
    /**
     * Stamp of the group being built; 0 means no group has been started.
     */
    public int timeStamp;

    public boolean loaded = false;

    public String tagList = "";
    public ArrayList<CaseLabelItem> labelItems = new ArrayList<CaseLabelItem>();
    public CaseLabelItem lastItem = null;

    // ******************************************************
    // startCaseTagLoader
    public void startCaseTagLoader( CaseInfo activeCase) {
        loadTarget = this;
        activeJobNo = activeCase.jobNo;
        serviceID   = activeCase.serviceID;
        activeVisit = activeCase.visit;

        HostCommHandler.requestGetTagList( serviceID);
    }

    // ******************************************************
    // handleGetTagList
    static public void handleGetTagList(final String info) {
        if (loadTarget != null)
            loadTarget.doGetTagList( info);
    }
    public void doGetTagList(final String info) {
        Log.i(TAG, "handleGetTagList: got " + info);

        // tagListID is -1 when the reply has no listid.
        tagListID = intOrDefault(info,"listid", -1);
        tagList   = stringOrDefault(info,"tags", "");
        HostCommHandler.requestGetCaseTags( activeJobNo);
    }

    // **************************************************
    // handleCaseLabel
    static public void handleCaseLabel(final String info) {
        //  Retrieve entry of tags for this case
        if (loadTarget != null  &&  loadTarget.doCaseLabel( info))
            if (loadTarget.cbType == 0)
                CaseLabelActivity.loadComplete();
            else AddLabelActivity.loadComplete();
    }
    /**
     * Handles one host record and returns true only for the eof record, after the open group has
     * been added. Records that share a stamp join one group: stamps 100, 100, 200 and then eof
     * give two items, the first with two tags. A stamp of 0 always starts a new group.
     */
    public boolean doCaseLabel( final String info) {
        Log.i(TAG, "handleCaseLabel: got " + info);
        int eof = intOrDefault(info, "eof", 0);

        if (eof > 0) {
            if (lastItem != null)
                labelItems.add( lastItem);
            lastItem = null;
            return true;
        }
        int atStamp = intOrDefault(info, "stamp", 0);
        if (timeStamp == 0  ||  timeStamp != atStamp) {
            //***************************************
            // Start a new label item
            if (lastItem != null)
                labelItems.add( lastItem);  // Add finished one to list
            lastItem = new CaseLabelItem();
            lastItem.timeStamp = atStamp;
            timeStamp = atStamp;

            String comment = stringOrDefault(info, "comment", "");
            // A "-" value means no comment and is skipped; a "-" calltag is skipped in the same
            // way.
            if (comment.length() > 0  &&  ! comment.equals("-")) {
                // Encoded breaks become line breaks and one trailing break is dropped, so
                // "a#0Db#0D" becomes a and b on two lines.
                comment = comment.replace("#0D", "\n");
                if (comment.substring( comment.length()-1).equals("\n"))
                    comment = comment.substring(0, comment.length()-1);
                lastItem.comment = comment;
            }
            String calltag = stringOrDefault(info, "calltag", "");
            if (calltag.length() > 0  &&  ! calltag.equals("-")) {
                lastItem.tags.add( calltag);
            }
        } else {
            //***************************************
            // Add to existing label item
            String comment = stringOrDefault(info, "comment", "");
            if (comment.length() > 0  &&  ! comment.equals("-")) {
                comment = comment.replace("#0D", "\n");
                if (comment.substring( comment.length()-1).equals("\n"))
                    comment = comment.substring(0, comment.length()-1);
                // A later comment in the same group replaces the earlier one, while tags
                // accumulate.
                lastItem.comment = comment;
            }
            String calltag = stringOrDefault(info, "calltag", "");
            if (calltag.length() > 0  &&  ! calltag.equals("-")) {
                lastItem.tags.add( calltag);
            }
        }
        return false;
    }
}
// ***************************************************************************
// END CaseLabelSet
// ***************************************************************************
