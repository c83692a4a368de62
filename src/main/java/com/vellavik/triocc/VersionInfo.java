/*
 * Reads the app's version name and version code from PackageManager via MainActivity.mainContext,
 * and returns "0.0" when the lookup throws.
 */
package com.vellavik.triocc;

public class VersionInfo {
	public static String getProgVersion() {
		String out = "0.0";
		try {
			out = MainActivity.mainContext.getPackageManager().getPackageInfo(MainActivity.mainContext.getPackageName(), 0).versionName;
		}
		catch (Exception ex) {
			// Do nothing
		}
		return out;
	}
	public static String getVersionCode() {
		String out = "0.0";
		try {
			// The code gets a leading space, so 12 becomes " 12".
			out = " " + MainActivity.mainContext.getPackageManager().getPackageInfo(MainActivity.mainContext.getPackageName(), 0).versionCode;
		}
		catch (Exception ex) {
			// Do nothing
		}
		return out;
	}
}
