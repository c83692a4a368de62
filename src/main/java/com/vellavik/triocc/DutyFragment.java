/*
 * Drives the agent's duty screen: connection status, role spinner, a logoff/pause/ready segmented
 * control, supervisor and absence sections, and auto-connect and PQ switches. onCreateView wires
 * the views and listeners and then registers the fragment with UserStatus. UserStatus calls
 * onStatusUpdates, which is also called when the fragment becomes visible; it rebuilds the spinner
 * when hasNewRoles is set and then lets updateItems redraw every control from HostCommHandler and
 * UserStatus state. User actions on the controls become HostCommHandler requests. The static
 * fields progSelect, oldSegChecked and showSuper carry state between the redraw code, the
 * listeners and later views. Sub-screens report back through onActivityResult.
 */
package com.vellavik.triocc;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment that selects user state (ready, logged on and personal absence reason)
 */
public class DutyFragment extends Fragment implements UserStatus.UpdateListener {	

	private static String TAG = "DutyFragment";
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult logs the code but does not
	 * branch on it.
	 */
	public static final int DUTY_FUNCTION_ABSENCE = 500;
	public static final int DUTY_FUNCTION_SUPER = 501;
	public static final int DUTY_FUNCTION_PRIVACY = 502;

	/**
	 * Static, so a newly created view takes its supervisor-section visibility from the last
	 * updateItems run.
	 */
	static boolean showSuper;
	/**
	 * Set to true by updateItems just before each programmatic check of the segmented group;
	 * SegmentChangeListener reads it and clears it.
	 */
	static boolean progSelect;
	/**
	 * Static so setHasNewRoles can flag new roles without an instance; onStatusUpdates consumes
	 * it.
	 */
	static boolean hasNewRoles;
	/**
	 * Id of the last checked segment, or -1 before any; SegmentChangeListener sends a request only
	 * when the new id differs from it.
	 */
	static int oldSegChecked = -1;
	
	/**
	 * True once populateSpinner has set an adapter; after that a null list leaves the items as
	 * they are. onDestroy resets it.
	 */
	boolean spinnerOK;
	
	/**
	 * Whether the auto-connect switch is on by the user's choice or saved setting; only then does
	 * switching it off send a detach.
	 */
	boolean userWantsConnect = false;
	
	// subviews
	View mainView, roleView, connectView, superView, absenceView;
	
	
	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public DutyFragment() {
    }

    /**
     * Needs MainActivity.mainContext to be set, because the section titles are read through it.
     * The fragment registers for status updates only at the end, after every listener is in place.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_duty, container, false);
        mainView = rootView;
        
        Log.i(TAG, "onCreateView");
        
        // Hookup the 4 sections
        connectView = mainView.findViewById(R.id.ConnectView);
        superView = mainView.findViewById(R.id.SupervisorView);
        roleView = mainView.findViewById(R.id.RoleView);
        absenceView = mainView.findViewById(R.id.AbsenceView);
        
        // Connect view
        ((TextView) connectView.findViewById(R.id.eventDescription)).setText(MainActivity.mainContext.getString(R.string.AcConnTitle).toUpperCase());
        ((TextView) connectView.findViewById(R.id.picComment)).setText("");
        connectView.findViewById(R.id.NextButton).setVisibility(View.INVISIBLE);
        ((ImageView) connectView.findViewById(R.id.FriendButton)).setImageDrawable(getResources().getDrawable(R.drawable.connection));
        connectView.findViewById(R.id.NextButton).setVisibility(View.INVISIBLE);
        
        // Role view
        ((ImageView) roleView.findViewById(R.id.FriendButton)).setImageDrawable(getResources().getDrawable(R.drawable.operator));
        
        // Super Eye
        ((TextView) superView.findViewById(R.id.eventDescription)).setText(MainActivity.mainContext.getString(R.string.AcSuperTitle).toUpperCase());
        ((ImageView) superView.findViewById(R.id.FriendButton)).setImageDrawable(getResources().getDrawable(R.drawable.eye));
        // The same variable is reused for the absence button below; findViewById returns null if
        // the section's layout has no NextButton.
        Button button = (Button) superView.findViewById(R.id.NextButton);
        if(button!= null) 
        	button.setOnClickListener(onNextSuper);
        
        // This is only the initial state; updateItems recomputes showSuper and the visibility on
        // each update.
        if(showSuper)
        	superView.setVisibility(View.VISIBLE);
        else
        	superView.setVisibility(View.GONE);
        
        // Absence
        ((TextView) absenceView.findViewById(R.id.eventDescription)).setText(MainActivity.mainContext.getString(R.string.AcAbsenceTitle).toUpperCase());
        ((TextView) absenceView.findViewById(R.id.picComment)).setText("");
        ((ImageView) absenceView.findViewById(R.id.FriendButton)).setImageDrawable(getResources().getDrawable(R.drawable.absence));
        button = (Button) absenceView.findViewById(R.id.NextButton);
        if(button!= null) 
        	button.setOnClickListener(onNextAbsence);
        
        // Role 
        ((TextView) roleView.findViewById(R.id.eventDescription)).setText(MainActivity.mainContext.getString(R.string.Role).toUpperCase());
        ((TextView) roleView.findViewById(R.id.picComment)).setText("");
        ((Button) roleView.findViewById(R.id.NextButton)).setVisibility(View.INVISIBLE);
        
        
        // Add listener for spinner
        Spinner spinner = (Spinner) mainView.findViewById(R.id.spinner1);
        
        spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
        // populateSpinner looks the spinner up through the activity, so it returns early if the
        // view is not attached yet; otherwise it installs a one-item "---" adapter.
        populateSpinner(null); // First populate it with empty string (this also sets up the adapter)
        
        // Add listener for segmented control
        SegmentedGroup segmentedGroup = (SegmentedGroup) mainView.findViewById(R.id.segmented1);
        
        // The check uses the localised string length: a 14-character word gets weight 2.0, while
        // exactly 13 characters keeps the layout weight.
        if(getString(R.string.AcStateLogoff).length() > 13)  // If long word for LOGOFF, make button broader
        {
        	Button logoffButton = (Button) segmentedGroup.findViewById(R.id.button_logoff);
        	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) logoffButton.getLayoutParams();
        	params.weight = 2.0f;
        	logoffButton.setLayoutParams(params);
        }
        	
        segmentedGroup.setOnCheckedChangeListener(new SegmentChangeListener());
        
        // Enable auto-connect?
        Switch aSwitch = (Switch) mainView.findViewById(R.id.switch1);
        // setChecked runs before the listener is attached, so restoring the saved state sends no
        // request.
        aSwitch.setChecked(UserSettings.autoConnect);
        userWantsConnect = UserSettings.autoConnect;
        OnCheckedChangeListener listener = new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                	// Switching on asks the comm handler to hold a persistent connection.
                	HostCommHandler.setPersistantConnection(true);
                	userWantsConnect = true;
                } else {
                	// Only a switch-off of a connection the user chose (switched on, or saved on)
                	// sends a detach.
                	// updateItems() clears userWantsConnect before re-checking the switch, so a
                	// host-side disconnect does not trigger a second detach.
                	if (userWantsConnect)  // User toggled switch = ok to send back disc
                		HostCommHandler.requestDetach();	// Force a disconnect
                	// Switching off also clears login confirmation and invalidates the agent and
                	// history lists, so they are rebuilt after the next login.
                	userWantsConnect = false; // Force not logged in
                	HostCommHandler.setLoginConfirmed(false);
                	AgentFragment.invalidateList();
                	HistoryFragment.invalidateList();
                }
                // The setting is saved for both directions.
                UserSettings.setAutoConnect(isChecked);
            }
        };
        aSwitch.setOnCheckedChangeListener(listener);
        
        // PQ state switch
        Switch aSwitch2 = (Switch) mainView.findViewById(R.id.switchPQ);
        // The switch is set before its listener is attached, so no PQ request goes out here.
        aSwitch2.setChecked(UserStatus.pqState == 1);
        OnCheckedChangeListener listener2 = new OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		// Comparing with remotePQState, and updating it at once, means a setChecked to the
        		// state already recorded sends nothing, and a repeated toggle does not resend.
        		if(isChecked && UserStatus.remotePQState == 0)
        		{
        			HostCommHandler.requestUserPQState(1);
        			UserStatus.remotePQState = 1;
        		}
        		else  if(!isChecked && UserStatus.remotePQState == 1)
        		{
        			HostCommHandler.requestUserPQState(0);
        			UserStatus.remotePQState = 0;
        		}
        	}
        };
        aSwitch2.setOnCheckedChangeListener(listener2);
        
        // Listen to BACK presses
        rootView.setFocusableInTouchMode(true);
        // The root view must be focusable and focused, or its key listener never receives BACK.
        rootView.requestFocus();
    	rootView.setOnKeyListener(new OnKeyListener() {
    	    @Override
    	    public boolean onKey(View view, int keyCode, KeyEvent event) {
    	        if( keyCode == KeyEvent.KEYCODE_BACK  ) 
    	        {
    	        	// Key down and key up both come here; one press goes back once.
    	        	if (event.getAction() == KeyEvent.ACTION_UP)
    	        		MainActivity.backToMain();
    	        	// Both key-down and key-up are consumed, so the activity's default back
    	        	// handling does not run as well.
    	        	return true;
    	        } else {
    	            return false;
    	        }
    	    }
    	 });
    	
    	// Without this the fragment's onCreateOptionsMenu is not called.
    	setHasOptionsMenu(true);
    	
    	// Hookup status update to us
    	UserStatus.setDutyUpdater(this);
    	
        return rootView;
    }
    
    /**
     * Opens the supervisor screen with a slide-left transition; the result comes back through
     * onActivityResult.
     */
    OnClickListener onNextSuper = new OnClickListener() {
        @Override public void onClick(View v) {
        	Intent intent = new Intent(getActivity(), SupervisorActivity.class);
			startActivityForResult(intent, DUTY_FUNCTION_SUPER);
			
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			MainActivity.clickFeedback();
        }
    };
    
    /**
     * Opens the absence screen the same way; its result carries the "state" extra read in
     * onActivityResult.
     */
    OnClickListener onNextAbsence = new OnClickListener() {
        @Override public void onClick(View v) {
        	Intent intent = new Intent(getActivity(), AbsenceActivity.class);
			startActivityForResult(intent, DUTY_FUNCTION_ABSENCE);
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			MainActivity.clickFeedback();
        }
    };
    
    // No action atm ...
    OnClickListener onRoleClick = new OnClickListener() {
    	
        @Override public void onClick(View v) 
        { 
        }
    };
    
    @Override
    public void onDestroy() {
    	// Resetting spinnerOK lets the next view get a fresh placeholder adapter, and
    	// unregistering stops status updates from reaching this fragment.
    	spinnerOK = false;
    	Log.i(TAG, "onDestroy");
    	UserStatus.removeDutyUpdater(this);
    	super.onDestroy();
    }
    
    /* A sub-screen is finished - handle new information (if any is returned) */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    
    	// The reverse slide pairs with the slide-in used when the sub-screen was opened.
    	getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    	
    	Log.i(TAG, "RequestCode = " + requestCode + ", ResultCode = " + resultCode);
    	
    	// Data is null when a sub-screen ends without setting a result intent, for example on
    	// back. Any returned intent, from any of the three screens, is sent as an absence request
    	// with its "state" extra.
    	if(data != null)
    	{
    		String state = data.getStringExtra("state");
    		Log.i(TAG, "state = " + state);
    		HostCommHandler.requestAbsence(state);
    	}
    }
    
    
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	// Inflate the menu; this adds items to the action bar if it is present.
    	inflater.inflate(R.menu.duty, menu);
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) 
        {
        	case R.id.action_privacy:
        		
        		// No parameters needed atm
        		Intent intent = new Intent(getActivity(), PrivacyActivity.class);
    			startActivityForResult(intent, DUTY_FUNCTION_PRIVACY);
    			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    			MainActivity.clickFeedback();    
    			
        		return true;
        		
        	case R.id.action_log_snapshot:
        		// The toast is shown before the snapshot is made.
        		Toast.makeText(getActivity(), "Made log snapshot",Toast.LENGTH_SHORT).show();
        		SrvLog.makeLogSnapshot();
        		
        		return true;
        		
        	case R.id.action_send_log:
        		// The send action starts only if SrvLog reports logs not yet sent.
        		if(SrvLog.unsentLogs() == true)
        		{
        			Toast.makeText(getActivity(), "Will send log to server",Toast.LENGTH_SHORT).show();
        			SrvLog.startLogSendAction();
        		} else {
        			Toast.makeText(getActivity(), "Nothing to send",Toast.LENGTH_SHORT).show();
        		}
        		return true;
        		
        	default:
        		// Other items go to the superclass, which returns false for unhandled items.
        		return super.onOptionsItemSelected(item);
        }
    }
    
    /* Get the roles and populate role list */
    public void populateSpinner(List<String> list)
    {
    	List<String> myList;
    	// Looked up through the activity, so this returns early while the fragment's view is not
    	// attached.
    	Spinner sp = (Spinner) getActivity().findViewById(R.id.spinner1);
    	
    	if(sp == null)
    		return;
    	
    	/* Only show the spinner when connected and a role is selected */
    	if(HostCommHandler.getConnectState() >= 3 && UserStatus.currentRole >= 0)
    	{
    		sp.setVisibility(View.VISIBLE);
    	} else {
    		sp.setVisibility(View.INVISIBLE);
    	}
    	
    	// A null list only refreshes visibility once an adapter exists.
    	if(list == null && spinnerOK == true)
    		return; // Ignore update, we already have at least one item rendered
    	
    	if(list == null)
    	{
    		myList = new ArrayList<String>();
            myList.add("---");  // Dummy text
            Log.i(TAG, "Added empty item");
    	} else {
    		myList = list;
    	}
    	
    	// Selecting the current role's index fires onItemSelected, but the id at that index equals
    	// currentRole, so no role request is sent.
    	spinnerOK = true;
    	ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(MainActivity.mainContext, R.layout.spinner_item, myList);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        sp.setAdapter(dataAdapter);
        
        // If we actually have selected something
        if(UserStatus.currentRole >= 0)
        	sp.setSelection(RoleInfo.getIndexForRoleId(UserStatus.currentRole));
    }
    
    /**
     * Sends a role change only once a role is set and the picked index maps to another role. For
     * example, with currentRole 7 at index 2, picking index 0 that maps to role 4 sends
     * requestUserRole(4); with no role set, picking the "---" placeholder sends nothing.
     */
    public class CustomOnItemSelectedListener implements OnItemSelectedListener {
  
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    	if(UserStatus.currentRole >= 0)
    	{
    		int cRole = RoleInfo.getRoleIdAtIndex(pos);
    		if(cRole != UserStatus.currentRole )
    		{
    			Log.i(TAG, "Selecting item " + pos);
    			HostCommHandler.requestUserRole(cRole);
    		}
    	}
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
    }
    
    /**
     * Maps the checked button to requestUserServState(logon, ready) pairs: logoff is (0, 0), pause
     * is (1, 0) and ready is (1, 1). The state guards make a programmatic check that matches the
     * current state send nothing. For example, with readyState 1, updateItems checks ready, and
     * the ready case needs readyState 0.
     */
    public class SegmentChangeListener implements RadioGroup.OnCheckedChangeListener
    {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
			// User selections will be used to force the duty
			boolean prog = progSelect;
			progSelect = false;
			
			/* If we do have a role selected, then allow these changes */
			if(UserStatus.currentRole >= 0 && checkedId != oldSegChecked)
			{
				switch(checkedId)
				{
				case R.id.button_logoff: // Logoff
					// Logoff is sent only while logged on.
					if(UserStatus.logonState > 0)
						HostCommHandler.requestUserServState(0, 0); // Log out agent
					break;
				case R.id.button_pause: // Paused
					// Pause is allowed from ready or from logged off, but not when already paused.
					if(UserStatus.readyState == 1 || UserStatus.logonState == 0) // If we come from ready or logoff-state these are ok
						HostCommHandler.requestUserServState(1, 0); // Stay logged on, but turn off ready (= pause)
					break;
				case R.id.button_ready: // Ready
					if(UserStatus.readyState == 0) // If we're not ready
						HostCommHandler.requestUserServState(1, 1); // Stay logged on and turn on ready
					break;
				}
			}
			
			// The id is recorded even when no request is sent or no role is set, so re-checking
			// the same button later is ignored.
			oldSegChecked  = checkedId;
		}
    }

    @Override
    public void onResume() {
      Log.i(TAG, "onResume"); 
      // The app is marked active before the superclass resume; then the connection is checked
      // again.
      TrioCCApp.setActive(true);
      super.onResume();
      
      /* Recheck the connection */
      HostCommHandler.restartIfStuck();
    }
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	/**
	 * Called by pagers when the page is shown. Forcing hasNewRoles rebuilds the spinner and
	 * redraws everything at once, instead of waiting for the next status change.
	 */
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    
	    if (isVisibleToUser) {
	    	hasNewRoles = true;
	    	onStatusUpdates(); // Initial setup (otherwise we wait for a change to happen)
        }
	}
	
	/* Called by update chain */
	public void onStatusUpdates()
	{
		if(hasNewRoles)
		{
			ArrayList<String> nameList = RoleInfo.getNameList();
			Log.i(TAG, "Role names: " + nameList);
			// The flag is cleared before populating, so only a later setHasNewRoles causes another
			// rebuild.
			hasNewRoles = false; // To prevent constant re-render of items anew
			populateSpinner(nameList); // Init render of the items
		}
		// The continuously changing items are redrawn on every call, whether or not the roles
		// changed.
		updateItems();
	}
	
	static public void setHasNewRoles()
	{
		hasNewRoles = true;
	}
	
	/* The items that actually has to be updated contionously */
	void updateItems()
	{
		// Views are found through getActivity(), so this needs the fragment to be attached.
		Switch aSwitch = (Switch) getActivity().findViewById(R.id.switch1);
		
		if(HostCommHandler.persistantConnection == false)
		{
			userWantsConnect = false;
		} // User left by disconnect ...
		
		aSwitch.setChecked(HostCommHandler.persistantConnection);
		
		Switch aSwitch2 = (Switch) getActivity().findViewById(R.id.switchPQ);
		// This setChecked can fire the PQ listener, which sends a request only if the new value
		// differs from remotePQState.
		aSwitch2.setChecked(UserStatus.pqState == 1);
		
		ImageView badgeView;
		badgeView = (ImageView) mainView.findViewById(R.id.badgeView);
		
		/* Connection state is global */
        if(connectView != null)
        {
         	TextView textView = (TextView) connectView.findViewById(R.id.picComment);
         	String connState = MainActivity.mainContext.getString(R.string.AcCommDisc);
         	// Connect states 1, 2 and 3 map to connecting, authenticating and connected; any other
         	// value shows the disconnected text.
         	if(HostCommHandler.getConnectState() == 1)
         		connState = MainActivity.mainContext.getString(R.string.AcCommConnecting); 
         	if(HostCommHandler.getConnectState() == 2)
         		connState = MainActivity.mainContext.getString(R.string.AcAuthenticating);
         	if(HostCommHandler.getConnectState() == 3)
         		connState = MainActivity.mainContext.getString(R.string.AcCommConnected);
         	textView.setText(connState);
        }
        
        /* Display the logged on status (paused,loggedon, ready) */
        SegmentedGroup segmentedGroup = (SegmentedGroup) getActivity().findViewById(R.id.segmented1);
        
        // Same rule as the spinner: the control shows only when connected with a role.
        if(HostCommHandler.getConnectState() >= 3 && UserStatus.currentRole >= 0)
        {
        	segmentedGroup.setVisibility(View.VISIBLE); 
        } else {
        	segmentedGroup.setVisibility(View.INVISIBLE);
        }
        
        // Update segmented group (indicating what the agent is doing)
        if(UserStatus.readyState > 0) // We are on
        {
        	progSelect = true;
        	segmentedGroup.check(R.id.button_ready);
        	
        } // or we are logged on
        else if(UserStatus.logonState > 0)
        {
        	progSelect = true;
        	segmentedGroup.check(R.id.button_pause);
        } else { // We're "offline" logged out
        	 progSelect = true;
        	 segmentedGroup.check(R.id.button_logoff);
        }
        
        // The supervisor section needs both a connection and supervisor permission.
        if(HostCommHandler.getConnectState() >= 3 && UserStatus.superAllowed == true)
        	showSuper = true;
        else
        	showSuper = false;
        
        if(showSuper == true)
        {
        	TextView textView = (TextView) superView.findViewById(R.id.picComment);
        	String superState = MainActivity.mainContext.getString(R.string.SUP_Inctive);
        	if(UserStatus.superActive == true)
        		superState = MainActivity.mainContext.getString(R.string.SUP_Active);
        	textView.setText(superState);
        	
        	 superView.setVisibility(View.VISIBLE);
        }
        else
        {
        	 superView.setVisibility(View.GONE);
        }
        
        AbsenceState aState = UserStatus.absenceState;
        TextView textView = (TextView) mainView.findViewById(R.id.absenceInfo);
        // No absence state shows "---" and clears the badge image.
        if(aState == null)
        {
        	textView.setText("---");
        	badgeView.setImageURI(null);
        } else {
        	textView.setText(aState.toDisplayFormat(AbsenceState.FORMAT_SHORT, AbsenceState.FORMAT_RELATIVE));
        	
        	if(aState.absenceCode >= 0)
        	{
	        	String iconName = AbsenceInfo.getIconNameForCode(aState.absenceCode);
	        	badgeView.setImageURI(Uri.parse("android.resource://"+ MainActivity.getMainPackageName() + "/raw/"+iconName));
        	}
        	else // If we're not in absence - just put up the ready-badge
        	{
        		badgeView.setImageURI(Uri.parse("android.resource://"+ MainActivity.getMainPackageName() + "/raw/state_badge_ready"));
        	}
        }
	}
}
