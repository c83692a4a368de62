package com.vellavik.triocc;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The settings of page 5 as a screen of its own, opened from the global menu.
 */
public class SettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(getString(R.string.action_settings));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// SettingsFragment is an android.app.Fragment, so it goes through the framework manager.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment())
				.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				MainActivity.clickFeedback();
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
