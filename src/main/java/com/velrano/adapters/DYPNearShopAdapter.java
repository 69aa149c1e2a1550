/*
 * Binds a JSON array of shop objects to list rows, each showing a thumbnail, a name, a rounded
 * distance, and activity, share and favourite counts. getView fetches the object at the row's
 * position, reuses the row's child views through ViewHolder, and fills them. Tapping a row passes
 * its shop id to DYPController.startOneShopPage. The isEdit flag swaps the distance label for a
 * delete icon, and tapping that icon hands the shop's JSON object to the optional
 * DYPDeleteFavItemCallback.
 */
package com.velrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.callback.DYPDeleteFavItemCallback;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPController;
import com.velrano.util.ImageLocalCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPNearShopAdapter extends BaseAdapter {
    private JSONArray array;
    private Context mContext;
    private LayoutInflater layoutInflator;
    /**
     * Only the three-argument constructor sets this. When it is null, taps on the delete icon in
     * edit mode do nothing.
     */
    private DYPDeleteFavItemCallback callback;
    /**
     * getView reads this on every bind. Changing it through setEdit or directly does not redraw
     * anything, so visible rows switch mode only after the owner calls notifyDataSetChanged.
     */
    public boolean isEdit = false;

    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
    }

    public DYPNearShopAdapter(Context ctx, JSONArray array){
        this.mContext = ctx;
        this.layoutInflator = LayoutInflater.from(this.mContext);
        this.array = array;
    }
    public DYPNearShopAdapter(Context ctx, JSONArray array, DYPDeleteFavItemCallback cb){
        this.mContext = ctx;
        this.array = array;
        this.layoutInflator = LayoutInflater.from(this.mContext);
        this.callback = cb;
    }
    /**
     * Replaces the data and redraws. The old array is not kept.
     */
    public void setArray(JSONArray array){
        this.array = array;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        // A null array counts as an empty list.
        return this.array == null ? 0 : this.array.length();
    }

    @Override
    public Object getItem(int position) {
        Object obj = null;
        // An index outside the array makes get throw JSONException. The exception is swallowed
        // here, so the caller gets null.
        try{
            obj = array.get(position);
        }catch(JSONException ignore){

        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            // If the entry at this position is not a JSON object, the catch below only logs the
            // error and the view is returned as passed in, without rebinding.
            final JSONObject jsonObj = array.getJSONObject(position);
            ViewHolder holder = null;
            if (convertView == null) {
                // Inflated with no parent, so layout parameters declared on the layout's root are
                // not applied. The holder is stored as the view's tag, so recycled rows skip the
                // findViewById lookups.
                convertView = layoutInflator.inflate(R.layout.near_fishery_item, null);
                holder = new ViewHolder();
                holder.iv = convertView.findViewById(R.id.iv);
                holder.len = convertView.findViewById(R.id.len);
                holder.name = convertView.findViewById(R.id.name);
                holder.addr = convertView.findViewById(R.id.addr);
                holder.act_num = convertView.findViewById(R.id.act_num);
                holder.share_num = convertView.findViewById(R.id.share_num);
                holder.fav_num = convertView.findViewById(R.id.fav_num);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.iv.setTag(jsonObj.optString("shopid"));
            // The URL is the shop base from UserInfo, then the shop id, then a fixed file name;
            // for a shop id "42" the result is base + "42/1m1.jpg".
            String url = UserInfo.getSingleton().getShopUrlBase() + jsonObj.optString("shopid") + "/" + "1" + "m" + "1" + ".jpg";
            ImageLocalCache.getSingleton().loadImageSmall(url, holder.iv);
            holder.name.setText(jsonObj.optString("title"));
            // Distances below 1000 show "<1KM". Larger values are divided by 1000 and truncated,
            // so 1999 shows "1KM" and 2500 shows "2KM". A missing distance reads as 0 and shows
            // "<1KM".
            int distance = jsonObj.optInt("distance");
            if(distance < 1000){
                holder.len.setText("<1KM");
            }else{
                int r = (int) (distance/1000.0);
                holder.len.setText(r + "KM");
            }
            // A new listener is attached on every bind, so a recycled row opens the shop it
            // currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onItemClick(jsonObj.optString("shopid"));
                }
            });
            // This runs after the distance text is set, so in edit mode the label is emptied and
            // becomes a 4 by 4 pixel delete icon.
            if(isEdit) {
                holder.len.setText("");
                holder.len.setBackgroundResource(R.drawable.button_del_icon);
                holder.len.setWidth(4);
                holder.len.setHeight(4);
                holder.len.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(callback != null){
                            // The callback receives the whole JSON object, not just the shop id.
                            callback.delItem(jsonObj);
                        }
                    }
                });
            }else{
                // A recycled row may come from the other mode. Both branches therefore reset the
                // label's listener, background and size, and this empty listener replaces any
                // delete handler left on the label.
                holder.len.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                holder.len.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                holder.len.setMinWidth(0);
                holder.len.setMaxWidth(Integer.MAX_VALUE);
                holder.len.setMinHeight(0);
                holder.len.setMaxHeight(Integer.MAX_VALUE);
            }
            holder.addr.setText(jsonObj.optString("title"));
            // Each count appears raw inside a fixed label and parentheses, so a missing key shows
            // as empty parentheses.
            holder.act_num.setText("活动(" + jsonObj.optString("activity_count") + ")");
            holder.share_num.setText("分享(" + jsonObj.optString("share_count") + ")");
            holder.fav_num.setText("收藏(" + jsonObj.optString("fave_count") + ")");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Holds the row's child views so findViewById runs only when a row is first inflated.
     */
    class ViewHolder {
        ImageView iv;
        TextView len;
        TextView name;
        TextView addr;
        TextView act_num;
        TextView share_num;
        TextView fav_num;
    }

    private void onItemClick(String shopid) {
        DYPController.startOneShopPage(mContext, shopid);
    }

}
