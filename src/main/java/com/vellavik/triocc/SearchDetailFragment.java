/*
 * Shows one contact's details as a list and turns a tap on a row into a result for the hosting
 * activity. The contact is found by its list position through SearchFragment.getContactInfo, once
 * to fill the header and adapter and again on each tap. Rows 0 and 1 open a call dialog whose item
 * handler returns SEARCH_ACT_DIAL with a number and an option string. Row 2 returns
 * SEARCH_ACT_EMAIL, and rows 3 to 5 return SEARCH_ACT_SEARCH with a field name and value. Each
 * result finishes the activity with the codes that SearchFragment.onActivityResult dispatches on.
 */
package com.vellavik.triocc;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class SearchDetailFragment extends Fragment {
	private static final String ARG_INDEX = "index";
	/**
	 * Number offered in the open call dialog; static and set just before the dialog appears, so
	 * the dialog's item handler dials the row that was tapped.
	 */
	static String destNumber;
	/**
	 * Position of the contact in the shared ContactInfo list, the same position the search list
	 * was clicked at.
	 */
	private int contactIndex;
	ContactDetailsAdapter contactDetailsAdapter;
	
	/**
	 * Stores the index both in the arguments bundle and in the field; the bundle is what onCreate
	 * reads back when the system recreates the fragment through the empty constructor.
	 */
	public static SearchDetailFragment newInstance(int index) {
		SearchDetailFragment fragment = new SearchDetailFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_INDEX, index);
		fragment.setArguments(args);
		fragment.contactIndex = index;
		Log.i("DETAILS", "Details created " + index);
		return fragment;
	}

	public SearchDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	if (getArguments() != null) {
    		contactIndex = getArguments().getInt(ARG_INDEX);
    	}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.search_detail_as_list, container, false);
    	TextView label = (TextView) view.findViewById(R.id.label1);
    	if (label != null) {
    		label.setText("Contact # " + contactIndex);
    	}
    	
    	ListView listView = (ListView) view.findViewById(R.id.listView1);
    	
    	// Reads the contact from the shared list built by SearchFragment; the header and the
    	// adapter show this entry as it is now.
    	ContactInfo cInfo = SearchFragment.getContactInfo(contactIndex);
    	
    	
    	// Now the header
    	TextView nameView = (TextView) view.findViewById(R.id.nameHeader);
    	nameView.setText(cInfo.name.toUpperCase());
    	
    	contactDetailsAdapter = new ContactDetailsAdapter();
    	contactDetailsAdapter.setInfo(cInfo);
    	listView.setAdapter(contactDetailsAdapter);
    	listView.setOnItemClickListener(handleClick);
		return view;
	}
	
	/**
	 * Maps the tapped row to one contact field, then acts by row: 0 and 1 dial, 2 mails, 3 to 5
	 * search by that field. A contact with no mobile number, for example, ignores a tap on row 1.
	 */
	AdapterView.OnItemClickListener handleClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
			String theValue = "";
			String field = "";
			final ContactInfo theInfo = SearchFragment.getContactInfo(contactIndex);
			
			switch (index) {
			case 0:
				theValue = theInfo.phone;
				break;
			case 1:
				theValue = theInfo.mobile;			
				break;
			case 2:
				theValue = theInfo.email;
				break;
			case 3:
				theValue = theInfo.room;
				break;
			case 4:
				theValue = theInfo.position;
				break;
			case 5:
				theValue = theInfo.department;
				break;
			}
			// Rows outside 0 to 5 keep the empty default and stop here too.
			if (theValue.length() == 0) {
				return;
			}
			// If phone: show the call dialog
			if (index == 0 || index == 1) {
		     	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		     	String allItems[] = null;
		     	// State 5 offers a transfer, or queueing if this number was the last one reported
		     	// busy; state 1 offers a call, plus a recorded call when recording is available;
		     	// any other state shows no dialog.
		     	if (UserStatus.agState == 5) {
		     		if (!SearchFragment.checkConnectWasBusy(theValue)) {
			     		allItems = new String[1];
			     	
			     		allItems [0] = getString(R.string.MakeTransfer);
		     		} else {
		     			allItems = new String[1];
		     			allItems [0] = getString(R.string.PutInQueue);
		     		}
		     	} else if (UserStatus.agState == 1) {
		     		if (!UserStatus.userInDuty()) {
		     			MainActivity.showUserNotActive(getActivity());
		     			return;
		     		}

		     		if (UserStatus.hasRecording) {
		     			allItems = new String[2];
		     			allItems[0] = getString(R.string.MakeCall);
		     			allItems[1] = getString(R.string.MakeCall) + " " + getString(R.string.MakeCallRec);
		     		} else {
		     			allItems = new String[1];
		     			allItems[0] = getString(R.string.MakeCall);
		     		}
		     	} else {
		     		return;
		     	}
		     	builder.setTitle(theValue);
		     	builder.setCancelable(false);
		     	builder.setItems(allItems, new DialogInterface.OnClickListener() {
		     	    public void onClick(DialogInterface dialog, int which) {
		     	    	// Example for contact Ann in state 1, second item chosen, number not
		     	    	// marked busy: waitscheme=<service
		     	    	// id>;destinfo=name=Ann;record=1;checkprogress=1.
		     	    	String callOpts = "waitscheme=" + UserStatus.currentServiceId +
		     	    			";destinfo=name=" + theInfo.name;
		     	    	Intent returnIntent = new Intent();
		     	    	if (which == 1 && UserStatus.agState == 1) {
		     	    		callOpts += ";record=1";
		     	    	}
		     			// Progress checking is requested only when this number is not the last
		     			// busy one.
		     			if (!SearchFragment.checkConnectWasBusy(destNumber)) {
		     	    		callOpts += ";checkprogress=1";
		     			}
		     			
		     	    	returnIntent.putExtra("options", callOpts);
		     	    	returnIntent.putExtra("value", destNumber);
		     	    	UserStatus.otherName = theInfo.name;
		     			getActivity().setResult(SearchFragment.SEARCH_ACT_DIAL, returnIntent);
		     			getActivity().finish();
		     	    }
		     	});
		     	builder.setNegativeButton(R.string.option_cancel, new DialogInterface.OnClickListener() {
		     		@Override
		     		public void onClick(DialogInterface dialog, int which) {
		     			Log.i("Search", "Cancel dialog");	
		     		}
		     	});
				// Must be set before show(), because the item handler reads destNumber rather than
				// theValue.
				destNumber = theValue;
		     	builder.show();
			}
			// The address goes back to SearchFragment, which opens a mail chooser; the method ends
			// here once the activity is finishing.
			if (index == 2) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("to", theValue);
				getActivity().setResult(SearchFragment.SEARCH_ACT_EMAIL, returnIntent);
				getActivity().finish();
	          	return;
			}
			
      	// Rows 3 to 5 name the field the host lookup searches on; phone rows leave field empty, so
      	// nothing more happens for them after the dialog.
      	if (index == 3)
	    		field = "room";
	    	if (index == 4)
	    		field = "title";
	    	if (index == 5)
	    		field = "organization";
						
			
	     	if (field.length() > 0) {
		    	Intent returnIntent = new Intent();
		    	returnIntent.putExtra("field", field);
		    	returnIntent.putExtra("value", theValue);
				getActivity().setResult(SearchFragment.SEARCH_ACT_SEARCH, returnIntent);
				getActivity().finish();
	     	}
		      	
		   }
	  };
}
