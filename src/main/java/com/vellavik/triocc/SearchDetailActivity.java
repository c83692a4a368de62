/*
 * Shows one contact's fields, picked from SearchFragment by the "index" extra, and hands the
 * user's choice back to the caller as an activity result. Tapping a phone or mobile row offers a
 * dial and a dial-with-recording option whose result carries the number in "value"; tapping the
 * room, position or department row returns a field name and value for the caller to search on;
 * Home cancels. old_onCreate and valueClick do the same for a layout of separate text views wired
 * by setClickableText.
 */
package com.vellavik.triocc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class SearchDetailActivity extends AppCompatActivity {

	static final String  TAG = "ContactDetails";
	int index;
	ContactDetailsAdapter    contactDetailsAdapter;
	/**
	 * Static, so the number chosen for the open dialog is kept until one of its items is picked.
	 */
	static String destNumber;
	Activity thisActivity;
	
	@Override 	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	    // Reference used by the dialogs and toasts in the listeners.
	    thisActivity = this;

	    setContentView(R.layout.search_detail_as_list);
	    Intent intent = getIntent();

    	// The extra defaults to 0 when absent.
    	index       = intent.getIntExtra("index", 0);
    	ContactInfo info = SearchFragment.getContactInfo(index);

    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    	TextView tv = (TextView) findViewById(R.id.nameHeader);
		tv.setText(info.name);
		
	    final ListView listView = (ListView) findViewById(R.id.listView1);
		
		contactDetailsAdapter = new ContactDetailsAdapter();
	    contactDetailsAdapter.setInfo(info);

	    listView.setAdapter(contactDetailsAdapter);
	    
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
      	  public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
      	  {
      		  Log.i(TAG, "Clicked on item " + position);
      	  }
      	});

	    // Item clicks are handled by handleClick, which maps the row position to a contact field.
	    listView.setOnItemClickListener(handleClick);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			// Home returns RESULT_CANCELED with no data, so the caller gets neither a number nor a
			// search field.
			setResult(RESULT_CANCELED, null);
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	AdapterView.OnItemClickListener handleClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			ContactInfo info = SearchFragment.getContactInfo(index);
			String selText = "";
			String fieldName = "";

			// Row positions follow the field order 0 phone, 1 mobile, 2 email, 3 room, 4 position,
			// 5 department; row 6 yields "--", which is not empty but matches no action below.
			switch(position) {
				case 0: selText = info.phone;       break;
				case 1: selText = info.mobile;      break;
				case 2: selText = info.email;       break;
				case 3: selText = info.room;        break;
				case 4: selText = info.position;    break;
				case 5: selText = info.department;  break;
				case 6: selText = "--";             break;
			}

			// Empty fields do nothing, so a contact without a mobile number ignores taps on row 1.
			if(selText.length() == 0) return;

			if(position == 0 || position == 1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);

				String verb = "";
				// Dialog wording depends on UserStatus.agState. In other states no call is offered.
				if (UserStatus.agState == 5)
					verb = "Koppla";
				else if (UserStatus.agState == 1)
					verb = "Ring";
				else
					return;

				builder.setTitle(selText);

				builder.setItems(new CharSequence[]{verb, verb + " och spela in"},
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								Intent resultIntent = new Intent();

								// Both items return result code 1; the second also asks for a
								// recording. destNumber is read when an item is picked.
								resultIntent.putExtra("value", destNumber);
								if (which == 1)
									resultIntent.putExtra("options", "record=1");

								setResult(SearchFragment.SEARCH_ACT_DIAL, resultIntent);

								finish();
							}
						});

				builder.setNegativeButton(R.string.option_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				// Set before the dialog shows, so the item listener returns the number of the row
				// that opened it.
				destNumber = selText;
				builder.show();
			}

			if(position == 2) {
				Toast.makeText(thisActivity, "Send e-mail", Toast.LENGTH_SHORT).show();
			}

			// The result field names differ from the ContactInfo members: position maps to "title"
			// and department to "organization", so tapping a department row holding "Sales"
			// returns field "organization" and value "Sales".
			if(position == 3) fieldName = "room";
			if(position == 4) fieldName = "title";
			if(position == 5) fieldName = "organization";

			if(fieldName.length() > 0)
			{
				Toast.makeText(thisActivity, "Search " + fieldName, Toast.LENGTH_SHORT).show();

				Intent resultIntent = new Intent();
				resultIntent.putExtra("field", fieldName);
				resultIntent.putExtra("value", selText);
				setResult(SearchFragment.SEARCH_ACT_SEARCH, resultIntent);
				finish();

				return;
			}
		}
	};

	/**
	 * Returns early when no contact exists at the index, shows the name as the action bar title,
	 * and wires each text view to valueClick.
	 */
	protected void old_onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		thisActivity = this;

		setContentView(R.layout.activity_search_detail);
		Intent intent = getIntent();
		
		int index       = intent.getIntExtra("index", 0);
		ContactInfo info = SearchFragment.getContactInfo(index);

		if (info == null)   return;

		getSupportActionBar().setTitle(info.name);

		setClickableText(R.id.phoneNo,info.phone);
		setClickableText(R.id.mobileNo,info.mobile);
		setClickableText(R.id.email,info.email);
		// The department view shows the room and the organization view shows the department,
		// matching the field names valueClick returns for them.
		setClickableText(R.id.department,info.room);
		setClickableText(R.id.position,info.position);
		setClickableText(R.id.organization,info.department);
	}
	void setClickableText(final int id, String value)
	{
		TextView textView = (TextView)findViewById(id);

		if(textView == null) return;

		// Values over 20 characters get a line break before each "@", so a long e-mail wraps at
		// the at sign; valueClick reads the text back from the view, break included.
		if(value.length() > 20)
			value = value.replace("@", "\n@");

		textView.setText(value);
		textView.setClickable(true);
		textView.setOnClickListener(valueClick);
	}

	View.OnClickListener valueClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String value = ((TextView)v).getText().toString();
			int id = v.getId();

			if(value.length() == 0) return;

			String fieldName = "";

			if(id == R.id.mobileNo || id == R.id.phoneNo)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);

				String verb = "";
				// Unlike handleClick, other agent states leave verb empty and still show the
				// dialog, and both items return only the number, with no record option.
				if     (UserStatus.agState == 5)    verb = "Koppla";
				else if(UserStatus.agState == 1)    verb = "Ring";

				builder.setTitle(value);

				builder.setItems(new CharSequence[] {verb, verb + " och spela in"},
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								Intent resultIntent = new Intent();

								resultIntent.putExtra("value", destNumber);

								setResult(SearchFragment.SEARCH_ACT_DIAL, resultIntent);

								finish();
							}
						});

				builder.setNegativeButton(R.string.option_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				destNumber = value;
				builder.show();
			}
			
			if(id == R.id.email)
			{
				Toast.makeText(thisActivity, "Send e-mail", Toast.LENGTH_SHORT).show();
			}

			if(id == R.id.department) fieldName = "room";
			if(id == R.id.position)   fieldName = "title";
			if(id == R.id.organization) fieldName = "organization";

			if(fieldName.length() > 0)
			{
				Toast.makeText(thisActivity, "Search " + fieldName, Toast.LENGTH_SHORT).show();

				Intent resultIntent = new Intent();
				resultIntent.putExtra("field", fieldName);
				resultIntent.putExtra("value", value);
				setResult(SearchFragment.SEARCH_ACT_SEARCH, resultIntent);
				finish();

				return;
			}
		}
	};
}
