/*
 * List adapter that shows each queue service with a checkbox reflecting UserStatus.isSupervised
 * and writes checkbox changes back through UserStatus.setSuperForService, keyed by the service id
 * stored as the checkbox tag. Rows use the plain_checked_item layout. getViewzz builds a
 * single-text row from the supervised-item list instead.
 */
package com.vellavik.triocc;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class SuperServiceAdapter extends BaseAdapter {

	static final String TAG = "SuperServiceAdapter";
	public Boolean fetchPending = false;
    @Override
    public int getCount() {
    	// Reports a single row while a fetch is pending or the connect state is below 3.
    	if( fetchPending || HostCommHandler.getConnectState() < 3 ) return 1;
    	return QueueStateItem.getTotalCount();
    }

    @Override
    public Object getItem(int position) {
        // Position-based placeholders: a label and the position for positions under 10, otherwise
        // null and 0.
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
        QueueStateItem item = QueueStateItem.itemAtIndex(position);
        
        TextView serviceName = v.findViewById(R.id.description);
        CheckBox checkBox = v.findViewById(R.id.check);
        // The listener is replaced on each bind, and the tag is set before setChecked. When
        // setChecked flips a recycled row, the callback therefore carries this row's service id
        // and the value UserStatus already holds.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	// The tag holds the service id set during binding.
            	int sid = (int) buttonView.getTag();
                Log.i(TAG,"Click on service - "+sid);
                UserStatus.setSuperForService( sid, isChecked );
            }
        });
        if( item != null ) {
            checkBox.setTag( item.serviceID );
        	serviceName.setText( item.name );
            checkBox.setChecked( UserStatus.isSupervised(item.serviceID) );
        } else {
            serviceName.setText("Item "+position);
        }
        
        return v;
    }
    public View getViewzz( int position, View v, ViewGroup parent ) {
        if( v == null ) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            v = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        QueueStateItem item = QueueStateItem.superItemAtIndex(position);
        TextView serviceName = v.findViewById(android.R.id.text1);
        if( item != null ) {
        	serviceName.setText( item.name );
        } else {
            serviceName.setText("Item "+position);
        }
        return v;
    }

}
