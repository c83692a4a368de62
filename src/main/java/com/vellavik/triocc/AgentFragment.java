/*
 * Shows one list whose content follows the static display mode in QueueStateItem.mainDispType:
 * services (queues), agents, or the staffing of one service. Three buttons, the options menu and
 * outside calls change the mode or its filter and sort fields. Each change then refreshes the
 * titles, the buttons and the menu, and calls doReload, which asks the host for data. Host replies
 * reach the static handlers, which refresh the list through the static adapter. A 100 ms timer,
 * running from onCreateView until onDestroy, sends a new queue request once scrolling has stopped.
 */
package com.vellavik.triocc;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.Timer;
import java.util.TimerTask;

public class AgentFragment extends Fragment
{
	/**
	 * Null until onCreateView runs; setUserVisibleHint checks it to see whether this instance has
	 * its views.
	 */
	ListView lv;
	
	static AgentFragment theOne;				// The currently shown instance, used by the static helpers
	/**
	 * Static so that static host-traffic handlers such as handleAgentInfo and updateView can
	 * refresh the list. Each onCreateView replaces it.
	 */
	static AgentListAdapter agentListAdapter;

	static String TAG = "AgentFragment";

	Button servButton;
	Button agentButton;
	Button staffButton;
	
	Timer timer;
	MyTimerTask myTimerTask;
	
	/**
	 * Countdown in timer ticks. The scroll listener sets it to 2, and each 100 ms tick lowers it
	 * by one; the tick that reaches 0 sends the queue request.
	 */
	int scrollDetected;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.fragment_agent, container, false);
		
		lv = (ListView) rootView.findViewById(R.id.listView1);
		agentListAdapter = new AgentListAdapter();
		lv.setAdapter(agentListAdapter);
		lv.setOnScrollListener(onScroll);

    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				// Row clicks do nothing unless the user has superAllowed.
				if (UserStatus.superAllowed == false)
					return;
				if (QueueStateItem.mainDispType == QueueStateItem.DM_QUEUES)
				{
    				// The row's tag must be an Integer holding the service id; unboxing a null tag
    				// would throw.
    				int svc = (Integer) view.getTag();
					Log.i(TAG,"Click on service - "+svc);
					// tuneInService is stored even for ids of 0 or less. doReload uses it to
					// choose the service in staffing mode.
					QueueStateItem.tuneInService = svc;
					
					if (svc > 0)
					{
						Intent intent = new Intent (getActivity(), QueueDetailsActivity.class);
						intent.putExtra("service", svc);
						// When the child screen returns, onActivityResult refreshes the menu,
						// titles and buttons whatever the request code.
						startActivityForResult(intent, 500);
						getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
					}
				}
				// Agent clicks also need superActive.
				if (UserStatus.superActive == false)
					return;
				if ((QueueStateItem.mainDispType == QueueStateItem.DM_AGENTS) || (QueueStateItem.mainDispType == QueueStateItem.DM_SRVAGENTS))
				{
    				int agentId = (Integer) view.getTag();
					Log.i(TAG,"Click on agent - "+agentId);
					
					if (agentId > 0)
					{
						// The agent info request goes to the host before the role screen starts.
						HostCommHandler.requestGetOtherAgInfo(agentId);
						Intent intent = new Intent (getActivity(), AgRoleActivity.class);
						intent.putExtra("agent", agentId);
						startActivityForResult(intent, 500);
						getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
					}
				}
			}

    	});		
		
		// Support the hardware back button
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					// Consuming the key keeps the activity from also handling back. Key down and
					// key up both come here; one press goes back once.
					if (event.getAction() == KeyEvent.ACTION_UP)
						MainActivity.backToMain();
		            return true;
		        }
		        else
		        	return false;
		    }
		});		
		
		servButton = (Button)rootView.findViewById(R.id.servButton);
		servButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				switchToMode (QueueStateItem.DM_QUEUES);
			}
		});
		
		agentButton = (Button)rootView.findViewById(R.id.agentButton);
		agentButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				switchToMode (QueueStateItem.DM_AGENTS);
			}
		});

		staffButton = (Button)rootView.findViewById(R.id.staffButton);
		staffButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				switchToMode (QueueStateItem.DM_SRVAGENTS);
			}
		});

		
		// Set before setDispButtons and doReload so that static helpers reaching theOne find a
		// fragment whose views exist.
		theOne = this;

		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
		
		// hide or show the needed buttons
		setDispButtons ();

		scrollDetected = 0;
		
		// Prepare the timer that will allow lagged scrolling
		if (timer == null)
		{
			timer = new Timer();
			myTimerTask = new MyTimerTask();
			// The first tick comes after 100 ms, then one every 100 ms, on the Timer's own thread;
			// MyTimerTask moves the work onto the UI thread.
			timer.schedule(myTimerTask, 100L, 100L);
			SrvLog.i(TAG,"Starting timer");
		}
		
		// Needs agentListAdapter, which is created above.
		doReload();
		return rootView;
	}
	
	@Override
	public void onDestroy ()
	{
		SrvLog.i(TAG,"onDestroy "+this);
		theOne = null;
		if (timer != null)
		{
			// Cancelling stops any further ticks; fields are nulled so a new onCreateView would
			// start a fresh timer.
			timer.cancel();		// sub-thread is freed at first opportunity
			timer = null;
			myTimerTask = null;
			
		}
		super.onDestroy();
	}
	
	/**
	 * Agent modes rebuild the agent display list from cached data before the reload. A mode not
	 * among the three leaves mainDispType as it is but still refreshes everything.
	 * invalidateOptionsMenu makes onCreateOptionsMenu inflate the menu for the new mode.
	 */
	public void switchToMode (int mode)
	{
		if (mode == QueueStateItem.DM_QUEUES)
			QueueStateItem.mainDispType = QueueStateItem.DM_QUEUES;
		if (mode == QueueStateItem.DM_AGENTS)
		{
			QueueStateItem.mainDispType = QueueStateItem.DM_AGENTS;
			AgStateItem.rebuildDisplayList();
		}
		if (mode == QueueStateItem.DM_SRVAGENTS)
		{
			QueueStateItem.mainDispType = QueueStateItem.DM_SRVAGENTS;
			AgStateItem.rebuildDisplayList();
		}
		MainActivity.selectActionTitles();
		setDispButtons ();
		getActivity().invalidateOptionsMenu();
		doReload();
	}
	
	/**
	 * With no service status, only the agent button stays visible and the mode is forced to
	 * agents. The current mode's button is shown in bold; a mode outside the three leaves every
	 * typeface unchanged.
	 */
	public void setDispButtons ()
	{
		if (UserStatus.hasServiceStatus())
		{
			if (UserStatus.superAllowed)
				staffButton.setVisibility(View.VISIBLE);
			else
				staffButton.setVisibility(View.GONE);
			servButton.setVisibility(View.VISIBLE);
		}
		else
		{
			QueueStateItem.mainDispType = QueueStateItem.DM_AGENTS;
			staffButton.setVisibility(View.GONE);
			servButton.setVisibility(View.GONE);
		}
		if (QueueStateItem.mainDispType == QueueStateItem.DM_QUEUES)
		{
			servButton.setTypeface(null, Typeface.BOLD);
			agentButton.setTypeface(null, Typeface.NORMAL);
			staffButton.setTypeface(null, Typeface.NORMAL);
		}
		if (QueueStateItem.mainDispType == QueueStateItem.DM_AGENTS)
		{
			servButton.setTypeface(null, Typeface.NORMAL);
			agentButton.setTypeface(null, Typeface.BOLD);
			staffButton.setTypeface(null, Typeface.NORMAL);
		}
		if (QueueStateItem.mainDispType == QueueStateItem.DM_SRVAGENTS)
		{
			servButton.setTypeface(null, Typeface.NORMAL);
			agentButton.setTypeface(null, Typeface.NORMAL);
			staffButton.setTypeface(null, Typeface.BOLD);
		}
	}
	
	// Show the option menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	    // The menu resource depends on the mode and, for queues, on superAllowed. Check marks
	    // mirror the current static filter and sort fields, so they stay correct after each
	    // invalidateOptionsMenu.
	    super.onCreateOptionsMenu(menu, inflater);
	    if (QueueStateItem.mainDispType == QueueStateItem.DM_QUEUES)
	    {
	    	if (UserStatus.superAllowed)
	    	{
	    		inflater.inflate(R.menu.menu_queues, menu);
	    		
	    		//  Set currently selected filter
	    		MenuItem item;
	    		// These findItem results are not null-checked, so each id must exist in the
	    		// inflated menu resource.
	    		item = menu.findItem(R.id.action_show_all_services);
	    		item.setChecked(QueueStateItem.queueDispFilter==QueueStateItem.DM_QUEUES_ALL);
	    		item = menu.findItem(R.id.action_show_watched);
	    		item.setChecked(QueueStateItem.queueDispFilter==QueueStateItem.DM_QUEUES_WATCHED);
	    		item = menu.findItem(R.id.action_show_alarm);
	    		item.setChecked(QueueStateItem.queueDispFilter==QueueStateItem.DM_QUEUES_ALARM);
	    	}
	    	else
	    	{
	    		inflater.inflate(R.menu.menu_queues_nosup, menu);
	    	}
	    	MenuItem item;
	    	item = menu.findItem(R.id.action_alarm_first);
	    	item.setChecked(QueueStateItem.queueSortOrder==QueueStateItem.DM_QUEUESORT_ALARM);
	    	item = menu.findItem(R.id.action_alphabetic);
	    	item.setChecked(QueueStateItem.queueSortOrder==QueueStateItem.DM_QUEUESORT_ALFA);
	    	
	    }
	    else
	    if (QueueStateItem.mainDispType == QueueStateItem.DM_SRVAGENTS)
	    {
	    	inflater.inflate(R.menu.menu_srvagents, menu);
	    	
    		MenuItem item;
    		item = menu.findItem(R.id.action_inact_act);
    		item.setChecked(QueueStateItem.srvAgSortOrder==QueueStateItem.DM_SRVAGENTS_INACTIVE);
    		item = menu.findItem(R.id.action_act_inact);
    		item.setChecked(QueueStateItem.srvAgSortOrder==QueueStateItem.DM_SRVAGENTS_ACTIVE);
	    	item = menu.findItem(R.id.action_ag_alphabetic);
	    	item.setChecked(QueueStateItem.srvAgSortOrder==QueueStateItem.DM_SRVAGENTS_ALPHA);
	    }
	   else
	    {
	    	inflater.inflate(R.menu.menu_agents, menu);
	    	
    		MenuItem item;
    		item = menu.findItem(R.id.action_show_all);
    		item.setChecked(QueueStateItem.agSortOrder==QueueStateItem.DM_AGENTS_ALL);
    		item = menu.findItem(R.id.action_show_loggedon);
    		item.setChecked(QueueStateItem.agSortOrder==QueueStateItem.DM_AGENTS_LOGON);
    		item = menu.findItem(R.id.action_show_ready);
    		item.setChecked(QueueStateItem.agSortOrder==QueueStateItem.DM_AGENTS_READY);
	    }
	    
	    MenuItem theItem;
	    theItem = menu.findItem(R.id.action_show_title);
	    // Title items may be missing from some menu resources, so each lookup is checked for null.
	    if (theItem != null)
	    {
	    	theItem.setTitle(Html.fromHtml("<b>"+MainActivity.mainContext.getString(R.string.ST_TitleView)+"</b>"));
	    }
	    theItem = menu.findItem(R.id.action_sort_title);
	    if (theItem != null)
	    {
	    	theItem.setTitle(Html.fromHtml("<b>"+MainActivity.mainContext.getString(R.string.ST_TitleSort)+"</b>"));
	    }
	    // The group chooser item is shown only when agent groups are supported, and hidden
	    // otherwise.
	    if (UserStatus.hasAgGroupSupport())
	    {
	    	theItem = menu.findItem(R.id.action_select_group);
	    	if (theItem != null)
	    	{
	    		theItem.setTitle(Html.fromHtml(getString(R.string.AG_SelectGroups)+"..."));
	    		theItem.setVisible(true);
	    	}	    	
	    }
	    else
	    {
	    	theItem = menu.findItem(R.id.action_select_group);
	    	if (theItem != null)
	    	{
	    		theItem.setVisible(false);
	    	}	    		    	
	    }
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Queue filter and sort items rebuild the queue display list. action_show_all and the
		// three staffing sorts rebuild the agent list, while the logged-on and ready items only
		// set agSortOrder and leave the refetch to doReload. action_show_all changes agSortOrder
		// only in agents mode.
		boolean changeMade = false;
		
		if (item.getItemId() == R.id.action_show_all_services)
		{
			QueueStateItem.queueDispFilter = QueueStateItem.DM_QUEUES_ALL;
			QueueStateItem.rebuildDisplayList();
			changeMade = true;
		}
		
		if (item.getItemId() == R.id.action_show_watched)
		{
			QueueStateItem.queueDispFilter = QueueStateItem.DM_QUEUES_WATCHED;
			QueueStateItem.rebuildDisplayList();
			changeMade = true;
		}
		if (item.getItemId() == R.id.action_show_alarm)
		{
			QueueStateItem.queueDispFilter = QueueStateItem.DM_QUEUES_ALARM;
			QueueStateItem.rebuildDisplayList();
			changeMade = true;
		}
		if (item.getItemId() == R.id.action_show_all)
		{
			if (QueueStateItem.mainDispType == QueueStateItem.DM_AGENTS)
				QueueStateItem.agSortOrder = QueueStateItem.DM_AGENTS_ALL;
			AgStateItem.rebuildDisplayList();
			changeMade = true;
		}
		if (item.getItemId() == R.id.action_show_loggedon)
		{
			QueueStateItem.agSortOrder = QueueStateItem.DM_AGENTS_LOGON;
			changeMade = true;
		}
		if (item.getItemId() == R.id.action_show_ready)
		{
			QueueStateItem.agSortOrder = QueueStateItem.DM_AGENTS_READY;
			changeMade = true;
		}

		if (item.getItemId() == R.id.action_act_inact)
		{
			QueueStateItem.srvAgSortOrder = QueueStateItem.DM_SRVAGENTS_ACTIVE;
			AgStateItem.rebuildDisplayList();
			changeMade = true;
		}
		if (item.getItemId() == R.id.action_inact_act)
		{
			QueueStateItem.srvAgSortOrder = QueueStateItem.DM_SRVAGENTS_INACTIVE;
			AgStateItem.rebuildDisplayList();
			changeMade = true;
		}
		if (item.getItemId() == R.id.action_ag_alphabetic)
		{
			QueueStateItem.srvAgSortOrder = QueueStateItem.DM_SRVAGENTS_ALPHA;
			AgStateItem.rebuildDisplayList();
			changeMade = true;
		}
		if (item.getItemId() == R.id.action_alphabetic)
		{
			QueueStateItem.queueSortOrder = QueueStateItem.DM_QUEUESORT_ALFA;
			QueueStateItem.rebuildDisplayList();
			changeMade = true;
		}
		if (item.getItemId() == R.id.action_alarm_first)
		{
			QueueStateItem.queueSortOrder = QueueStateItem.DM_QUEUESORT_ALARM;
			QueueStateItem.rebuildDisplayList();
			changeMade = true;
		}
		// Opening the chooser does not set changeMade, so this item falls through to the
		// superclass.
		if (item.getItemId() == R.id.action_select_group)
		{
			openGroupChooser ();
		}
		
		// One refresh covers every filter and sort change: titles, menu check marks and a new host
		// request.
		if (changeMade)
		{
			MainActivity.selectActionTitles();
			getActivity().invalidateOptionsMenu();
			doReload ();
			return true;
		}

		return super.onOptionsItemSelected(item);
		
	}
	
	private void openGroupChooser () 
	{
		Intent intent = new Intent (getActivity(), AgentGroupActivity.class);
		startActivityForResult(intent, 500);
		getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
	}
	
	
	@Override
    public void onResume() 
	{
    	// Marks the app active before the normal resume work.
    	TrioCCApp.setActive(true);

    	super.onResume();    	

    	// The adapter is null until an onCreateView has run; until then there is nothing to
    	// reload.
    	if (agentListAdapter != null)
    	{
    		doReload();
    		// This flag allows the timer to send queue requests after a scroll.
    		QueueStateItem.queuesVisible = true;
    	}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Try to smoothen the transiton between screens
		getActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);

		// Refresh Main Menu
		getActivity().invalidateOptionsMenu();
		// No reload is done here; onResume calls doReload.
		MainActivity.selectActionTitles();	
		setDispButtons ();
	}
	

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
	{
	    // Any hide, or a show that arrives before the views exist, sets queuesVisible to false,
	    // which stops scroll-triggered requests.
	    super.setUserVisibleHint(isVisibleToUser);

	    // lv, not the static adapter that an earlier instance may have left, tells that this
	    // instance has its views.
	    if ((lv != null) && (isVisibleToUser == true))
	    {
		     // The screen became visible
			Log.i(TAG,"setUserVisibleHint isVisibleToUser");
			if (UserStatus.hasServiceStatus() == false)
				QueueStateItem.mainDispType = QueueStateItem.DM_AGENTS;
			
			setDispButtons ();

	    	doReload();
    		QueueStateItem.queuesVisible = true;
	    }
	    else
    	{
    		QueueStateItem.queuesVisible = false;
    	}
	}
	
	/**
	 * Asks for the queues mode, but setDispButtons turns it back to agents when the user has no
	 * service status.
	 */
	public void actionClick ()
    {
    	// Switch to main display mode
    	QueueStateItem.mainDispType = QueueStateItem.DM_QUEUES;
    	setDispButtons ();
    	MainActivity.selectActionTitles();	
    	getActivity().invalidateOptionsMenu();
    	doReload();
    }
	
	/**
	 * Static entry point; it does nothing when no fragment is shown.
	 */
	public static void onActionClick ()
	{
		if (theOne != null)
			theOne.actionClick();
	}
	
    /**
     * Returns -1 when no fragment or list exists.
     */
    public static int getFirstDisplayRow()
    {
    	if ((theOne != null) && (theOne.lv != null))
    	{
    		return(theOne.lv.getFirstVisiblePosition());
    	}
    	else
    		return -1;
    }
	
	
	/**
	 * The last first-visible row seen, shared by all instances. It starts at -1, so the first
	 * onScroll report, for example row 0, counts as a scroll.
	 */
	static int firstRow = -1;
	
	AbsListView.OnScrollListener onScroll = new AbsListView.OnScrollListener() 
	{
		
	      @Override
	      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	      {
			 if(firstVisibleItem != firstRow)
			 {
				 firstRow=firstVisibleItem;
	             Log.i(TAG,"Scrolled to "+firstRow);
	             // Example: the first row moves to 5 and the counter becomes 2. The next tick
	             // makes it 1 and the one after makes it 0, which sends the request 100 to 200 ms
	             // after the last row change.
	             scrollDetected = 2;
			 }
	      }

	      @Override
	      public void onScrollStateChanged(AbsListView view, int scrollState)
	      {
	      }
	};
	

	class MyTimerTask extends TimerTask 
	{
		int autoTimer = 0;
		
		public MyTimerTask ()
		{
		}
		
		@Override
		public void run() 
		{
			// No activity means the fragment is detached; that tick is skipped. Read once, since
			// the UI thread may detach the fragment meanwhile.
			Activity activity = AgentFragment.this.getActivity();
			if (activity != null)
				activity.runOnUiThread(new Runnable()
		    	{
					@Override
					public void run()
					{
						// Scrolling
						if (scrollDetected > 0)
						{
							scrollDetected--;
							if (scrollDetected == 0)
							{
								// Scroll stopped
								if(QueueStateItem.queuesVisible)
						        {
									// Sent only while the list is marked visible.
									HostCommHandler.requestActiveQueues();
						        }
							}
						}
					}
		    	});
			
		}
		
	}
	
	////////////////////////////////////////////////////////////////////////
	// Call routines - do the actual commands
	
	static int receiveInx;
	static int lastMatchedActiveVisit;
	static boolean hasLoaded;
	static int itemCount;
	
	/**
	 * Requests go out only when the connect state is 3 and MainActivity.lastPosition is 2. In
	 * agents mode, the cache is cleared and fetchPending set; the lookup reply then arrives line
	 * by line through handleAgentInfo until an eof line. Staffing mode asks for the service last
	 * stored in tuneInService. Other modes ask for active queues. The list is redrawn whether or
	 * not a request was sent. agentListAdapter must not be null here.
	 */
	public void doReload ()
	{
		receiveInx = 0;
		lastMatchedActiveVisit = 0;
		
		// Make sure proper state
		if ((HostCommHandler.getConnectState() == 3) &&
			(MainActivity.lastPosition == 2) )
		{
			if (QueueStateItem.mainDispType == QueueStateItem.DM_AGENTS)
			{
				// Clear the cached data
				AgStateItem.clearCache();
				agentListAdapter.fetchPending = true;
				HostCommHandler.requestLookup("A", "");
			}
			else
			if (QueueStateItem.mainDispType == QueueStateItem.DM_SRVAGENTS)
				HostCommHandler.requestGetStaffing(QueueStateItem.tuneInService,1);
			else
				HostCommHandler.requestActiveQueues();
		}
		agentListAdapter.notifyDataSetChanged();
	}
	
	//////////////////////////////////////////////////////////////////////
	// Handle incoming host traffic
	
	public static void invalidateList ()
	{
		// Clears the loaded flag only; the list itself is not touched.
		hasLoaded = false;
	}
	
	/**
	 * Each host line is either an end marker, meaning an eof field above 0, or an agent record
	 * added to the AgStateItem cache. Records are cached even when no adapter exists. At the end
	 * marker, the pending fetch is closed and the display list is rebuilt and redrawn.
	 */
	public static void handleAgentInfo (String agLine)
	{
		int eof = xtag.intOrDefault(agLine, "eof", 0);
		if (eof > 0)
		{
			// End of fetch
			if (agentListAdapter != null)
			{
				agentListAdapter.fetchPending = false;
				AgStateItem.rebuildDisplayList();
				agentListAdapter.notifyDataSetChanged();
	    		// When the filter is all and itemCount is 1, the subtitle is set to the all-agents
	    		// label.
	    		if ((QueueStateItem.agSortOrder == QueueStateItem.DM_AGENTS_ALL) && (itemCount == 1))
	    			MainActivity.setActionSubtitle (MainActivity.mainContext.getString(R.string.AG_FilterAll));
			}
		}
		else
			AgStateItem.AddFromString(agLine);
	}
	
	public static void updateView ()
	{
		if (agentListAdapter != null)
			agentListAdapter.notifyDataSetChanged();
	}

	/**
	 * Any mode other than queues or agents gets the staffing title.
	 */
	public static String getTitle ()
	{
		if (QueueStateItem.mainDispType == QueueStateItem.DM_QUEUES)
			return(MainActivity.mainContext.getString(R.string.title_section_queues));
		else if (QueueStateItem.mainDispType == QueueStateItem.DM_AGENTS)
			return(MainActivity.mainContext.getString(R.string.title_section_agents));
		else
			return(MainActivity.mainContext.getString(R.string.ST_TitleStaffing));
	}
	
	/**
	 * Returns an empty string when the filter or sort value matches no known label. In staffing
	 * mode, it returns the tuned service's name, or an empty string when that service is not
	 * found.
	 */
	public static String getSubtitle ()
	{
		if (QueueStateItem.mainDispType == QueueStateItem.DM_QUEUES)
		{
			if (QueueStateItem.queueDispFilter == QueueStateItem.DM_QUEUES_ALL)
				return(MainActivity.mainContext.getString(R.string.ST_AllServices));
			else if (QueueStateItem.queueDispFilter == QueueStateItem.DM_QUEUES_WATCHED)
				return(MainActivity.mainContext.getString(R.string.ST_WatchedServices));
			else if (QueueStateItem.queueDispFilter == QueueStateItem.DM_QUEUES_ALARM)
				return(MainActivity.mainContext.getString(R.string.ST_AlarmServices));
		}
		if (QueueStateItem.mainDispType == QueueStateItem.DM_AGENTS)
		{
			if (QueueStateItem.agSortOrder == QueueStateItem.DM_AGENTS_READY)
				return(MainActivity.mainContext.getString(R.string.AG_FilterReady));
			else if (QueueStateItem.agSortOrder == QueueStateItem.DM_AGENTS_LOGON)
				return(MainActivity.mainContext.getString(R.string.AG_FilterLogon));
			else if (QueueStateItem.agSortOrder == QueueStateItem.DM_AGENTS_ALL)
				return(MainActivity.mainContext.getString(R.string.AG_FilterAll));
		}
		if (QueueStateItem.mainDispType == QueueStateItem.DM_SRVAGENTS)
		{
			QueueStateItem orgSrv = QueueStateItem.findByQueueID(QueueStateItem.tuneInService);
			if (orgSrv != null)
				return(orgSrv.name);
			else
				return("");
		}
		else
			return("");
		
	}
	
	
}
