/*
 * Adapter listing labels with checkboxes whose state is read from AddLabelActivity.markers and
 * written through AddLabelActivity.markItem, both indexed by row position stored as the checkbox
 * tag. A label starting with '?' is shown grey with its checkbox hidden. It reports no rows while
 * a fetch is pending or the connect state is below 3.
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

public class TagListAdapter extends BaseAdapter {

	static final String TAG = "TagListAdapter";
	public Boolean fetchPending = false;

	public ArrayList<String> labelItems = new ArrayList<String>();

	/**
	 * Sample labels; the two entries starting with '?' appear as unselectable.
	 */
	public TagListAdapter() {
		super();
		labelItems.add( "?Already used" );
		labelItems.add( "Take me" );
		labelItems.add( "Or me" );
		labelItems.add( "?But not me" );
	}

	public TagListAdapter( ArrayList<String> arr ) {
		super();
		// Keeps the caller's list itself; getCount() treats null as empty.
		labelItems = arr;
	}

    @Override
    public int getCount() {
    	// Unlike the service adapters, this adapter shows no placeholder row while waiting.
    	if( fetchPending || HostCommHandler.getConnectState() < 3 ) return 0;
    	if( labelItems == null ) return 0;
    	return labelItems.size();
    }

    @Override
    public Object getItem(int position) {
        return position < 10 ? "Item " + position : null;
    }

    @Override
    public long getItemId(int position) {
        return position < 10 ? position : 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if( v == null ) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            v = inflater.inflate(R.layout.plain_checked_item, parent, false);
        }

        TextView labelView = v.findViewById(R.id.description);
        CheckBox checkBox = v.findViewById(R.id.check);
        // Because the tag and setChecked come after this listener, a recycled row that flips calls
        // markItem with its own position and the value already stored in markers.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	int row = (int) buttonView.getTag();
                Log.i(TAG,"Click on service - "+row);
                AddLabelActivity.markItem( row, isChecked );
            }
        });
        checkBox.setTag( position );
        // markers must have an entry for every position in labelItems.
        checkBox.setChecked( AddLabelActivity.markers[position] );
		String label = labelItems.get( position );
		// A leading '?' marks a label that cannot be selected
		if( label.substring(0,1).equals("?" )) {
			// The marker is removed before display.
			label = label.substring(1);
			checkBox.setVisibility( View.INVISIBLE );
			// Both branches use the normal typeface and differ only in colour: grey for
			// unselectable labels, black for the others.
			labelView.setTypeface(null, Typeface.NORMAL);
			labelView.setTextColor(0xffaaaaaa);
		} else {
			checkBox.setVisibility( View.VISIBLE );
			labelView.setTextColor(0xff000000);
			labelView.setTypeface(null, Typeface.NORMAL);
		}
		labelView.setText( label );
        return v;
    }

}
