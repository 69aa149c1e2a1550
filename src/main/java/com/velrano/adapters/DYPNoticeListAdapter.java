package com.velrano.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrano.callback.DYPAdapterSelectCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fishery's notices, newest first as the server sends them: one row per notice showing the
 * start of its "content". Tapping a row reports its position through selectItem. Rows are built
 * in code.
 */
public class DYPNoticeListAdapter extends BaseAdapter implements View.OnClickListener {

	private Context mContext;
	private JSONArray array;
	private DYPAdapterSelectCallback callback;

	public DYPNoticeListAdapter(Context c, JSONArray array, DYPAdapterSelectCallback listener) {
		mContext = c;
		this.array = array;
		callback = listener;
	}

	@Override
	public int getCount() {
		return (null == array) ? 0 : array.length();
	}

	@Override
	public Object getItem(int position) {
		return (null == array) ? null : array.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = new TextView(mContext);
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
					mContext.getResources().getDisplayMetrics());
			tv.setPadding(pad, pad, pad, pad);
			tv.setTextColor(Color.parseColor("#333333"));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tv.setMaxLines(2);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			tv.setOnClickListener(this);
		}
		JSONObject obj = array.optJSONObject(position);
		tv.setText(obj == null ? "" : obj.optString("content"));
		// The tag is reset on every bind so a recycled row reports its current position.
		tv.setTag(Integer.valueOf(position));
		return tv;
	}

	@Override
	public void onClick(View v) {
		if (null != callback) {
			callback.selectItem((Integer) v.getTag());
		}
	}
}
