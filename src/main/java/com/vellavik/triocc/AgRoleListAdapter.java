/*
 * Adapter for role rows. Each "role|skill" string is split over two text views, and a check image
 * is shown only at the checked index. While fetchPending is set or
 * HostCommHandler.getConnectState() is below 3, getCount reports a single row.
 */
package com.vellavik.triocc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

// ---------------------------------------------------
// Adapter for the list of agent roles
public class AgRoleListAdapter extends BaseAdapter {

    static final String TAG = "AgRoleListAdapter";
    private String theStrings[];
    /**
     * Index of the row that shows the check image. -1 matches no row.
     */
    private int theChecked;


    public Boolean fetchPending = false;

    public AgRoleListAdapter(String s[],int checkedItem) {
        theStrings = s;
        theChecked = checkedItem;
    }

    @Override
    public int getCount() {
        // Before connect state 3, or while a fetch is pending, the list collapses to one row.
        if (fetchPending || HostCommHandler.getConnectState()<3) {
            return 1;
        }
        QueueStateItem.getTotalCount();
        return theStrings.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns a placeholder label for positions below 10, not the role string, and null
        // beyond.
        if (position<10) {
            return "Item " + position;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (position<10) {
            return position;
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            v = vi.inflate(R.layout.plain_checked_item_2, parent, false);
        }

        String name = theStrings[position];

        TextView description = (TextView) v.findViewById(R.id.description);
        TextView skill = (TextView) v.findViewById(R.id.skillText);
        ImageView checked = (ImageView) v.findViewById(R.id.check);
        String role = name;
        String skillName = "--";
        // Example: "Agent|Sales" gives role "Agent" and skill "Sales". "Agent" keeps skill "--".
        // An empty name shows "" and "--".
        if (name.length()>0) {
            String       parts[] = name.split("\\|");
            role = parts[0];
            if (parts.length>1) {
                skillName = parts[1];
            }
        }
        description.setText(role);
        skill.setText(skillName);
        // Visibility is set both ways because rows are recycled.
        if (position==theChecked) {
            checked.setVisibility(View.VISIBLE);
        } else {
            checked.setVisibility(View.INVISIBLE);
        }

        return v;
    }

    /**
     * Builds a plain one-line row from QueueStateItem.superItemAtIndex, falling back to "Item n"
     * when there is no item at that position.
     */
    public View getViewzz(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            v = vi.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        QueueStateItem si = QueueStateItem.superItemAtIndex(position);
        TextView textView = (TextView) v.findViewById(android.R.id.text1);
        if (si!=null) {
            textView.setText(si.name);
        } else {
            textView.setText("Item " + position);
        }

        return v;
    }

}
