/*
 * Feeds a list view with one of three row kinds (service queue rows, agent rows and label rows),
 * chosen by the shared static QueueStateItem.mainDispType. Row counts and row data come from
 * static state on QueueStateItem and AgStateItem, read by position through dispItemAtIndex, so the
 * adapter holds no row data of its own. While fetchPending is set the list reports a single row,
 * which the service and agent builders fill with placeholder text that depends on
 * HostCommHandler's connect state. getView routes each position through getItemViewType to a
 * builder that inflates its layout only when no recycled view is passed in, fills it and tags it
 * with the row's service or agent ID, or -1 for labels.
 */
package com.vellavik.triocc;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class AgentListAdapter extends BaseAdapter {
    static final String TAG = "AgentListAdapter";
    /**
     * Set from outside the adapter; when true, getCount reports one row and the builders show
     * fetching or not-connected text. It must not be null, because getCount unboxes it.
     */
    public Boolean fetchPending = false;

    @Override
    public int getViewTypeCount() {
        // Type 0 is a service row, 1 an agent row and 2 a label row; getItemViewType must stay
        // within 0..2 so that ListView recycles each row only into a view of the same layout.
        return 3;
    }

    @Override
    public int getCount() {
        if (fetchPending)
            return 1;
        else {
            // Any display mode other than these three gives an empty list. Both agent modes share
            // AgStateItem.displayCount.
            int displayCount = 0;
            if (QueueStateItem.mainDispType == QueueStateItem.DM_QUEUES)
                displayCount = QueueStateItem.getDisplayCount();
            if (QueueStateItem.mainDispType == QueueStateItem.DM_AGENTS)
                displayCount = AgStateItem.displayCount;
            if (QueueStateItem.mainDispType == QueueStateItem.DM_SRVAGENTS)
                displayCount = AgStateItem.displayCount;
            return displayCount;
        }
    }

    @Override
    public Object getItem(int i) {
        // The position itself stands in for the item; each builder fetches its data by index
        // instead.
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        if (QueueStateItem.mainDispType == QueueStateItem.DM_QUEUES)
            return 0;
        if (QueueStateItem.mainDispType == QueueStateItem.DM_AGENTS)
            return 1;

        // Only the DM_SRVAGENTS mode, or any unrecognised mode, reaches here, where agent rows and
        // labels are mixed: dispType 0 is an agent and any other value is a label.
        AgStateItem row = AgStateItem.dispItemAtIndex(position);
        if (row.dispType == 0)
            return 1; // Agent items
        return 2; // Labels
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);
        if (type == 0)
            return getServiceView(position, convertView, parent);
        else if (type == 1)
            return getAgentView(position, convertView, parent);
        else
            return getLabelView(position, convertView, parent);
    }

    private View getAgentView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.agstate_list_item, parent, false);
        }
        TextView tv = convertView.findViewById(R.id.eventDescription);
        TextView stateView = convertView.findViewById(R.id.picComment);

        ImageView bv = convertView.findViewById(R.id.badgeView);
        ImageView cv = convertView.findViewById(R.id.clientView);
        TextView skillView = convertView.findViewById(R.id.skillText);
        // A connect state of 3 or higher counts as connected, so the text reads as fetching rather
        // than not connected. The images are cleared because a recycled view may still show the
        // previous row's badges.
        if (fetchPending) {
            Context context = MainActivity.mainContext;
            if (HostCommHandler.getConnectState() >= 3)
                tv.setText(context.getString(R.string.FetchingList));
            else
                tv.setText(context.getString(R.string.NotConnected));
            tv.setTextColor(Color.BLACK);
            skillView.setText("");
            stateView.setText("");
            bv.setImageBitmap(null);
            cv.setImageBitmap(null);
        } else
        {
            AgStateItem dispItem = AgStateItem.dispItemAtIndex(position);
            // The tag carries the agent ID, which is negative for the placeholder row that reports
            // no agents of this type.
            convertView.setTag(dispItem.agentID);
            // This row has no agent data, so it returns early with grey text and no images.
            if (dispItem.agentID < 0) {
                tv.setText(MainActivity.mainContext.getString(R.string.AG_NoAgentsOfType));
                tv.setTextColor(Color.GRAY);
                skillView.setText("");
                stateView.setText("");
                cv.setImageURI(null);
                bv.setImageURI(null);
                return convertView;
            }
            Context context = MainActivity.mainContext;
            String rolename = dispItem.roleName;
            String agentName = dispItem.name;
            // Commas in the stored name are shown as spaces, e.g. "Last,First" becomes "Last
            // First".
            agentName = agentName.replace(",", " ");

            int logonState = dispItem.logon;
            String stateString = "";
            String imgName;

            // Ready takes precedence over logon: ready=1 with logon=0 still gets the ready text
            // and badge. Logged on but not ready means pause, and anything else is the logged-off
            // badge with empty state text.
            if (dispItem.ready > 0) {
                stateString = context.getString(R.string.AcDutyReady);
                imgName = "agent_ready_badge";
            } else if (logonState > 0) {
                stateString = context.getString(R.string.AcDutyPause);
                imgName = "agent_pause_badge";
            } else {
                imgName = "agent_logoff_badge";
            }
            // The role prefix is added only for logged-on agents with a non-empty role, e.g. role
            // "Sales" while ready gives "Sales - " followed by the ready text.
            if (logonState > 0 && rolename.length() > 0)
                stateString = rolename + " - " + stateString;

            tv.setText(agentName);
            tv.setTextColor(Color.BLACK);
            skillView.setText(dispItem.skillText);
            stateView.setText(stateString);
            // Badges are raw resources loaded by name through an android.resource URI built from
            // the app's package name.
            bv.setImageURI(Uri.parse("android.resource://" + MainActivity.getMainPackageName() + "/raw/" + imgName));
            // A client icon appears only when client is 2, with the mobile variant when mobType is
            // positive. Any other value clears the icon on the recycled view.
            if (dispItem.client == 2) {
                String clientName = "client_full";
                if (dispItem.mobType > 0)
                    clientName = "client_mobile";
                cv.setImageURI(Uri.parse("android.resource://" + MainActivity.getMainPackageName() + "/raw/" + clientName));
            } else
                cv.setImageURI(null);
        }
        return convertView;
    }

    private View getLabelView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.qstate_label_item, parent, false);
        }
        // Label rows are tagged -1 so they carry no ID, like the no-agents row.
        convertView.setTag(-1);
        TextView lv = convertView.findViewById(R.id.labelText);
        AgStateItem dispItem = AgStateItem.dispItemAtIndex(position);

        // dispType 1 heads the active group and 2 the inactive one. Any other value keeps whatever
        // text a recycled view already had.
        if (dispItem.dispType == 1)
            lv.setText(MainActivity.mainContext.getString(R.string.AG_TypeActive));
        if (dispItem.dispType == 2)
            lv.setText(MainActivity.mainContext.getString(R.string.AG_TypeInctive));

        return convertView;

    }

    private View getServiceView(int position, View convertView, ViewGroup parent) {
        TextView serv_tv;
        TextView levelView;
        TextView waitView;
        TextView maxwaitView;
        TextView staffingView;

        int loWait = 0;
        int medWait = 0;
        int hiWait = 0;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.qstate_list_item, parent, false);
        }
        serv_tv = convertView.findViewById(R.id.serviceName);
        levelView = convertView.findViewById(R.id.servLevel);
        waitView = convertView.findViewById(R.id.waitCount);
        maxwaitView = convertView.findViewById(R.id.maxWait);
        staffingView = convertView.findViewById(R.id.staffing);

        ImageView stateBadgeView = convertView.findViewById(R.id.badgeView);
        ImageView stateView = convertView.findViewById(R.id.stateView);

        // The background is reset to transparent first. Real rows later get white or grey, while
        // the placeholder row stays transparent.
        convertView.setBackgroundColor(0x00000000);

        if (fetchPending)
        {
            Context context = MainActivity.mainContext;
            if (HostCommHandler.getConnectState() >= 3)
                serv_tv.setText(context.getString(R.string.FetchingList));
            else
                serv_tv.setText(context.getString(R.string.NotConnected));

            levelView.setText("");
            waitView.setText("");
            maxwaitView.setText("");
            staffingView.setText("");
            stateBadgeView.setImageBitmap(null);
            stateView.setImageBitmap(null);
            // With all three counts at zero, every wait bar segment is hidden.
            barTender(convertView, loWait, medWait, hiWait);
            return convertView;
        }

        QueueStateItem dispItem = QueueStateItem.dispItemAtIndex(position);
        loWait = dispItem.loWait;
        medWait = dispItem.medWait;
        hiWait = dispItem.hiWait;
        // The waiting count is the sum of the three wait categories.
        String waiting = "" + (loWait + hiWait + medWait);
        String rowHeader = dispItem.name;
        String maxwait = CaseInfo.formatTime(dispItem.maxWait);

        convertView.setTag(dispItem.serviceID);
        String imgName;
        String stateBadgeName;
        // The badge and mark are picked on two axes: closed, open with alarms, or open without
        // alarms; and whether the user supervises this service while supervision is active, with
        // the "nosup" images otherwise. E.g. open=1, activeAlarms=0 and unsupervised gives
        // state_badge_ready_nosup with ok_mark_green.
        if (dispItem.open == 0) {
            if (UserStatus.isSupervised(dispItem.serviceID) && UserStatus.superActive) {
                stateBadgeName = "state_badge_off";
                imgName = "class_idle_white";
            }
            else
            {
                stateBadgeName = "state_badge_off_nosup";
                imgName = "class_idle_gray";
            }
        }

        else if (dispItem.activeAlarms == 0) {
            if (UserStatus.isSupervised(dispItem.serviceID) && UserStatus.superActive) {
                stateBadgeName = "state_badge_ready";
                imgName = "ok_mark";
            }
            else
            {
                stateBadgeName = "state_badge_ready_nosup";
                imgName = "ok_mark_green";
            }
        }
        else
        {
            if (UserStatus.isSupervised(dispItem.serviceID) && UserStatus.superActive) {
                stateBadgeName = "state_badge_alert";
                imgName = "alert_mark";
            }
            else
            {
                stateBadgeName = "state_badge_alert_nosup";
                imgName = "alert_mark_red";
            }
        }

        serv_tv.setText(rowHeader);

        // Highlight the service name while there are active alarms not yet seen
        if ((~dispItem.seenAlarms & dispItem.activeAlarms) != 0)
            serv_tv.setTextColor(0xffee0000);
        else
            serv_tv.setTextColor(0xff333333);

        maxwaitView.setText(maxwait);
        waitView.setText(waiting);
        levelView.setText(dispItem.serviceLevel + "%");

        String staffingText;
        // E.g. ready 3, logged on 5 and 2 ready-free gives "3 (5) - <idle>: 2". With 0 ready-free
        // it gives "3 (5)", and with nobody logged on it is just "0".
        if (dispItem.staffLogon > 0) {
            if (dispItem.staffReadyFree > 0) {
                String idleTxt = MainActivity.mainContext.getString(R.string.AG_TitleIdle);
                staffingText = String.format("%d (%d) - %s: %d", dispItem.staffReady, dispItem.staffLogon, idleTxt, dispItem.staffReadyFree);
            } else
                staffingText = String.format("%d (%d)", dispItem.staffReady, dispItem.staffLogon);
        } else
            staffingText = String.format("%d", dispItem.staffLogon);
        staffingView.setText(staffingText);

        barTender(convertView, loWait, medWait, hiWait);

        stateBadgeView.setImageURI(Uri.parse("android.resource://" + MainActivity.getMainPackageName() + "/raw/" + stateBadgeName));
        stateView.setImageURI(Uri.parse("android.resource://" + MainActivity.getMainPackageName() + "/raw/" + imgName));
        // The service the user is tuned into gets a white row, and all others are light grey.
        if (dispItem.serviceID == QueueStateItem.tuneInService)
            convertView.setBackgroundColor(0xffffffff);
        else
            convertView.setBackgroundColor(0xffeeeeee);
        return convertView;

    }

    /**
     * Sizes the three wait bar segments in pixels. Under 15 waiting, each case adds 6 px, e.g. 2,
     * 1, 0 gives 12, 6, 0. From 15 up, the 90 px total is shared proportionally, e.g. 20, 10, 0
     * gives 60, 30, 0, and integer division can leave the sum a little under 90. A segment of zero
     * width is set to GONE rather than drawn empty.
     */
    private void barTender(View parent, int loWait, int medWait, int hiWait) {
        // Set the length of the wait bar parts
        int totalWait = loWait + medWait + hiWait;
        if (totalWait < 15) {
            loWait = loWait * 6;
            medWait = medWait * 6;
            hiWait = hiWait * 6;
        } else {
            loWait = (loWait * 90) / totalWait;
            medWait = (medWait * 90) / totalWait;
            hiWait = (hiWait * 90) / totalWait;
        }
        ImageView ibs = parent.findViewById(R.id.loBarSegment);
        if (loWait > 0) {
            ViewGroup.LayoutParams layoutParams = ibs.getLayoutParams();
            layoutParams.width = loWait;
            ibs.setLayoutParams(layoutParams);
            ibs.setVisibility(View.VISIBLE);
        } else
            ibs.setVisibility(View.GONE);


        ibs = parent.findViewById(R.id.medBarSegment);
        if (medWait > 0) {
            ViewGroup.LayoutParams layoutParams = ibs.getLayoutParams();
            layoutParams.width = medWait;
            ibs.setLayoutParams(layoutParams);
            ibs.setVisibility(View.VISIBLE);
        } else
            ibs.setVisibility(View.GONE);

        ibs = parent.findViewById(R.id.hiBarSegment);
        if (hiWait > 0) {
            ViewGroup.LayoutParams layoutParams = ibs.getLayoutParams();
            layoutParams.width = hiWait;
            ibs.setLayoutParams(layoutParams);
            ibs.setVisibility(View.VISIBLE);
        } else
            ibs.setVisibility(View.GONE);
    }
}
