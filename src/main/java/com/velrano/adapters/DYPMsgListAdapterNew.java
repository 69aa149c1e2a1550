/*
 * Feeds a swipeable list of message conversations from a JSONArray, showing them in reverse array
 * order so the last element becomes the first row. The swipe adapter asks generateView for an
 * empty row and then calls fillValues to bind it. fillValues reads the conversation through
 * getItem, shows its newest message, an optional summary line chosen by message type, the sender's
 * avatar, an unread dot and the time, and wires the swipe-out delete button. setArray swaps the
 * data and redraws, and deletion is handed to the callback with the display position rather than
 * the array index.
 */
package com.velrano.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.callback.DYPAdapterSelectCallback;
import com.velrano.local.UserInfo;
import com.velrano.util.ImageLocalCache;
import com.example.facedemo.FaceConversionUtil;
import com.socks.zlistview.BaseSwipeAdapter;
import com.socks.zlistview.DragEdge;
import com.socks.zlistview.ShowMode;
import com.socks.zlistview.ZSwipeItem;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPMsgListAdapterNew extends BaseSwipeAdapter {
	Context mContext;
	JSONArray array;
	LayoutInflater layoutInflator;
	DYPAdapterSelectCallback callback;

	private SimpleDateFormat format;

	public DYPMsgListAdapterNew(Context context, JSONArray array,
                                DYPAdapterSelectCallback l) {
		this.mContext = context;
		this.array = array;
		callback = l;
		layoutInflator = LayoutInflater.from(mContext);
		// Month-day plus 24-hour time, applied to each message's "time" in fillValues.
		format = new SimpleDateFormat("MM-dd HH:mm");
	}

	public void setListener(DYPAdapterSelectCallback l) {
		callback = l;
	}

	public void setArray(JSONArray array) {
		this.array = array;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null array gives an empty list rather than an error.
		return array == null ? 0 : array.length();
	}

	@Override
	public JSONObject getItem(int position) {
		// Maps a display position to the reversed array index: with 5 entries, position 0 reads
		// index 4 and position 4 reads index 0. Returns null when the array is null or the index
		// fails.
		JSONObject object = null;
		if (array != null) {
			try {
				// 消息按照逆序
				int currentPos = array.length() - position - 1;
				object = array.getJSONObject(currentPos);
			} catch (JSONException e) {
			}
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		// The id is the display position, so it does not follow the reversed array index.
		return position;
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		// Must name the ZSwipeItem inside item_msg_list_new, the same id fillValues looks up.
		return R.id.mycomment_swipe_item;
	}

	@Override
	public View generateView(final int position, ViewGroup parent) {
		return layoutInflator.inflate(R.layout.item_msg_list_new, null);
	}

	@Override
	public void fillValues(final int position, View convertView) {
		// The row slides left from the right edge to pull out the delete button.
		final ZSwipeItem mycomment_swipeItem = (ZSwipeItem) convertView
				.findViewById( R.id.mycomment_swipe_item);

		mycomment_swipeItem.setShowMode(ShowMode.PullOut);
		mycomment_swipeItem.setDragEdge(DragEdge.Right);
		Button del = null;

		try {
			TextView tv_name = (TextView) convertView
					.findViewById( R.id.iml_name_tv);
			TextView tv_time = (TextView) convertView
					.findViewById( R.id.iml_date_tv);
			TextView tv_msg = (TextView) convertView
					.findViewById( R.id.iml_msg_tv);
			ImageView iv_point = (ImageView) convertView
					.findViewById( R.id.iml_point_iv);
			ImageView iv_header = (ImageView) convertView
					.findViewById( R.id.iml_header_iv);
			TextView tv_extr = (TextView) convertView
					.findViewById( R.id.extr);
			del = (Button) convertView.findViewById( R.id.remove);
			// Fields are cleared before parsing, so if a JSONException stops binding partway the
			// remaining fields stay blank.
			tv_name.setText("");
			tv_msg.setText("");
			tv_time.setText("");
			tv_extr.setVisibility(View.GONE);
			iv_point.setVisibility(View.INVISIBLE);
			iv_header.setImageDrawable(null);
			JSONObject obj = getItem(position);
			JSONArray msgArray = obj.getJSONArray("data");
			// Only the last entry of the conversation's "data" array is shown. If that array is
			// empty, this call fails and the rest of the row is left blank.
			JSONObject msgObj = msgArray.getJSONObject(msgArray.length() - 1);
			// Types 0 and 9 have no summary line. A type not handled by the switch leaves the line
			// visible with its text unchanged.
			if (msgObj.optInt("type") == 0 || msgObj.optInt("type") == 9) {
				tv_extr.setVisibility(View.GONE);
			} else {
				tv_extr.setVisibility(View.VISIBLE);
				JSONObject temp = null;
				// Each case parses the "other_data" string as JSON and reads its "data" field.
				// Cases 6, 8 and 11 parse "data" again and show its owner_title, while the rest
				// pass "data" through convert. A parse failure jumps to the catch, skipping
				// avatar, name, message and time.
				switch (msgObj.optInt("type")) {
				case 1:
					temp = new JSONObject(msgObj.getString("other_data"));
					tv_extr.setText("评论了我的晒图："
							+ convert(temp.getString("data")));
					break;
				case 2:
					temp = new JSONObject(msgObj.getString("other_data"));
					tv_extr.setText("评论了我的钓点："
							+ convert(temp.getString("data")));
					break;
				case 3:
					temp = new JSONObject(msgObj.getString("other_data"));
					tv_extr.setText("回复了我的晒图："
							+ convert(temp.getString("data")));
					break;
				case 4:
					temp = new JSONObject(msgObj.getString("other_data"));
					tv_extr.setText("回复了我的钓点："
							+ convert(temp.getString("data")));
					break;
				case 5:
					temp = new JSONObject(msgObj.getString("other_data"));
					tv_extr.setText("评论了我的渔具店："
							+ convert(temp.getString("data")));
					break;
				case 6:
					temp = new JSONObject(msgObj.getString("other_data"));
					JSONObject act_temp = new JSONObject(
							temp.getString("data"));
					tv_extr.setText("评论了我的活动："
							+ act_temp.getString("owner_title"));
					break;
				case 7:
					temp = new JSONObject(msgObj.getString("other_data"));
					tv_extr.setText("回复了我的商店："
							+ convert(temp.getString("data")));
					break;
				case 8:
					temp = new JSONObject(msgObj.getString("other_data"));
					JSONObject temp_act = new JSONObject(
							temp.getString("data"));
					tv_extr.setText("回复了我的活动："
							+ temp_act.getString("owner_title"));
					break;
				case 10:
					temp = new JSONObject(msgObj.getString("other_data"));
					tv_extr.setText("我的活动有了新的晒图："
							+ convert(temp.getString("data")));
					break;
				case 11:
					temp = new JSONObject(msgObj.getString("other_data"));
					JSONObject temp_act2 = new JSONObject(
							temp.getString("data"));
					tv_extr.setText("我参与的活动有了新的评论："
							+ temp_act2.getString("owner_title"));
					break;
				case 12:
					temp = new JSONObject(msgObj.getString("other_data"));
					tv_extr.setText("在私密圈发布了新的晒图："
							+ convert(temp.getString("data")));
					break;
				}
			}

			// Avatar URL is the user URL base + send_uid + "/1.jpg", so it is always the sender's
			// first picture.
			String url = UserInfo.getSingleton().getUserUrlBase()
					+ msgObj.getString("send_uid") + "/1.jpg";
			ImageLocalCache.getSingleton().loadImageSmall(url, iv_header);

			tv_name.setText(obj.getString("nick"));
			tv_msg.setText(convert(msgObj.getString("msg")));
			// The dot is shown only when the conversation's "new" count is above zero.
			if (obj.getInt("new") > 0) {
				iv_point.setVisibility(View.VISIBLE);
			} else {
				iv_point.setVisibility(View.INVISIBLE);
			}
			// "time" is in seconds, so it is multiplied by 1000 for Date, e.g. 1000 becomes
			// 1000000 ms.
			long timeStamp = msgObj.getLong("time") * 1000;
			tv_time.setText(format.format(new Date(timeStamp)));

		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		// Attached outside the try, so the delete button works even when the row data failed to
		// parse. The swipe closes only when a callback is set.
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.deleteItem(position);
					mycomment_swipeItem.close();
				}
			}
		});
	}

	/**
	 * Returns the SpannableString that FaceConversionUtil builds from str. It is used for message
	 * text and most summary texts, but not for activity titles.
	 */
	private SpannableString convert(String str) {
		SpannableString val = FaceConversionUtil.getInstace().getExpressionString(
                mContext, str);
		return val;
	}

}
