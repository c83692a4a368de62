/*
 * Lets the user mark call labels from a '|'-separated tag list and optionally type a comment, then
 * sends them to the host as one ';'-separated query. onCreate either starts a server load for the
 * visit id in the intent, or takes the current set from CaseLabelActivity and builds the list at
 * once. In the first case the list is built only when the static loadComplete reaches the live
 * instance through theOne. The static markers array holds the checked state of each row through
 * markItem, and saveNewLabel reads it by the same indices as theLabels. A saved label is also
 * added to the target set's labelItems.
 */
package com.vellavik.triocc;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

// ------------------- AddLabelActivity ---------------------
// Allows adding comments and call labels
public class AddLabelActivity extends AppCompatActivity {

    static final String TAG = "AddLabelActivity";
    /**
     * Size of markers, which gives one slot per row of the tag list.
     */
    static final int MAX_LABELS = 30;
    /**
     * Live instance for the static loadComplete. It is set in onCreate and cleared in onDestroy,
     * so a call after destruction does nothing.
     */
    static AddLabelActivity theOne;
    EditText commentView;
    ArrayList<String> 			theLabels = new ArrayList<>();
    TagListAdapter theAdapter;
    /**
     * Checked state per row index, written by markItem. Being static, it outlives an activity
     * instance, which is why buildTagList clears each slot it uses.
     */
    static boolean markers[] = new boolean[MAX_LABELS];
    static CaseLabelSet targetSet;
    /**
     * Job number of the visit's case when loading from the server. 0 keeps jobno out of the saved
     * query.
     */
    int jobNo = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_label);
        int tagCtrl;

        jobNo = 0;

        // See if we have a target visit from the intent
        int visit = getIntent().getIntExtra("visit", -1);
        // A missing "visit" extra gives -1, which selects the current set from CaseLabelActivity
        // instead.
        if (visit >= 0) {
            // Load from server
            targetSet = new CaseLabelSet();
            // When "tagctrl" is absent it defaults to 3, which has the 2 bit set, so the comment
            // field stays visible.
            tagCtrl = getIntent().getIntExtra("tagctrl", 3);
            CaseInfo ci = CaseInfo.getCaseInfo(visit);
            // With no CaseInfo for the visit, no load is started here and jobNo stays 0.
            if (ci != null) {
                Log.i(TAG, "Start label load for visit "+visit);
                jobNo = ci.jobNo;
                targetSet.cbType = 1;
                targetSet.startCaseTagLoader(ci);
            }
        } else {
            // Using current set from handler
            targetSet = CaseLabelActivity.getCurrentSet();
            tagCtrl = targetSet.tagCtrl;
            // The set is already loaded, so the list is built now rather than waiting for
            // loadComplete.
            doComplete();
        }

        theOne = this;
        commentView = (EditText) findViewById(R.id.editText);

        Log.i(TAG, "Add Label tagctrl = "+tagCtrl);

        // Bit 2 of the tag control enables the comment field
        if ((tagCtrl&2)==0) {
            // Hides both the field and its caption. For example, tagCtrl 1 hides them and tagCtrl
            // 3 keeps them.
            commentView.setVisibility(View.INVISIBLE);
            ((TextView)findViewById(R.id.textView3)).setVisibility(View.INVISIBLE);
        }

        getSupportActionBar().setTitle(R.string.CT_NewTag);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Pans the window so the focused comment field stays above the soft keyboard instead of
        // resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }

    @Override
    public void onDestroy() {
        theOne = null;
        super.onDestroy();
    }

    /**
     * Entry point for code outside this class once a server load ends. It does nothing when no
     * instance is alive.
     */
    public static void loadComplete() {
        if (theOne!=null) {
            theOne.doComplete();
        }
    }

    /**
     * Replaces theLabels and the adapter together, so list rows and markers restart at index 0.
     */
    void doComplete() {
        // Activate list
        ListView lv = (ListView) findViewById(R.id.listView1);
        theLabels = buildTagList();
        theAdapter = new TagListAdapter(theLabels);
        lv.setAdapter(theAdapter);
    }

    /**
     * Splits the tag list on '|' and skips empty pieces. A tag already used by a label item gets a
     * '?' prefix. Example: "A||B|" with B already used gives ["A", "?B"].
     */
    ArrayList<String> buildTagList() {
        ArrayList<String> tl = new ArrayList<>();
        String orgTags = targetSet.tagList;
        // split takes a regular expression, so the pipe must be escaped.
        String AtomTags[] = orgTags.split("\\|");
        for (int i = 0; i < AtomTags.length; i++) {
            String orig = AtomTags[i];
            if (orig.length()==0) {
                continue;
            }
            markers[tl.size()] = false;
            if (labelEnabeled(orig)) {
                tl.add(orig);
            } else {
                tl.add("?"+orig);
            }
        }
        return tl;
    }

    /**
     * Returns true only if no item in targetSet.labelItems already carries this exact tag. The
     * outer break ends the scan at the first match.
     */
    boolean labelEnabeled(String tag) {
        boolean enabled = true;
        for (int i =0;i<targetSet.labelItems.size();i++) {
            CaseLabelItem cli = targetSet.labelItems.get(i);
            for(int j=0;j<cli.tags.size();j++) {
                String lab = cli.tags.get(j);
                if (tag.equals(lab)) {
                    enabled = false;
                    break;
                }
            }
            if(!enabled) {
                break;
            }
        }
        return enabled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_case_add_label, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            MainActivity.clickFeedback();
            finish();
            return true;
        }
        if (id==R.id.action_save) {
            saveNewLabel();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds "vid=<visit>[;jobno=n][;ex.taglist=id;ex.calltag=t...][;ex.comment=text]". Example:
     * visit 12, jobNo 0, rows "A" and "C" marked gives
     * "vid=12;ex.taglist=<id>;ex.calltag=A;ex.calltag=C".
     */
    void saveNewLabel() {
        String query = "vid="+targetSet.activeVisit;
        long currentTimeStamp = System.currentTimeMillis()/1000;
        int numTags = 0;
        if (jobNo > 0) {
            query += ";jobno=" + jobNo;
        }
        CaseLabelItem lab = new CaseLabelItem();


        for (int i=0;i<theLabels.size();i++) {
            if (markers[i]) {
                // The taglist id is written once, just before the first marked tag.
                if (numTags==0) {
                    query += ";ex.taglist=" + targetSet.tagListID;
                }
                String sl = theLabels.get(i);
                query += ";ex.calltag=" + sl;
                numTags++;
                lab.timeStamp = currentTimeStamp;
                lab.tags.add(sl);
            }
        }
        String note = commentView.getText().toString();
        if (note.length() > 0) {
            lab.timeStamp = currentTimeStamp;
            // The local item keeps the raw comment. Only the copy sent to the host is rewritten
            // below.
            lab.comment = note;
            // Replace reserved chars
            note = note.replace("\n", "#0D");
            // ';' separates query fields, so it becomes ':' in the sent comment.
            note = note.replace(";", ":");

            query += ";ex.comment=" + note;
        }
        Log.i(TAG,"Resulting labels: "+query);
        // Sent even when nothing is marked and no comment is typed, in which case the query
        // carries only vid and jobno.
        HostCommHandler.requestCustParams(query);
        // timeStamp is assigned here only when a tag is marked or a comment is present.
        if (lab.timeStamp > 0) {
            targetSet.labelItems.add(lab);
        }

    }

    /**
     * Called for a row's checkbox. i is a row index into theLabels and must be below MAX_LABELS.
     */
    public static void markItem(int i, boolean newState) {
        markers[i] = newState;
    }
}
