/*
 * Shows a list of fisheries from a JSONArray, one recycled row per item with its views held in a
 * ViewHolder. Each row loads a cover image and the title. It also shows a badge while the current
 * notice is unexpired and a distance rounded down to whole kilometres. In edit mode a button hands
 * the item to the delete callback. Tapping the cover opens that fishery's page through onClick,
 * using ids that getView stores as view tags.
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
import com.velrano.controls.waterflow.dodowaterfall.widget.ScaleImageView;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPController;
import com.velrano.util.ImageLocalCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 渔场的适配器.
 */
public class DYPMainFisheryAdapter extends BaseAdapter implements
		View.OnClickListener {

	private JSONArray array;
	private Context mContext;
	private DYPDeleteFavItemCallback callback;
	public boolean isEdit = false;

	public DYPMainFisheryAdapter(Context context, JSONArray dataArray) {
		mContext = context;
		array = dataArray;
	}

	public DYPMainFisheryAdapter(Context context, JSONArray dataArray,
			DYPDeleteFavItemCallback deleteFavItemCallback) {
		mContext = context;
		array = dataArray;
		callback = deleteFavItemCallback;
	}

	public boolean isEdit() {
		return isEdit;
	}

	/**
	 * Only stores the flag; the button changes on the next getView, so callers refresh the list
	 * themselves.
	 */
	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	public void setArray(JSONArray dataArray) {
		array = dataArray;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return array == null ? 0 : array.length();
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		try {
			// An out-of-range position raises JSONException, which is swallowed so null is
			// returned.
			o = array.get(position);
		} catch (JSONException e) {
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
			// A JSON failure below jumps to the outer catch and returns the row with only the
			// fields set so far, for example when photo_info does not parse or lacks photos.
			JSONObject jsonObj = array.getJSONObject(position);
			if (convertView == null) {
				LayoutInflater layoutInflator = LayoutInflater.from(mContext);
				convertView = layoutInflator.inflate(
						R.layout.item_main_fishery, null);
				ViewHolder holder = new ViewHolder();
				holder.iv = (ScaleImageView) convertView
						.findViewById(R.id.imf_iv);
				holder.tv_length = (TextView) convertView
						.findViewById(R.id.imf_lenth_tv);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.imf_name_tv);
				holder.iv_hung = (ImageView) convertView
						.findViewById(R.id.imf_hung_iv);
				holder.opt = (ImageView) convertView.findViewById(R.id.opt);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();

			// Recycled rows keep their previous badge state, so it is hidden first and shown again
			// below only when a notice is active.
			holder.iv_hung.setVisibility(View.INVISIBLE);
			// 设置长宽比, 动态调整ImageView的显示比例.
			String jsonStr = jsonObj.optString("photo_info");
			JSONObject jsonPhotoInfo = new JSONObject(jsonStr);
			JSONArray jsonPhotoInfos = jsonPhotoInfo.getJSONArray("photos");
			if (jsonPhotoInfos.length() > 0) {
				JSONObject jsonPhoto = jsonPhotoInfos.getJSONObject(0);
				int width = jsonPhoto.optInt("width");
				int height = jsonPhoto.optInt("height");
				// The first photo's width and height let the ScaleImageView size itself before the
				// cover loads.
				holder.iv.setImageWidth(width);
				holder.iv.setImageHeight(height);
				// onClick reads this plain tag as the fishery id and the app_name-keyed tag as
				// charge_type. Both, and the click listener, are set only when at least one photo
				// exists; a recycled row without photos loses the listener below.
				holder.iv.setTag(jsonObj.optString("fisheryid"));
				holder.iv.setTag(R.string.app_name, jsonObj.optString("charge_type"));
				holder.iv.setOnClickListener(this);
				// 设置过期信息.
				holder.iv.setTag(R.string.tag_pic_timeout, System.currentTimeMillis() / 1000
						+ "_"+ UserInfo.getSingleton().getFishery_photo_expires());
			} else {
				holder.iv.setOnClickListener(null);
			}

			// 设置封面.
			String url = UserInfo.getSingleton().getFisheryUrlBase()
					+ jsonObj.optString("fisheryid") + "/" + "1m1.jpg";
			ImageLocalCache.getSingleton().loadImageSmall(url, holder.iv);
			holder.tv_name.setText(jsonObj.optString("title"));

			// 编辑模式的显隐.
			if (isEdit) {
				// A new listener is attached on each bind so it deletes the item shown now, not an
				// earlier one.
				holder.opt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (callback != null) {
							callback.delItem(jsonObj);
						}
					}
				});
				holder.opt.setVisibility(View.VISIBLE);
			} else {
				holder.opt.setVisibility(View.GONE);
			}

			// 设置挂牌状态.
			try {
				// notice_end is in seconds; if it is missing, the inner catch leaves the badge
				// hidden, and notice types outside 1 to 4 hide it too.
				long endTime = jsonObj.getLong("notice_end") * 1000;
				long nowTime = System.currentTimeMillis();
				if (endTime > nowTime) {
					holder.iv_hung.setVisibility(View.VISIBLE);
					switch (jsonObj.optInt("notice_type")) {
					case 1:
						holder.iv_hung.setImageResource(R.drawable.hung_fangyu);
						break;
					case 2:
						holder.iv_hung
								.setImageResource(R.drawable.hung_practice);
						break;
					case 3:
						holder.iv_hung.setImageResource(R.drawable.hung_match);
						break;
					case 4:
						holder.iv_hung.setImageResource(R.drawable.hung_new);
						break;
					default:
						holder.iv_hung.setVisibility(View.INVISIBLE);
						break;
					}
				} else {
					holder.iv_hung.setVisibility(View.INVISIBLE);
				}
			} catch (JSONException e) {

			}

			// 设置与本位置距离.
			int distance = jsonObj.optInt("distance");

			// A missing distance reads as 0 and shows <1KM; otherwise metres are truncated to
			// whole kilometres, so 2500 shows 2KM.
			if (distance < 1000) {
				holder.tv_length.setText("<1KM");
			} else {
				int value = (int) (distance / 1000.0);
				holder.tv_length.setText(value + "KM");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {
		ScaleImageView iv;
		TextView tv_name;
		TextView tv_length;
		ImageView iv_hung;
		ImageView opt;
	}

	@Override
	public void onClick(View v) {
		// Both tags are set only when getView found a photo, the same branch that attaches this
		// listener.
		String fisheryId = v.getTag().toString();
		DYPController.startOneFisheryPage(mContext, fisheryId, v.getTag(R.string.app_name).toString());
	}

}
