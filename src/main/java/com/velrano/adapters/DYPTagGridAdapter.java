/*
 * Shows a list of tag strings in a grid, followed by one extra "+" cell, and reports taps to a
 * DYPTagSelectCallback. A tag cell passes its string to selectTag, and the "+" cell calls
 * selectAddTag. getView sets each cell's spacing from its position as if four cells fit in a row.
 */
package com.velrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.callback.DYPTagSelectCallback;

import org.json.JSONArray;
import org.json.JSONException;

public class DYPTagGridAdapter extends BaseAdapter {

    JSONArray array;
    DYPTagSelectCallback callback;
    Context mContext;

    public DYPTagGridAdapter(JSONArray array, Context ctx, DYPTagSelectCallback cb) {
        this.array = array;
        this.mContext = ctx;
        this.callback = cb;
    }

    public void setArray(JSONArray array) {
        this.array = array;
        notifyDataSetChanged();
    }
    public void setListener(DYPTagSelectCallback cb){
        this.callback = cb;
    }
    @Override
    public int getCount() {
        // One more than the array length, to make room for the trailing "+" cell. A null array
        // gives no cells at all, not even "+".
        return this.array == null ? 0 : this.array.length() + 1;
    }

    @Override
    public Object getItem(int position) {
        Object obj = null;
        if (this.array != null) {
            try {
                // At the "+" position the index equals the length, so get throws; the exception is
                // logged and null is returned.
                obj = this.array.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            // No holder is used, so the text view is looked up on every bind.
            if (null == convertView) {
                convertView = LayoutInflater.from(this.mContext).inflate(R.layout.item_tag_grid, null);
            }
            TextView tv_title = convertView.findViewById(R.id.itg_tv);
            // The position one past the last tag is the "+" cell.
            if(position == array.length()){
                tv_title.setText("+");
            }else{
                // If getString fails, the jump to the empty catch also skips the margin step
                // below.
                tv_title.setText(array.getString(position));
            }

            // Every cell except the last in its row gets a 1-pixel right margin, and cells from
            // position 4 onward get a 2-pixel top margin. For example, position 3 gets neither
            // margin and position 5 gets both.
            int hor = 0;
            int vec = 0;
            if((position) % 4 != 3){
                hor = 1;
            }
            if(position > 3){
                vec = 2;
            }
            // This cast requires the text view's parent in item_tag_grid to be a RelativeLayout.
            RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) tv_title.getLayoutParams();
            ll.setMargins(0, vec, hor, 0);
            tv_title.setLayoutParams(ll);
        } catch (JSONException ignored) {

        }
        final int pos = position;
        // The listener reads the array when tapped, not when bound, so it follows any array set
        // later through setArray.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pos == array.length()) {
                    if(callback != null) {
                        callback.selectAddTag();
                    }
                }else{
                    if(callback != null){
                        try {
                            callback.selectTag(array.getString(pos));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        return convertView;
    }
}
