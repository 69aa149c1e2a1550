/*
 * Feeds a sticky-header list from a JSONArray of places, drawing each row with its image,
 * distance, title and counts. restore supplies the rows and builds the section data. Sections are
 * runs of consecutive rows that share a "tp" value, and each section is labelled with the "type"
 * of its first row. Sticky headers are grouped separately, by one character of each row's "type".
 * getCount and the section lookups read the array and the section arrays, so restore has to be
 * called before the list asks for rows.
 */
package com.velrano.pages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.local.UserInfo;
import com.velrano.util.ImageLocalCache;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

class TestBaseAdapter extends BaseAdapter implements StickyListHeadersAdapter,
		SectionIndexer {
	/**
	 * Set only through restore; getCount reads it directly.
	 */
	private JSONArray array;

	/**
	 * Header text for each section, taken from the "type" of the row where the section starts; an
	 * entry stays null where that read failed.
	 */
	private String[] mSectionLetters;

	/**
	 * Start position of each section in ascending order; empty when there are no rows.
	 */
	private int[] mSectionIndices;

	private LayoutInflater mInflater;
	private final Context mContext;

	private int[] getSectionIndices() {
		if(array != null && array.length() != 0){
			ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
			try {
				// A section starts at row 0 and again wherever "tp" differs from the previous row:
				// tp values 0,0,1,1,0 give starts [0,2,4], so a value that comes back later opens
				// a new section.
				int tp = array.getJSONObject(0).getInt("tp");
				sectionIndices.add(0);
				for (int i = 1; i < array.length(); i++) {
					if (array.getJSONObject(i).getInt("tp") != tp) {
						tp = array.getJSONObject(i).getInt("tp");		
						sectionIndices.add(i);			
					}
				}
				int[] sections = new int[sectionIndices.size()];
				for (int i = 0; i < sectionIndices.size(); i++) {
					sections[i] = sectionIndices.get(i);
				}
				return sections;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new int[0];
	}

	private String[] getSectionLetters() {
		String[] letters = new String[mSectionIndices.length];
		for (int i = 0; i < mSectionIndices.length; i++) {
			try {
				letters[i] = array.getJSONObject(mSectionIndices[i]).getString(
						"type");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return letters;
	}

	public TestBaseAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when the position lies outside the array.
		Object obj = null;
		try {
			obj = array.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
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

			JSONObject jsonObj = array.getJSONObject(position);

			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.near_fishery_item,
						null);
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView.findViewById(R.id.iv);
				holder.len = (TextView) convertView.findViewById(R.id.len);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.addr = (TextView) convertView.findViewById(R.id.addr);
				holder.act_num = (TextView) convertView
						.findViewById(R.id.act_num);
				holder.share_num = (TextView) convertView
						.findViewById(R.id.share_num);
				holder.fav_num = (TextView) convertView
						.findViewById(R.id.fav_num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String url;

			// Rows with tp 0 take their image from the fishery base URL and fisheryid, and rows
			// with any other tp from the shop base URL and shopid; both URLs end in /1m1.jpg.
			if (jsonObj.getInt("tp") == 0) {
				url = UserInfo.getSingleton().getFisheryUrlBase()
						+ jsonObj.optString("fisheryid") + "/1m1.jpg";
			} else {
				url = UserInfo.getSingleton().getShopUrlBase()
						+ jsonObj.optString("shopid") + "/1m1.jpg";
			}
			ImageLocalCache.getSingleton().loadImageSmall(url,
					holder.iv);

			holder.name.setText(jsonObj.optString("title"));

			int distance = jsonObj.optInt("distance");

			// Distances under 1000 show <1KM; otherwise the distance is cut down to whole
			// thousands, so 2999 shows 2KM and 1000 shows 1KM. A missing distance reads as 0.
			if (distance < 1000) {
				holder.len.setText("<1KM");
			} else {
				int value = (int) (distance / 1000.0);
				holder.len.setText(value + "KM");
			}

			holder.addr.setText(jsonObj.optString("title"));

			// optString gives an empty string for a missing count, which produces text such as
			// 活动().
			holder.act_num
					.setText("活动(" + jsonObj.optString("activity_count") + ")");

			holder.share_num.setText("分享(" + jsonObj.optString("share_count")
					+ ")");

			holder.fav_num.setText("收藏(" + jsonObj.optString("fave_count") + ")");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {// listview每行显示的控件
		ImageView iv;
		TextView len, name, addr, act_num, share_num, fav_num;
	}

	class HeaderViewHolder {
		TextView text;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();

			convertView = mInflater.inflate(R.layout.item_sep, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.sep);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		CharSequence headerChar;
		try {
			headerChar = array.getJSONObject(position).getString("type");
			holder.text.setText(headerChar);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {

		long mHeaderId = 0;
		try {
			// Rows whose "type" has the same character at index 3 share one sticky header; the id
			// is that character's code, and 0 when the row cannot be read.
			mHeaderId = array.getJSONObject(position).getString("type")
					.charAt(3);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mHeaderId;
	}

	@Override
	public int getPositionForSection(int section) {
		// clamp the section into the valid range
		if (mSectionIndices.length == 0) {
			return 0;
		}
		// With starts [0,2,4], section 7 becomes 2 and returns 4, and section -1 becomes 0 and
		// returns 0.
		if (section >= mSectionIndices.length) {
			section = mSectionIndices.length - 1;
		} else if (section < 0) {
			section = 0;
		}
		return mSectionIndices[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		// Finds the first section that starts after the position and returns the one before it:
		// with starts [0,2,4], position 3 stops at i=2 and returns 1, and position 5 runs past the
		// end and returns 2.
		for (int i = 0; i < mSectionIndices.length; i++) {
			if (position < mSectionIndices[i]) {
				return i - 1;
			}
		}
		return mSectionIndices.length - 1;
	}

	@Override
	public Object[] getSections() {
		return mSectionLetters;
	}

	public void restore(JSONArray array) {
		this.array = array;
		// Indices must be built before letters, because getSectionLetters reads mSectionIndices;
		// notifyDataSetChanged then makes the list redraw with the new rows.
		mSectionIndices = getSectionIndices();
		mSectionLetters = getSectionLetters();
		this.notifyDataSetChanged();
	}
}
