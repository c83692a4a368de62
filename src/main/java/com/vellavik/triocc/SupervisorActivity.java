/*
 * Screen for switching supervisor mode and listing supervised services. The switch mirrors
 * UserStatus.superActive. A user flip sends requestSuperState to the host, and host-driven changes
 * arrive through onStatusUpdates, which is registered in onCreate and removed in onDestroy. While
 * onStatusUpdates sets the switch, the statusUpdate flag keeps that change from being sent back as
 * a request. The button opens SuperServiceActivity, and returning from it asks the host to apply
 * the chosen services.
 */
package com.vellavik.triocc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class SupervisorActivity extends AppCompatActivity implements UserStatus.UpdateListener {

	static final String TAG = "SupervisorActivity";
	ArrayList<String> servNames;
	/**
	 * True only while onStatusUpdates is setting the switch programmatically.
	 */
	boolean statusUpdate = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_supervisor);


		getSupportActionBar().setTitle(getString(R.string.AcSuperTitle));

		UserStatus.setSupervisorUpdater( this );

		Switch s = (Switch) findViewById( R.id.switch1 );
		s.setChecked(UserStatus.superActive);
		s.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Log.i(TAG,"switchchange "+(isChecked?"ON":"OFF"));
					// A programmatic change skips the request, so a host update is not echoed back
					// to the host.
					if( ! statusUpdate ) {
						if( isChecked ) {
							HostCommHandler.requestSuperState(1);
						} else {
							HostCommHandler.requestSuperState(0);
						}
					}
					statusUpdate = false;
				}
			}
		);


		final Activity activity = this;
		Button button = (Button) findViewById(R.id.button2);
		button.setOnClickListener(new View.OnClickListener() {
				      public void onClick(View v) {
						  Intent intent = new Intent(activity, SuperServiceActivity.class);
						  // Request code 500; onActivityResult ignores both the request code and
						  // the result code, so any return triggers requestSetSupServices.
						  startActivityForResult(intent,500);
						  overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

				      }
				  }
		);
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
	}

	@Override
	public void onResume() {
		// Rebuilt on every resume so the list reflects changes made in SuperServiceActivity; a new
		// adapter is set each time.
		QueueStateItem.rebuildQueueList();
		setNameList();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, android.R.id.text1, servNames);
		ListView lv = (ListView) findViewById( R.id.listView1 );
		lv.setAdapter(adapter);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG,"onDestroy "+this);
		UserStatus.removeSupervisorUpdater( this );
		servNames = null;
		super.onDestroy();
	}

	void setNameList() {
		// Names follow superItemAtIndex order for indexes 0 to getSupQueueCount()-1.
		servNames = new ArrayList<String>();
		for( int i = 0; i < QueueStateItem.getSupQueueCount(); i++ ) {
			QueueStateItem item = QueueStateItem.superItemAtIndex(i);
			servNames.add(item.name);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reverses the slide used when SuperServiceActivity was opened.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		HostCommHandler.requestSetSupServices();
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

    @Override
    public void onStatusUpdates() {
		Switch s = (Switch) findViewById( R.id.switch1 );
		Log.i(TAG,"switch update. Super:"+(UserStatus.superActive?"ON":"OFF")+" Switch:"+(s.isChecked()));
		// Compares first so the switch is left alone, and its listener is not fired, when the
		// switch already matches.
		if( UserStatus.superActive != s.isChecked() ) {
			statusUpdate = true;
			s.setChecked(UserStatus.superActive);
			statusUpdate = false;
		}
    }
}
