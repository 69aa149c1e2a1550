/*
 * Binds a JSON array of shows or activities to image cards, each showing a scaled photo, a praise
 * count, a posted time, a title and a region name. Region names come from a code-to-name map that
 * each adapter builds from the region data held by UserInfo. The list type, set at construction or
 * in setArray, decides which id the image carries and which region lookup is used. getView stores
 * ids and a link in tags on the image, and onClick reads those tags back to open either a native
 * page or a web page.
 */
package com.velrano.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.callback.DYPDeleteFavItemCallback;
import com.velrano.controls.waterflow.dodowaterfall.widget.ScaleImageView;
import com.velrano.enums.DYPShowListType;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPController;
import com.velrano.pages.DYPWikiActivity;
import com.velrano.util.ImageLocalCache;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPMainShowAdapter extends BaseAdapter implements View.OnClickListener {

	private Context mContext;
	private JSONArray array;

	/**
	 * Maps region ids to names, filled by buildCityMap from both the city and district levels, so
	 * a lookup can take either kind of id.
	 */
	HashMap<String, String> cityMap;

	/**
	 * Public flag for showing the per-row delete control; it takes effect only when rows are next
	 * bound in getView.
	 */
	public boolean isEdit = false;
	private DYPDeleteFavItemCallback callback;
	/**
	 * Selects the region lookup and what a tap opens; it stays null with the two-argument
	 * constructor, which then takes the non-activity paths.
	 */
	private DYPShowListType type;

	public DYPMainShowAdapter(Context context, JSONArray jArray) {
		// The city map is rebuilt for each adapter from whatever region data UserInfo holds when
		// the adapter is created.
		buildCityMap();
		mContext = context;
		array = jArray;
	}

	public DYPMainShowAdapter(Context context, JSONArray mArray,
			DYPDeleteFavItemCallback c, DYPShowListType mType) {
		buildCityMap();
		mContext = context;
		array = mArray;
		callback = c;
		type = mType;
	}

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	/**
	 * Replaces the data and the list type together and asks the attached view to rebind, so the
	 * type-dependent ids and region lookups follow the new array.
	 */
	public void setArray(JSONArray jArray, DYPShowListType mType) {
		array = jArray;
		type = mType;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (array == null) ? 0 : array.length();
	}

	@Override
	public Object getItem(int arg0) {
		Object obj = null;
		try {
			// An out-of-range position raises JSONException, which is swallowed so the method
			// returns null.
			obj = array.get(arg0);
		} catch (JSONException e) {

		}
		return obj;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			final JSONObject jsonObj = array.getJSONObject(position);
			ViewHolder holder = null;
			// A row is inflated only when there is no view to reuse; its child views are looked up
			// once and kept in a ViewHolder on the row's tag.
			if (convertView == null) {
				LayoutInflater layoutInflator = LayoutInflater.from(mContext);
				convertView = layoutInflator.inflate(
						R.layout.item_main_show, null);
				holder = new ViewHolder();

				holder.iv = (ScaleImageView)convertView
						.findViewById(R.id.ims_iv);
				holder.tv_date = (TextView) convertView
						.findViewById(R.id.ims_date_tv);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.ims_time_tv);
				holder.tv_city = (TextView) convertView
						.findViewById(R.id.ims_city_tv);
				holder.memo_tv = (TextView) convertView
						.findViewById(R.id.ims_memo_tv);
				holder.opt = (ImageView)convertView
						.findViewById(R.id.opt);
				convertView.setTag(holder);
			}

			holder = (ViewHolder) convertView.getTag();

			// 获取photoInfo
			String jsonStr = jsonObj.optString("photo_info");
			// photo_info arrives as a JSON string, so it is parsed again; only the first photo
			// drives the size and the image URL, and an empty photos array throws and ends the
			// bind.
			JSONObject jsonPhotoInfo = new JSONObject(jsonStr);
			JSONArray jsonPhotoInfos = jsonPhotoInfo.getJSONArray("photos");
			JSONObject jsonPhoto = jsonPhotoInfos.getJSONObject(0);
			int width = jsonPhoto.optInt("width");
			int height = jsonPhoto.optInt("height");

			// The image is sized at half the stored dimensions, so a 640x480 photo gets 320x240.
			holder.iv.setImageWidth(width / 2);
			holder.iv.setImageHeight(height / 2);
			// The link tag is reset first so a recycled row never keeps the previous item's URL;
			// it stays empty unless type is 0 or 1.
			holder.iv.setTag(R.string.app_name, "");
			
			int show_type = jsonObj.optInt("type");
			
			// The plain tag holds the id that onClick opens: the activity id for activity lists
			// and the show id otherwise.
			if(type == DYPShowListType.ShowListType_Act){
				holder.iv.setTag(jsonObj.optString("activityid"));
			}else{
				holder.iv.setTag(jsonObj.optString("showid"));
				if (show_type == 0) {
					holder.iv.setTag(R.string.app_name, jsonObj.optString("url"));
					
				} else if (show_type == 1) {
					holder.iv.setTag(R.string.app_name, jsonObj.optString("url"));
				}
			}

			holder.iv.setOnClickListener(this);
			// Tagged with the current time in seconds and the photo expiry value from UserInfo,
			// joined by an underscore, e.g. 1700000000_3600.
			holder.iv.setTag(
					R.string.tag_pic_timeout,
					(System.currentTimeMillis() / 1000) + "_"
							+ UserInfo.getSingleton().getShow_photo_expires());
			// Built from the show id and the first photo's id in every list type, e.g. base +
			// "42/1001m1.jpg" for showid 42 and photoid 1001.
			String url = UserInfo.getSingleton().getShowUrlBase()
					+ jsonObj.optString("showid") + "/"
					+ jsonPhoto.getLong("photoid") + "m1.jpg";
			ImageLocalCache.getSingleton().loadImageSmall(url, holder.iv);

			// create_time is in seconds and is shown in a fixed GMT+8 zone as month-day
			// hour:minute without zero padding, so 9:05 on the 7th of March reads "3-7  9:5".
			long timeStamp = jsonObj.getLong("create_time") * 1000;
			// 实例化一个Calendar对象
			Calendar calendar = Calendar.getInstance(TimeZone
					.getTimeZone("GMT+8"));
			calendar.setTimeInMillis(timeStamp);
			String time = (calendar.get(Calendar.MONTH) + 1) + "-"
					+ calendar.get(Calendar.DAY_OF_MONTH) + "  "
					+ calendar.get(Calendar.HOUR_OF_DAY) + ":"
					+ calendar.get(Calendar.MINUTE);
			holder.tv_time.setText(time);

			// The view named tv_date shows the praise count, not a date.
			String date = jsonObj.optInt("praise_count") + "";
			holder.tv_date.setText(date);

			String title = jsonObj.optString("title");
			holder.memo_tv.setText((title.equals("")) ? "楼主很懒,啥都没写哦" : title);

			// Local and activity lists look up the code as it is; other lists go through
			// getCityNameOld, which trims the code first.
			if (type == DYPShowListType.ShowListType_Local
					|| type == DYPShowListType.ShowListType_Act) {
				holder.tv_city.setText(getCityName(jsonObj
						.optString("region_code")));
			} else {
				holder.tv_city.setText(getCityNameOld(jsonObj
						.optString("region_code")));
			}
			
			// The delete listener is set on each bind so it captures this row's object even when
			// the view is recycled; with the two-argument constructor callback is null and the tap
			// does nothing.
			if (this.isEdit){
				holder.opt.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						if (callback != null){
							callback.delItem(jsonObj);
						}
					}
					
				});
				holder.opt.setVisibility(View.VISIBLE);
			}else{
				holder.opt.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	class ViewHolder {
		ScaleImageView iv;
		TextView tv_date, memo_tv, tv_city, tv_time;
		ImageView opt;
	}

	/**
	 * Reads the id from the plain tag and the link from the app_name tag set in getView. Activity
	 * lists open the activity page; every other type opens the native show page when the link is
	 * empty and a web page otherwise.
	 */
	@Override
	public void onClick(View v) {
		String showId = v.getTag().toString();
		String url = v.getTag(R.string.app_name).toString();

		if (type == DYPShowListType.ShowListType_Act) {
			DYPController.startOneActSHowPage(mContext, showId, true);
		} else {

			if (type == DYPShowListType.ShowListType_Act_SHOW) {
				if (TextUtils.isEmpty(url)) {
					DYPController.startOneShowPage(mContext, showId);
				} else {
					openAWeb(url);
				}
			} else {
				if (TextUtils.isEmpty(url)) {
					DYPController.startOneShowPage(mContext, showId);
				} else {
					openAWeb(url);
				}
			}
		}
	}

	/**
	 * Opens DYPWikiActivity with the link passed in the "url" extra.
	 */
	private void openAWeb(String url) {
		Intent i = new Intent(mContext, DYPWikiActivity.class);
		i.putExtra("url", url);
		mContext.startActivity(i);
	}

	/**
	 * Walks three levels of the region JSON: the top-level data array, each entry's sub_list, and
	 * each of those entries' sub_list. Only the second and third levels are stored, keyed by id,
	 * and a duplicate id keeps the last name put. If parsing fails partway, the entries already
	 * added stay in the map.
	 */
	void buildCityMap() {
		cityMap = new HashMap<String, String>(1000);
		String regionData = UserInfo.getSingleton().getRegionData();
		try {
			JSONObject rootObj = new JSONObject(regionData);
			JSONArray provinceArray = rootObj.getJSONArray("data");
			for (int i = 0; i < provinceArray.length(); ++i) {
				JSONObject obj = provinceArray.getJSONObject(i);
				JSONArray areaArray = obj.getJSONArray("sub_list");
				for (int j = 0; j < areaArray.length(); ++j) {
					JSONObject cityObj = areaArray.getJSONObject(j);
					JSONArray quArray = cityObj.getJSONArray("sub_list");
					for (int k = 0; k < quArray.length(); ++k) {
						cityMap.put(quArray.getJSONObject(k).optString("id"),
								quArray.getJSONObject(k).optString("name"));
					}

					String theName = areaArray.getJSONObject(j).optString(
							"name");
					cityMap.put(areaArray.getJSONObject(j).optString("id"),
							theName);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the full code directly; a null, empty or unknown code gives an empty string.
	 */
	public String getCityName(String code) {
		if (code == null || code.equals("")) {
			return "";
		}
		String res = "";
		if (cityMap.containsKey(code)) {
			res = cityMap.get(code);
		}
		return res;
	}

	/**
	 * Clears the last two digits before the lookup: "51040012" becomes 51040000, and 51040000 /
	 * 10000 is 5104, so the map is searched for "51040000". A six-digit code such as "110105"
	 * becomes 110100, and 110100 / 10000 is 11, so it gets a fixed name without using the map. A
	 * non-numeric code makes Long.valueOf throw, and the catch returns an empty string.
	 */
	String getCityNameOld(String code) {

		if (code == null || code.equals("")) {
			return "";
		}
		String res = "";
		try {
			long regionValue = Long.valueOf(code)
					- Long.valueOf(code) % 100;// 51040000
			if ((regionValue / 10000) == 11) {
				res = "北京";
			} else if ((regionValue / 10000) == 12) {
				res = "天津";
			} else if ((regionValue / 10000) == 31) {
				res = "上海";
			} else if ((regionValue / 10000) == 50) {
				res = "重庆";
			} else {
				String theCode = String.valueOf(regionValue);
				if (cityMap.containsKey(theCode)) {
					res = cityMap.get(theCode);
				}
			}
		} catch (Exception e) {

		}

		return res;
	}

}
