/*
 * Lists up to 20 recent cases fetched from the host. doReload resets the static list and sends a
 * lookup request. Replies come back one entry per handleTaskInfo call, and each raw tagged string
 * is stored and passed to CaseInfo.updateItem. An eof reply clears the adapter's fetchPending flag
 * and redraws the list. Tapping an entry opens HistoryActivity for that visit. List state is
 * static, so the static callback and HistoryListAdapter read the same entries.
 */
package com.vellavik.triocc;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class HistoryFragment extends Fragment {

    static final String TAG ="HistoryFragment";
    static  HistoryListAdapter historyListAdapter;
    static String []taskArray;
    /**
     * Number of entries filled in taskArray, from 0 to 20.
     */
    static int itemCount;
    static int   receiveInx;
    static int lastMatchedActiveVisit;
    /**
     * Age limit in days passed to MainActivity.cleanAssets on every reload.
     */
    static final  int MAX_ASSET_KEEP_DAYS = 14;
    /**
     * Makes setUserVisibleHint reload only the first time the page becomes visible; invalidateList
     * clears it so the next showing reloads.
     */
    static boolean hasLoaded;

    public HistoryFragment() {}

    // Inflate the layout for this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);

        Log.i(TAG, "onCreateView " + this);
         final  ListView historyListView =  rootView.findViewById(R.id.listView1);
        historyListAdapter = new HistoryListAdapter();
        historyListView.setAdapter(historyListAdapter);

         historyListView.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                 int visit;

                 // Missing tags fall back to 0 or the empty string, so a bad entry gives visit 0.
                 visit = xtag.intOrDefault(getTaskInfo(pos), "vid", 0);

                 String recFile = "";
                 String recFileName =  xtag.stringOrDefault(getTaskInfo(pos), "recfile", "");

                 // The recording name is passed only when duration is nonzero. A zero-duration
                 // entry opens the detail screen with an empty name, which shows it as not
                 // recorded.
                 if (xtag.intOrDefault(getTaskInfo(pos), "duration", 0) != 0)
                     recFile = recFileName ;

                 Log.i(TAG, "Clicked on item " + pos + " visit " + visit);

                 // Entries with no case record, and task and irl cases, open nothing.
                 CaseInfo theInfo = CaseInfo.getCaseInfo(visit);
                 if (theInfo== null)
                 {
                     return;

                 }

                 if (theInfo.jobClass.equals("task")) {

                     return;
                 }

                 if (theInfo.jobClass.equals("irl")) {
                     return;
                 }

                 Intent   intent =  new Intent(getActivity(), com.vellavik.triocc.HistoryActivity.class);

                 intent.putExtra("visit", visit);
                 intent.putExtra("recfile", recFile);
                 // Request code 500; onActivityResult only plays the reverse slide when the detail
                 // screen closes.
                 startActivityForResult(intent, 500);
                 getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
             }

        } );
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(
                new View.OnKeyListener() {
                        @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if( keyCode == KeyEvent.KEYCODE_BACK )  {

                            // Key down and key up both come here; one press goes back once.
                            if( event.getAction() == KeyEvent.ACTION_UP )
                                MainActivity.backToMain();

                            // this consumes the event and doesn't pass it onto other
                            //  views
                            return true;
                        }
                        return false;
                    }
                });


        setHasOptionsMenu(true);
        // The list is fetched at creation only when the connect state is at least 3.
        if (HostCommHandler.getConnectState() >= 3)
            doReload();

        return  rootView;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate " + this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy " + this);
        super.onDestroy();
    }
    @Override
    public  void onActivityResult(int requestCode, int resultCode, Intent data) {
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_history, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            // When off duty, refresh shows the notice instead of reloading.
            if (!UserStatus.userInDuty())
                MainActivity.showUserNotActive(getActivity());

            else
                doReload();

            return true;
        }
        else
          return super.onOptionsItemSelected(item);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Waits until the view exists (adapter set), the page is visible and no load has happened
        // yet, and then only while connected.
        if ((historyListAdapter != null)
                && isVisibleToUser
                && !hasLoaded)
            if (HostCommHandler.getConnectState() >= 3) {
                doReload();
                hasLoaded = true;
            }
    }


    public   void doReload() {
        // Old assets are cleaned even when the user is off duty and the reload stops there.
        MainActivity.cleanAssets(MAX_ASSET_KEEP_DAYS);

        if (!UserStatus.userInDuty())
            return;
        receiveInx = 0;
        lastMatchedActiveVisit = 0;
        itemCount = 0;

        // A new 20-slot array replaces the old one, and fetchPending makes the adapter show a
        // single "fetching" row until eof.
        taskArray = new String[20];

        historyListAdapter.fetchPending = true;

        HostCommHandler.requestLookup("L", "");
        historyListAdapter.notifyDataSetChanged();


    }
    public static void handleTaskInfo(String taskInfo) {
        // The adapter can be null if no view was ever created; the eof reply is then ignored.
        if (xtag.intOrDefault(taskInfo, "eof", 0) > 0) {
            Log.i(TAG,"Found EOF in task list");

            if (historyListAdapter != null) {
                historyListAdapter.fetchPending = false;
                historyListAdapter.notifyDataSetChanged();
                Log.i(TAG,"Notify done" );

            }
        }
        else if (taskArray != null) {
            if (itemCount < 20) {
                CaseInfo.updateItem(taskInfo);

                taskArray[itemCount++] = taskInfo;

                Log.i(TAG, "Task count now " + itemCount);
            }
        }
    }

    /**
     * Positions outside the filled range return an empty string, so xtag lookups on it fall back
     * to their defaults.
     */
    public static String getTaskInfo (int item) {
        if (item < itemCount)
            return taskArray[item];
        else
            return "";
    }

    public  static int getTaskCount()  {
        return  itemCount;
    }
    public static void invalidateList(){
        hasLoaded = false;
    }
}
