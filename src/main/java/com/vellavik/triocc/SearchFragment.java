/*
 * Runs the search screen: a typed pattern is looked up in the company directory through the host
 * (two lookup variants) or in the phone's own contacts, or, on the keypad source, dialed as a
 * number. Host replies arrive through handleSearchInfo one contact at a time into the shared
 * ContactInfo list the adapter shows, until an eof record ends the fetch. Tapping a row opens
 * SearchScrollActivity for that index, and its result code comes back to onActivityResult to dial,
 * mail or run a follow-up search. Static fields hold the current source, the last pattern and
 * field, the last busy number and the auto-search flags, which prepareAutoSearch sets and
 * setUserVisibleHint and handleSearchInfo then consume in that order.
 */
package com.vellavik.triocc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Service;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class SearchFragment extends Fragment {
	private static String TAG = "SearchFragment";
	/**
	 * Static so handleSearchInfo, which has no fragment instance, can refresh the list; replaced
	 * each time the view is created.
	 */
	static SearchListAdapter searchListAdapter;
	/**
	 * autoSearchFlag asks for a search when the page next becomes visible; autoOpenFlag then asks
	 * for the first hit to open when that search's eof arrives.
	 */
	static Boolean autoSearchFlag = false, autoOpenFlag = false;
	/**
	 * Chosen from the options menu; decides where doReload searches and whether the button dials
	 * instead.
	 */
	public static int searchSource = SearchFragment.SOURCE_COMPANY;
	public static final int SOURCE_PHONE = 1, SOURCE_COMPANY = 2, SOURCE_KEYPAD = 3, SOURCE_ALT = 4;
	/**
	 * lastBusyNumber is the last destination reported busy, normalized by setConnectFailed, or
	 * null when none; searchPattern and searchField keep the last search for auto search and the
	 * getters.
	 */
	static String lastBusyNumber, searchPattern, searchField;
	static int lastProgressFail;
	static View mainView;
	/**
	 * Set in onCreate and cleared in onDestroy so static callbacks can reach the live fragment.
	 */
	static SearchFragment thisFragment;
	EditText searchText = null;
	Button searchButton = null;
	ActionBar myActionBar = null;
	
	/**
	 * Result codes SearchDetailFragment sets on its activity and onActivityResult dispatches on.
	 */
	public static final int SEARCH_ACT_DIAL = 1, SEARCH_ACT_SEARCH = 2, SEARCH_ACT_EMAIL = 3;
	
	/**
	 * Search button: on the keypad source the text is a number to dial, otherwise a pattern to
	 * search; the box is cleared at the end unless the handler returned early.
	 */
	View.OnClickListener onDoSearch = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) getActivity()
				    .getSystemService(Service.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				if (mainView == null) {
					Log.i(TAG, "onDoSearch: null maunView");
					return;
				}
				// Moving focus to the root takes it from the text box before the search runs.
				mainView.requestFocus();
		    	if (searchSource != SOURCE_KEYPAD) {
		    		searchPattern = searchText.getText().toString();
		    		doReload("", searchPattern);
		    	} else {
		    		if (!UserStatus.userInDuty()) {
		    			MainActivity.showUserNotActive(getActivity());
		    			return;
		    		}

		    		// adjustPhoneNumber appends /as1 to numbers without a plus, so 12345 becomes
		    		// 12345/as1 while +4712345 is kept.
		    		final String destNumber = adjustPhoneNumber(searchText.getText().toString());
		         	AlertDialog.Builder builder = new AlertDialog.Builder(thisFragment.getActivity());
		         	
		         	String allItems[] = null;
		         	// Same choice as in the detail view: transfer or queue while agState is 5,
		         	// call or recorded call while it is 1.
		         	if (UserStatus.agState == 5) {
			     		if (!checkConnectWasBusy(destNumber)) {
					     		allItems = new String[1];
					     	
					     		allItems [0] = getString(R.string.MakeTransfer);
		         	
			     		} else {
			     			allItems = new String[1];
			     			allItems [0] = getString(R.string.PutInQueue);
			     		}
		         	} else if (UserStatus.agState == 1) {
			     		if (UserStatus.hasRecording) {
			     			allItems = new String[2];
			     			allItems[0] = getString(R.string.MakeCall);
			     			allItems[1] = getString(R.string.MakeCall) + " " + getString(R.string.MakeCallRec);
			     		} else {
			     			allItems = new String[1];
			     			allItems[0] = getString(R.string.MakeCall);
			     		}
		         	}
			     	builder.setTitle(CaseInfo.stripASpace(destNumber));
			     	builder.setItems(allItems, new DialogInterface.OnClickListener() {
			     	    public void onClick(DialogInterface dialog, int which) {
			     	    	// Example: state 1, recorded call chosen, number not busy gives
			     	    	// checkprogress=1;record=1; in state 5 a wait scheme and an empty
			     	    	// destination name are appended.
			     	    	String addOpt = "";
			     			if (!checkConnectWasBusy(destNumber)) {
			     				addOpt = "checkprogress=1";
			     			}
			     			if (UserStatus.agState == 5) {		// If on a call, we will try a transfer
			     				addOpt += ";waitscheme=" + UserStatus.currentServiceId + ";destinfo=name=";
			     			}
			     	    	if (which == 1) {		// If we want to record
			     	    		addOpt += ";record=1";
			     	    	}
			     	    	if (destNumber != null) {

			     				HostCommHandler.requestTransferCall(destNumber, addOpt);
			     				
			     				// Dropping the busy mark makes the next attempt to any number
			     				// request progress checking again.
			     				SearchFragment.clearConnectFailed();

			     				MainActivity.backToMain();
			     	    	}
			     	    }
			     	});
			     	builder.setNegativeButton(R.string.option_cancel, new DialogInterface.OnClickListener() {
			     		@Override
			     		public void onClick(DialogInterface dialog, int which) {
			     		}
			     	});
			     	
		         	builder.show();

		    	}
		    	searchText.setText("");
			}
		
	};

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(
				R.layout.fragment_search, container, false);
		Log.i(TAG, "onCreateView");

	    // The clicked position is passed as index and later resolved through getContactInfo;
	    // onActivityResult goes by result code only, not by request code 500.
	    final ListView listView = (ListView) mainView.findViewById(R.id.listView1);
	    searchListAdapter = new SearchListAdapter();
		listView.setAdapter(searchListAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		      @Override
		      public void onItemClick(AdapterView<?> listView, View view, int listIndex, long id) {
		   		Log.i(TAG, "Clicked on item " + listIndex);

		   		// Open the detail view for the selected contact
		    		
		   		Intent intent = new Intent(getActivity(), SearchScrollActivity.class);
		   		intent.putExtra("index", listIndex);
		   		startActivityForResult(intent, 500);
			    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

		      }

		 });
		
		searchText = (EditText)mainView.findViewById(R.id.search_pattern);
		searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// The keyboard search action runs the same search as the button, but never the keypad dial
		// branch.
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) getActivity()
						    .getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					mainView.requestFocus();
		    		searchPattern = searchText.getText().toString();
					doReload("", searchPattern);
					searchText.setText("");
					return true;
				}
				return false;
			}
		});
		
		// Focus on the root view lets it receive the back key handled below.
		mainView.setFocusableInTouchMode(true);
		mainView.requestFocus();
		mainView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Key down and key up both come here; one press goes back once.
					if (event.getAction() == KeyEvent.ACTION_UP)
						MainActivity.backToMain();
					return true;
				}
				return false;
			}
		});
		
		searchButton = (Button)mainView.findViewById(R.id.button_do_search);
		if (searchButton != null)
			searchButton.setOnClickListener(onDoSearch);
		setHasOptionsMenu(true);
		// Taken from MainActivity's shared action bar; openSearchBar does nothing while it is
		// null.
		myActionBar = MainActivity.mainActionBar;
		
		updateHeader();
		return mainView;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate " + this);
		super.onCreate(savedInstanceState);
		thisFragment = this;
	}
	
	@Override
	public void onDestroy() {
		// Clear all view references.
		searchText = null;
		searchButton = null;
		mainView = null;
		thisFragment = null;
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		TrioCCApp.setActive(true);
		super.onResume();
	}


	void updateHeader() {
		MainActivity.selectActionTitles();
	}
	
	/**
	 * SEARCH_ACT_SEARCH reruns the search by the chosen field, SEARCH_ACT_DIAL requests the call
	 * with the options built in the detail view, and SEARCH_ACT_EMAIL opens a mail chooser
	 * addressed to the value; the transition reverses the slide used when the detail opened.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		if (resultCode == SEARCH_ACT_SEARCH) {
			searchField = data.getStringExtra("field");
			searchPattern = data.getStringExtra("value");
			// On the alt source the returned field is replaced, so a tap on room, title or
			// organization searches names with that value.
			if (searchSource == SOURCE_ALT)
				searchField = "stdname;tccmode=1";
			if (searchField != null && searchPattern != null) {
				doReload(searchField, searchPattern);
			}
		}
		if (resultCode == SEARCH_ACT_DIAL) {
    		if (!UserStatus.userInDuty()) {
    			MainActivity.showUserNotActive(getActivity());
    			return;
    		}

			// Numbers without a plus gain /as1 here, after the detail view has built the options.
			String destNumber = adjustPhoneNumber(data.getStringExtra("value"));
			String addOpt = data.getStringExtra("options");
			if (destNumber != null) {
				HostCommHandler.requestTransferCall(destNumber, addOpt);
				
				SearchFragment.clearConnectFailed();

				MainActivity.backToMain();
			}
		}
		if (resultCode == SEARCH_ACT_EMAIL) {
	          Intent email = new Intent(Intent.ACTION_SEND);
		      email.putExtra(Intent.EXTRA_EMAIL, new String[] {
		    		  data.getStringExtra("to")
		      });
	          email.setType("text/html");
	          startActivity(Intent.createChooser(email, "Send mail"));
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			Log.i(TAG, "Became visible");
				
			if (autoSearchFlag) {
				autoSearchFlag = false;
				autoOpenFlag = true;
    			doReload(searchField, searchPattern);
			}

		} else {
			Log.i(TAG, "Became invisible");
		}
		
	}


	public SearchFragment() {

	}
	
	/**
	 * Empties the shared list first, so earlier results are gone even when the user turns out not
	 * to be on duty. Company and alt sources ask the host; an empty field defaults to the
	 * standard-name lookup, and the third argument is empty for company and 1 for alt. Any other
	 * source reads the phone's contacts when permission is granted.
	 */
	public void doReload(String field, String pattern) {
		ContactInfo.dropAll();
		if (!UserStatus.userInDuty()) {
			MainActivity.showUserNotActive(getActivity());
			return;
		}
		if (searchSource == SOURCE_COMPANY) {
			// Marks the adapter as waiting until a reply or eof arrives through handleSearchInfo.
			searchListAdapter.fetchPending = true;
			if (field.length() == 0)
				field = "stdname;tccmode=1";
			HostCommHandler.requestCDLookup(field, pattern, "");
		} else if (searchSource == SOURCE_ALT) {
			searchListAdapter.fetchPending = true;
			if (field.length() == 0)
				field = "stdname;tccmode=1";
			HostCommHandler.requestCDLookup(field, pattern, "1");
		} else if (contactsAllowed())
			fetchLocalContacts(pattern);
		searchListAdapter.notifyDataSetChanged();
	}

	/** Whether the phone's contacts may be read; while they may not, asks the user again. */
	boolean contactsAllowed() {
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
				== PackageManager.PERMISSION_GRANTED)
			return true;
		ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.READ_CONTACTS }, 1);
		return false;
	}
	/**
	 * Finds contacts that have a phone number and whose display name matches the pattern, then
	 * reads each one's phone and email rows and passes ContactInfo.addContact a request string in
	 * the key=value form used for host lookups.
	 */
	public void fetchLocalContacts(String pattern)
	{
		// Run query
	    Uri uriContact = ContactsContract.Contacts.CONTENT_URI;       
	    Uri uriPhone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	    Uri uriEmail = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
	    ContentResolver cr = getActivity().getContentResolver();
	    Cursor cursor;
	    // Local search reads the pattern argument, as the host lookups do.
	    String selPattern = pattern.trim();
	    
 
	 // Push results to list adapter
	    String likeParm = selPattern + "%";
	    String  likePars[] = null;
	    
	    // With a space, the first word must start the name and the rest must start a later word:
	    // John Sm becomes John% Sm%, and only the first space is expanded, so Ann Marie Lee
	    // becomes Ann% Marie Lee%. Without a space the pattern may start the name or any later
	    // word: Jo tries Jo% and % Jo%.
	    int spcIndex = selPattern.indexOf(" ");
	    
	    if (spcIndex > 0) {
		    likeParm = selPattern.substring(0,spcIndex) + "% " + selPattern.substring(spcIndex + 1) + "%";
	    	likePars = new String[1];
	    	likePars[0] = likeParm;
		    cursor = cr.query(uriContact, null, ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? AND " +
		            ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0", likePars, null);
	    } else {
	    	likePars = new String[2];
	    	likePars[0] = likeParm;
	    	likePars[1] = "% " + selPattern + "%";
		    cursor = cr.query(uriContact, null, "((" + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?) OR (" +
		            ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?)) AND " +
		            ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0", likePars, null);
	    }

	    if ((cursor.getCount() > 0)) {
	        while (cursor.moveToNext()) {
	        	String contactId = cursor.getString(cursor.getColumnIndex( ContactsContract.Contacts._ID));
	        	String name = cursor.getString(cursor.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME));
	        	int dispSource = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_SOURCE));
	        	String theRequest = "fc=LOOKUPITEM;chrname=" + name;
	        	
	        	int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
	        	String phoneNumber = null;
	        	if (hasPhoneNumber > 0) {   
		        	// When a contact has several numbers, the loop keeps the last one read.
		        	Cursor phones = cr.query(uriPhone, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
		        	while (phones.moveToNext()) {
		        		phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)); 
		        	}
		        	if (phoneNumber != null)
		        		theRequest += ";phone=" + phoneNumber;
			    	phones.close();
	        	}
	        	String emailNumber = null;
	        	Cursor emails = cr.query(uriEmail, null,  ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
		        // As with phones, the last address read wins.
		        while (emails.moveToNext()) {
		        	emailNumber = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));      
		        }
		        // A display name taken from an e-mail address serves as the address
		        if (emailNumber == null && dispSource == ContactsContract.DisplayNameSources.EMAIL) {
		        	emailNumber = name;
		        }
		        if (emailNumber != null)
		        	theRequest += ";email=" + emailNumber;
		        emails.close();

		        Log.i(TAG, "Adding " + theRequest);
		        // Contacts whose display name is empty are skipped.
		        if (name.length() > 0)
		        	ContactInfo.addContact(theRequest);
	        }

	        searchListAdapter.notifyDataSetChanged();
	    }
	    cursor.close();

	}
	/**
	 * Each host reply is either one contact record or an eof marker. A record is added and the
	 * list refreshed. Eof clears the pending state and, after an auto search, opens the detail
	 * view on the first result; with no adapter yet, eof is dropped before any auto open.
	 */
	public static void handleSearchInfo(String handleData) {
		if (xtag.intOrDefault(handleData, "eof", 0) > 0) {
			Log.i(TAG, "Found EOF in agent list");
			if (searchListAdapter != null) {
				searchListAdapter.fetchPending = false;
				searchListAdapter.notifyDataSetChanged();
				Log.i(TAG, "Notify done");
			} else
				return;
    		// The flag is cleared before opening, so a later eof does not open the detail again.
    		if (autoOpenFlag && thisFragment != null) {		// Start detail view on first item in list
    			autoOpenFlag = false;
		   		Intent intent = new Intent(thisFragment.getActivity(), SearchScrollActivity.class);
		   		intent.putExtra("index", 0);
		   		thisFragment.startActivityForResult(intent, 500);
			    thisFragment.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    		}
		} else {
			ContactInfo.addContact(handleData);
			searchListAdapter.fetchPending = false;
			searchListAdapter.notifyDataSetChanged();
		}
	}
	
	

	public static ContactInfo getContactInfo(int listPosition) {
		return ContactInfo.getItemAtIndex(listPosition);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		Log.i(TAG, "onCreateOptionsMenu");

		// The alt menu is used when the alt browse info contains the marker GFO:; otherwise the
		// standard menu is used.
		if (UserStatus.altBrowseInfo.contains("GFO:"))
			inflater.inflate(R.menu.menu_alt_search, menu);
		else
			inflater.inflate(R.menu.menu_search, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each item switches searchSource and adapts the input: plain text without suggestions for
		// the searches, or a phone keypad with the keyboard forced open for dialing; updateHeader
		// then refreshes the titles.
		if (item.getItemId() == R.id.action_search_phone) {
			searchSource = SOURCE_PHONE;
			// Asks for contacts permission up front; the returned value is not needed here.
			contactsAllowed();
			searchText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			searchButton.setText(getString(R.string.PhLookup));
			updateHeader();
			return true;
		}
		if (item.getItemId() == R.id.action_search_company) {
			searchSource = SOURCE_COMPANY;
			searchText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			searchButton.setText(getString(R.string.PhLookup));
			updateHeader();
			return true;
		}
		if (item.getItemId() == R.id.action_search_alt) {
			searchSource = SOURCE_ALT;
			searchText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			searchButton.setText(getString(R.string.PhLookup));
			updateHeader();
			return true;
		}
		if (item.getItemId() == R.id.action_search_keypad) {
			searchSource = SOURCE_KEYPAD;
			searchText.setInputType(InputType.TYPE_CLASS_PHONE);
			searchText.setText("");
			searchText.setHint("");
			searchButton.setText(getString(R.string.Dial));
			searchText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getActivity()
				    .getSystemService(Service.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			updateHeader();
			return true;

		}
		
		return super.onOptionsItemSelected(item);

	}
	@Override
	public void onAttach(Activity activity) {		
		super.onAttach(activity);
	}
	
	/**
	 * Arms a company search for the next time the page becomes visible. A positive contactId
	 * searches the uid field, so 42 gives field uid and pattern 42; zero or less searches by name,
	 * and the empty field makes doReload use the standard-name lookup.
	 */
	public static void prepareAutoSearch(String searchName, int contactId) {
		if (contactId > 0) {
			searchField = "uid";
			searchPattern = contactId + "";
		}
		else {
			searchField = "";
			searchPattern = searchName;
		}
		searchSource = SOURCE_COMPANY;
		autoSearchFlag = true;
	}
	
	/**
	 * The phone title is the fallback and serves SOURCE_PHONE.
	 */
	public static String getTitle() {
		if (searchSource == SOURCE_COMPANY)
			return MainActivity.mainContext.getString(R.string.search_company);
		else if (searchSource == SOURCE_KEYPAD)
			return MainActivity.mainContext.getString(R.string.search_keypad);
		else if (searchSource == SOURCE_ALT)
			return MainActivity.mainContext.getString(R.string.search_alt);
		else
			return MainActivity.mainContext.getString(R.string.search_phone);
	}
	
	/**
	 * Returns empty text instead of null before any search has set the pattern.
	 */
	public static String getSearchPattern() {
		if (searchPattern != null)
			return searchPattern;
		return "";
	}
	public static String getSearchField() {
		if (searchField != null)
			return searchField;
		return "";
	}
	/**
	 * Empty input is returned unchanged.
	 */
	public static String adjustPhoneNumber(String destNumber) {
		if (destNumber.length() > 0 && destNumber.indexOf("+") < 0) {
			destNumber += "/as1";
		}
		return destNumber;
	}
	/**
	 * Both sides pass through stripASpace, the same step setConnectFailed applies, so they are
	 * compared in the same form.
	 */
	public static Boolean checkConnectWasBusy(String destNumber) {
		if (lastBusyNumber == null) {
			return false;
		}
		return CaseInfo.stripASpace(destNumber).equals(lastBusyNumber);
	}
	/**
	 * Remembers a failed destination after stripASpace and with every ext: removed, together with
	 * the progress value reported.
	 */
	public static void setConnectFailed(String destNumber, int progressVector) {
		lastBusyNumber = CaseInfo.stripASpace(destNumber);
		lastBusyNumber = lastBusyNumber.replace("ext:", "");
		lastProgressFail = progressVector;
	}
	/**
	 * With no busy number stored, checkConnectWasBusy is false for every number.
	 */
	public static void clearConnectFailed() {
		lastBusyNumber = null;
		lastProgressFail = 0;
	}
	/**
	 * All three callbacks are empty, so attaching this watcher leaves text input unchanged.
	 */
	private class SearchWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
	}
	/**
	 * Puts the search_bar layout into the action bar, then fills the fragment's text box with tag
	 * and focuses it; nothing happens without an action bar.
	 */
	private void openSearchBar(String tag) {
		if (myActionBar == null) {
			return;
		}
		myActionBar.setDisplayShowCustomEnabled(true);
		myActionBar.setCustomView(R.layout.search_bar);
		
		searchText.addTextChangedListener(new SearchWatcher());
		searchText.setText(tag);
		searchText.requestFocus();
	}

}
