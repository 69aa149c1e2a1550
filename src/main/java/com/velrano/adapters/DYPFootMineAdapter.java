/*
 * Turns a user's show records and any pending upload tasks into a flat list of rows. Each row is
 * then drawn as a date header, a line of up to four show thumbnails, or a line of up to four
 * upload-progress cells. rebuildJsonArray reads showArray and the upload task manager and writes
 * newArray, which getCount, getItem and getView all read; the constructor, setArray and
 * makeDataChanged rerun it so the rows follow the data. getDate packs each day into one long as
 * year, month, day and a weekday digit in GMT+8, and getView unpacks the same layout. Show cells
 * report taps and deletes to the callback, while upload cells act on their task directly.
 */
package com.velrano.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.callback.DYPFootCellCallback;
import com.velrano.controls.cell.DYPFootRLCell;
import com.velrano.local.UserInfo;
import com.velrano.util.ImageLocalCache;
import com.velrano.util.DebugLog;
import com.velrano.util.bitmapfun.ImageResizer;
import com.velrano.util.net.uploader.DYPUploadStateType;
import com.velrano.util.net.uploader.DYPUploadTask;
import com.velrano.util.net.uploader.DYPUploadTaskManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 足迹个人展示adapter.
 */
public class DYPFootMineAdapter extends BaseAdapter {

	Context mContext;
	/**
	 * Raw show records from the caller; rendering needs create_time in seconds, photo_info as a
	 * JSON string and showid.
	 */
	JSONArray showArray;
	/**
	 * Derived rows built by rebuildJsonArray; each object has type date, show or upload, and list
	 * positions index into this array.
	 */
	JSONArray newArray;
	/**
	 * When true, every show and upload cell displays its delete button.
	 */
	boolean editState = false;
	DYPFootCellCallback callback;

	/**
	 * Values stored as view tags so getView can tell what a recycled convertView was inflated as
	 * before reusing it.
	 */
	static final int TAG_TYPE_DATE = 2323;
	static final int TAG_TYPE_SHOW = 2324;
	static final int TAG_TYPE_UPLOAD = 2325;

	public DYPFootMineAdapter(Context context, JSONArray data,DYPFootCellCallback cb) {
		mContext = context;
		showArray = data;
		callback = cb;
		// Rows must exist before the list first calls getCount.
		rebuildJsonArray();
	}

	public void setArray(JSONArray data) {
		// Rows are rebuilt before notifying, so the list never sees a count from the old data.
		showArray = data;
		rebuildJsonArray();
		notifyDataSetChanged();
	}

	public void setState(boolean state) {
		editState = state;
		notifyDataSetChanged();
	}
	
	public void makeDataChanged(){
		// The upload task manager is read again during the rebuild, so this also picks up task
		// changes made elsewhere.
		rebuildJsonArray();
		notifyDataSetChanged();
	}

	private void rebuildJsonArray() {
		// The early return comes before tasks are read, so a null showArray yields no rows even
		// when uploads exist.
		newArray = new JSONArray();
		if (showArray == null)
			return;

		try {
			// 上传任务
			ArrayList<DYPUploadTask> uploadTasks = DYPUploadTaskManager
					.getSingleton().getTaskList();
			// Uploads come first: a header whose date is -1, which getView shows as the upload
			// label with today's date, then one upload row.
			if (uploadTasks != null && uploadTasks.size() > 0) {
				// 标题日期
				JSONObject dateObj = new JSONObject();
				dateObj.put("type", "date");
				dateObj.put("date", "-1");
				newArray.put(dateObj);

				// 上传任务
				int showItemCount;
				// Only the first four tasks get a row; later tasks are not listed.
				if (uploadTasks.size() > 4) {
					showItemCount = 4;
				} else {
					showItemCount = uploadTasks.size();
				}
				JSONObject uploadObj = new JSONObject();
				JSONArray tempArray = new JSONArray();
				for (int i = 0; i < showItemCount; i++) {
					uploadObj.put("type", "upload");
					// These tmpShowID values are looked up again with getTaskById in getView.
					tempArray.put(uploadTasks.get(i).uploadInfos.tmpShowID);
					uploadObj.put("tmpIds", tempArray);
				}
				newArray.put(uploadObj);
			}

			// 网络记录排序
			ArrayList<JSONObject> dataList = new ArrayList<JSONObject>();
			JSONObject oneObj;
			// Insertion sort by packed date, newest first: each record goes before the first kept
			// record whose date is less than or equal to its own, so among records of the same
			// day, later input lands earlier.
			if (showArray.length() != 0) {
				for (int i = 0; i < showArray.length(); i++) {
					oneObj = showArray.getJSONObject(i);
					boolean isAdd = false;
					for (int j = 0; j < dataList.size(); j++) {
						if (getDate(oneObj) >= getDate(dataList.get(j))) {
							isAdd = true;
							dataList.add(j, oneObj);
							break;
						}
					}
					if (!isAdd)
						dataList.add(oneObj);
				}
				// 重组JSONArray
				int count = 0;
				JSONObject showObj = new JSONObject();
				// tempDate starts at 0, the value getDate returns when create_time is missing, so
				// such records at the head of the list form a show row with no header.
				long tempDate = 0;
				for (JSONObject objectJson : dataList) {
					// A full row of four is flushed before the next record, whatever its date.
					if (count == 4) {
						newArray.put(showObj);
						count = 0;
						showObj = new JSONObject();
					}
					long tDate = getDate(objectJson);
					if (tDate != tempDate) {
						// A partly filled row from the previous day is flushed before the new
						// header.
						if (count != 0) {
							newArray.put(showObj);
							showObj = new JSONObject();
						}

						showObj.put("type", "date");
						showObj.put("date", tDate);
						newArray.put(showObj);
						tempDate = tDate;
						showObj = new JSONObject();

						showObj.put("type", "show");
						JSONArray inArray = new JSONArray();
						inArray.put(objectJson);
						showObj.put("showarray", inArray);
						// Reset here and raised to 1 at the loop end, counting the one record just
						// placed.
						count = 0;
					} else {
						if (count == 4) {
							newArray.put(showObj);
							showObj = new JSONObject();
							count = 0;
						}
						if (count == 0) {
							showObj.put("type", "show");
							JSONArray inArray = new JSONArray();
							inArray.put(objectJson);
							showObj.put("showarray", inArray);
						} else {
							JSONArray inArray = showObj.getJSONArray("showarray");
							inArray.put(objectJson);
						}

					}
					count++;
				}
				// The last row is still open after the loop, so it is written here.
				newArray.put(showObj);
			}
		} catch (JSONException ex) {

		}
	}

	// 获取展示的日期(yyyyMMdd加星期).
	@SuppressLint("DefaultLocale")
	long getDate(JSONObject obj) {
		try {
			// create_time is in seconds; Calendar needs milliseconds.
			long dateNum = obj.getLong("create_time") * 1000;
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
			c.setTimeInMillis(dateNum);
			// Packs yyyyMMdd followed by one weekday digit, 1 for Sunday to 7 for Saturday; day 5
			// of month 3 in year Y on a Monday gives Y*100000 + 3052.
			String dateRet = String.format("%04d%02d%02d%1d",
					c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
					c.get(Calendar.DATE), c.get(Calendar.DAY_OF_WEEK));
			return Long.valueOf(dateRet).longValue();
		} catch (JSONException ex) {
			// A missing create_time yields 0, which groups such records together and makes getView
			// leave the date text alone.
			return 0;
		}
	}

	// 判断传入的日期是否为今天(yyyyMMdd加星期).
	@SuppressLint("DefaultLocale")
	boolean isToday(long todayNum) {
		// Builds the same packed value for now, so it matches only a record from the same GMT+8
		// day.
		long dateNum = System.currentTimeMillis();
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		c.setTimeInMillis(dateNum);
		String dateRet = String.format("%04d%02d%02d%1d",
				c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DATE), c.get(Calendar.DAY_OF_WEEK));
		long result = Long.valueOf(dateRet).longValue();
		if (todayNum == result)
			return true;
		return false;
	}

	@Override
	public int getCount() {
		return newArray == null ? 0 : newArray.length();
	}

	@Override
	public Object getItem(int position) {
		Object obj = null;
		if (newArray != null) {
			try {
				obj = newArray.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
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
			if (newArray == null)
				return null;
			JSONObject jsonObj = newArray.getJSONObject(position);
			if (jsonObj.getString("type").equals("date")) {
				// Tags are stored as boxed ints, so toString parses back; a view tagged for
				// another row kind is replaced by a fresh inflation.
				if (convertView == null
						|| Integer.valueOf(convertView.getTag().toString()) != TAG_TYPE_DATE) {
					LayoutInflater inflator = LayoutInflater.from(mContext);
					convertView = inflator.inflate(
							R.layout.item_foot_date_line, null);
					convertView.setTag(TAG_TYPE_DATE);
				}
				TextView tv_dayOfWeek = (TextView) convertView
						.findViewById(R.id.ifd_xq_tv);
				TextView tv_date = (TextView) convertView
						.findViewById(R.id.ifd_date_tv);
				tv_date.setVisibility(View.VISIBLE);
				long date = jsonObj.getLong("date");
				// A packed date is positive, so the -1 upload header never matches today and falls
				// to the next branch.
				if (this.isToday(date)) {
					tv_dayOfWeek.setText("今天");
				} else if (date == -1L) {
					tv_dayOfWeek.setText("上传");
					long dateNum = System.currentTimeMillis();
					Calendar c = Calendar.getInstance(TimeZone
							.getTimeZone("GMT+8"));
					c.setTimeInMillis(dateNum);
					String _dataStr = c.get(Calendar.YEAR) + "年"
							+ (c.get(Calendar.MONTH) + 1) + "月"
							+ c.get(Calendar.DATE) + "日";
					tv_date.setText(_dataStr);
				} else {
					// The last digit is the Calendar weekday written by getDate.
					int temp = (int) date % 10;
					switch (temp) {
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
					}
				}
				// Unpacks the getDate layout; for -1, integer division gives year 0, so the check
				// below keeps the upload header's text, and a 0 date also leaves the text
				// unchanged.
				int year = (int) (date / 100000);
				int month = (int) (date / 1000 % 100);
				int day = (int) (date / 10 % 100);
				if (year != 0) {
					tv_date.setText(year + "年" + month + "月" + day + "日");
				}
			} else if (jsonObj.getString("type").equals("show")) {
				DYPFootRLCell[] imageLine = new DYPFootRLCell[4];
				if (convertView == null
						|| Integer.valueOf(convertView.getTag().toString()) != TAG_TYPE_SHOW) {
					LayoutInflater inflator = LayoutInflater.from(mContext);
					convertView = inflator.inflate(
							R.layout.item_foot_image_line, null);
					convertView.setTag(TAG_TYPE_SHOW);
				}
				imageLine[0] = (DYPFootRLCell) convertView
						.findViewById(R.id.ifi_cell1);
				imageLine[1] = (DYPFootRLCell) convertView
						.findViewById(R.id.ifi_cell2);
				imageLine[2] = (DYPFootRLCell) convertView
						.findViewById(R.id.ifi_cell3);
				imageLine[3] = (DYPFootRLCell) convertView
						.findViewById(R.id.ifi_cell4);

				// All four cells are hidden first so a recycled line with fewer items shows no
				// stale cells; INVISIBLE keeps the remaining cells in their positions.
				imageLine[0].setVisibility(View.INVISIBLE);
				imageLine[1].setVisibility(View.INVISIBLE);
				imageLine[2].setVisibility(View.INVISIBLE);
				imageLine[3].setVisibility(View.INVISIBLE);

				JSONArray dataArray = jsonObj.getJSONArray("showarray");
				for (int i = 0; i < dataArray.length(); i++) {
					imageLine[i].setVisibility(View.VISIBLE);
					ImageButton ib_del = (ImageButton) imageLine[i]
							.findViewById(R.id.cfc_del_ib);
					ImageView iv_image = (ImageView) imageLine[i]
							.findViewById(R.id.cfc_image_iv);
					ProgressBar pb_upload = (ProgressBar) imageLine[i]
							.findViewById(R.id.cfc_progress_bar);
					TextView tv_upload = (TextView) imageLine[i]
							.findViewById(R.id.cfc_progress_tv);
					pb_upload.setVisibility(View.INVISIBLE);
					tv_upload.setVisibility(View.INVISIBLE);

					String imageUrl = "";
					String jsonStr = dataArray.getJSONObject(i).getString(
							"photo_info");
					// photo_info is a JSON string and is parsed here; with no photos the thumbnail
					// is cleared instead of keeping a recycled image.
					JSONObject jsonPhotoInfo = new JSONObject(jsonStr);
					JSONArray jsonPhotoInfos = jsonPhotoInfo
							.optJSONArray("photos");
					if (jsonPhotoInfos != null && jsonPhotoInfos.length() > 0) {
						JSONObject jsonPhoto = jsonPhotoInfos.getJSONObject(0);
						// Thumbnail URL is the show URL base, the show id, a slash, then the first
						// photo's id followed by m1.jpg.
						imageUrl = UserInfo.getSingleton().getShowUrlBase()
								+ dataArray.getJSONObject(i).getString("showid")
								+ "/" + jsonPhoto.getLong("photoid") + "m1.jpg";
						ImageLocalCache.getSingleton().loadImageSmall(imageUrl,
								iv_image);
					} else {
						iv_image.setImageDrawable(null);
					}

					// Captured per cell so each listener reports its own record.
					final JSONObject theShowJson = dataArray.getJSONObject(i);

					imageLine[i].setOnClickListener(new View.OnClickListener() {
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

					if (editState) {
						ib_del.setVisibility(View.VISIBLE);
					} else {
						ib_del.setVisibility(View.INVISIBLE);
					}
				}
			} else if (jsonObj.getString("type").equals("upload")) {
				DYPFootRLCell[] imageLine = new DYPFootRLCell[4];
				// Upload lines reuse the show line layout and tag, so one recycled view serves
				// either kind.
				if (convertView == null
						|| Integer.valueOf(convertView.getTag().toString()) != TAG_TYPE_SHOW) {
					LayoutInflater inflator = LayoutInflater.from(mContext);
					convertView = inflator.inflate(
							R.layout.item_foot_image_line, null);
					convertView.setTag(TAG_TYPE_SHOW);
				}
				imageLine[0] = (DYPFootRLCell) convertView
						.findViewById(R.id.ifi_cell1);
				imageLine[1] = (DYPFootRLCell) convertView
						.findViewById(R.id.ifi_cell2);
				imageLine[2] = (DYPFootRLCell) convertView
						.findViewById(R.id.ifi_cell3);
				imageLine[3] = (DYPFootRLCell) convertView
						.findViewById(R.id.ifi_cell4);

				imageLine[0].setVisibility(View.INVISIBLE);
				imageLine[1].setVisibility(View.INVISIBLE);
				imageLine[2].setVisibility(View.INVISIBLE);
				imageLine[3].setVisibility(View.INVISIBLE);

				JSONArray dataArray = jsonObj.getJSONArray("tmpIds");
				for (int i = 0; i < dataArray.length(); i++) {
					final DYPUploadTask task = DYPUploadTaskManager
							.getSingleton().getTaskById(
									dataArray.getLong(i));
					// The id came from the last rebuild; if the manager no longer returns the
					// task, a rebuild and refresh are posted one second later and this row is
					// returned as drawn so far.
					if(task==null){
						// 任务已不存在, 稍后重建列表
						new Handler().postDelayed(new Runnable(){

							@Override
							public void run() {
								rebuildJsonArray();
								notifyDataSetChanged();
							}
							
						}, 1000);
						return convertView;
					}
					
					imageLine[i].setVisibility(View.VISIBLE);
					ImageButton ib_del = (ImageButton) imageLine[i]
							.findViewById(R.id.cfc_del_ib);
					ImageView iv_image = (ImageView) imageLine[i]
							.findViewById(R.id.cfc_image_iv);
					ProgressBar pb_upload = (ProgressBar) imageLine[i]
							.findViewById(R.id.cfc_progress_bar);
					TextView tv_upload = (TextView) imageLine[i]
							.findViewById(R.id.cfc_progress_tv);
					pb_upload.setVisibility(View.VISIBLE);
					tv_upload.setVisibility(View.VISIBLE);

					if (editState) {
						ib_del.setVisibility(View.VISIBLE);
					} else {
						ib_del.setVisibility(View.INVISIBLE);
					}

					try {
						iv_image.setImageBitmap(ImageResizer
								.decodeSampledBitmapFromFile(
										task.uploadInfos.imgPath, 100, 100));
					} catch (Exception e) {

					}
					// Progress is task.index out of task.total.
					pb_upload.setMax(task.total);
					pb_upload.setProgress(task.index);

					final DYPUploadTask theTask = task;

					iv_image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Uploading pauses; paused or failed resumes; any other state, such as
							// submitting or finished, does nothing and skips the refresh.
							if (theTask.uploadType == DYPUploadStateType.UploadState_Uploading) {
								theTask.pause();
							} else if (theTask.uploadType == DYPUploadStateType.UploadState_Pause
									|| theTask.uploadType == DYPUploadStateType.UploadState_Fail
									|| theTask.uploadType == DYPUploadStateType.UploadState_Submit_Fail) {
								theTask.start();
							} else
								return;

							notifyDataSetChanged();
						}
					});
					
					ib_del.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							DYPUploadTaskManager.getSingleton().removeTask(theTask);
							// This only redraws; newArray still holds the removed id, so if the
							// lookup then finds no task, the delayed rebuild above drops it.
							notifyDataSetChanged();
						}
						
					});

					DebugLog.d("progress", task.index + "/" + task.total);
					switch (task.uploadType) {
					case UploadState_Uploading:
						tv_upload.setText("上传中");
						break;
					case UploadState_Fail:
						tv_upload.setText("上传失败");
						break;
					case UploadState_Finish:
						tv_upload.setText("上传完成");
						break;
					case UploadState_Submit_Fail:
						tv_upload.setText("提交失败");
						break;
					case UploadState_Submit:
						tv_upload.setText("提交中");
						break;
					case UploadState_Pause:
						tv_upload.setText("暂停");
						break;
					}
				}
			}

		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return convertView;
	}

}
