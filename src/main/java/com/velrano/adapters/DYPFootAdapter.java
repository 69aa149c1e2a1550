/*
 * Turns a flat JSON array of shows into rows for a list view, grouped by calendar day in GMT+8,
 * newest day first. rebuildJsonArray sorts the items by getDate and emits a "date" row before each
 * day's items, then "show" rows holding up to four items each. getView inflates or reuses a
 * date-line or image-line layout for each row. Clicks on an image cell or its delete button go to
 * the callback with that item's JSON. setArray must rebuild newArray before the list is notified,
 * and setState only toggles the delete buttons.
 */
package com.velrano.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.callback.DYPFootCellCallback;
import com.velrano.controls.cell.DYPFootRLCell;
import com.velrano.local.UserInfo;
import com.velrano.util.ImageLocalCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPFootAdapter extends BaseAdapter {
	/**
	 * Stored as the tag of each inflated row view so getView can tell whether a recycled view has
	 * the layout the current row needs.
	 */
	final static int TAG_TYPE_DATE = 2323;
	final static int TAG_TYPE_SHOW = 2324;
	final static int TAG_TYPE_UPLOAD = 2325;

	Context mContext;
	/**
	 * showArray holds the caller's raw items; newArray holds the derived rows that every Adapter
	 * method reads.
	 */
	JSONArray showArray;
	JSONArray newArray;
	boolean editState = false;
	DYPFootCellCallback callback;

	public DYPFootAdapter(Context context, JSONArray array,
			DYPFootCellCallback callback) {
		mContext = context;
		showArray = array;
		this.callback = callback;

		// Runs before the list first calls getCount, so newArray is never null after construction.
		rebuildJsonArray(); // initial rebuild.
	}

	/**
	 * Rebuilds the rows before notifying, so the list re-queries counts and views against the new
	 * grouping.
	 */
	public void setArray(JSONArray array) {
		showArray = array;
		rebuildJsonArray();
		notifyDataSetChanged();
	}

	public void setState(boolean isEdit) {
		editState = isEdit;
		notifyDataSetChanged();
	}

	private void rebuildJsonArray() {
		newArray = new JSONArray();
		// A null or empty source leaves newArray empty, so getCount returns 0.
		if (showArray == null || showArray.length() == 0) {
			return;
		}

		try {
			// first sort the array by date, newest first.
			// a simple insertion loop is used instead of a real sort.

			ArrayList<JSONObject> showList = new ArrayList<JSONObject>();

			for (int i = 0; i < showArray.length(); i++) {
				JSONObject showJson = showArray.getJSONObject(i);
				boolean isAdd = false;
				for (int j = 0; j < showList.size(); j++) {
					// Insertion keeps showList in descending date order. Because the test is >=,
					// an item goes in front of earlier items with the same date, so same-day items
					// come out in reverse input order.
					if (getDate(showJson) >= getDate(showList.get(j))) {
						isAdd = true;
						showList.add(j, showJson);
						break;
					}
				}
				if (isAdd == false) {
					showList.add(showJson);
				}
			}

			// index counts the items already placed in the current show line. lineDate is the day
			// of the current group and starts at 0, so items whose date is 0 get no date row of
			// their own.
			int index = 0;
			JSONObject lineJson = new JSONObject();
			long lineDate = 0;
			// Example: five items on one day, then one item on an older day, give the rows date,
			// show(4), show(1), date, show(1).
			for (JSONObject jsonObject : showList) {

				// A line that already holds four items is flushed before the next item is placed.
				if (index == 4) {
					newArray.put(lineJson);
					index = 0;

					lineJson = new JSONObject();
				}

				long date = getDate(jsonObject);
				if (date != lineDate) {
					// Flushes a partly filled show line from the previous day before the new date
					// row.
					if (index != 0) {
						newArray.put(lineJson);
						lineJson = new JSONObject();
					}

					// date cell
					lineJson.put("type", "date");
					lineJson.put("date", date);
					newArray.put(lineJson);

					lineDate = date;
					// start a new show line with this item
					lineJson = new JSONObject();
					lineJson.put("type", "show");
					JSONArray subShowArray = new JSONArray();
					subShowArray.put(jsonObject);
					lineJson.put("showarray", subShowArray);
					// Reset to 0 here, and the increment below makes it 1 for the item just
					// placed.
					index = 0;
				} else {

					if (index == 4) {
						newArray.put(lineJson);
						lineJson = new JSONObject();
						index = 0;
					}

					if (index == 0) {
						lineJson.put("type", "show");
						JSONArray subShowArray = new JSONArray();
						subShowArray.put(jsonObject);
						lineJson.put("showarray", subShowArray);
					} else {
						JSONArray subShowArray = lineJson
								.getJSONArray("showarray");
						subShowArray.put(jsonObject);
					}
				}

				index++;
			}

			// add the last line so it is shown too
			newArray.put(lineJson);

		} catch (JSONException e) {

		}

	}

	// returns the creation date as a number in the form yyyyMMdd followed by the day of week
	@SuppressLint("DefaultLocale")
	long getDate(JSONObject obj) {
		// Stays 0 when create_time is missing, so such items sort last.
		long result = 0;
		try {
			// create_time is in seconds, and Calendar needs milliseconds.
			long timeStamp = obj.getLong("create_time") * 1000;

			Calendar calendar = Calendar.getInstance(TimeZone
					.getTimeZone("GMT+8"));
			calendar.setTimeInMillis(timeStamp);
			
			// The result has nine digits: year, two-digit month, two-digit day and then the
			// weekday. Larger values are always later days, so they compare like dates.
			String dateStr = String.format("%04d%02d%02d%1d",
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH)+1,
					calendar.get(Calendar.DAY_OF_MONTH),
					calendar.get(Calendar.DAY_OF_WEEK));
			result = Long.valueOf(dateStr);

		} catch (JSONException e) {

		}
		return result;
	}

	@SuppressLint("DefaultLocale")
	boolean isToday(long today){
		// Builds today's value in the same GMT+8 format as getDate, so a plain equality test finds
		// today's date row.
		Calendar calendar = Calendar.getInstance(TimeZone
				.getTimeZone("GMT+8"));
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		String dateStr = String.format("%04d%02d%02d%1d",
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH)+1,
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.DAY_OF_WEEK));
		long now = Long.valueOf(dateStr);
		
		
		return (today == now);
	}

	@Override
	public int getCount() {
		return newArray == null ? 0 : newArray.length();
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		if (newArray != null) {
			try {
				// Returns the row JSONObject, or null after logging when the position is out of
				// range.
				o = newArray.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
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
			if (newArray == null) {
				return null;
			}
			JSONObject jsonObj = newArray.getJSONObject(position);
			if (jsonObj.getString("type").equals("date")) {
				// Reuses convertView only when its tag shows the date-line layout; otherwise a new
				// view is inflated and tagged.
				if (convertView == null
						|| Integer.valueOf(convertView.getTag().toString()) != TAG_TYPE_DATE) {
					LayoutInflater layoutInflator = LayoutInflater
							.from(mContext);
					convertView = layoutInflator.inflate(
							R.layout.item_foot_date_line, null);
					convertView.setTag(TAG_TYPE_DATE);
				}

				TextView tv_dayOfWeek = (TextView) convertView
						.findViewById(R.id.ifd_xq_tv);
				TextView tv_date = (TextView) convertView
						.findViewById(R.id.ifd_date_tv);

				long date = jsonObj.getLong("date");
				// 0 is what getDate returns when create_time is missing.
				if (-1 == date || 0 == date) {
					tv_dayOfWeek.setText("未知");
					tv_date.setText("");
				} else {

					if (isToday(date)) {
						tv_dayOfWeek.setText("今天");
					} else {
						// last digit is the Calendar day of week (1 = Sunday)
						int day = (int)date % 10;
						switch (day) {
						case 1:
							tv_dayOfWeek.setText("星期日");
							break;
						case 2:
							tv_dayOfWeek.setText("星期一");
							break;
						case 3:
							tv_dayOfWeek.setText("星期二");
							break;
						case 4:
							tv_dayOfWeek.setText("星期三");
							break;
						case 5:
							tv_dayOfWeek.setText("星期四");
							break;
						case 6:
							tv_dayOfWeek.setText("星期五");
							break;
						case 7:
							tv_dayOfWeek.setText("星期六");
							break;
						default:
							break;
						}
					}
					
					// Dividing by 100000 drops month, day and weekday (five digits), dividing by
					// 1000 and taking % 100 keeps the month, and dividing by 10 and taking % 100
					// keeps the day.
					int year = (int)(date / 100000);
					int month = (int)(date / 1000 % 100);
					int day = (int)(date / 10 % 100);
					
					
					tv_date.setText(year + "年" + month + "月"+ day + "日");
						
				}

			} else if (jsonObj.getString("type").equals("show")) {
				DYPFootRLCell[] cells = new DYPFootRLCell[4];
				if (convertView == null
						|| Integer.valueOf(convertView.getTag().toString()) != TAG_TYPE_SHOW) {
					LayoutInflater layoutInflator = LayoutInflater
							.from(mContext);
					convertView = layoutInflator.inflate(
							R.layout.item_foot_image_line, null);
					convertView.setTag(TAG_TYPE_SHOW);
				}

				cells[0] = (DYPFootRLCell) convertView
						.findViewById(R.id.ifi_cell1);
				cells[1] = (DYPFootRLCell) convertView
						.findViewById(R.id.ifi_cell2);
				cells[2] = (DYPFootRLCell) convertView
						.findViewById(R.id.ifi_cell3);
				cells[3] = (DYPFootRLCell) convertView
						.findViewById(R.id.ifi_cell4);

				// A recycled view may still show cells from an earlier row, so all four are hidden
				// and only the ones filled below are shown again.
				cells[0].setVisibility(View.INVISIBLE);
				cells[1].setVisibility(View.INVISIBLE);
				cells[2].setVisibility(View.INVISIBLE);
				cells[3].setVisibility(View.INVISIBLE);

				final JSONArray dataArray = jsonObj.getJSONArray("showarray");
				// A show row holds at most four items, so i always indexes within cells.
				for (int i = 0; i < dataArray.length(); i++) {
					cells[i].setVisibility(View.VISIBLE);

					ImageButton ib_del = (ImageButton) cells[i]
							.findViewById(R.id.cfc_del_ib);
					ImageView iv_image = (ImageView) cells[i]
							.findViewById(R.id.cfc_image_iv);
					// photo_info is a string that holds JSON, so it is parsed separately. Only the
					// first photo is used for the thumbnail.
					String jsonStr = dataArray.getJSONObject(i).getString(
							"photo_info");
					JSONObject jsonPhotoInfo = new JSONObject(jsonStr);
					JSONArray jsonPhotoInfos = jsonPhotoInfo
							.optJSONArray("photos");
					if (jsonPhotoInfos != null && jsonPhotoInfos.length() > 0) {
						JSONObject jsonPhoto = jsonPhotoInfos.getJSONObject(0);
						String url = UserInfo.getSingleton().getShowUrlBase()
								+ dataArray.getJSONObject(i).getString("showid")
								+ "/" + jsonPhoto.getLong("photoid") + "m1.jpg";
						ImageLocalCache.getSingleton().loadImageSmall(url,
								iv_image);
					} else {
						// Clears the image so a recycled cell does not keep a previous item's
						// picture.
						iv_image.setImageDrawable(null);
					}
					// Captured as final so each listener reports the item of its own cell.
					final JSONObject theShowJson = dataArray.getJSONObject(i);
					cells[i].setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (callback != null) {
								callback.showCellClick(theShowJson);
							}
						}
					});
					ib_del.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (callback != null) {
								callback.showCellDelClick(theShowJson);
							}
						}
					});
					// The delete button shows only in edit state, which setState changes.
					if (editState == true) {
						ib_del.setVisibility(View.VISIBLE);
					} else {
						ib_del.setVisibility(View.INVISIBLE);
					}
				}
			}
		} catch (JSONException ex) {
			// On a JSON error, convertView is returned as it stands, which may be partly filled.
			ex.printStackTrace();
		}

		return convertView;
	}

}
