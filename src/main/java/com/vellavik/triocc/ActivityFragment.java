/*
 * Shows a contact-center agent's live work: the queue summary, the current case with caller,
 * service and timing details, and the finish, record and book buttons, plus dialogs for finishing
 * a case and accepting an offered call or task. Its views, the current activity and dialog state
 * are held in static fields. onCreateView assigns them, and the static handlers (handleTakeCall,
 * handleHangup and others) read them, which is why those handlers return early once onDestroy has
 * nulled thisActivity. Two triggers refresh the screen through updateTaskView: UserStatus calls
 * onStatusUpdates, and a one-second Timer posts a tick to the UI thread. updateTaskView then calls
 * updateBottomButtons and updateRedirInfo. A take-call that arrives while the app is inactive is
 * stored and replayed by onResume.
 */
package com.vellavik.triocc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityFragment extends Fragment implements UserStatus.UpdateListener
{
    /**
     * When set, the next timer tick passes one fixed status record through UserStatus.unpackAgInfo
     * and clears the flag, so that record is applied only once.
     */
    static Boolean fakeInfo=false;

    /**
     * Action codes kept in an array parallel to the items of the finish-case dialog; handleHangup
     * maps the tapped row index to one of these codes.
     */
    static final int    CLICK_CANCEL        = 0;
    static final int    CLICK_FINISH         = 1;
    static final int    CLICK_REACHED       = 2;
    static final int    CLICK_NOTREACHED    = 3;
    static final int    CLICK_TRANSFER      = 4;

    /**
     * Set to 1 before the queue list opens and to 0 before case details open; every child activity
     * here uses request code 500, so onActivityResult relies on this value to know whether the
     * result code is a visit to book.
     */
    static int goingTo;
    /**
     * Seconds since the epoch at the first onCreateView in this process; being static, it keeps
     * that first value when the fragment is recreated.
     */
    static long bootTime;

    private static final String TAG             = "ActivityFragent";
    /**
     * Static view references are reassigned by every onCreateView, so they always point at the
     * most recently inflated layout, and updateTaskView and the static handlers all share them.
     */
    static Button bookButton;
    static Button doneButton;
    static Button recButton;
    static TextView queueLengthInfo;
    static View queueInfo;
    static View caseInfo;
    static View caseDetails;
    static View recIndicator;
    /**
     * Set in onCreateView and nulled in onDestroy; the static dialog builders check it and do
     * nothing once it is null.
     */
    static Activity thisActivity = null;
    /**
     * Raw info string of a take-call that arrived while the app was inactive; onResume consumes it
     * at most once.
     */
    static String pendingTakeCall = null;
    /**
     * True once this client has asked the host to hang up, and reset when a new call is taken;
     * handleDisconnected uses it to tell a remote disconnect from one this client requested.
     */
    static Boolean hangupSent = false;
    /**
     * Visit id of the most recently accepted booked or callback job, written both when a booked
     * call transfers automatically and when the accept dialog's OK is pressed.
     */
    static int lastAcceptedCMB;
    /**
     * The accept dialog that is open, if any; both of its buttons clear this, and updateTaskView
     * dismisses the dialog when agState becomes 1.
     */
    static AlertDialog acceptDialog = null;
    /**
     * Queue count seen on the previous connected refresh, used to ring the bell only when the
     * queue goes from empty to non-empty.
     */
    static int lastQueueCount = 0;
    /**
     * While true, handleCallProgress skips the failure dialog but still reports the failure to
     * SearchFragment.
     */
    static Boolean connProgShown = false;

    /**
     * Per-instance timer, created in onCreateView and cancelled in onDestroy.
     */
    Timer timer;
    MyTimerTask myTimerTask;

    /**
     * The static view fields must be assigned before the listener is registered and the timer is
     * started, because both lead to updateTaskView, which dereferences those fields.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        View    root, teeView;
        TextView title, text;
        Button  b;
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_activity, container, false);
        thisActivity = getActivity();
        SrvLog.i(TAG,"onCreateView " + this);

        // Only the first view creation in the process records the boot time.
        if(bootTime == 0) {
            bootTime = System.currentTimeMillis()/1000;
        }

        // Locate the fragement views
        teeView = root.findViewById(R.id.Alex_1);
        // Queue panel: its title shows the upper-cased queue label, and both its NextButton and
        // its text open the queue list.
        queueInfo = teeView;
        title = (TextView)teeView.findViewById(R.id.eventDescription);
        title.setText(getActivity().getString(R.string.Queue).toUpperCase());
        title = (TextView)teeView.findViewById(R.id.picComment);
        title.setText("");
        b = (Button)teeView.findViewById(R.id.NextButton);
        if(b != null) {
            b.setOnClickListener(onQueueList);
            // Starts hidden; updateTaskView shows it only while the host is connected and the
            // queue is non-empty.
            b.setVisibility(View.INVISIBLE);
        }
        title = (TextView)teeView.findViewById(R.id.TextView);
        if(title != null) {
            title.setOnClickListener(onQueueList);
        }

        // Case panel stays hidden until updateTaskView sees an agent state with an active case.
        teeView = root.findViewById(R.id.Alex_2);
        caseInfo = teeView;
        teeView.setVisibility(View.INVISIBLE);
        title = (TextView)teeView.findViewById(R.id.eventDescription);
        title.setText("");
        title = (TextView)teeView.findViewById(R.id.picComment);
        title.setText("");
        b = (Button)teeView.findViewById(R.id.NextButton);
        if(b != null) {
            b.setOnClickListener(onNext);
        }

        title = (TextView)root.findViewById(R.id.queueLength);
        queueLengthInfo = title;
        title.setVisibility(View.INVISIBLE);          // Default is INVISIBLE

        caseDetails = root.findViewById(R.id.Active_state);
        caseDetails.setVisibility(View.INVISIBLE);

        b = (Button)root.findViewById(R.id.bookButton);
        bookButton = b;
        if(b != null)
        {
            bookButton.setOnClickListener(onBook);
            bookButton.setVisibility(View.INVISIBLE);        // Default is INVISIBLE
        }
        b = (Button)root.findViewById(R.id.doneButton);
        doneButton = b;
        if(b != null) {
            doneButton.setOnClickListener(onHangup);
            doneButton.setVisibility(View.INVISIBLE);        // Default is INVISIBLE
        }


        b = (Button)root.findViewById(R.id.recButton);
        recButton = b;
        if(b != null) {
            recButton.setOnClickListener(onRecord);
            recButton.setVisibility(View.INVISIBLE);        // Default is INVISIBLE
        }

        recIndicator = root.findViewById(R.id.recIndicator);
        recIndicator.setVisibility(View.INVISIBLE);        // Default is INVISIBLE


        // onCreateView can run again on the same instance while the timer is still alive, since
        // the timer is only cancelled in onDestroy; the null check prevents a second ticking
        // timer.
        if(timer == null) {
            timer = new Timer();
            myTimerTask = new MyTimerTask();
            // First tick after one second, then one tick every second.
            timer.schedule(myTimerTask, 1000, 1000);
            SrvLog.i(TAG,"Starting timer");
        }
        // Registers for status pushes, then asks the host for a quick update so fresh data arrives
        // through onStatusUpdates soon after creation.
        UserStatus.setActivityUpdater(this);
        HostCommHandler.requestQuickUpdate();
        setHasOptionsMenu(true);
        return root;
    }



    public void onCreate(Bundle savedInstanceState) {
        SrvLog.i(TAG,"onCreate " + this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Cancelling the timer stops further UI refresh posts, and clearing thisActivity makes the
     * static dialog handlers return without showing anything.
     */
    public void onDestroy() {
        SrvLog.i(TAG,"onDestroy " + this);
        thisActivity = null;
        if(timer != null) {
            timer.cancel();
            timer = null;
            myTimerTask = null;
        }
        UserStatus.removeActivityUpdater(this);
        super.onDestroy();
    }

    public void onPause()
    {
        // UserStatus.actVisible follows the resume/pause cycle, so handleTakeCall can log whether
        // this screen is in front.
        UserStatus.actVisible = false;
        SrvLog.i(TAG, "onPause");
        super.onPause();
    }

    /**
     * Marks the app active before replaying a pending take-call, so handleTakeCall handles it now
     * instead of storing it again.
     */
    public void onResume() {
        SrvLog.i(TAG, "onResume");
        UserStatus.actVisible = true;
        TrioCCApp.setActive(true);
        super.onResume();
        UserSettings.syncFromSettings();
        HostCommHandler.restartIfStuck();
        SrvLog.i(TAG, "onResume: pending = " + pendingTakeCall + ", state = " +UserStatus.agState);
        if(pendingTakeCall != null) {
            // The field is cleared before handling, so each stored call is replayed at most once;
            // when agState is not 4 at resume time, the stored call is dropped.
            String callPar = pendingTakeCall;
            pendingTakeCall = null;
            if(UserStatus.agState == 4) {
                handleTakeCall(callPar,MainActivity.mainContext);
            }
        }
    }



    /**
     * Builds the finish-case dialog for the current job class, or skips the dialog entirely when
     * there is nothing to choose; canCancel is false when called after a disconnect.
     */
    static void handleHangup(final Boolean canCancel) {
        if(thisActivity == null) return;
        Log.i(TAG, "handleHangup: canCancel = " + canCancel);
        boolean    isTask, isEmailCmb, isCmb, isIRL, isInCall;

        // Job class is compared case-insensitively here, so "Task" and "task" both count as a
        // task.
        isTask = UserStatus.currentClass.toLowerCase().equals("task");
        isInCall = UserStatus.currentClass.toLowerCase().equals("in");
        isEmailCmb = UserStatus.currentClass.toLowerCase().equals("cmb") || UserStatus.currentClass.toLowerCase().equals("webcb");
        isIRL = UserStatus.currentClass.toLowerCase().equals("irl");
        isCmb = UserStatus.currentClass.toLowerCase().equals("out");
        // An "out" job in agState 5 is not treated as a callback and falls through to the generic
        // branch.
        if(isCmb && UserStatus.agState == 5) isCmb = false;
        // During post-processing no dialog is shown; the host is only asked to end the holdoff.
        if(UserStatus.postProcFlag) {
            HostCommHandler.requestHoldoff(0);
            return;
        }

        final CaseInfo caseInfo = CaseInfo.getCaseInfo(UserStatus.currentVisit);
        int tagAction = 0;
        int tagCtrl;

        if(caseInfo != null)    tagCtrl = caseInfo.tagCtrl;
        else                    tagCtrl = 0;

        // Bit 8 takes precedence over bit 4: tagCtrl 12 has both bits set and gives tagAction 3,
        // while tagCtrl 4 gives 1 and tagCtrl 0 gives 0.
        if((tagCtrl & 8) != 0)          tagAction = 3;      // Force
        else if((tagCtrl & 4) != 0)     tagAction = 1;      // Advice
        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        builder.setTitle(thisActivity.getString(R.string.FinishCase));

        String[]  items;
        int[]   actions;
        items = null;
        actions = null;
        // Callback classes always get the dialog, without a continue button when canCancel is
        // false; the other classes get no dialog at all when cancelling is not allowed.
        if(isInCall || isTask) {
            if (!canCancel) {
                items = null;
            } else {
                items = new String[]{thisActivity.getString(R.string.Finish), thisActivity.getString(R.string.TransferToService)};
                actions = new int[]{CLICK_FINISH,CLICK_TRANSFER};
            }
        } else if(isEmailCmb || isCmb) {            // Callback / EmailCallback
            items = new String[]{thisActivity.getString(R.string.TaskFinished), thisActivity.getString(R.string.NotReached)};
            actions = new int[]{CLICK_REACHED, CLICK_NOTREACHED};
        } else {
            if (!canCancel) {
                items = null;
                tagAction = 0;
            } else {
                items = new String[]{thisActivity.getString(R.string.Finish)};
                actions = new int[]{CLICK_FINISH};
            }
        }

        // Without case info there is no tag control, so the visit is only used for transfer
        final int finalVisit = caseInfo != null ? caseInfo.visit : 0;


        // A null items array means no dialog, and only the tag page may open.
        if(items != null) {

            final int finalTag = tagAction;
            final int[]   finalActions = actions;
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    int  action;
                    // A local copy lets the transfer branch hand the tag to the transfer activity
                    // and suppress the tag page that would otherwise open after the action.
                    int  tag = finalTag;
                    Log.i(TAG,"HupAlert: " + finalActions.length + " actions. Tag = " + tag);
                    // Guards against a row index that has no matching action code.
                    if(which >= finalActions.length) return;
                    action = finalActions[which];

                    if(action == CLICK_FINISH) {
                        HostCommHandler.requestHangup();
                        hangupSent = true;
                    } else if(action == CLICK_TRANSFER) {
                        Log.i(TAG,"Should do transfer");
                        Intent i;
                        i = new Intent(thisActivity, TransferCaseActivity.class);
                        i.putExtra("visit", UserStatus.currentVisit);
                        if(finalTag != 0) {   // also check tag visit
                            i.putExtra("tagctrl", finalTag);
                            tag = 0;
                        }
                        thisActivity.startActivityForResult(i, 500);
                        thisActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        MainActivity.clickFeedback();
                    } else if(action == CLICK_REACHED) {
                        // Reached and not-reached each report their own task state to the host
                        // before the hangup request.
                        HostCommHandler.requestTaskState(21);
                        HostCommHandler.requestHangup();
                        hangupSent = true;
                    } else if(action == CLICK_NOTREACHED) {
                        HostCommHandler.requestTaskState(22);
                        HostCommHandler.requestHangup();
                        hangupSent = true;
                    }
                    // For finish, reached and not-reached, the tag page opens after the host
                    // requests are sent.
                    if(tag != 0) {
                        gotoTagPage(thisActivity, finalVisit, tag);
                    }
                }
            });

            // The continue button only closes the dialog; setCancelable(false) blocks dismissal by
            // back or outside taps, so a choice is forced when there is no continue button.
            if(canCancel) {
                builder.setNegativeButton(R.string.option_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                    }
                            });
            }
            builder.setCancelable(false);
            builder.show();
        } else {
            // With no dialog, a non-zero tag from the in/task branch still opens the tag page
            // directly; the generic branch has already zeroed it.
            if(tagAction != 0) {
                gotoTagPage(thisActivity, finalVisit, tagAction);
            }
        }
    }

    /**
     * Opens the label page for a visit with the tag-control value; it starts the activity through
     * thisActivity, so that field must be non-null.
     */
    static void gotoTagPage(final Activity activity, final int visit, final int tag) {
        Intent i;
        i = new Intent(thisActivity, AddLabelActivity.class);
        i.putExtra("visit", visit);
        i.putExtra("tagctrl", tag);
        thisActivity.startActivityForResult(i, 500);
        thisActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    /**
     * Callback-only variant of the finish dialog: row 0 reports task state 21 and any other row
     * reports 22, then both request a hangup and set hangupSent.
     */
    static void presentCMBDoneDialog(Boolean canCancel) {
        if(thisActivity == null) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
            builder.setTitle(thisActivity.getString(R.string.FinishCase));
            String[] items;
            final String okText = thisActivity.getString(R.string.Finish);
            items = new String[] {thisActivity.getString(R.string.TaskFinished), thisActivity.getString(R.string.NotReached)};

            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i)
                {
                if(i == 0) {
                        HostCommHandler.requestTaskState(21);
                } else {
                        HostCommHandler.requestTaskState(22);
                }
                HostCommHandler.requestHangup();
                hangupSent = true;
                }
            });

            if(canCancel) {
                builder.setNegativeButton(R.string.option_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                    }
                });
            }
            builder.setCancelable(false);
            builder.show();
    }


    /**
     * Requests a booking with visit 0, which asks the host for the next call from the queue, then
     * plays a quick click animation on the button.
     */
    OnClickListener onBook = new OnClickListener(){
        @Override
        public void onClick(View v) {
            HostCommHandler.requestBookCall(0);                 // Default is call from queue
            Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.click_anim_quick);
            bookButton.startAnimation(fadeOut);
            MainActivity.clickFeedback();
        }
    };

    /**
     * While recording and recMode is not 2, the stop prompt depends on recStop: 0 ignores the tap,
     * 1 offers only save, and 2 or more offers save or discard; row 0 means save. In every other
     * case, a non-negative recMode requests the start of a recording.
     */
    OnClickListener onRecord = new OnClickListener(){
        @Override
        public void onClick(View v) {
            if(UserStatus.isRecording && UserStatus.recMode != 2) {

                if(UserStatus.recStop == 0) {
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getActivity().getString(R.string.StopRecPrompt));
                    String[] items;
                    if(UserStatus.recStop >= 2) {
                        items = new String[]{getActivity().getString(R.string.StopRecSave), getActivity().getString(R.string.StopRecDiscard)};
                    } else {
                        items = new String[]{getActivity().getString(R.string.StopRecSave)};
                    }
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i)
                        {
                            HostCommHandler.requestStopRecord(i == 0);
                        }
                    });

                    builder.setNegativeButton(getActivity().getString(R.string.StopRecContinue), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                        }
                    });
                    builder.setCancelable(false);
                    AlertDialog dialog = builder.create();
                    // A single-row list gets no divider line.
                    if(items.length == 1) {
                        dialog.getListView().setDividerHeight(0);        // To disable the divider
                    }
                    dialog.show();

                }
            } else if(UserStatus.recMode >= 0) {
                HostCommHandler.requestStartRecord();
            }
        }

    };

    OnClickListener onHangup = new OnClickListener(){
        @Override
        public void onClick(View v) {
            handleHangup(true);
        }
    };


    /**
     * Marks the pending result as coming from the queue list, so onActivityResult treats its
     * result code as a visit id to book.
     */
    OnClickListener onQueueList = new OnClickListener(){
        @Override
        public void onClick(View v) {
            goingTo = 1;
            Intent i = new Intent(getActivity(), QueueListActivity.class);
            startActivityForResult(i, 500);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            MainActivity.clickFeedback();
        }
    };

    OnClickListener onNext = new OnClickListener(){
        @Override
        public void onClick(View v) {
            // Without a current visit there is no case to show, so the tap is ignored.
            if(UserStatus.currentVisit == 0) return;

            goingTo = 0;
            Intent i = new Intent(getActivity(), CaseDetailActivity.class);
            i.putExtra("visit", UserStatus.currentVisit);
            startActivityForResult(i, 500);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            MainActivity.clickFeedback();
        }
    };




    /**
     * Plays the reverse slide transition for every returning child. Only a queue-list result with
     * a positive code books a call: a result of 37 leads to requestBookCall(37), while 0 or a
     * negative code books nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        if(goingTo == 1 && resultCode > 0) {        // QueueList and "real visit"
            HostCommHandler.requestBookCall(resultCode);        // 0 is called from queue
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        if (isVisible) {
            SrvLog.i("ActivityFragent", "Became visible");
            SrvLog.listLogs();
        }
        else {
            SrvLog.i("ActivityFragent", "Became invisible");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Ready, pause and logoff each send the agent state with -1 as the second argument; pause also
     * rings the bell. The settings entry clears UserStatus.forceOnce before opening settings.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            UserStatus.forceOnce = false;
            startActivity(new Intent(getActivity(),SettingsActivity.class));
            return true;
        } else           if (id == R.id.action_set_ready) {
            HostCommHandler.requestSetAgState(2,-1);
            return true;
        } else           if (id == R.id.action_set_pause) {
            HostCommHandler.requestSetAgState(1,-1);
            MainActivity.ringTheBell();
            return true;
        } else if (id == R.id.action_set_logoff) {
            HostCommHandler.requestSetAgState(0,-1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Called by UserStatus through the UpdateListener registration made in onCreateView.
     */
    public void onStatusUpdates()            // from interface UpdateListener
    {
        updateTaskView();
    }

    /**
     * Redraws the whole screen from UserStatus and HostCommHandler. It relies on the views bound
     * in onCreateView and on getActivity() being non-null, which is why the timer path checks
     * isAdded first.
     */
    public void updateTaskView()    // Used as central update method
    {
        TextView        infoField;
        TextView        callerInfo;
        TextView        serviceInfo;
        TextView        queueTime;

        long      now = System.currentTimeMillis() / 1000;

        infoField = (TextView) queueInfo.findViewById(R.id.picComment);
        // Connect state 3 counts as connected; any other positive value is shown as connecting,
        // and 0 or below as disconnected.
        Boolean     connectState = HostCommHandler.getConnectState() == 3;
        TextView qLenTxt = queueLengthInfo;

        if(!connectState || UserStatus.queueCount == 0) {
            infoField.setText(getString(R.string.NoQueue));
        } else {
            infoField.setText(getActivity().getString(R.string.Queue) + ": " + UserStatus.queueCount + "  " + getActivity().getString(R.string.Max) + ": " + CaseInfo.formatTime(UserStatus.maxWait));
            infoField.setVisibility(View.VISIBLE);
        }

        TextView     title;
        title = (TextView) queueInfo.findViewById(R.id.eventDescription);
        title.setText(getActivity().getString(R.string.Queue).toUpperCase() + " ");

        Button nextButt = (Button)queueInfo.findViewById(R.id.NextButton);
        if(connectState) {
            if(UserStatus.queueCount > 0) {
                if(UserStatus.logonState > 0) {
                    qLenTxt.setText(getActivity().getString(R.string.TitleBookCase));
                } else {
                    qLenTxt.setText("");
                }
                nextButt.setVisibility(View.VISIBLE);
                // The bell rings only on the change from an empty to a non-empty queue while the
                // app is active: counts 0 then 3 ring once, and 3 then 5 do not. lastQueueCount is
                // only updated while connected.
                if(lastQueueCount == 0 && TrioCCApp.getActive()) {
                    MainActivity.ringTheBell();
                }
            } else {
                nextButt.setVisibility(View.INVISIBLE);
            }
            lastQueueCount = UserStatus.queueCount;
        } else if(HostCommHandler.getConnectState() > 0) {
            infoField.setText(getActivity().getString(R.string.AcCommConnecting));
            nextButt.setVisibility(View.INVISIBLE);
        } else {
            infoField.setText(getActivity().getString(R.string.AcCommDisc));
            nextButt.setVisibility(View.INVISIBLE);
        }

        callerInfo = (TextView) caseDetails.findViewById(R.id.callerInfo);
        serviceInfo = (TextView) caseDetails.findViewById(R.id.serviceInfo);

        String queueTimeTxt = "";
        // Caller text priority: an app.disp1 template from the case info wins; otherwise the
        // customer name is used, falling back to ano, with the subject for tasks and the callback
        // number for cmb jobs.
        if(UserStatus.currentVisit != 0){
            CaseInfo caseInfo = CaseInfo.getCaseInfo(UserStatus.currentVisit);

            if(caseInfo != null) {
                String callerMsg = "";
                String disp1 = xtag.stringOrDefault(caseInfo.fullInfo, "app.disp1", "");
                if(disp1.length() > 0) {
                    callerMsg = xtag.replaceSymbols(disp1, caseInfo.fullInfo);
                } else {
                    serviceInfo.setText(caseInfo.getServiceName());
                    String cust = caseInfo.cust;
                    if(cust.length() == 0) cust = caseInfo.ano;
                    if(UserStatus.currentClass.equals("task")) {
                        cust = caseInfo.subject;
                    } else if(UserStatus.currentClass.equals("cmb")) {
                        cust = caseInfo.cmb;
                    }
                    callerMsg = CaseInfo.stripASpace(cust);
                    // IRL jobs show the queue ticket, followed by the other party's name when
                    // known; other classes put the name on its own line above the caller text.
                    if(UserStatus.currentClass.equals("irl")) {
                        if(UserStatus.otherName != null && UserStatus.otherName.length() > 0) {
                            callerMsg = "" + caseInfo.qTicket + " - " + UserStatus.otherName;
                        } else {
                            callerMsg = "" + caseInfo.qTicket;
                        }
                    } else {
                        if(UserStatus.otherName != null && UserStatus.otherName.length() > 0) {
                            callerMsg = UserStatus.otherName + "\n" + callerMsg;
                        }
                    }
                }
                callerInfo.setText(callerMsg);
                    // Queue time is shown only when it is positive and the agent is not in state
                    // 20.
                    if(UserStatus.agState != 20 && caseInfo.queueTime > 0) {
                        queueTimeTxt = getString(R.string.QueueTime) + " " + CaseInfo.formatTime(caseInfo.queueTime);
                    }
                // The class-qualified name reaches the static case panel, because the local
                // caseInfo variable hides that field here.
                ImageView iconView = (ImageView) ActivityFragment.caseInfo.findViewById(R.id.FriendButton);
                iconView.setImageURI(caseInfo.getLargeIconUri());

            }
        } else {
            callerInfo.setText("");
            serviceInfo.setText("");
        }
        queueTime = (TextView) caseDetails.findViewById(R.id.queueTime);
        queueTime.setText(queueTimeTxt);

        title = (TextView) caseInfo.findViewById(R.id.eventDescription);
        // In state 20 the outbound job title, the calling-extension text and the other party's
        // name replace what the case info set above.
        if(UserStatus.agState == 20) {
            title.setText(CaseInfo.getJobClassName("out").toUpperCase());
            serviceInfo.setText(String.format(getActivity().getString(R.string.CallingXX),UserStatus.otherExt));
            callerInfo.setText(UserStatus.otherName);
         } else {
            title.setText(CaseInfo.getJobClassName(UserStatus.currentClass).toUpperCase());
        }
        // Moving to agState 1 closes any open accept dialog, so an offer the agent has not
        // answered does not stay on screen.
        if(acceptDialog != null && UserStatus.agState == 1) {
            acceptDialog.dismiss();
            acceptDialog = null;
        }
        if(UserStatus.agState == 2 || UserStatus.agState == 3 || UserStatus.agState == 4 || UserStatus.agState == 5 || UserStatus.agState == 11 || UserStatus.agState == 20 || UserStatus.postProcFlag) {
            caseInfo.setVisibility(View.VISIBLE);
            caseDetails.setVisibility(View.VISIBLE);       // Enable friend icon
        } else {
            caseInfo.setVisibility(View.INVISIBLE);
            caseDetails.setVisibility(View.INVISIBLE);       // Disable friend icon
        }

        // Booking is offered only when the host is connected, the agent is logged on and the queue
        // is non-empty.
        if(connectState && UserStatus.logonState > 0 && UserStatus.queueCount > 0) {
            bookButton.setVisibility(View.VISIBLE);
        } else {
            bookButton.setVisibility(View.INVISIBLE);
        }

        TextView        comment;

        comment = (TextView) caseInfo.findViewById(R.id.picComment);
        int     talkTime = (int)UserStatus.talkTime();


        // Precedence for the case comment: connecting states first, then the post-processing
        // countdown, then talk time. With holdoffEndTime 75 s ahead the countdown shows 75 s
        // formatted; when none applies, the previous text stays.
        if(UserStatus.agState == 2 || UserStatus.agState == 20) {
            comment.setText(getActivity().getString(R.string.Connecting));
        } else if(UserStatus.postProcFlag) {
            int remaining = (int)(UserStatus.holdoffEndTime - now);
            if(remaining > 0) {
                comment.setText(MainActivity.mainContext.getString(R.string.PostProcessing) + " " + CaseInfo.formatTime(remaining));
            } else {
                comment.setText(MainActivity.mainContext.getString(R.string.PostProcessing));
            }
        } else if(talkTime > 0) {
            comment.setText(getActivity().getString(R.string.CaseTime) + ": " + CaseInfo.formatTime(talkTime));
        }

        // A lost connection hides the case panels and the done button, even if they were made
        // visible above.
        if(HostCommHandler.getConnectState() != 3) {
            caseInfo   .setVisibility(View.INVISIBLE);
            caseDetails    .setVisibility(View.INVISIBLE);
            doneButton.setVisibility(View.INVISIBLE);
            queueLengthInfo.setVisibility(View.INVISIBLE);
        }

        updateBottomButtons();

        updateRedirInfo(caseDetails);

    }

    public void addFakeRedirInfo() {
        UserStatus.extractRedirInfo("xxx=0;bname=Anna Berg;cdbid=15;cdbinfo=8,2017-03-31 12:00;redircause=1");
    }

    /**
     * Three exclusive cases: a non-zero switchState shows returning-call text in the caller field,
     * replacing what updateTaskView wrote there; otherwise a positive redirCause shows a tappable
     * redirect line with absence details; otherwise the redirect and absence fields are cleared.
     */
    public void updateRedirInfo(View rootView) {
        ImageView   iconView;
        TextView    callInfo, absenceInfo, redirInfo;

        String  info = "";

        iconView = (ImageView) rootView.findViewById(R.id.absenceIcon);

        if(UserStatus.switchState != 0) {
            String reason = "";
            String name = "";
            if(UserStatus.switchState == 2010) {            // Busy
                reason = getString(R.string.ReturnBusy);
            }

            if(UserStatus.switchState == 2011) {            // No Answer
                reason = getString(R.string.ReturnNoAnswer);
            }

            if(UserStatus.switchState == 2012) {            // Congestion
                reason = getString(R.string.ReturnCongest);
            }

            if(UserStatus.switchState == 2016) {            // Late busy
                reason = getString(R.string.ReturnLateBusy);
            }
            String ano = "";
            if(UserStatus.dest1Buf.length() > 0) {
                // The text after the first colon is used when present, otherwise the whole buffer:
                // "a:12 34" gives "12 34", which is then passed to stripASpace.
                String[] temp = UserStatus.dest1Buf.split(":");
                ano = CaseInfo.stripASpace(temp.length > 1 ? temp[1] : temp[0]);
            }
            if(UserStatus.destInfo.length() > 0) {
                name = xtag.stringOrDefault(UserStatus.destInfo, "name", "");
            }
            // The number is appended after the name, and the leading space is kept even when the
            // name is empty.
            if(ano.length() > 0) {
                name += " " + ano;
            }
            String msg_temp = getString(R.string.ReturningCall) + " - " + reason + "\n" + name;
            callInfo = (TextView) rootView.findViewById(R.id.callerInfo);
            callInfo.setText(msg_temp);
        } else if(UserStatus.redirCause > 0) {
            redirInfo = (TextView) rootView.findViewById(R.id.redirInfo);
            String redirBName;
            // Shows the redirect target's name when known and the raw destination otherwise;
            // tapping it starts a search for that same value together with redirCDBID.
            if(UserStatus.redirBName.length() > 0) {
                redirBName = UserStatus.redirBName;
            } else {
                redirBName = UserStatus.dest1Buf;
            }
            redirInfo.setText(getActivity().getString(R.string.Redirected) + ", " + redirBName);
            redirInfo.setTextColor(Color.BLUE);
            final String searchName = redirBName;
            redirInfo.setOnClickListener(new OnClickListener() {
                                             @Override
                                             public void onClick(View view) {
                                                 SearchFragment.prepareAutoSearch(searchName, UserStatus.redirCDBID);
                                                 MainActivity.gotoSearch();
                                             }
                                         }
            );

            // The first comma-separated field must be an integer code; Integer.parseInt throws
            // NumberFormatException on anything else.
            if(UserStatus.cdBInfo.length() > 0) {
                String[] cdInfo = UserStatus.cdBInfo.split(",");
                if(cdInfo.length > 0) {
                    int code = Integer.parseInt(cdInfo[0]);
                    info = AbsenceInfo.getIconNameForCode(code);
                    // The icon is loaded as a raw resource of this package, named by AbsenceInfo
                    // for the code.
                    Uri uri = Uri.parse("android.resource://" + MainActivity.getMainPackageName() + "/raw/" + info);

                    iconView.setImageURI(uri);
                    info = formatCDBInfo(UserStatus.cdBInfo);
                    absenceInfo = (TextView) rootView.findViewById(R.id.absenceInfo);
                    absenceInfo.setText(info);
                }
            }
        } else {
            iconView.setImageURI(null);
            absenceInfo = (TextView) rootView.findViewById(R.id.absenceInfo);
            absenceInfo.setText("");
            redirInfo = (TextView) rootView.findViewById(R.id.redirInfo);
            redirInfo.setText("");
        }

    }

    /**
     * Turns "code" or "code,datetime" into display text: empty input gives "", a code alone gives
     * its short description, and a date-time field gives the absence state formatted short and
     * relative.
     */
    public String formatCDBInfo(final String cdbIn) {
        String  dest = "";

        // Now, format this nicely for visual display
        if(cdbIn.length() == 0) return(dest);

        String[] info = cdbIn.split(",");
        int code = Integer.parseInt(info[0]);

        dest = AbsenceInfo.shortDescription(code);
        if(info.length > 1)  {
            AbsenceState state = AbsenceState.parseDateTime(info[1]);
            state.absenceCode = code;
            dest = state.toDisplayFormat(AbsenceState.FORMAT_SHORT, AbsenceState.FORMAT_RELATIVE);
        }
        return(dest);
    }


    /**
     * Done and record buttons appear only while connected; when the record button is hidden, the
     * done button is re-anchored to the centre, and when it is shown, to the left. Passing 0 to
     * addRule removes that rule.
     */
    public void updateBottomButtons() {
        if(HostCommHandler.getConnectState() != 3) {            // Not connected
            doneButton.setVisibility(View.INVISIBLE);
            recButton.setVisibility(View.INVISIBLE);
            recButton.setVisibility(View.INVISIBLE);
            return;
        }
        // Tasks and IRL jobs never get a record button.
        boolean canRecord = !UserStatus.currentClass.equals("task") && !UserStatus.currentClass.equals("irl");


        if(UserStatus.agState == 5 || UserStatus.agState == 11) {
            if(!UserStatus.hasRecording || !canRecord) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)doneButton.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                doneButton.setLayoutParams(params);
                recButton.setVisibility(View.INVISIBLE);
                recIndicator.setVisibility(View.INVISIBLE);
            } else {
                int     imageResource;
                // Image choice: recMode 2 is always green, a negative mode is gray, and a positive
                // mode with recStop 0 is gray because stopping is not allowed; the remaining cases
                // are green. Each image has a "_rec" variant while recording.
                if (UserStatus.recMode == 2) {
                    imageResource = R.drawable.green_button;
                } else if(UserStatus.recMode < 0) {
                    imageResource = R.drawable.gray_button;
                } else if((UserStatus.recMode > 0) && (UserStatus.recStop == 0)) {    // Cant stop
                    if (UserStatus.isRecording) {
                        imageResource = R.drawable.gray_button_rec;
                    } else {
                        imageResource = R.drawable.gray_button;
                    }
                } else {            // Recmode == 0 (All) || recStop OK
                    if (UserStatus.isRecording) {
                        imageResource = R.drawable.green_button_rec;
                    } else {
                        imageResource = R.drawable.green_button;
                    }
                }
                recButton.setBackgroundResource(imageResource);
                recButton.setPadding(0,0,1,0);
                recButton.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)doneButton.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                doneButton.setLayoutParams(params);
            }
            doneButton.setVisibility(View.VISIBLE);
        } else if(UserStatus.agState == 20 || UserStatus.postProcFlag) {        // Outbound
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)doneButton.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            doneButton.setLayoutParams(params);
            recButton.setVisibility(View.INVISIBLE);
            recIndicator.setVisibility(View.INVISIBLE);
            doneButton.setVisibility(View.VISIBLE);
        } else {
            doneButton.setVisibility(View.INVISIBLE);
            recButton.setVisibility(View.INVISIBLE);
            recIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reports a failed connect through MainActivity's error message with code 9001.
     */
    static public void handleConnFailed(final String info, final Context thisCtx) {
        String dest = xtag.stringOrDefault(info,"dest","");
        dest = CaseInfo.stripASpace(dest);
        MainActivity.setErrorMessageWithCode(9001,"",0);

}

    /**
     * A positive rc other than 2013 is a failure: the busy dialog appears unless connProgShown is
     * set, the bell rings, and SearchFragment gets the stripped destination and rc. An rc of 0 or
     * 2013 only shows a short toast.
     */
    static public void handleCallProgress(final String info, final Context thisCtx) {
        String dest = xtag.stringOrDefault(info,"dest1","");
        int rc = xtag.intOrDefault(info,"rc",0);
        dest = CaseInfo.stripASpace(dest);
        if(rc > 0 && rc != 2013) {
                if(!connProgShown) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainThis);
                    builder.setTitle(MainActivity.mainContext.getString(R.string.TransferFailed));
                    builder.setMessage(MainActivity.mainContext.getString(R.string.DestBusy));
                    builder.setNegativeButton(R.string.option_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    MainActivity.ringTheBell();
                }
                SearchFragment.setConnectFailed(dest, rc);
        } else {
                Toast.makeText(thisCtx, "Connect OK", Toast.LENGTH_SHORT).show();
        }
    }

    static public void handleDisconnected(final String info, final Context thisCtx) {
        // handleHangup(false) opens the finish dialog without a continue button, so the agent must
        // close the case.
        if(UserStatus.agState == 11 && !hangupSent) {           // If in talk mode, nasty hangup
            handleHangup(false);
        }

    }

    /**
     * While the app is inactive, the info is stored for onResume and the method returns without
     * ringing the bell. Once active, class "in" needs no confirmation; every other class first
     * reports task state 25 and then asks the agent to confirm.
     */
    static public void handleTakeCall(final String info, final Context thisCtx) {
        Log.i(TAG,"handleTakeCall: visible = " + UserStatus.actVisible);
        String cmb,ano,jobClass,currentSubject;

        if(!TrioCCApp.getActive()) {
            pendingTakeCall = "" + info;
            return;
        }
        jobClass = UserStatus.currentClass;
        currentSubject = UserStatus.currentSubject;
        int visit;
        cmb = xtag.stringOrDefault(info,"cmb","");
        ano = xtag.stringOrDefault(info,"outboundano","");
        // The number is passed on as an "ano=" pair, and an empty value stays empty.
        if(ano.length() > 0) ano = "ano=" + ano;
        visit = xtag.intOrDefault(info,"vid",0);
        int gwack = xtag.intOrDefault(info,"gwack",0);

        final String    finalCmb = cmb;
        final String    finalAno = ano;
        final int       finalVisit = visit;
        hangupSent = false;
        boolean showAlert;

        if(jobClass.equals("in")) {
            showAlert = false;
        } else {
            Log.i(TAG,"Send TASKSTATE 25");
            HostCommHandler.requestTaskState(25);
            showAlert = true;
        }
        // The call the agent booked needs no confirmation: cmb and out jobs transfer at once, and
        // lastBookedVisit is reset so the next offer with this id is not treated as booked.
        if(visit == UserStatus.lastBookedVisit) {    // Booked call, either CMB or Out,
            if(jobClass.equals("cmb") || jobClass.equals("out")) {
                    lastAcceptedCMB = visit;
                HostCommHandler.requestTransferCall(finalCmb,finalAno);
            }
            UserStatus.lastBookedVisit = 0;
            showAlert = false;
        }
        Log.i(TAG,"handleTakeCall: showDialog = " + showAlert + ", visit = " + visit + ", class = " + jobClass);
        if(showAlert) {
            AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
            if(jobClass.equals("task")) {
                builder.setTitle(MainActivity.mainContext.getString(R.string.TitleTask));
                builder.setMessage(String.format(MainActivity.mainContext.getString(R.string.HandleTask),currentSubject));
            } else if(jobClass.equals("irl")) {
                builder.setTitle(MainActivity.mainContext.getString(R.string.HandleIRL));
                String caller = xtag.stringOrDefault(info, "d.name","");
                int qTicket = xtag.intOrDefault(info, "qticket", 0);
                // With a caller name the message is "ticket - name", for example "12 - name";
                // without one it is the IRL title followed by the ticket number.
                String ticketMsg = String.format("%s %d", MainActivity.mainContext.getString(R.string.TitleIRL), qTicket);
                if(caller.length() > 0) {
                    caller = String.format("%d - %s", qTicket, caller);
                } else {
                    caller = ticketMsg;
                }
                builder.setMessage(caller);
            } else {
                builder.setTitle(MainActivity.mainContext.getString(R.string.TitleCMB));
                builder.setMessage(String.format(MainActivity.mainContext.getString(R.string.CMBToXX),finalCmb));
            }

            // Declining reports task state 23; both buttons clear acceptDialog, so updateTaskView
            // will not dismiss a dialog that is already closed.
            builder.setNegativeButton(R.string.option_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    acceptDialog = null;
                    Log.i(TAG,"Send TASKSTATE 23");
                    HostCommHandler.requestTaskState(23);
                }
            });
            builder.setPositiveButton(R.string.option_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    acceptDialog = null;
                    lastAcceptedCMB = finalVisit;
                    // Accepting records the visit and requests the transfer for every class except
                    // tasks.
                    if(!jobClass.equals("task")) {      // Booked outbound/cmb
                        HostCommHandler.requestTransferCall(finalCmb,finalAno);
                    }
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
            acceptDialog = dialog;
        }
        // Rings for every offer handled while active, whether or not a dialog appeared.
        MainActivity.ringTheBell();
    }

    // ============= Timer Stuff
    class MyTimerTask extends TimerTask {
        /**
         * Incremented once per tick delivered on the UI thread.
         */
        int     autoTimer = 0;
        @Override
        public void run()
        {
            Activity activity = getActivity();        // read once: the UI thread may detach meanwhile
            // A detached fragment has no activity, so that tick posts nothing.
            if(activity != null) {
                activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run()
                    {
                        autoTimer++;
                        // The injected record is unpacked before the refresh, so this tick's
                        // redraw already shows it.
                        if(fakeInfo) {
                            UserStatus.unpackAgInfo("fc=AGSTATE;id=2;state=11;vid=4711;sid=3040;sname=Helpdesk;class=task");
                            fakeInfo = false;
                        }
                        // Skipped when the fragment was detached after the tick posted this.
                        if(isAdded())
                            updateTaskView();
                    }
                });
            }
        }
    }
}
