/*
 * Holds a static table of role ID and name pairs parsed from a comma-separated "id:name" string,
 * and looks roles up by list index, by ID, or for the user's current role.
 */
package com.vellavik.triocc;

import android.util.Log;

import java.util.ArrayList;

public class RoleInfo
{
	static ArrayList<RoleInfo> list = new ArrayList<RoleInfo>();

	public int roleId;
	public String roleName;

	private static final String TAG = "RoleInfo";

	// "1:Main,2:Break,3:Lunch,4:Coffee"

	public static void parseList(String ids)
	{
		// A non-empty table is kept as is, so later lists are ignored until dropAll empties it;
		// "1:Main,2:Break" yields ID 1 at index 0 and ID 2 at index 1.
		if(list.size() > 0) return;

		list = new ArrayList<RoleInfo>();
		ArrayList<String> nameList = new ArrayList<String>();

		String[] entryArgs = ids.split("\\,");

		for(int i = 0; i < entryArgs.length; ++i) {
			String[] nameval = entryArgs[i].split("\\:");
			String idstr     = nameval[0];

			RoleInfo entry = new RoleInfo();
			// A non-numeric ID or an entry without a colon throws here, leaving the entries parsed
			// before it in the table.
			entry.roleId   = Integer.parseInt(idstr);
			entry.roleName = nameval[1];

			list.add(entry);
			nameList.add(entry.roleName);

			Log.i(TAG, "Defined role " + entry.roleName + " with id " + idstr);
		}

		if(list.size() > 0)
			DutyFragment.setHasNewRoles();

		UserStatus.updateAll();
	}
	
	public static void dropAll()
	{	
		list = new ArrayList<RoleInfo>();
		
		Log.i(TAG, "Cleared role table");
	}
	
	static int getRoleIdAtIndex(int index)
	{
		// Only the upper bound is checked, so the index must not be negative.
		if(index < list.size()) {
			return list.get(index).roleId;
		}

		return -1;
	}

	static String getCurrentRoleName()
	{
		// An ID not found in the table gives index -1, which getRoleNameAtIndex turns into an
		// empty string.
		if(UserStatus.currentRole < 0  ||  list.size() == 0) return "";

		return getRoleNameAtIndex(getIndexForRoleId(UserStatus.currentRole));
	}

	static String getRoleNameAtIndex(int index)
	{	
		if(index >= 0  &&  index < list.size()) {
			return list.get(index).roleName;
		}

		return "";
	}

	public static ArrayList<String> getNameList()
	{
		ArrayList<String> nameList = new ArrayList<String>();

		for(int i = 0; i < list.size(); ++i)
			nameList.add(list.get(i).roleName);

		return nameList;
	}

	/**
	 * Linear scan returning the first index whose ID matches, or -1.
	 */
	public static int getIndexForRoleId(int roleId)
	{
		int roleIndex = -1;

		for(int i = 0; i < list.size(); ++i) {
			if(list.get(i).roleId == roleId) {
				roleIndex = i;
				break;
			}
		}

		return roleIndex;
	}
}
