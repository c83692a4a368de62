package com.vellavik.triocc;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Page 5 and SettingsActivity: edits the connection settings (UserSettings' KEY_PREF_* keys) in
 * the default shared preferences. They are read at the next UserSettings.syncFromSettings().
 */
public class SettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
