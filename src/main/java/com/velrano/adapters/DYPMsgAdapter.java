/*
 * Shows a chat thread as bubbles from a JSON array of messages, putting the current user's
 * messages in a right-side layout and everyone else's in a left-side layout. Each row gets the
 * sender's avatar from ImageLocalCache, the text with expression codes turned into spans by
 * FaceConversionUtil, and a formatted send time.
 */
package com.velrano.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.local.UserInfo;
import com.velrano.util.ImageLocalCache;
import com.example.facedemo.FaceConversionUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPMsgAdapter extends BaseAdapter {

	Context mContext;
	JSONArray array;
	/**
	 * One formatter per adapter, using the device's default time zone, with zero-padded
	 * year-month-day hour:minute output.
	 */
	private final SimpleDateFormat format;

	public DYPMsgAdapter(Context context, JSONArray arr) {
		mContext = context;
		array = arr;
		format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	}

	public void setArray(JSONArray arr) {
		array = arr;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (array == null) ? 0 : array.length();
	}

	@Override
	public Object getItem(int arg0) {
		Object obj = null;
		// Returns null when no array is set or when the position is out of range.
		if (array != null) {
			try {
				obj = array.get(arg0);
			} catch (JSONException e) {

			}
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
			boolean isRight = false;
			JSONObject obj = array.getJSONObject(position);
			// The sender id is a number in the JSON and is turned into a string to compare it with
			// the stored user id.
			if (UserInfo.getSingleton().getUserID()
					.equals("" + obj.getLong("send_uid"))) {
				isRight = true;
			}

			final String msgtmp = obj.getString("msg");

			SpannableString msg = FaceConversionUtil.getInstace()
					.getExpressionString(mContext, msgtmp);

			TextView tv_time, tv_msg;
			ImageView avt;
			if (isRight) {
				// The row's tag records which layout it holds, 1 for right and 0 for left; a
				// recycled view from the other side is dropped and a new one is inflated.
				if (convertView == null || Integer.valueOf(convertView.getTag().toString()) == 0) {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.item_msg_right, null);
					convertView.setTag(1);
				}
				tv_time = (TextView) convertView.findViewById(R.id.imr_date_tv);
				tv_msg = (TextView) convertView.findViewById(R.id.imr_msg_tv);
				avt = (ImageView)convertView.findViewById(R.id.avtr);
				String url = UserInfo.getSingleton().getUserUrlBase() + obj.getString("send_uid") + "/1.jpg";
				ImageLocalCache.getSingleton().loadImageSmall(url, avt);
				tv_msg.setText(msg);

				// time is in seconds and is converted to milliseconds for Date.
				long timeStamp = obj.getLong("time") * 1000;

				tv_time.setText(format.format(new Date(timeStamp)));
			} else {
				if (convertView == null || Integer.valueOf(convertView.getTag().toString()) == 1) {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.item_msg_left, null);
					convertView.setTag(0);
				}
				tv_time = (TextView) convertView.findViewById(R.id.iml_date_tv);
				tv_msg = (TextView) convertView.findViewById(R.id.iml_msg_tv);
				avt = (ImageView)convertView.findViewById(R.id.avtl);
				String url = UserInfo.getSingleton().getUserUrlBase() + obj.getString("send_uid") + "/1.jpg";
				ImageLocalCache.getSingleton().loadImageSmall(url, avt);
				tv_msg.setText(msg);

				long timeStamp = obj.getLong("time") * 1000;

				tv_time.setText(format.format(new Date(timeStamp)));
			}
		} catch (JSONException e) {
			// For a malformed message an empty left row tagged 0 is returned, which keeps the tag
			// rule that later reuse depends on.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_msg_left, null);
			convertView.setTag(0);
		}

		return convertView;
	}

}
