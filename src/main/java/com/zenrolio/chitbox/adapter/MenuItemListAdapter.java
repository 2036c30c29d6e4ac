/*
 * Lists HomeMenuItem group names, one text row per item, in the row_menu_list layout and the
 * LaoUI.ttf asset font. The constructor keeps the list itself, which getCount, getItem and getView
 * read directly, and a row's position serves as its id.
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
import com.zenrolio.chitbox.mobile.model.HomeMenuItem;

import java.util.ArrayList;

public class MenuItemListAdapter extends BaseAdapter{
	private ArrayList<HomeMenuItem> hMenuItems;
	private Context context;
	public MenuItemListAdapter(Context context, ArrayList<HomeMenuItem> hItems){
		this.context = context;
		this.hMenuItems=hItems;
	}
	@Override
	public int getCount() {
		return hMenuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return hMenuItems.get(position);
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
	        // Only a missing row is inflated; the text and font below are set for new and reused
	        // rows alike, so a reused row never keeps its previous item's name.
	        convertView = mInflater.inflate(R.layout.row_menu_list, null);
	    }
				final TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
				tvName.setTypeface(Typeface.createFromAsset(context.getAssets(),"LaoUI.ttf"));
				tvName.setText(hMenuItems.get(position).getGroupName());
		return convertView;
	}
	
}
