/*
 * Screen for choosing a target service and transferring the current call to it. Tapping a row
 * stores that service's id in the adapter's selectedService and redraws the list. The button sends
 * requestTransferCall with "sid:" plus the id. When the starting intent carried non-zero "tagctrl"
 * and "visit", AddLabelActivity is then opened with both values and this screen finishes when it
 * returns; otherwise the screen finishes right away.
 */
package com.vellavik.triocc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

public class TransferCaseActivity extends AppCompatActivity {

	static String TAG = "AgRoleActivity";
	TransferServiceAdapter serviceListAdapter;
	int visit = 0, tagCtrl = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfer_case);

		getSupportActionBar().setTitle(R.string.TransferToService);
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		// Both extras default to 0, so an intent without them skips the label step.
		tagCtrl = getIntent().getIntExtra("tagctrl", 0);
		visit = getIntent().getIntExtra("visit", 0);

		ListView lv = (ListView) findViewById( R.id.listView1 );

		serviceListAdapter = new TransferServiceAdapter();
		lv.setAdapter( serviceListAdapter );
		lv.setOnItemClickListener( new ListView.OnItemClickListener() {
			public void onItemClick( AdapterView<?> parent, View v, int position, long id){
				// Uses the same itemAtIndex lookup as the adapter's getView, so the tapped
				// position maps to the service shown in that row.
				QueueStateItem item = QueueStateItem.itemAtIndex( position );
				Log.i(TAG,"Selected service "+item.serviceID );
				serviceListAdapter.selectedService = item.serviceID;
				serviceListAdapter.notifyDataSetChanged();
			}
		});

		// Popup add label activity after the transfer
		Button button = (Button) findViewById(R.id.button_logoff);
		// Created once and reused; the extras are written again on each click.
		final Intent intent = new Intent(this, AddLabelActivity.class);
		button.setOnClickListener(new View.OnClickListener() {
				      public void onClick(View v) {
						  // selectedService starts at -1, so the button does nothing until a row
						  // with a positive id is chosen.
						  if( serviceListAdapter.selectedService > 0 ) {
						  	Log.i(TAG,"Transfer to service "+serviceListAdapter.selectedService );
							// For example, service id 12 is sent as "sid:12" with an empty second
							// argument.
							HostCommHandler.requestTransferCall( "sid:" + serviceListAdapter.selectedService, "" );
              if( tagCtrl != 0 && visit != 0 ) {
								intent.putExtra("visit", visit);
								intent.putExtra("tagctrl", tagCtrl );
								startActivityForResult(intent, 500);
								overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
							} else
								finish();
						}
				      }
				  }
		);
	}

	/**
	 * Any return from AddLabelActivity closes this screen as well.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		finish();
	}
	public boolean onOptionsItemSelected( MenuItem item ) {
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
