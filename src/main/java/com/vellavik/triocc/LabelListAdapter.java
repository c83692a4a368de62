/*
 * Shows a case's labels and comments, newest first, from labelItems. The count is 0 while a fetch
 * is pending, while the connect state is below 3 or while no list is set. An empty list gives one
 * prompt row instead.
 */
package com.vellavik.triocc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LabelListAdapter extends BaseAdapter {
    static final String TAG = "AgRoleListAdapter";

    /**
     * Filled from outside; while it is null, getCount returns 0 and getView is never asked for a
     * row.
     */
    public ArrayList<CaseLabelItem>  labelItems = null;
    private  String[] theStrings;
    public Boolean fetchPending = false;


    public LabelListAdapter() {
        theStrings = new String[0];
    }
    @Override
    public int getCount() {
        // An empty but present list still yields one row, so the prompt for a new tag can be
        // shown.
        if (fetchPending || HostCommHandler.getConnectState() < 3)
            return  0;
        else {
            if (labelItems == null)
                return  0;
            else
                return (labelItems.size() > 0) ? labelItems.size() : 1;
        }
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
            convertView = inflater.inflate(R.layout.case_label_item, parent, false);
        }
        TextView comment =  convertView.findViewById(R.id.comments);
        TextView labels =  convertView.findViewById(R.id.labels);
        TextView  dateText =  convertView.findViewById(R.id.dateText);


        // Prompt row: labels are hidden and the comment field carries the new-tag prompt.
        if (labelItems.size() == 0) {
            dateText.setText(" ");

            labels.setVisibility(View.GONE);
            comment.setVisibility(View.VISIBLE);
            comment.setText(MainActivity.mainContext.getString(R.string.CT_NewTagPrompt));

        }
        else if (labelItems.size() > 0) {

            // newest label first
            CaseLabelItem item = labelItems.get(labelItems.size() - position  - 1);


            // Tags are joined one per line; an item with no tags hides the labels field.
            if (item.tags.size() >  0) {
                String labelStr;
                labelStr = item.tags.get(0);

                for (int i = 1; i < item.tags.size(); i++)
                     labelStr += "\n" + item.tags.get(i);
                labels.setVisibility(View.VISIBLE);
                labels.setText(labelStr);
            }
            else {
                labels.setVisibility( View.GONE);

            }
            if (item.comment.length() > 0) {
                comment.setVisibility(View.VISIBLE);
                comment.setText(item.comment);
            }
            else
                comment.setVisibility(View.GONE);



            DateFormat df = DateFormat.getDateTimeInstance();

            // timeStamp is in seconds; multiplying by 1000L gives the milliseconds Date expects,
            // in long arithmetic so large values do not overflow int.
            Date dt = new Date(item.timeStamp * 1000L);

            int year = dt.getYear();
            int month = dt.getMonth();
            int day = dt.getDay();
            int hours = dt.getHours();
            int min = dt.getMinutes();



            // Formatted in the device's default date-time style.
            dateText.setText(df.format(new Date(item.timeStamp * 1000L)));
            dateText.setVisibility(View.VISIBLE);

        }

        return convertView;
    }
}
