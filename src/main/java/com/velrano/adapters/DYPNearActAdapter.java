/*
 * Lists nearby activities from a JSONArray, one row per object, with an ongoing/finished marker,
 * the distance in whole kilometres, a weekday-and-date label, a name built from type and sub-type,
 * and an owner image. The constructor reads the shop and fishery type ids and their sub-type names
 * from the user's config once, and getView uses them for every row. Rows cache their views in a
 * ViewHolder kept as the view's tag. Tapping a row opens the activity page through DYPController
 * with the row's activityid.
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
import com.velrano.bean.ConfigBean;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPController;
import com.velrano.util.ImageLocalCache;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPNearActAdapter extends BaseAdapter implements View.OnClickListener {
	private Context mContext;
	private LayoutInflater layoutInflator;
	private JSONArray array;

	/**
	 * Only stored and returned here, since getView does not read it.
	 */
	public boolean isEdit = false;
	private SimpleDateFormat format;

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	public void setArray(JSONArray array) {
		this.array = array;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return array == null ? 0 : array.length();
	}

	/**
	 * Both start at 0 and are replaced in the constructor with the config's shop and fishery type
	 * ids, which getView compares against each row's "type".
	 */
	int SHOP = 0;
	int FISHY = 0;

	public DYPNearActAdapter(Context context, JSONArray array2) {
		// actInfo is already set here because field initialisers run before the constructor body,
		// even though it is declared further down.
		SHOP = actInfo.getShop().getTypeid();
		FISHY = actInfo.getFishery().getTypeid();
		fishy_act_type = new HashMap<Integer, String>();
		shop_act_type = new HashMap<Integer, String>();
		// Maps sub_id to display name. A repeated sub_id keeps the last name, and a sub_type
		// missing from the map prints as "null" in the row name.
		for (ConfigBean.ActivityTypeInfoDYP.FisheryDYP.SubTypeDYP subs : actInfo
				.getFishery().getSub_type()) {
			fishy_act_type.put(subs.getSub_id(), subs.getName());
		}
		for (ConfigBean.ActivityTypeInfoDYP.FisheryDYP.SubTypeDYP item : actInfo
				.getShop().getSub_type()) {
			shop_act_type.put(item.getSub_id(), item.getName());
		}
		mContext = context;
		layoutInflator = LayoutInflater.from(this.mContext);
		this.array = array2;
		// With Locale.CHINA the weekday comes out as "星期" plus a day, which getView shortens to
		// "周".
		format = new SimpleDateFormat("E MM-dd", Locale.CHINA);
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		try {
			// Returns the raw array element, or null when the array lookup throws.
			o = this.array.get(position);
		} catch (JSONException ex) {

		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Read once per adapter instance, so config changes made later are not picked up by this
	 * adapter.
	 */
	private final ConfigBean.ActivityTypeInfoDYP actInfo = UserInfo
			.getSingleton().getConfigbean().getActivity_type_info();

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		try {
			// A JSONException anywhere in this try skips the rest of the row and returns
			// convertView as it stands.
			final JSONObject jsonObj = array.getJSONObject(position);

			if (convertView == null) {
				convertView = layoutInflator
						.inflate(R.layout.near_act_item, null);
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView.findViewById(R.id.iv);
				holder.maker = (ImageView) convertView
						.findViewById(R.id.maker);
				holder.len = (TextView) convertView.findViewById(R.id.len);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.time = (TextView) convertView.findViewById(R.id.time);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// activity_time is in seconds. When it is now or earlier the row gets ng, otherwise
			// ing. A missing value reads as 0, which always counts as past.
			long time = jsonObj.optLong("activity_time") * 1000l;
			if (System.currentTimeMillis() >= time) {
				holder.maker.setImageResource(R.drawable.ng);
			} else {
				holder.maker.setImageResource(R.drawable.ing);
			}
			final JSONObject owner = jsonObj.getJSONObject("owner");
			int distance = jsonObj.getInt("distance");

			// Distance is truncated, not rounded: 999 shows "<1KM", 1000 and 1999 show "1KM", 2999
			// shows "2KM".
			if (distance < 1000) {// 小于1公里
				holder.len.setText("<1KM");
			} else {
				int value = (int)(distance/1000.0);
				holder.len.setText(value + "KM");
			}
			// The distance text is read at click time, but onItemClick uses only the activity id.
			convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onItemClick(jsonObj.optString("activityid"),
                            holder.len.getText().toString());
                }
            });
			holder.time.setText(format.format(new java.util.Date(time))
					.replace("星期", "周"));

			// A type matching neither id leaves the name from any recycled row unchanged.
			if (jsonObj.optInt("type") == FISHY) {
				holder.name.setText("["
						+ fishy_act_type
								.get(jsonObj.optInt("sub_type"))
						+"][钓场]"
						+ owner.optString("title"));
			} else if (jsonObj.optInt("type") == SHOP) {
				holder.name.setText("["
						+ shop_act_type
								.get(jsonObj.optInt("sub_type"))
						+"][渔具店]"
						+ owner.optString("title"));
			}
			// A missing photo_info or "photos" array skips only the tags below. A malformed
			// photo_info skips the image load below.
			String jsonStr = owner.optString("photo_info");
			// An empty photo_info becomes an empty object, so no photos are found and no tags are
			// set.
			JSONObject jsonPhotoInfo = jsonStr.length() > 0 ? new JSONObject(jsonStr)
					: new JSONObject();
			JSONArray jsonPhotos = jsonPhotoInfo.optJSONArray("photos");
			if (jsonPhotos != null && jsonPhotos.length() > 0) {
				// The plain tag holds the activity id that onClick(View) reads. The timeout tag is
				// "nowSeconds_expires", built from the current epoch seconds and the configured
				// photo expiry.
				holder.iv.setTag(jsonObj.optString("activityid"));
				holder.iv.setTag(R.string.tag_pic_timeout,
						System.currentTimeMillis() / 1000 + "_"
								+ UserInfo.getSingleton()
										.getFishery_photo_expires());
			}
			// The fishery URL base is the default. It is replaced by the shop base only for SHOP
			// rows, and the path is always owner id + "/1m1.jpg".
			String url = UserInfo.getSingleton().getFisheryUrlBase()
					+ owner.getString("id") + "/1m1.jpg";
			if (jsonObj.optInt("type") == FISHY) {
				url = UserInfo.getSingleton().getFisheryUrlBase()
						+ owner.getString("id") + "/1m1.jpg";
			} else if (jsonObj.optInt("type") == SHOP) {
				url = UserInfo.getSingleton().getShopUrlBase()
						+ owner.getString("id") + "/1m1.jpg";
			}
			ImageLocalCache.getSingleton().loadImageSmall(url, holder.iv);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Depends on the plain tag set in getView, which holds the activity id only for rows with
		// photos.
		String act_id = v.getTag().toString();
		DYPController.startOneActPage(mContext, act_id);

	}

	class ViewHolder {
		TextView name;// 渔具店/钓场名称
		ImageView iv;// 主图
		ImageView maker;// 进行中／已结束标识
		TextView time;// 时间
		TextView len;// 距离
	}

	/**
	 * The distance argument is not passed on, so only the activity id reaches the page.
	 */
	private void onItemClick(String act_id, String distance) {
		DYPController.startOneActPage(mContext, act_id);
	}

	Map<Integer, String> fishy_act_type, shop_act_type;
}
