/*
 * Shows city names from a JSON array as list rows with alternating white and gray backgrounds and
 * reports the tapped row's index to a DYPCityAdapterCallback. getView stores each row's position
 * as the tag of its clickable layout, and the shared onClick reads that tag back; a tag set to 3
 * becomes selectCityIndex(3).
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
import com.velrano.callback.DYPCityAdapterCallback;

import org.json.JSONArray;
import org.json.JSONException;

public class DYPCityAdapter extends BaseAdapter implements View.OnClickListener {

    private Context mContext;
    private JSONArray array;
    private DYPCityAdapterCallback callback;

    public DYPCityAdapter(Context c, JSONArray array, DYPCityAdapterCallback listener) {
        mContext = c;
        this.array = array;
        callback = listener;
    }

    public void setArray(JSONArray array) {
        this.array = array;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (null == array) ? 0 : array.length();
    }

    @Override
    public Object getItem(int position) {
        Object o = null;
        if (null != array) {
            try {
                // A position outside the array raises JSONException, which is swallowed, so null
                // is returned.
                o = array.get(position);
            } catch (JSONException e) {
            }
        }
        return o;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_city_line, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.icl_city_name_tv);
            RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.icl_rl);
            // Even positions get white and odd positions gray; since both cases set a color, a
            // recycled row never keeps the previous row's background.
            rl.setBackgroundColor(position % 2 == 0 ? mContext.getResources().getColor(R.color.white_color)
                    : mContext.getResources().getColor(R.color.choose_gray_color));
            // A missing name shows as empty text, so a recycled view does not keep the previous
            // city's name.
            tv.setText(array.getJSONObject(position).optString("name"));
            // One listener, the adapter itself, serves every row; only the tag tells rows apart,
            // and it is reset on each bind so recycled rows report their new position.
            rl.setOnClickListener(this);
            rl.setTag(Integer.valueOf(position));
        } catch (JSONException e) {
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        RelativeLayout rl = (RelativeLayout) v;
        if (null != callback) {
            // The tag is an Integer, so converting it to text and back yields the same position.
            callback.selectCityIndex(Integer.valueOf(rl.getTag().toString()));
        }
    }
}
