/*
 * Holds the agent's live state as static fields and updates them from host messages read through
 * xtag. Most updates come from unpackAgInfo, with redirection, supervised services and the push
 * token set by their own methods. After applying a message, unpackAgInfo refreshes MainActivity's
 * action titles and calls updateAll, which notifies up to three registered listeners. Supervised
 * service ids are kept in a fixed 1500-slot array plus a count. Times are in whole seconds since
 * the epoch.
 */
package com.vellavik.triocc;

import android.util.Log;

public class UserStatus {
    final static String TAG = "UserStatus";
    public static int agentID = 0;
    public static String attachRef = "";
    public static String userCategory = "";
    public static int logonState = 0;
    public static int remotePQState = 0;
    public static int currentRole = -1;
    public static int pqState = 0;
    public static int readyState = 0;
    public static int agState = 0;
    public static int currentServiceId = 0;
    public static String currentCaseInfo = "";
    public static String currentClass = "";
    public static String currentANo = "";
    public static String currentSubject = "";
    public static int currentVisit = 0;
    public static int shownVisit = 0;
    public static long talkStartTime = 0;
    public static String userName = "";
    public static Boolean postProcFlag = false;
    public static boolean superActive = false;
    public static boolean superAllowed = false;
    public static int supServiceCount = 0;
    public static String supServiceString = null;
    public static String appFuncs = "";
    public static String pushToken = null;
    public static String altBrowseInfo = "";
    public static int queueCount = 0;
    public static int maxWait = 0;
    public static int lastAgState = 0;
    public static int lastBookedVisit = 0;
    public static int staffLoggedOn = 0;
    public static int staffReady = 0;
    public static String mapKey = "";
    public static long holdoffEndTime = 0;
    public static String agNumExt = "";
    public static AbsenceState absenceState = null;
    public static boolean forceOnce = false;
    public static boolean isRecording = false;
    public static boolean hasRecording = false;
    public static int recMode = 0;
    public static int recStop = 0;
    public static String localPolicyHref = "http://www.company.example";
    public static boolean actVisible = false;
    public static long qpDiffTime = 0;
    public static int switchState = 0;
    public static int lastStaticUpdate = 0;
    public static int redirCause = 0;
    public static int redirCDBID = 0;
    public static String redirBName = "";
    public static String cdBInfo = "";
    public static String dest1Buf = "";
    public static String destInfo = "";
    public static String otherExt = "";
    public static String otherName = "";

    /**
     * logon, ready and state are always overwritten, with 0 when missing. Most other fields change
     * only when their tag is present, which is tested with stringOrDefault(..., null), so absent
     * tags keep earlier values. The upper-cased "fc" command decides which groups of tags are
     * read.
     */
    public static void unpackAgInfo(String userInfo) {
        String cmd = xtag.stringOrDefault(userInfo, "fc", "NONE");
        cmd = cmd.toUpperCase();
        int oldState = agState;
        long now = System.currentTimeMillis() / 1000;
        logonState = xtag.intOrDefault(userInfo, "logon", 0);
        readyState = xtag.intOrDefault(userInfo, "ready", 0);
        agState = xtag.intOrDefault(userInfo, "state", 0);
        // The talk timer starts on entering state 5 or 11, unless it is already running, and state
        // 0 clears it. oldState is the state before this message.
        if (((agState == 5 && oldState != 5) || (agState == 11 && oldState != 11)) && talkStartTime == 0)
            talkStartTime = now;   // Started talking, add current timestamp
        if (agState == 0)
            talkStartTime = 0;
        // Returning to state 1 from any higher state clears the redirection cause, switch state
        // and other party's name.
        if (agState == 1 && oldState > 1) {
            redirCause = -1;
            switchState = 0;
            otherName = "";
        }

        // currole is read before the roles below are parsed, so the first role list shown
        // selects the current role.
        if (xtag.stringOrDefault(userInfo, "currole", null) != null)
            currentRole = xtag.intOrDefault(userInfo, "currole", 0);

        // Name, recording, roles, absence, extension and clock offset are read only for these
        // commands, and roles are parsed only for GETAGINFO.
        if (cmd.equals("AGSTATE") || cmd.equals("AGINFO") || cmd.equals("GETAGINFO")) {
            String uname = xtag.stringOrDefault(userInfo, "name", null);
            // Commas in the name are shown as spaces.
            if (uname != null)
                userName = uname.replace(",", " ");
            recMode = xtag.intOrDefault(userInfo, "recmode", 0);
            isRecording = (recMode > 0);
            recStop = xtag.intOrDefault(userInfo, "recstop", 0);
            String roles = xtag.stringOrDefault(userInfo, "roles", "");
            if ((roles.length() > 0) && cmd.equals("GETAGINFO")) {
                RoleInfo.parseList(roles);
            }
            if (xtag.stringOrDefault(userInfo, "offcause", "").length() > 0) {
                absenceState = AbsenceState.parseStdFormat(userInfo);
            }
            String tmp = xtag.stringOrDefault(userInfo, "agnum", "");
            if (tmp.length() > 0)
                agNumExt = CaseInfo.stripASpace(tmp);
            // The offset is host time minus local time, so a qptime of 1000 with a local time of
            // 990 gives 10.
            tmp = xtag.stringOrDefault(userInfo, "qptime", "");
            if (tmp.length() > 0)
                qpDiffTime = Long.parseLong(tmp) - now;
        }
        if (cmd.equals("SETAGSTATE") || cmd.equals("GETAGINFO"))  {
            superActive = (xtag.intOrDefault(userInfo, "super", 0) > 0);
        }

        if (xtag.stringOrDefault(userInfo, "sid", null) != null)
            currentServiceId = xtag.intOrDefault(userInfo, "sid", 0);
        if (xtag.stringOrDefault(userInfo, "pqopen", null) != null)
            remotePQState = pqState = xtag.intOrDefault(userInfo, "pqopen", 0);
        if (xtag.stringOrDefault(userInfo, "cnt", null) != null)
            queueCount = xtag.intOrDefault(userInfo, "cnt", 0);
        if (xtag.stringOrDefault(userInfo, "max", null) != null)
            maxWait = xtag.intOrDefault(userInfo, "max", 0);

        // A present ppcause marks post-processing, and its absence clears the flag. The holdoff
        // end is now plus hold, and it moves only if the new end is more than 1 s later. With an
        // old end of 100, a new end of 101 is ignored while 102 is taken, and an earlier end never
        // replaces a later one.
        if (xtag.stringOrDefault(userInfo, "ppcause", null) != null) {
            postProcFlag = true;
            long t = now + xtag.intOrDefault(userInfo, "hold", 0);
            if (t - holdoffEndTime > 1)
                holdoffEndTime = t;
        }
        else
            postProcFlag = false;

        // acnt has the form "logged,ready", for example "5,3".
        String acnt = xtag.stringOrDefault(userInfo, "acnt", null);
        if (acnt != null) {
            String parts[] = acnt.split(",");
            if (parts.length > 0)
                staffLoggedOn = Integer.parseInt(parts[0]);
            if (parts.length > 1)
                staffReady = Integer.parseInt(parts[1]);
        }

        if (xtag.stringOrDefault(userInfo, "vid", null) != null) {
            int vid0 = xtag.intOrDefault(userInfo, "vid", 0);
            // A positive visit id is always taken. A zero id is taken only outside states 20, 2
            // and 3 and outside post-processing, so in those cases the current visit stays.
            if ((vid0 > 0) || !((agState == 20) || (agState == 2) || (agState == 3) || postProcFlag)) {
                currentVisit = vid0;
                String tmp = xtag.stringOrDefault(userInfo, "subj", null);
                if (tmp != null)
                    currentSubject = tmp;
                tmp = xtag.stringOrDefault(userInfo, "class", null);
                if (tmp != null)
                    currentClass = tmp.toLowerCase();
                // shownVisit keeps call info from being requested again for a visit it was already
                // requested for.
                if (vid0 != shownVisit) {
                    shownVisit = vid0;
                    HostCommHandler.requestCallInfo(vid0);
                }
            }
        }
        if (xtag.intOrDefault(userInfo, "sid", 0) > 0)
            CaseInfo.updateItem(userInfo);

        // ttim gives the seconds already spent talking and overrides any start time set above.
        String tmp = xtag.stringOrDefault(userInfo, "ttim",null);
        if (tmp != null) {
            setTalkTimeStart(Integer.parseInt(tmp));
        }
        // These calls run last, so the UI and listeners see the fully updated state.
        MainActivity.selectActionTitles();
        updateAll();
    }

    /**
     * If both redircause and switchstate are positive, dest1 overwrites the bno value in dest1Buf.
     * The other party's name changes only when a non-empty d.name is given.
     */
    public static void extractRedirInfo(String redirInfo) {
        int tmp = xtag.intOrDefault(redirInfo, "redircause", 0);
        if (tmp > 0) {
            redirCause = tmp;
            redirBName = xtag.stringOrDefault(redirInfo, "bname", "");
            cdBInfo = xtag.stringOrDefault(redirInfo, "cdbinfo", "");
            redirCDBID = xtag.intOrDefault(redirInfo, "cdbid", 0);
            dest1Buf = xtag.stringOrDefault(redirInfo, "bno", "");
        }
        tmp = xtag.intOrDefault(redirInfo, "switchstate", 0);
        if (tmp > 0) {
            switchState = tmp;
            dest1Buf = xtag.stringOrDefault(redirInfo, "dest1", "");
            destInfo = xtag.stringOrDefault(redirInfo, "destinfo", "");
            otherExt = "";
        }
        String name = xtag.stringOrDefault(redirInfo, "d.name", "");
        if (name.length() > 0)
            otherName = name;
    }

    public static boolean classOutSupport() {
        if (appFuncs.contains("o"))
            return true;
        else
            return false;
    }

    /**
     * The two masks differ only in the bit with value 4, which is set when class-out support is
     * present.
     */
    public static int getJobCapabilities() {
        // Job list capability bit mask
        return classOutSupport() ? 783 : 779;
    }

    /**
     * The start is now minus t, so at now=1000 with t=30 the start is 970.
     */
    public static void setTalkTimeStart(int t) {
        talkStartTime = (System.currentTimeMillis() / 1000) - (long) t;
    }

    /**
     * The result is non-zero only while the timer is set and the agent is in state 5 or 11.
     */
    public static long talkTime() {
        if (talkStartTime == 0)
            return 0;
        if ((agState == 5) || (agState == 11)) {
            return (System.currentTimeMillis() / 1000) - talkStartTime;
        }
        return 0;
    }

    public static void setPushToken(String token) {
        pushToken = "APAND:" + token;
        Log.i("MainTask", "Token set");
    }

    public static void setPQState(int state) {
        pqState = state;
        remotePQState = state;
        updateAll();
    }

    /**
     * The user counts as on duty if logged on or if the remote PQ state is 1.
     */
    public static boolean userInDuty() {
        return ((logonState == 1) || (remotePQState == 1));
    }

    /**
     * Ids beyond the 1500 capacity are dropped without error.
     */
    static int[] supServiceList = new int[1500];
    /**
     * Indexes at or past the current count give 0.
     */
    public static int getSupService(int n) {
        if (n >= supServiceCount)
            return 0;
        else
            return supServiceList[n];
    }

    /**
     * Replaces the supervised list with the "sids" tag, which has the form "id:alarms,...". For
     * "12:3,15", the ids 12 and 15 are stored and service 12 gets alarms 3. Items that fail to
     * parse are skipped, and alarms are still set when the array is full.
     */
    public static void setSupServices(String info) {
        supServiceString = info = xtag.stringOrDefault(info, "sids", "");
        supServiceCount = 0;
        String items[] = info.split("\\,");

        for (int i = 0; i < items.length; i++) {
            try {
                String parts[] = items[i].split("\\:");
                int svID = Integer.parseInt(parts[0]);
                if (supServiceCount < 1500) {
                    supServiceList[supServiceCount] = svID;
                    supServiceCount++;
                }
                int actList = 0;
                if (parts.length > 1) {
                    actList = Integer.parseInt(parts[1]);
                    QueueStateItem.setActiveAlarms(svID, actList);
                }
                Log.i(TAG, "Found supservice " + svID + " with alarms " + actList);
            }
            catch (Exception ea) {
                // Ignore badly formatted list items
            }
        }
    }

    public static boolean isSupervised(int service) {
        boolean out = false;
        for (int i = 0; i < supServiceCount; i++) {
            if (supServiceList[i] == service) {
                out = true;
                break;
            }
        }
        return out;
    }

    /**
     * Requires "S" in appFuncs.
     */
    public static boolean hasServiceStatus() {
         return (appFuncs == null || appFuncs.length() == 0) ? false : (appFuncs.indexOf("S") >= 0) ? true : false;
    }

    public static boolean hasTagSupport() {
        return (appFuncs == null || appFuncs.length() == 0) ? false : true;
    }

    /**
     * Requires a non-empty group list from the host as well as "c" in appFuncs.
     */
    public static boolean hasAgGroupSupport() {
        return (appFuncs == null || appFuncs.length() == 0) ? false : (UserSettings.allAgentGroups.size() == 0) ? false : (appFuncs.indexOf("c") >= 0) ? true : false;
    }

    /**
     * Removal drops the first match by moving the last entry into its slot, so order is not kept.
     * Removing 7 from [4, 7, 9, 11] gives [4, 11, 9]. Adding skips ids that are already listed.
     */
    public static void setSuperForService(int service, boolean value) {
        if (!value) {
            for (int i = 0; i < supServiceCount; i++) {
                if (supServiceList[i] == service) {
                    for (int j = i + 1; j < supServiceCount; j++) {
                        supServiceList[i] = supServiceList[j];
                    }
                    supServiceCount--;
                    break;
                }
            }
        }
        else {
            if (isSupervised(service))
                return;
            if (supServiceCount < 1500) {
                supServiceList[supServiceCount] = service;
                supServiceCount++;
            }
        }
    }

    /**
     * Returns 2 during post-processing and 0 otherwise.
     */
    public static int prePostHoldoffState() {
        int out = 0;
        if (postProcFlag)
            out = 2;
        return out;
    }

    /**
     * Returns the seconds left until holdoffEndTime, or 0 once that time has passed.
     */
    public static long prePostHoldoffTime() {
        long now = System.currentTimeMillis() / 1000;
        if (now > holdoffEndTime)
            return 0;
        else
            return holdoffEndTime - now;
    }

    /**
     * Each listener slot holds one listener, and setting it replaces any earlier one. Removing
     * clears the slot only if the given listener is the one registered, so removing an older
     * listener does not drop a newer one.
     */
    static UpdateListener activityListener = null;
    public static void setActivityUpdater(UpdateListener listener) {
        activityListener = listener;
    }
    public static void removeActivityUpdater(UpdateListener listener) {
        if (activityListener.equals(listener))
            activityListener = null;
    }

    static UpdateListener dutyListener = null;
    public static void setDutyUpdater(UpdateListener listener) {
        dutyListener = listener;
    }
    public static void removeDutyUpdater(UpdateListener listener) {
        if (dutyListener.equals(listener))
            dutyListener = null;
    }

    static UpdateListener supervisorListener = null;
    public static void setSupervisorUpdater(UpdateListener listener) {
        supervisorListener = listener;
    }
    public static void removeSupervisorUpdater(UpdateListener listener) {
        if (supervisorListener.equals(listener))
            supervisorListener = null;
    }

    /**
     * Empty slots are skipped, and the listeners are called in the order activity, duty,
     * supervisor.
     */
    public static void updateAll() {
        if (activityListener != null)
            activityListener.onStatusUpdates();
        if (dutyListener != null)
            dutyListener.onStatusUpdates();
        if (supervisorListener != null)
            supervisorListener.onStatusUpdates();
    }

    public interface UpdateListener {
        public void onStatusUpdates();
    }

}
