/*
 * Feeds QueueListActivity's list from its static task data. While fetchPending is true it shows
 * one status row saying the list is being fetched or the host is not connected; otherwise it shows
 * one row per loaded task with service name, a subject chosen by job class and a badge icon. Icons
 * with IDs above 40 come from downloaded files, and missing ones are requested through
 * QueueListActivity.requestMissingIcon, whose completion redraws the list.
 */
package com.vellavik.triocc;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class QueueListAdapter extends BaseAdapter {
    /**
     * Set by doReload, cleared by the task eof message or by an icon downloadComplete.
     */
    public Boolean fetchPending = false;

    @Override
    public int getCount() {
        // A single placeholder row while the list loads.
        if (fetchPending)
            return 1;
        return QueueListActivity.getTaskCount();
    }

    @Override
    public Object getItem(int i) {
        if (i<10)
            return "Item "+i;
        return null;
    }

    @Override
    public long getItemId(int i) {
        if (i<10)
            return i;
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup vg) {
        // Reuses the recycled row view when one is passed in.
        if (view == null)
            view = LayoutInflater.from(vg.getContext()).inflate(R.layout.history_list_item,vg,false);

        TextView description = view.findViewById(R.id.eventDescription);
        TextView picInfo = view.findViewById(R.id.picComment);
        ImageView icon = view.findViewById(R.id.badgeView);

        if (fetchPending) {
            // A connect state of 3 or more shows the fetching text, anything lower the
            // not-connected text.
            if (HostCommHandler.getConnectState() >= 3)
                description.setText( MainActivity.mainContext.getString(R.string.FetchingList) );
            else
                description.setText( MainActivity.mainContext.getString(R.string.NotConnected) );
            picInfo.setText("");
            icon.setImageBitmap(null);
            return view;
        }

        String tableText = "";
        String subject = "";
        int visit = 0;
        // Null when i is not below the loaded task count.
        CaseInfo taskInfo = QueueListActivity.getTaskInfo(i);

        if (taskInfo != null)  {
            visit = taskInfo.visit;
            tableText = taskInfo.getServiceName();

            // Subject by job class: task uses subject; cmb, out and webcb use custName, or cmb
            // when custName is empty; in uses ano; irl uses "qTicket - custName", or the ticket
            // alone, e.g. ticket 17 gives "17 - " plus the name; other classes keep the visit
            // number.
            if (taskInfo.jobClass.equals("task")) {
                subject = taskInfo.subject;
            }
            else {
                subject = ""+visit;
                if (taskInfo.jobClass.equals("cmb") || taskInfo.jobClass.equals("out") || taskInfo.jobClass.equals("webcb") )
                    subject = taskInfo.custName.length() > 0 ? taskInfo.custName : taskInfo.cmb;

                if (taskInfo.jobClass.equals("in"))
                    subject = taskInfo.ano;

                if (taskInfo.jobClass.equals("irl")) {
                    if (taskInfo.custName.length() > 0)
                        subject = taskInfo.qTicket + " - " + taskInfo.custName;
                    else
                        subject = ""+taskInfo.qTicket;
                }
                // Only non-task subjects pass through stripASpace.
                if (subject.length() > 0)
                    subject = CaseInfo.stripASpace(subject);
            }
        }

        description.setText(tableText);
        picInfo.setText(subject);
        // Without task data the row gets no icon.
        if (taskInfo == null) {
            icon.setImageBitmap(null);
            return view;
        }

        Uri uri = null;

        // Special icon IDs
        if (taskInfo.iconID == 23)      uri = Uri.parse("android.resource://"+MainActivity.getMainPackageName()+"/raw/bell001");
        else if (taskInfo.iconID == 24) uri = Uri.parse("android.resource://"+MainActivity.getMainPackageName()+"/raw/bed001");
        else if (taskInfo.iconID == 25) uri = Uri.parse("android.resource://"+MainActivity.getMainPackageName()+"/raw/tool001");
        else if (taskInfo.iconID == 26) uri = Uri.parse("android.resource://"+MainActivity.getMainPackageName()+"/raw/fall001");
        else if (taskInfo.iconID == 27) uri = Uri.parse("android.resource://"+MainActivity.getMainPackageName()+"/raw/sun001");

        // Downloaded icons
        else if (taskInfo.iconID > 40) {
            File f = new File(MainActivity.getAssetPath(String.format("CaseIcon_%d.png",taskInfo.iconID)));
            if (f.exists()) {
                uri = Uri.fromFile(f);
            }
            else
                QueueListActivity.requestMissingIcon(taskInfo.iconID);
        }

        // Badge by job class
        else if (taskInfo.jobClass.equals("in"))
            uri = Uri.parse("android.resource://"+MainActivity.getMainPackageName()+"/raw/case_in_badge");
        else if (taskInfo.jobClass.equals("task"))
            uri = Uri.parse("android.resource://"+MainActivity.getMainPackageName()+"/raw/case_task_badge");
        else if (taskInfo.jobClass.equals("cmb") || taskInfo.jobClass.equals("out") || taskInfo.jobClass.equals("webcb"))
            uri = Uri.parse("android.resource://"+MainActivity.getMainPackageName()+"/raw/case_cmb_badge");
        else if (taskInfo.jobClass.equals("irl"))
            uri = Uri.parse("android.resource://"+MainActivity.getMainPackageName()+"/raw/case_irl_badge");

        // Fallback
        else
            uri = Uri.parse("android.resource://"+MainActivity.getMainPackageName()+"/raw/state_badge");

        // uri is null only for a downloaded icon that is not yet present.
        if (uri!=null)
            icon.setImageURI(uri);

        return view;
    }

}
