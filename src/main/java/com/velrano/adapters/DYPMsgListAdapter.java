/*
 * Lists message conversations from a JSON array, newest first. Each row shows the sender's
 * nickname and avatar, the last message and its time, an unread dot and, for some message types,
 * an extra line quoting the related content. Each conversation holds its messages in a "data"
 * array whose last element is treated as the latest. A delete button on each row reports the
 * displayed position to the DYPAdapterSelectCallback.
 */
package com.velrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.callback.DYPAdapterSelectCallback;
import com.velrano.local.UserInfo;
import com.velrano.util.ImageLocalCache;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPMsgListAdapter extends BaseAdapter{

	Context mContext;
	JSONArray array;
	DYPAdapterSelectCallback callback;
	/**
	 * Created once in the constructor and reused for every inflate.
	 */
	LayoutInflater layoutInflator;
	
	public DYPMsgListAdapter(Context context, JSONArray arr, DYPAdapterSelectCallback l){
		mContext = context;
		array = arr;
		callback = l;
		layoutInflator = LayoutInflater.from(mContext);
	}
	
	/**
	 * Replaces the callback; delete clicks read it at the moment of the click, so rows already
	 * bound use the new one.
	 */
	public void setListener(DYPAdapterSelectCallback l){
		callback = l;
	}
	
	public void setArray(JSONArray arr){
		array = arr;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return (array == null) ? 0 : array.length();
	}

	// Items are returned in reverse order, newest first
	@Override
	public JSONObject getItem(int arg0) {
		JSONObject obj = null;
		if(array != null){
			try {
				// Position 0 maps to the last array element, so with 5 items positions 0 to 4 read
				// indices 4 down to 0; an out-of-range position gives null.
				obj = array.getJSONObject(array.length()-arg0-1);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		Button del = null;
		try {
			// Only the layout is reused; the child views are looked up again on every bind.
			if(convertView == null){
				convertView = layoutInflator.inflate(R.layout.item_msg_list, null);
			}
			
			TextView tv_name, tv_time, tv_msg, tv_extr;
			ImageView iv_point, iv_header;
			tv_name = (TextView)convertView.findViewById(R.id.iml_name_tv);
			tv_time = (TextView)convertView.findViewById(R.id.iml_date_tv);
			tv_msg = (TextView)convertView.findViewById(R.id.iml_msg_tv);
			iv_point = (ImageView)convertView.findViewById(R.id.iml_point_iv);
			iv_header = (ImageView)convertView.findViewById(R.id.iml_header_iv);
			tv_extr = (TextView)convertView.findViewById(R.id.extr);
			del = (Button)convertView.findViewById(R.id.remove);
			// Every field is cleared before parsing so a recycled row does not show the previous
			// conversation when this item's JSON fails.
			tv_name.setText("");
			tv_msg.setText("");
			tv_time.setText("");
			tv_extr.setVisibility(View.GONE);
			iv_point.setVisibility(View.INVISIBLE);
			iv_header.setImageDrawable(null);
			
			JSONObject obj = this.getItem(position);
			JSONArray msgArray = obj.getJSONArray("data");
			// The last element of data is taken as the newest message; an empty data array throws
			// and the row stays cleared.
			JSONObject msgObj = msgArray.getJSONObject(msgArray.length()-1);
			int type = msgObj.optInt("type");
			// Types 0, 7, 8 and 9 have no extra line; types 1 to 4 add a fixed label plus the data
			// field of other_data, which is itself a JSON string and is parsed again.
			if(type == 0
					|| type == 7
					|| type == 8
					|| type == 9){
				tv_extr.setVisibility(View.GONE);
			}else{
				tv_extr.setVisibility(View.VISIBLE);
				switch(type){
				case 1: // 1:评论了我的晒图
					tv_extr.setText("评论了我的晒图：" + new JSONObject(msgObj.getString("other_data")).getString("data"));
					break;
				case 2: // 2:评论了我的钓点
					tv_extr.setText("评论了我的钓点：" + new JSONObject(msgObj.getString("other_data")).getString("data"));
					break;
				case 3: // 3:回复了我的晒图
					tv_extr.setText("回复了我的晒图：" + new JSONObject(msgObj.getString("other_data")).getString("data"));
					break;
				case 4: // 4:回复了我的钓点
					tv_extr.setText("回复了我的钓点：" + new JSONObject(msgObj.getString("other_data")).getString("data"));
					break;
				default:break;
				}
			}
			
			String url = UserInfo.getSingleton().getUserUrlBase() + msgObj.getString("send_uid") + "/1.jpg";
			ImageLocalCache.getSingleton().loadImageSmall(url, iv_header);
			
			tv_name.setText(obj.getString("nick"));
			tv_msg.setText(msgObj.getString("msg"));
			// A positive new count shows the unread dot.
			if(obj.getInt("new") > 0){
				iv_point.setVisibility(View.VISIBLE);
			}else{
				iv_point.setVisibility(View.INVISIBLE);
			}
			
			// time is in seconds and is shown in a fixed GMT+8 zone as year-month-day hour:minute
			// without zero padding.
			long timeStamp = msgObj.getLong("time") * 1000;
			// 实例化一个Calendar对象
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
			calendar.setTimeInMillis(timeStamp);
			String date = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH)+1) + "-" + calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
			tv_time.setText(date);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The callback receives the displayed position, not the array index; because of the
		// reversed order the array index is length - pos - 1.
		final int pos = position;
		del.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(callback != null){
					callback.deleteItem(pos);
				}
			}
			
		});
		
		return convertView;
	}

}
