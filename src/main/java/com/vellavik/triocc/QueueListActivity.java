/*
 * Shows the list of queued cases fetched from the host and, through static members, receives the
 * host's task and file-data messages for it. doReload clears the loaded visits and asks the host
 * for the list; handleTaskInfo appends each record's visit ID until an eof message clears the
 * adapter's pending flag and redraws it. Tapping a row opens CaseDetailActivity for that visit.
 * The second half runs one download at a time: requestMissingIcon queues icon IDs, iconLoadServo
 * starts one, gotFData appends decoded chunks to a temp file, then renames it and calls the
 * matching completion handler. All of this state is static, so it is shared between instances and
 * host callbacks.
 */
package com.vellavik.triocc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class QueueListActivity extends AppCompatActivity {
    static String TAG = "QueueListActivity";
    static boolean hasLoaded;
    /**
     * Number of valid entries at the front of taskArray; row clicks, getTaskInfo and the adapter's
     * row count are bounded by it.
     */
    static int itemCount;
    /**
     * Set in onCreate so the static host callbacks can refresh the list; null before the first
     * onCreate.
     */
    static QueueListAdapter queueListAdapter;
    Activity activity = this;
    /**
     * Records arriving after this many in one reload are dropped by handleTaskInfo.
     */
    final static int MAX_QUEUE_ITEMS = 40;
    /**
     * Visit IDs in arrival order, so the index equals the row position.
     */
    static int taskArray[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_queue_list);
        ListView lv=findViewById(R.id.listView1);
        lv.setAdapter(queueListAdapter=new QueueListAdapter());
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "Clicked on item " + position);

                // While the single status row is shown, itemCount can be 0, so tapping position 0
                // is ignored here.
                if (position >= itemCount)
                    return;

                Intent intent = new Intent(activity, CaseDetailActivity.class);
                intent.putExtra("visit", taskArray[position]);
                // The detail screen gets 1 only when logonState is exactly 1, otherwise 0.
                intent.putExtra("bookable", UserStatus.logonState!=1 ? 0 : 1);

                startActivityForResult(intent, 500);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle( getString(R.string.TitleCaseList) );
        // Must follow the setAdapter call above, because doReload writes fetchPending on
        // queueListAdapter.
        doReload();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "OnActivityResult: " + resultCode );
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        // Positive result codes from the detail screen are passed on to this activity's caller and
        // close the list too; RESULT_OK (-1) and RESULT_CANCELED (0) leave the list open.
        if (resultCode>0) {
            setResult(resultCode,null);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_history, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==R.id.action_refresh) {
            doReload();
            return true;
        }

        if (item.getItemId()==android.R.id.home) {
            setResult(RESULT_CANCELED,null);
            MainActivity.clickFeedback();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * fetchPending makes the adapter show one status row until handleTaskInfo sees eof.
     */
    public void doReload() {
        receiveInx = 0;
        lastMatchedActiveVisit = 0;
        itemCount = 0;
        // A fresh array, so rows from the previous load cannot reappear.
        taskArray = new int[MAX_QUEUE_ITEMS];
        queueListAdapter.fetchPending = true;
        HostCommHandler.requestLookup("T","");
        queueListAdapter.notifyDataSetChanged();
    }

    static int receiveInx = 0;
    static int lastMatchedActiveVisit = 0;

    /**
     * Called once per host task message. A message with eof above 0 ends the list; otherwise a
     * record with vid above 0 is stored in the next slot, e.g. a third record with vid 812 lands
     * at index 2 and itemCount becomes 3.
     */
    public static void handleTaskInfo(String xmsg) {
        int eof = xtag.intOrDefault(xmsg, "eof",0);
        if (eof>0) {
            Log.i(TAG, "Found EOF in task list");
            if (queueListAdapter!=null) {
                queueListAdapter.fetchPending = false;
                queueListAdapter.notifyDataSetChanged();
                Log.i(TAG, "Notify done");
            }
            return;
        }

        // taskArray stays null until the first reload.
        if (taskArray == null || itemCount >= MAX_QUEUE_ITEMS)
            return;

        int visit = xtag.intOrDefault(xmsg, "vid",0);
        if (visit<=0)
            return;

        // The message's case data is handed to CaseInfo before the visit ID is recorded.
        CaseInfo.updateItem(xmsg);

        taskArray[itemCount++] = visit;
        Log.i(TAG,"Task count now "+itemCount);
    }

    public static CaseInfo getTaskInfo(int inx) {
        if (inx < itemCount)
            return CaseInfo.getCaseInfo(taskArray[inx]);
        return null;
    }

    public static int getTaskCount() {
        return itemCount;
    }

    // ============================================================
    // Document and icon download
    static FileOutputStream tempStream;                 // Stream for the file being downloaded
    /**
     * Every download writes to this one file, which is renamed to downloadName only after a
     * non-empty eof, so an unfinished download is not renamed into place.
     */
    final static String tempName = "download.tmp";      // Temp name before file rename
    /**
     * Bytes decoded so far for the current download; 0 at eof means the file was empty.
     */
    static int fileSize = 0;
    static String downloadName = "";
    /**
     * 'D' routes completion to CaseDetailActivity; any other type, icons use 'I', goes to
     * downloadComplete here.
     */
    static char activeDocType = '-';
    /**
     * Keys are icon IDs as decimal strings; the "XX" values are never read, only presence matters.
     */
    static Map wantedIcons = new HashMap();
    static Map failedIcons = new HashMap();

    /**
     * A new FileOutputStream truncates the temp file; open errors are only printed and the host
     * request is still sent.
     */
    static void startLoadingDoc(String docName, char docType) {
        downloadName = docName;
        activeDocType = docType;

        // Get a clear temp file for the download
        try {
            String oPath = MainActivity.getAssetPath(tempName);
            if (tempStream != null)
                tempStream.close();
            tempStream = new FileOutputStream(oPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Ask the host for the document
        fileSize = 0;
        HostCommHandler.requestLoadDoc(docName);
    }

    static int activeIconID = 0;
    static long lastFailedIconTime = 0;

    /**
     * Starts at most one icon download; a nonzero activeIconID means one is in flight until
     * downloadComplete or cancelDocumentLoad clears it. The loop keeps the last key the HashMap
     * iterator yields, so the pick order is unspecified; e.g. wanted {"57"} removes 57 and
     * requests CaseIcon_57.png.
     */
    public static void iconLoadServo() {
        if (wantedIcons.size() == 0) {
            activeIconID = 0;
            return;
        }

        if (activeIconID != 0)
            return;

        int iconID = 0;
        Set keys = wantedIcons.keySet();
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            String s = (String) it.next();
            iconID = Integer.parseInt(s);
        }

        if (iconID > 0) {
            wantedIcons.remove("" + iconID);
            activeIconID = iconID;
            startLoadingDoc("CaseIcon_" + activeIconID + ".png",'I');
            Log.i(TAG, "Start loading icon " + activeIconID);
        }
    }

    /**
     * A null name marks the active icon failed, timestamped in seconds. Either way the slot is
     * freed, the list is redrawn so rows find the new file, and the next wanted icon is started.
     */
    public static void downloadComplete(String fName) {
        Log.i(TAG, "TaskListVC: Done downloading");

        if (fName == null) {
            failedIcons.put(""+activeIconID, "XX");
            lastFailedIconTime = System.currentTimeMillis()/1000;
            Log.i(TAG, "Mark icon " + activeIconID + " as failed");
        }
        activeIconID = 0;

        if (queueListAdapter != null) {
            queueListAdapter.fetchPending = false;
            queueListAdapter.notifyDataSetChanged();
            Log.i(TAG, "Notify done");
        }
        iconLoadServo();
    }

    /**
     * Clearing activeIconID lets iconLoadServo start another icon later.
     */
    public static void cancelDocumentLoad() {
        downloadName = null;
        activeIconID = 0;
        try {
            if (tempStream != null)
                tempStream.close();
        } catch (Exception e) {
        }
    }


    /**
     * Handles each file-data message for the active download: Base64 chunks in tag D are decoded
     * and appended, and an eof message closes the stream and finishes the download.
     */
    public static void gotFData(String xmsg) {
        int eof = xtag.intOrDefault(xmsg, "eof",0);
        if (eof>0) {
            Log.i(TAG, "Download complete - " + fileSize + " bytes");
            try {
                tempStream.close();

                if (fileSize>0) {
                    // On rename failure only a log line is written and neither completion handler
                    // is called.
                    if (!new File(MainActivity.getAssetPath(tempName)).renameTo(new File(MainActivity.getAssetPath(downloadName)))) {
                        Log.i(TAG, "File rename failed for " + MainActivity.getAssetPath(downloadName));
                    } else {
                        if (activeDocType == 'D')
                            CaseDetailActivity.downloadComplete(downloadName);
                        else
                            downloadComplete(downloadName);
                    }
                }
                else {
                    // Zero bytes received: the empty temp file is not renamed and the handler gets
                    // null, which for icons marks the failure.
                    Toast.makeText(MainActivity.mainContext, "Empty file ignored", Toast.LENGTH_LONG).show();
                    if (activeDocType == 'D')
                        CaseDetailActivity.downloadComplete(null);
                    else
                        downloadComplete(null);
                }
            } catch (Exception e) {
            }
            return;
        }

        // Append the next Base64-encoded chunk to the temp file
        String encData = xtag.stringOrDefault(xmsg,"D","");
        try {
            byte []dataArray = Base64.decode(encData, Base64.DEFAULT);
            tempStream.write(dataArray);
            fileSize += dataArray.length;
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Called by the adapter when a row's icon file is absent. Failures are remembered so a missing
     * icon is not re-requested on every redraw; once more than 120 s pass after the latest failure
     * the whole failed set is cleared, e.g. failure at t=1000 and a request at t=1121 clears it.
     */
    public static void requestMissingIcon(int iconID) {
        long nowST = System.currentTimeMillis()/1000;

        // Periodically forget errors
        if (lastFailedIconTime > 0  &&  (nowST - lastFailedIconTime) > 120) {
            lastFailedIconTime = 0;
            failedIcons.clear();
            Log.i(TAG, "iconLoadServo cleared failedIcons");
        }

        Log.i(TAG, "requestMissingIcon " + iconID);
        String iid = "" + iconID;
        String got = (String) wantedIcons.get(iid);
        // Already queued or recently failed icons are not queued again.
        if (got != null)
            return;
        got = (String) failedIcons.get(iid);
        if (got != null)
            return;

        Log.i(TAG,"Add icon "+iconID+" to wanted list");
        wantedIcons.put(iid,"XX");
        iconLoadServo();
    }

}
