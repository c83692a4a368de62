/*
 * List adapter for choosing one queue service: each row shows the service name with the checkbox
 * hidden, and the row whose serviceID equals selectedService gets a blue background. The owning
 * activity sets selectedService and calls notifyDataSetChanged. Like the supervision adapter, it
 * reports one placeholder row while a fetch is pending or the connect state is below 3. getViewzz
 * builds a single-text row from the supervised-item list instead.
 */
package com.vellavik.triocc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

public class TransferServiceAdapter extends BaseAdapter {

	static final String TAG = "TransferServiceAdapter";
	public Boolean fetchPending = false;
	/**
	 * -1 means nothing is selected; the activity only transfers for ids above 0.
	 */
	public int selectedService = -1;

    @Override
    public int getCount() {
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
        serviceName.setText( item != null ? item.name : "Item "+position );
        // The checkbox is hidden because selection is shown by the row background.
        checkBox.setVisibility( View.GONE );
        // Both branches set a colour because a recycled row keeps the background from its previous
        // binding.
        if( item != null && item.serviceID == selectedService )
        	v.setBackgroundColor( 0xff88ccff );
		else
			v.setBackgroundColor( 0xffffffff );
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
