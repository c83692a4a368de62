/*
 * Supplies the rows of the history list. It shows one status row while the connect state is below
 * 3 or a fetch is pending. Otherwise it shows one row per stored entry, built from the entry's
 * tagged fields.
 */
package com.vellavik.triocc;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class HistoryListAdapter  extends BaseAdapter {
    /**
     * Set by HistoryFragment.doReload and cleared on the eof reply.
     */
    public Boolean fetchPending = false;


    public HistoryListAdapter() {

    }
    @Override
    public int getCount() {
        // Below connect state 3 the list shows a single row with the not-connected message. While
        // a fetch is pending it shows a single "fetching" row. Otherwise it shows one row per
        // entry.
        if (fetchPending || HostCommHandler.getConnectState() < 3)
            return  1; // one dummy entry for the status message
        else
            return HistoryFragment.getTaskCount();
    }

    @Override
    public Object getItem(int position) {
        if (position < 10) {
            return "Item " + position;
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        if (position < 10) {
            return position;
        } else {
            return 0;
        }
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.history_list_item, parent, false);
        }
        TextView description =  convertView.findViewById(R.id.eventDescription);
        TextView comment =  convertView.findViewById(R.id.picComment);
        ImageView badge =  convertView.findViewById(R.id.badgeView);


        // The not-connected check comes first, so it wins over a pending fetch.
        if (HostCommHandler.getConnectState() < 3) {
            description.setText(MainActivity.mainContext.getString(R.string.NotConnected));
            comment.setText("");
            badge.setImageBitmap(null);
        }
       else if (fetchPending) {
            description.setText(MainActivity.mainContext.getString(R.string.FetchingList));
            comment.setText("");
            badge.setImageBitmap(null);
        }
        else {
            String transInfo = HistoryFragment.getTaskInfo(position);

            int visit = xtag.intOrDefault(transInfo, "vid", 0);
            int service = xtag.intOrDefault(transInfo, "sid", 0);
            int length = xtag.intOrDefault(transInfo, "duration", 0);

            String recVoiceFile =  xtag.stringOrDefault(transInfo, "recfile", "");


            String ano = xtag.stringOrDefault(transInfo, "ano", "");
            String cmb = xtag.stringOrDefault(transInfo, "cmb", "");

            String chlFirstName = xtag.stringOrDefault(transInfo, "chrname", "");

            String chlLastName = xtag.stringOrDefault(transInfo, "surname", "");

            String chlName = chlFirstName +" " + chlLastName;
            String busName =  xtag.stringOrDefault(transInfo, "sname", "");
            String date =  xtag.stringOrDefault(transInfo, "Timestamp", "");

            // Long timestamps are cut to their first 16 characters.
            if (date.length() > 16)
                date =  date.substring(0, 16);

            String tranClass =  xtag.stringOrDefault(transInfo, "Class", "").toLowerCase();

            String transServName ;

            // If there is no service name, a service id equal to agentID + 1000000 shows the
            // personal-queue label (agentID 42 matches sid 1000042); any other id shows as, for
            // example, "S 17".
            if (busName.length() > 0)
                transServName = busName;

            else {
                if (service == UserStatus.agentID + 1000000)
                    transServName = MainActivity.mainContext.getString(R.string.PersonalQueue);
                else
                    transServName = "S " + Integer.toString(service);
            }

            // The case number is appended: cmb for callback and outgoing cases, ano for incoming
            // ones, and nothing for other classes.
            if ((tranClass.equals("cmb")) || (tranClass.equals("out")))
                transServName += " " + cmb;
            else if (tranClass.equals("in"))
                transServName += " " + ano;

            // stripASpace runs only when a slash appears after the first character.
            if (transServName.indexOf("/") > 0)
                transServName = CaseInfo.stripASpace(transServName);



            // The duration is shown only when a recording name exists; for example, duration 35
            // adds " (35s)" to the date.
            if ((length > 0)
                    && (recVoiceFile.length() > 0)) {
                date += " (" + Integer.toString(length) + "s)";

            }


            description.setText(transServName );
            comment.setText(date);


            String imageUri;

            // The badge is chosen by class: in, task and cmb/out each have their own image, irl
            // has one, and any other class gets state_badge.
            if (tranClass.equals("in")) {
                imageUri = "android.resource://" + MainActivity.getMainPackageName()  + "/raw/case_in_badge";
                badge.setImageURI(Uri.parse(imageUri));
            }
            else if (tranClass.equals("task"))
            {
                imageUri = "android.resource://" + MainActivity.getMainPackageName()  + "/raw/case_task_badge";
                badge.setImageURI(Uri.parse(imageUri));

            }
            else if ((tranClass.equals("cmb")) ||(tranClass.equals("out")))
            {
                imageUri = "android.resource://" + MainActivity.getMainPackageName()  + "/raw/case_cmb_badge";
                badge.setImageURI(Uri.parse(imageUri));

            }
            else if ((tranClass.equals("irl")) || (tranClass.equals("out")))
            {
                imageUri = "android.resource://" + MainActivity.getMainPackageName()  + "/raw/case_irl_badge";
                badge.setImageURI(Uri.parse(imageUri));

            }
            else  {
                imageUri = "android.resource://" + MainActivity.getMainPackageName() + "/raw/state_badge";
                badge.setImageURI(Uri.parse(imageUri));
            }


        }


        return convertView;
    }
}
