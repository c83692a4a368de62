/*
 * Holds connection and user settings as static fields, loaded from the default SharedPreferences
 * by syncFromSettings, which needs MainActivity.mainContext to be set first. It also keeps two
 * agent group lists. The full list is built from chunked host messages in handleAgentGroups. The
 * user's selection is stored in preferences as a "|"-joined string.
 */
package com.vellavik.triocc;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class UserSettings {
    public static final String TAG = "UserSettings";
    private static String userName = "";

    /**
     * These defaults hold only until syncFromSettings runs, which replaces each one with "" when
     * its preference is absent.
     */
    public static String ccName = "CC1";

    /**
     * Every "*" is removed here, while getRawUserName returns the stored form unchanged.
     */
    public static String getUserName() { return userName.replace("*", ""); }

    public static String userPhone = "+46700000000";
    public static String password = "";
    public static String hostName = "cc-host.example";
    public static int  hostPort = 35123;
    public static String systemID = "TEST";
    public static boolean autoConnect;

    public static final String KEY_PREF_CC_NAME = "pref_cc_name";
    public static final String KEY_PREF_USERNAME = "pref_user_name";
    public static final String KEY_PREF_USERPHONE = "pref_phone_number";
    public static final String KEY_PREF_PASSWORD = "pref_password";
    public static final String KEY_PREF_HOST_NAME = "pref_host_name";
    public static final String KEY_PREF_SYSTEMID = "pref_system_id";
    public static final String KEY_PREF_AUTOCONNECT = "pref_autoconnect";
    public static final String KEY_PREF_AGENT_GROUPS = "pref_agent_groups";

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";


    public static void syncFromSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.mainContext);
        userName = prefs.getString(KEY_PREF_USERNAME, "");
        password = prefs.getString(KEY_PREF_PASSWORD, "");
        userPhone = prefs.getString(KEY_PREF_USERPHONE, "");
        hostName = prefs.getString(KEY_PREF_HOST_NAME, "");
        systemID = prefs.getString(KEY_PREF_SYSTEMID, "");
        ccName = prefs.getString(KEY_PREF_CC_NAME, "");
        setSelectedGroups(prefs.getString(KEY_PREF_AGENT_GROUPS, ""));
        // The default port depends on whether the host name contains "3tag": 35123 if it does,
        // 35023 otherwise.
        if (hostName.contains("3tag"))
            hostPort = 35123;
        else
            hostPort = 35023;
        // An explicit "host:port" overrides the default port
        String s[] = hostName.split(":");
        // For "cc-host.example:4000", hostName becomes "cc-host.example" and the port becomes
        // 4000. A non-numeric port keeps the default chosen above.
        if (s.length > 1) {
            hostName = s[0];
            try {
                hostPort = Integer.parseInt(s[1]);
            } catch (Exception e) {
            }
        }
        // autoConnect is true only for the exact string "1". setAutoConnect writes the preference
        // but not this field, which changes only on the next sync.
        autoConnect = (prefs.getString(KEY_PREF_AUTOCONNECT, "").equals("1"));

    }

    public static void setAutoConnect(boolean state) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.mainContext);
        prefs.edit().putString(KEY_PREF_AUTOCONNECT, state ? "1" : "0").apply();
    }

    public static String getRawUserName() { return userName; }

    /**
     * allAgentGroups is the complete list from the host, selectedAgentGroups is the user's choice,
     * and tempAgentGroups collects chunks until the host marks the end.
     */
    public static ArrayList<String> allAgentGroups = new ArrayList<>(0);
    public static ArrayList<String> selectedAgentGroups = new ArrayList<>();
    public static ArrayList<String> tempAgentGroups = new ArrayList<>();

    public static void resetSelectedGroups() {
        selectedAgentGroups.clear();
    }

    /**
     * Marker entry placed first in the collected group list.
     */
    public static String groupLessCode() { return("!GRL!"); }

    public ArrayList<String> getAllGroups() {
        return allAgentGroups;
    }
    public ArrayList<String> getSelectedGroups() { return selectedAgentGroups; }

    /**
     * Joins the selection with "|", so [A, B] gives "A|B". It returns "" when nothing is selected
     * or when hasAgGroupSupport fails, which also requires a non-empty allAgentGroups.
     */
    public static String getSelectedGroupString() {
        String out = "";
        if ((selectedAgentGroups == null) || (selectedAgentGroups.size() == 0))
            return out;

        if (!UserStatus.hasAgGroupSupport())
            return out;

        for (int i = 0; i < selectedAgentGroups.size(); i++) {
            if (i != 0)
                out += "|";
            out += selectedAgentGroups.get(i);
        }
        return out;
    }

    /**
     * The working list is sorted, but the preference keeps the string exactly as passed in.
     */
    public static void setSelectedGroups(String list) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.mainContext);
        ArrayList<String> tmpList = new ArrayList<>();
        try {
            String parts[] = list.split("\\|");
            for (int i = 0; i < parts.length; i++) {
                tmpList.add(parts[i]);
            }
        }
        catch (Exception e) {}
        // This is plain String.compareTo, so the order is case-sensitive, with uppercase before
        // lowercase.
        Collections.sort(tmpList, new Comparator<String>() {
            public int compare(String s1, String s2) {
                return s1.compareTo(s2);
            }
        });
        selectedAgentGroups = tmpList;
        Log.i(TAG, "setSelectedGroups: Selected list now " + selectedAgentGroups);
        prefs.edit().putString(KEY_PREF_AGENT_GROUPS, list).apply();
    }

    /**
     * Host messages carry a chunk of groups, the offset of the chunk and an eof flag. For offset=0
     * groups "B|A" followed by offset=2 eof=1 groups "C", the collected list [!GRL!, B, A, C] is
     * sorted to [!GRL!, A, B, C] and published.
     */
    public static void handleAgentGroups(String info) {
        int offset = xtag.intOrDefault(info, "offset", 0);
        int eof = xtag.intOrDefault(info, "eof", 0);
        String list = xtag.stringOrDefault(info, "groups", "");
        // A chunk at offset 0 starts a new transfer, so any partial data from an earlier one is
        // dropped.
        if ((offset == 0) && (tempAgentGroups.size() > 0))
            tempAgentGroups.clear();

        String parts[] = list.split("\\|");
        for (int i = 0; i < parts.length; i++) {
            // The marker goes in only before the first group of a transfer.
            if (tempAgentGroups.size() == 0)
                tempAgentGroups.add(groupLessCode());
            tempAgentGroups.add(parts[i]);
        }

        if (eof > 0) {
            Collections.sort(tempAgentGroups, new Comparator<String>() {
                public int compare(String s1, String s2) {
                    return s1.compareTo(s2);
                }
            });
            // The finished list is handed over by reference and a fresh temp list is allocated.
            // Clearing the temp list instead would empty the list just published.
            allAgentGroups = tempAgentGroups;
            tempAgentGroups = new ArrayList<>();
            Log.i(TAG, "handleAgentGroups: Complete list now " + allAgentGroups);
        }

    }

}
