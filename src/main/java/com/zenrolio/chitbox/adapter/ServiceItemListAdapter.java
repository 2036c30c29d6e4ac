/*
 * Lists ServiceItem rows in the row_menu_list layout, and the type string given at construction
 * picks which name each row shows. With "group" a row shows the provider name, and with "provided"
 * it shows the service name.
 */
package com.zenrolio.chitbox.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenrolio.chitbox.mobile.R;
import com.zenrolio.chitbox.mobile.model.ServiceItem;

import java.util.ArrayList;

public class ServiceItemListAdapter extends BaseAdapter{
	private ArrayList<ServiceItem> sItems;
	private Context context;
	/**
	 * Compared with equals in getView, so it must not be null by the time rows are drawn.
	 */
	private String type;
	public ServiceItemListAdapter(Context context, ArrayList<ServiceItem> hItems, String type){
		this.context = context;
		this.sItems = hItems;
		this.type = type;
	}
	@Override
	public int getCount() {
		return sItems.size();
	}

	@Override
	public Object getItem(int position) {
		return sItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
	         LayoutInflater mInflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = mInflater.inflate(R.layout.row_menu_list, null);
	    }
				final TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
				// Example: an item with provider name P and service name S shows P under "group"
				// and S under "provided"; any other type leaves the text as inflated or as last
				// set on a reused row.
				if(type.equals("group")){
					tvName.setText(sItems.get(position).getProName());
				}else if(type.equals("provided")){
					tvName.setText(sItems.get(position).getServiceName());
				}
				tvName.setTypeface(Typeface.createFromAsset(context.getAssets(),"LaoUI.ttf"));
		return convertView;
	}
	
}
