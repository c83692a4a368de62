/*
 * List adapter showing every agent group with a checkbox, seeded from
 * UserSettings.selectedAgentGroups. Each checkbox change updates the selected array and at once
 * writes the whole selection back through UserSettings.setSelectedGroups as a '|'-joined string.
 * The group-less code is shown as a localized label in italics.
 */
package com.vellavik.triocc;

import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

// ---------------------------------------------------
// Adapter for the list of agent groups
public class AgGroupAdapter extends BaseAdapter {

    static final String TAG = "SuperServiceAdapter";
    public Boolean fetchPending = false;

    /**
     * After construction, groupList refers to UserSettings.allAgentGroups. The selected array is
     * sized once, so its indices match only while that list keeps its size.
     */
    private ArrayList<String> groupList = new ArrayList<>();
    private boolean selected[];


    public AgGroupAdapter() {
        groupList = UserSettings.allAgentGroups;
        selected = new boolean[groupList.size()];

        // Create the array of selected groups
        ArrayList<String> groups = UserSettings.selectedAgentGroups;
        // Marks group i as selected when it appears, by exact string match, in
        // selectedAgentGroups.
        for (int i=0;i<groupList.size();i++) {
            String ag = groupList.get(i);
            selected[i] = false;
            for (int j=0;j<groups.size();j++) {
                if (ag.equals(groups.get(j))) {
                    selected[i] = true;
                    break;
                }
            }
        }
    }

    @Override
    public int getCount() {
        return groupList.size();
    }

    @Override
    public Object getItem(int position) {
        if (position<groupList.size()) {
            return groupList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (position<groupList.size()) {
            return position;
        }
        return 0;
    }

    // Recreate the list of selected groups
    void updateSelected() {
        // Example: groups [A, B, C] with A and C selected give "A|C". No selection gives "".
        String newlist = "";
        for (int i=0;i<groupList.size();i++){
            if (selected[i]) {
                if (newlist.length()>0) {
                    newlist+="|";
                }
                newlist += groupList.get(i);
            }
        }
        UserSettings.setSelectedGroups(newlist);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            v = vi.inflate(R.layout.plain_checked_item, parent, false);
        }

        String group = groupList.get(position);

        TextView description = (TextView) v.findViewById(R.id.description);
        CheckBox ck = (CheckBox) v.findViewById(R.id.check);
        // A new listener is attached on each bind. It reads the row from the checkbox tag, so a
        // recycled view reports its current row.
        ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int index = (int)buttonView.getTag();
                Log.i(TAG,"Click on group "+index);
                selected[index] = isChecked;
                updateSelected();
            }
        });
        // The tag must be set before setChecked below. If a recycled checkbox changes state, the
        // listener fires and writes this row's own value back.
        ck.setTag(position);
        if (group!=null) {
            // The group-less entry shows the localized AG_Groupless text in italics. Other rows
            // reset to normal because views are recycled.
            if (group.equals(UserSettings.groupLessCode())) {
                group = MainActivity.mainContext.getString(R.string.AG_Groupless);
                description.setTypeface(null, Typeface.ITALIC);
            } else {
                description.setTypeface(null, Typeface.NORMAL);
            }
            description.setText(group);
            ck.setChecked(selected[position]);
        } else {
            // A null group shows a placeholder and leaves the checkbox as it was.
            description.setText("Item " + position);
        }


        return v;
    }

}
