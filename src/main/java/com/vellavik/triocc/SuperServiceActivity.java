package com.vellavik.triocc;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * All known services, each with a checkbox for supervision. The ticks go to UserStatus at once;
 * SupervisorActivity sends the list to the host when this screen returns.
 */
public class SuperServiceActivity extends AppCompatActivity {

	static final String TAG = "SuperServiceActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_super_service);
		getSupportActionBar().setTitle(getString(R.string.SUP_SelectServices));

		ListView lv = (ListView) findViewById( R.id.listView1 );
		lv.setAdapter(new SuperServiceAdapter());
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				MainActivity.clickFeedback();
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
