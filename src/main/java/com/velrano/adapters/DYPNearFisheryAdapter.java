/*
 * Lists nearby fisheries from a JSONArray, each row showing an image, title, distance and
 * activity, share and favourite counts, with views cached in a ViewHolder tag. When isEdit is set,
 * the distance label becomes a small delete button that hands the row's JSON object to the
 * DYPDeleteFavItemCallback. Otherwise it shows the distance and does nothing on tap. Tapping the
 * row starts DYPFisheryInfoNewActivity with the fishery id, charge type and the label's current
 * text as extras. setEdit only changes the flag, so rows change mode the next time getView binds
 * them.
 */
package com.velrano.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.callback.DYPDeleteFavItemCallback;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPFisheryInfoNewActivity;
import com.velrano.util.ImageLocalCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPNearFisheryAdapter extends BaseAdapter implements View.OnClickListener {
	private Context mContext;
	private LayoutInflater layoutInflator;
	private JSONArray array;
	private DYPDeleteFavItemCallback callback;
	public boolean isEdit = false;

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	/**
	 * Leaves callback null, so delete taps in edit mode do nothing.
	 */
	public DYPNearFisheryAdapter(Context mContext, JSONArray array) {
		this.mContext = mContext;
		layoutInflator = LayoutInflater.from(this.mContext);
		this.array = array;
	}

	public DYPNearFisheryAdapter(Context context, JSONArray array2,
                                 DYPDeleteFavItemCallback deleteFavItemCallback) {
		this.mContext = context;
		this.array = array2;
		layoutInflator = LayoutInflater.from(this.mContext);
		callback = deleteFavItemCallback;
	}

	public void setArray(JSONArray array) {
		this.array = array;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return array == null ? 0 : array.length();
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		try {
			// Returns the raw element, or null when the lookup throws.
			o = this.array.get(position);
		} catch (JSONException ex) {

		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		try {
			// A JSONException here skips the whole row and returns convertView unchanged, possibly
			// null.
			final JSONObject jsonObj = array.getJSONObject(position);

			if (convertView == null) {
				convertView = layoutInflator.inflate(R.layout.near_fishery_item,
						null);
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView.findViewById(R.id.iv);
				holder.len = (TextView) convertView.findViewById(R.id.len);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.addr = (TextView) convertView.findViewById(R.id.addr);
				holder.act_num = (TextView) convertView.findViewById(R.id.act_num);
				holder.share_num = (TextView) convertView
						.findViewById(R.id.share_num);
				holder.fav_num = (TextView) convertView.findViewById(R.id.fav_num);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The image tags are set only when photo_info parses as an object with a non-empty
			// "photos" array.
			String jsonStr = jsonObj.optString("photo_info");
			JSONArray jsonPhotos = null;
			try {
				JSONObject jsonPhotoInfo = new JSONObject(jsonStr);
				jsonPhotos = jsonPhotoInfo.optJSONArray("photos");
			} catch (JSONException e) {
				jsonPhotos = null;
			}
			if (jsonPhotos != null && jsonPhotos.length() > 0) {
				// The plain tag holds the fishery id and the app_name-keyed tag holds charge_type.
				// onClick(View) reads both.
				holder.iv.setTag(jsonObj.optString("fisheryid"));
				holder.iv.setTag(R.string.app_name,
						jsonObj.optString("charge_type"));
				// Stored as "nowSeconds_expires", for example "1000_3600" for a load at epoch
				// second 1000 with a 3600 expiry.
				holder.iv.setTag(
						R.string.tag_pic_timeout,
						System.currentTimeMillis() / 1000
								+ "_"
								+ UserInfo.getSingleton()
										.getFishery_photo_expires());
			}

			String url = UserInfo.getSingleton().getFisheryUrlBase()
					+ jsonObj.optString("fisheryid") + "/1m1.jpg";
			ImageLocalCache.getSingleton().loadImageSmall(url, holder.iv);

			holder.name.setText(jsonObj.optString("title"));
			// Truncated kilometres: 999 gives "<1KM" and 2500 gives "2KM". A missing distance
			// reads as 0 and shows "<1KM".
			int distance = jsonObj.optInt("distance");
			if (distance < 1000) {// 小于1公里
				holder.len.setText("<1KM");
			} else {
				int value = (int) (distance / 1000.0);
				holder.len.setText(value + "KM");
			}
			// setWidth and setHeight fix both the minimum and maximum size of the label at 4 px,
			// replacing the distance text with the delete icon.
			if(isEdit) {
				holder.len.setText("");
				holder.len.setBackgroundResource(R.drawable.button_del_icon);
				holder.len.setWidth(4);
				holder.len.setHeight(4);
				holder.len.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (callback != null) {
							callback.delItem(jsonObj);
						}
					}
				});
			} else {
				// An empty listener replaces any delete listener left on a recycled view. The
				// min/max resets below undo the fixed 4 px size, so the distance shows at its
				// natural width.
				holder.len.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
				holder.len.setBackgroundColor(mContext.getResources()
						.getColor(R.color.white));
				holder.len.setMinWidth(0);
				holder.len.setMaxWidth(Integer.MAX_VALUE);
				holder.len.setMinHeight(0);
				holder.len.setMaxHeight(Integer.MAX_VALUE);
			}

			// In edit mode the label is empty, so the distance extra passed on is "".
			convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onItemClick(jsonObj.optString("fisheryid"),
                            jsonObj.optString("charge_type"),
                            holder.len.getText().toString());
                }
            });
			holder.addr.setText(jsonObj.optString("title"));
			holder.act_num.setText("活动("
					+ jsonObj.optString("activity_count") + ")");
			holder.share_num
					.setText("分享(" + jsonObj.optString("share_count") + ")");
			holder.fav_num.setText("收藏(" + jsonObj.optString("fave_count") + ")");
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Needs both tags from getView, which are set only for rows with photos. The fishery id is
		// sent under both TAG_ACT_ID and TAG_DISTANCE.
		String fisheryId = v.getTag().toString();
		Intent intent = new Intent(mContext, DYPFisheryInfoNewActivity.class);
		intent.putExtra("TAG_ACT_ID", fisheryId);
		intent.putExtra("TAG_DISTANCE", fisheryId);
		intent.putExtra("TAG_FISHERY_ID_CHARGE_TYPE", v.getTag(R.string.app_name).toString());
		mContext.startActivity(intent);
	}

	class ViewHolder {
		TextView name;// 渔具店/钓场名称
		ImageView iv;// 主图
		TextView addr;// 地址
		TextView len;// 距离
		TextView act_num;
		TextView share_num;
		TextView fav_num;
	}

	/**
	 * Starts the detail page from the adapter's context with the id, charge type and displayed
	 * distance as string extras.
	 */
	private void onItemClick(String fisheryId, String charge_type,
                             String distance) {
		Intent intent = new Intent(mContext, DYPFisheryInfoNewActivity.class);
		intent.putExtra("TAG_ACT_ID", fisheryId);
		intent.putExtra("TAG_DISTANCE", distance);
		intent.putExtra("TAG_FISHERY_ID_CHARGE_TYPE", charge_type);
		mContext.startActivity(intent);
	}
}
