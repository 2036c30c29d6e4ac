package com.zenrolio.chitbox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zenrolio.chitbox.utils.LogUtils;

import java.util.List;

/**
 * A generic array adapter for the purpose of adapter implementation
 * 
 * @param <T>
 *            Model Object
 */
public abstract class GenericArrayAdapter<T> extends ArrayAdapter<T> {
    public static final String TAG = "GenericArrayAdapter";
    private Context mContext;
    private int mLayoutResourceId;
    private List<T> mList;

    /**
     * The same list is passed to ArrayAdapter and kept in mList, so remove(int) changes the list
     * the base adapter counts and draws from.
     */
    public GenericArrayAdapter(Context context, int layoutResourceId, List<T> list) {
        super(context, layoutResourceId, list);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A new row gets a holder from newViewHolderInstance. A recycled row reads its holder back
        // from the tag, so every inflated row must carry one.
        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            convertView = inflater.inflate(mLayoutResourceId, parent, false);
            try {
                holder = newViewHolderInstance();
                holder.bindViews(convertView);
                convertView.setTag(holder);
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "problem on ViewHolder object instantiation", e);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
            holder.arrangeRow(convertView);
        }

        // Set on every call, because a recycled holder still has the position of the row it last
        // showed.
        holder.position = position;
        holder.arrangeRow(convertView, mList.get(position));
        
        holder.arrangeRow(convertView);
        
        holder.loadData(mList.get(position));
        return convertView;
    }

    /**
     * The index must be within 0 to size-1, or List.remove throws. The attached views are
     * refreshed afterwards.
     */
    public void remove(int position) {

        mList.remove(position);
        notifyDataSetChanged();

    }

    /**
     * Called once per inflated row. Must return a fresh holder, since each row keeps its own.
     */
    public abstract ViewHolder newViewHolderInstance();

    /**
     * ViewHolder for bind required view. create getters and setters for binding model object, arrange the row for
     * efficient view rendering
     */
    public static abstract class ViewHolder {
        public int position;

        /**
         * corresponding model object, may be needed for some requirement
         * 
         * @param data
         */

        public void arrangeRow(View convertView, Object data) {

        }

        /**
         * arrange the view which is going to be rendererd
         * 
         * @param convertView
         */
        public void arrangeRow(View convertView) {

        }

        /**
         * initialization of views
         * 
         * @param item
         */
        public abstract void bindViews(View item);

        /**
         * Called on every getView with the item at the current position.
         */
        public abstract void loadData(Object data);

    }

    /**
     * View holder sub class for Image loading
     */
    public static abstract class ViewHolderWithImage extends ViewHolder {

        public ImageView imageView;
        public ProgressBar progress;
    }
}
