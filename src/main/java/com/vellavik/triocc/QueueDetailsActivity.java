/*
 * Shows one service queue's current figures and a history graph for a chosen category. onCreate
 * reads the service ID from the "service" extra, fills the five value fields from its
 * QueueStateItem, colors values by alarm bits and marks the alarms seen. A tile tap highlights
 * that tile and calls reloadQHist, which resets the graph and requests history from
 * HostCommHandler. The reply comes back through the static handleQHistMob, which forwards it to
 * the instance held in theOne; doQHistMob then sets the scale and labels for the reply's category.
 * Controls shown only to supervisors let the user watch the service, open or close it after
 * confirming, or return to an agent view.
 */
package com.vellavik.triocc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class QueueDetailsActivity extends AppCompatActivity {
    static final String TAG = "QDetailsActivity";
    /**
     * Used for the item lookup, history requests, watch changes and open/close requests.
     */
    int serviceID = 0;
    View   servLevelView;
    View   queueLengthView;
    View   maxWaitView;
    View   staffingView;
    View   answeredView;
    TextView yMaxLabel, graphLabel;

    private ServGraphView  graphView;
    private HorizontalScrollView scrollView;

    /**
     * Receives history replies through handleQHistMob. It is set at the end of onCreate and
     * cleared in onDestroy.
     */
    public static QueueDetailsActivity theOne;

    /**
     * The open state the switch is known to match. onCheckedChanged ignores any change equal to
     * it, so switch changes made by code don't raise a dialog.
     */
    boolean forceState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue_details);

        // Get values
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        serviceID = b.getInt("service");
        QueueStateItem qsi = QueueStateItem.findByQueueID(serviceID);
        int alarms = qsi.activeAlarms;

        /* History categories: 1 service level, 2 queue length, 3 max wait, 4 staffing, 5 answered */
        servLevelView = findViewById(R.id.servLevelView);
        servLevelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hiliteView(servLevelView);
                reloadQHist(1);
            }
        });
        // Starts highlighted to match the first history request, reloadQHist(1), made later in
        // onCreate.
        servLevelView.setBackgroundColor(Color.WHITE);

        queueLengthView = findViewById(R.id.queueLengthView);
        queueLengthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hiliteView(queueLengthView);
                reloadQHist(2);
            }
        });
        maxWaitView = findViewById(R.id.maxWaitView);
        maxWaitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hiliteView(maxWaitView);
                reloadQHist(3);
            }
        });
        staffingView = findViewById(R.id.staffingView);
        staffingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hiliteView(staffingView);
                reloadQHist(4);
            }
        });
        answeredView = findViewById(R.id.answeredView);
        answeredView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hiliteView(answeredView);
                reloadQHist(5);
            }
        });

        TextView tv;
        tv = (TextView) findViewById(R.id.servLevelValue);
        tv.setText(String.valueOf(qsi.serviceLevel) + "%");

        /* Alarm bits: 4 queue size, 2 max wait, 1 staffing */
        tv = (TextView) findViewById(R.id.queueLengthValue);
        // Each value tests its own bit. With alarms = 6 (4|2), queue length and max wait turn red
        // and staffing stays black.
        tv.setTextColor((alarms & 4) != 0 ? 0xffee0000 : Color.BLACK);
        // The queue length is the sum of loWait, medWait and hiWait, so 2, 0 and 3 show "5".
        tv.setText(String.valueOf(qsi.loWait + qsi.medWait + qsi.hiWait));

        tv = (TextView) findViewById(R.id.maxWaitValue);
        tv.setTextColor((alarms & 2) != 0 ? 0xffee0000 : Color.BLACK);
        tv.setText(String.valueOf(CaseInfo.formatTime(qsi.maxWait)));

        tv = (TextView) findViewById(R.id.staffValue);
        tv.setTextColor((alarms & 1) != 0 ? 0xffee0000 : Color.BLACK);
        // Shows ready staff with logged-on staff in brackets, e.g. "3 (5)"; with no staff logged
        // on it shows just staffLogon.
        if (qsi.staffLogon > 0) {
            tv.setText(qsi.staffReady + " (" + qsi.staffLogon + ")");
        } else {
            tv.setText(String.valueOf(qsi.staffLogon));
        }

        tv = (TextView) findViewById(R.id.answeredValue);
        tv.setText(String.valueOf(qsi.ansCnt));

        // Mark alarms as read
        qsi.seenAlarms = qsi.activeAlarms;

        graphLabel = (TextView) findViewById(R.id.main_title);
        yMaxLabel = (TextView) findViewById(R.id.y_title);

        final Switch watchSwitch = (Switch) findViewById(R.id.watchSwitch);
        final Switch openSwitch = (Switch) findViewById(R.id.openSwitch);
        Button staffBtn = (Button) findViewById(R.id.staffButton);
        // Clearing the transformation method shows the button text as written instead of with the
        // theme's text transform.
        staffBtn.setTransformationMethod(null);
        staffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the main display to the agents view and returns RESULT_OK so the
                // calling activity gets a result.
                QueueStateItem.mainDispType = QueueStateItem.DM_SRVAGENTS;
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
        // GONE hides these controls without leaving space when the user is not an active
        // supervisor.
        int vis = UserStatus.superActive ? View.VISIBLE : View.GONE;
        staffBtn.setVisibility(vis);
        openSwitch.setVisibility(vis);
        watchSwitch.setVisibility(vis);

        /* Show initial watch state */
        watchSwitch.setChecked(UserStatus.isSupervised(serviceID));
        watchSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local watch set is updated before the host is asked to update supervised
                // services.
                UserStatus.setSuperForService(serviceID, watchSwitch.isChecked());
                HostCommHandler.requestSetSupServices();
            }
        });

        /* Current state vs UI state */
        forceState = qsi.open > 0;
        openSwitch.setChecked(qsi.open > 0);
        openSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(final CompoundButton  switchbtn , final boolean isChecked) {
                Log.i(TAG, "switchchange " + (isChecked ? "OFF" : "ON"));
                // This check also catches the setChecked calls made by Cancel. Example: the
                // service is open and forceState is true; the user flips the switch off, and false
                // differs from true, so a dialog shows. Cancel sets forceState to true and calls
                // setChecked(true), and the listener then sees true equal to forceState and
                // returns.
                if (isChecked == forceState)
                    return;

                AlertDialog.Builder builder = new AlertDialog.Builder(switchbtn.getContext());
                builder.setTitle(isChecked ?  R.string.AG_OpenService : R.string.AG_CloseService);
                builder.setPositiveButton(R.string.option_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The state is recorded before the request so the switch counts as
                        // matching it. The request then sends 1 for open or 0 for closed.
                        forceState = isChecked;
                        HostCommHandler.requestSetQState(serviceID, isChecked ? 1 : 0, 1);
                    }
                });
                builder.setNegativeButton(R.string.option_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        forceState = !isChecked;
                        switchbtn.setChecked(!isChecked);
                    }
                });
                // Back or a tap outside sends nothing either, so the switch goes back as on Cancel.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        forceState = !isChecked;
                        switchbtn.setChecked(!isChecked);
                    }
                });
                builder.show();
            }
        });

        graphView   = (ServGraphView) findViewById(R.id.graphView);
        scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);

        /* Scroll to the newest part of the graph once laid out */
        scrollView.post(new Runnable() {
            public void run() {
                // Scrolling to the graph width minus the view width brings the right edge into
                // view. The call is posted so that both widths are measured after layout.
                scrollView.scrollTo(graphView.getWidth()-scrollView.getWidth(),0);
            }
        });

        // Service level is the first category shown.
        reloadQHist(1);

        // Paint name for action bar
        getSupportActionBar().setTitle(qsi.name);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Register for queue history callbacks
        theOne = this;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            MainActivity.clickFeedback();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("unused")
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy "+this);
        // Once this is null, later history replies are dropped instead of reaching this destroyed
        // activity.
        theOne = null;

        super.onDestroy();
    }

    /**
     * Resets all five tiles to grey before whitening the chosen one, so only one tile stays
     * highlighted.
     */
    private void hiliteView(View view) {
        servLevelView.setBackgroundColor(0xffeeeeee);
        queueLengthView.setBackgroundColor(0xffeeeeee);
        maxWaitView.setBackgroundColor(0xffeeeeee);
        staffingView.setBackgroundColor(0xffeeeeee);
        answeredView.setBackgroundColor(0xffeeeeee);
        view.setBackgroundColor(Color.WHITE);
    }

    private void reloadQHist(int category) {
        // Resets the graph before requesting; the reply arrives later through handleQHistMob.
        graphView.setEmptyOfType(category);
        HostCommHandler.requestQHistMob(serviceID, category);
    }

    /* Sets the Y label, using a smaller text size for long labels */
    private void setYLabel(String text) {
        // Labels over 60 characters use the smaller 10 sp size.
        if (text.length() <= 60)
            yMaxLabel.setTextSize(14f);
        else
            yMaxLabel.setTextSize(10f);
        yMaxLabel.setText(text);
    }

    private void doQHistMob(String content) {
        // The category comes from the reply's "par" value, not the tapped tile. A missing value
        // gives 0, which matches no branch, so only the values are set and the graph is redrawn.
        int par = xtag.intOrDefault(content, "par", 0);
        // Values are set first, and the branches below then override or raise fullScale.
        graphView.setValues(content, par);

        if (par == 1) {
            graphLabel.setText(R.string.QD_ServLevelT);
            graphView.flavour = 2;
            graphView.dispType = 1;
            // Service level always uses a fixed scale of 100, labelled "100%".
            graphView.fullScale = 100;
            yMaxLabel.setText(String.format("%d%%", graphView.fullScale));
        } else if (par == 2) {
            graphLabel.setText(R.string.QD_QueueLengthT);
            graphView.flavour = 1;
            graphView.dispType = 1;
            // A scale below 10 is raised to 10, so the label reads at least 10.
            if (graphView.fullScale < 10)
                graphView.fullScale = 10;
            yMaxLabel.setText(String.format("%d", graphView.fullScale));
        } else if (par == 3) {
            graphLabel.setText(R.string.QD_WaitTimeT);
            graphView.flavour = 2;
            graphView.dispType = 2;
            if (graphView.fullScale < 10)
                graphView.fullScale = 10;

            int sec = graphView.fullScale;
            // Seconds are used below 600 (450 gives "450 s"). Whole minutes are used below 7200
            // (3000 gives "50\nmin"). Above that, hours and minutes are shown (9000 gives "2 h\n30
            // min").
            if (sec < 600) {
                setYLabel(String.format("%d s", sec));
            } else if (sec < 7200) {
                setYLabel(String.format("%d\nmin", sec/60));
            } else {
                setYLabel(String.format("%d h\n%d min", sec/3600, (sec/60)%60));
            }
        } else if (par == 4) {
            graphLabel.setText(R.string.QD_StaffingT);
            graphView.flavour = 2;
            graphView.dispType = 1;
            if (graphView.fullScale < 10)
                graphView.fullScale = 10;
            yMaxLabel.setText(String.format("%d", graphView.fullScale));
        } else if (par == 5) {
            graphLabel.setText(R.string.QD_AnsweredT);
            graphView.flavour = 1;
            graphView.dispType = 2;
            if (graphView.fullScale < 10)
                graphView.fullScale = 10;
            yMaxLabel.setText(String.format("%d", graphView.fullScale));
        }
        // Redraws the graph with the new values and settings.
        graphView.invalidate();
    }

    /**
     * Static entry point for history replies; a reply is dropped when no detail activity is
     * registered.
     */
    public static void handleQHistMob(String content) {
        if (theOne != null)
            theOne.doQHistMob(content);
    }
}
