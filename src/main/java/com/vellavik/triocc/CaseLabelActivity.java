/*
 * Shows the label groups recorded for one visit and lets the user open the add-label screen.
 * onCreate resolves the case from the visit extra and starts a CaseLabelSet loader. Results arrive
 * later through the static loadComplete, which reaches the live screen through theOne, copies the
 * set's items into the adapter and refreshes it. Editing is gated by the low two bits of the
 * case's tagCtrl, and returning from AddLabelActivity reloads the list from the same set.
 */
package com.vellavik.triocc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

// ***************************************************************************
// CaseLabelActivity
// ***************************************************************************
public class CaseLabelActivity extends AppCompatActivity {
    static final String TAG = "CaseLabelAc";
    /**
     * Live instance used by the static callbacks. onDestroy clears it, so callbacks that arrive
     * after the screen closes do nothing.
     */
    static CaseLabelActivity theOne;

    LabelListAdapter theAdapter = null;
    CaseLabelSet theLabelSet;
    CaseInfo caseInfo;
    int visit;
    /**
     * Stays true until the first load completes or the user adds labels from the menu; while it is
     * true, an empty result opens the add screen automatically.
     */
    boolean firstView;

    // ********************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_label);

        visit = getIntent().getIntExtra("visit", 0);
        if (visit > 0)
            caseInfo = CaseInfo.getCaseInfo( visit);
        // A missing or zero visit, or a visit with no record, closes the screen at once.
        if (caseInfo == null) {
            finish();
            return;
        }

        ListView   theList = findViewById(R.id.listView1);
        theAdapter = new LabelListAdapter();
        // Marks the list as still loading, so a click before the data arrives does not open the
        // add screen.
        theAdapter.fetchPending = true;
        theList.setAdapter(theAdapter);
        theList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Log.i(TAG, "Clicked on item " + position);
                // A click opens the add screen only when loading has finished and no labels exist.
                if ( !theOne.theAdapter.fetchPending
                     &&  theOne.theAdapter.labelItems.size() == 0) {
                    doAddLabels();
                }
            }
        });

        firstView = true;
        theLabelSet = new CaseLabelSet();
        theLabelSet.startCaseTagLoader( caseInfo);
        theLabelSet.tagCtrl = caseInfo.tagCtrl;

        theOne = this;
        FloatingActionButton fab = findViewById(R.id.float_button);
        fab.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent iAddLabel = new Intent(theOne, AddLabelActivity.class);
                iAddLabel.putExtra("source", 1);
                startActivityForResult(iAddLabel, 500);
                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
            }
        });
        // The button starts hidden, so adding goes through the menu action or doAddLabels.
        fab.setVisibility( View.GONE);

        ActionBar bar = getSupportActionBar();
        bar.setTitle( R.string.CT_TagList);
        bar.setDisplayHomeAsUpEnabled(true);
    }

    // ********************************
    @Override
    public void onDestroy() {
        theOne = null;
        super.onDestroy();
    }

    // ********************************
    // onOptionsItemSelected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                MainActivity.clickFeedback();
                finish();                   // Close this Activity
                return true;
            case R.id.action_add:           // "Add"
                // Cleared so that a later empty load does not open the add screen a second time.
                firstView = false;
                doAddLabels();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    // ********************************
    // doAddLabels
    public void doAddLabels() {
        // When neither low bit of tagCtrl is set, labels may not be added and nothing happens;
        // e.g. tagCtrl 4 gives 4 & 3 = 0.
        if (( caseInfo.tagCtrl & 3) == 0)
            return;
        // Marks the set as loaded before the add screen starts; that screen can read the set
        // through getCurrentSet.
        theLabelSet.loaded = true;
        Intent iAddLabel = new Intent(this, AddLabelActivity.class);
        iAddLabel.putExtra("current", 1);
        startActivityForResult(iAddLabel, 500);
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
    }
    // ********************************
    // onCreateOptionsMenu - shows the add action only when tags may be edited
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Follows the same rule as doAddLabels: when tagCtrl & 3 is 0, the add action is left out
        // of the menu.
        if (( caseInfo.tagCtrl & 3) == 0)
            return true;
        getMenuInflater().inflate( R.menu.menu_case_labellist, menu);
        return true;
    }

    // ********************************
    // onActivityResult
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);

        // Rebuilds the menu and takes the set's current items whatever the request or result code,
        // so labels added on the other screen appear here.
        invalidateOptionsMenu();
        MainActivity.selectActionTitles();

        theAdapter.labelItems = theOne.theLabelSet.labelItems;
        theAdapter.notifyDataSetChanged();
    }

    // **************************************************
    // loadComplete
    static public void loadComplete() {
        if (theOne != null
        &&  theOne.theAdapter != null
        &&  theOne.theLabelSet != null) {
            theOne.theAdapter.fetchPending = false;
            theOne.theAdapter.labelItems = theOne.theLabelSet.labelItems;
            Log.i(TAG, "Tag count - " + theOne.theAdapter.labelItems.size());
            // Only on the first completed load does an empty list open the add screen, and
            // doAddLabels still applies its tagCtrl check.
            if (theOne.firstView) {
                theOne.firstView = false;
                if (theOne.theLabelSet.labelItems.size() == 0)
                    theOne.doAddLabels();
            }
            theOne.theAdapter.notifyDataSetChanged();
        }
    }
    // **************************************************
    // zzhandleCaseLabel
    static public void zzhandleCaseLabel(final String info) {
        //  Retrieve entry of tags for this case
        if (theOne != null
        &&  theOne.theLabelSet != null
        &&  theOne.theLabelSet.doCaseLabel( info)) {
            // Feeds one record into the set. Once doCaseLabel reports the end of the list, the
            // adapter is refreshed the same way as in loadComplete.
            if (theOne.theAdapter != null) {
                theOne.theAdapter.fetchPending = false;
                theOne.theAdapter.labelItems = theOne.theLabelSet.labelItems;
                Log.i(TAG, "Tag count - " + theOne.theAdapter.labelItems.size());
                if (theOne.firstView) {
                    theOne.firstView = false;
                    if (theOne.theLabelSet.labelItems.size() == 0)
                        theOne.doAddLabels();
                }
                theOne.theAdapter.notifyDataSetChanged();
            }
        }
    }

    // **************************************************
    // getCurrentSet()
    static public CaseLabelSet getCurrentSet() {
        // Returns null when no label screen is alive.
        if (theOne == null)
            return null;
        return theOne.theLabelSet;
    }
}
// ***************************************************************************
// END CaseLabelActivity
// ***************************************************************************
