/*
 * Fills a grid or list with one row per HomeMenuItem, showing the item's image and its group name
 * in the LaoUI.ttf asset font. The image is loaded by Picasso from a fixed base address joined
 * with the item's image path and passed through XMLParser.serverUrl. The constructor keeps the
 * list it is given, not a copy, so getCount, getItem and getView all read that same list when they
 * run. A row view is inflated only when the list view has none to reuse, and it is rebound on
 * every call.
 */
package com.zenrolio.chitbox.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrolio.chitbox.mobile.R;
import com.zenrolio.chitbox.mobile.model.HomeMenuItem;
import com.zenrolio.chitbox.webservice.XMLParser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MainMenuItemListAdapter extends BaseAdapter{
    private ArrayList<HomeMenuItem> hMenuItems;
    private Context context;
    /**
     * Prefix for every row's image path; getImageUrl is appended directly with no separator added
     * between them.
     */
    private static String BASE_IMAGE_URL = "https://pos-images.example";
    public MainMenuItemListAdapter(Context context, ArrayList<HomeMenuItem> hItems){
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
        // The row position doubles as the id, so an item's id changes when items before it are
        // added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
             LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent, so the row's root layout parameters are not resolved
                // against the grid; a recycled convertView skips this step and is rebound below.
                convertView = mInflater.inflate(R.layout.layout_grid_home_row, null);
        }
        ImageView iv_icon = (ImageView) convertView.findViewById(R.id.img_item);
                
                System.out.print(BASE_IMAGE_URL+hMenuItems.get(position).getImageUrl());
                // Picasso shows the placeholder until the image arrives, and loading into a reused
                // ImageView replaces the earlier request for it, so a recycled row does not end up
                // with the previous item's picture.
                Picasso.with(context)
                .load(XMLParser.serverUrl(BASE_IMAGE_URL+hMenuItems.get(position).getImageUrl()))
                .placeholder(R.drawable.ic_chitbox_dummy)
                .into(iv_icon);
                System.out.print(hMenuItems.get(position).getGroupName()+BASE_IMAGE_URL+hMenuItems.get(position).getImageUrl());
                TextView tvName = (TextView) convertView.findViewById(R.id.txt_item_name);
                // The typeface is created from assets on every getView call, for new and reused
                // rows alike.
                tvName.setTypeface(Typeface.createFromAsset(context.getAssets(),"LaoUI.ttf"));
                tvName.setText(hMenuItems.get(position).getGroupName());
        return convertView;
    }
    
}
