/*
 * Lets the user create an activity with a chosen sub-type, day and description, and posts it to
 * the server. initView resolves the incoming typeid to the fishery or shop config and fills the
 * parallel items/items_val arrays from its sub-types. The type dialog and date picker update
 * selected, type_tmp, time_tmp and the m_* date fields, which commitAct reads. preCommit settles
 * owner_id from the intent, from the user's single owned place, or via a picker whose result may
 * switch typeid and rebuild the sub-type list.
 */
package com.velrano.pages;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.bean.ConfigBean;
import com.velrano.bean.LoginBean;
import com.velrano.local.UserInfo;
import com.velrano.util.DensityUtil;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DYPActEditActivity extends BaseActivityNew {
	/**
	 * Request code that onActivityResult matches to recognise the owner picker's result.
	 */
	private int SELECT_OWNID = 8899;

	private TextView title;
	private TextView act_type;
	private TextView act_time;
	private EditText act_info;
	private LoginBean lb;
	private ConfigBean config;
	private String owner_id;
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

	Calendar calendar = Calendar.getInstance();

	private int typeid;
	private int m_year, m_monthOfYear, m_dayOfMonth;
	/**
	 * Stays empty until a date is accepted in the picker, so commitAct refuses to submit before
	 * then, even though the m_* fields already hold today.
	 */
	private String time_tmp = "";
	private String type_tmp = "";
	private int selected = 0;
	String[] items;
	/**
	 * One week in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000. The last factor is a long, so
	 * the final product is computed as a long.
	 */
	long A_WEEK = 7 * 24 * 3600 * 1000l;
	/**
	 * Server sub-type ids, index-aligned with the names in items; selected indexes both arrays.
	 */
	int[] items_val;
	private AlertDialog dialog;

	@Override
	protected View getCustomView() {
		return getLayoutInflater().inflate(R.layout.activity_act_edit, null);
	}

	@Override
	protected void initView() {
		tb.middle.setText("发起活动");
		tb.right.setVisibility(View.INVISIBLE);
		tb.left.setBackgroundResource(R.drawable.bk_back_click);
		tb.left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		title = (TextView) findViewById(R.id.title);
		act_type = (TextView) findViewById(R.id.act_type);
		act_type.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActType();
			}
		});

		act_time = (TextView) findViewById(R.id.act_time);
		act_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDatePicker();
			}
		});

		act_info = (EditText) findViewById(R.id.act_info);

		tb.right.setVisibility(View.VISIBLE);
		tb.right.setText("发布");
		ViewGroup.LayoutParams lp = tb.right.getLayoutParams();
		lp.height = DensityUtil.getSingleton().dip2px(32f);
		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		tb.right.setLayoutParams(lp);
		tb.right.setGravity(Gravity.CENTER);
		tb.right.setPadding(4, 2, 4, 2);
		tb.right.setTextColor(getResources().getColor(R.color.white));
		tb.right.setBackgroundResource(R.drawable.button_blue);
		tb.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				preCommit();
			}
		});

		lb = UserInfo.getSingleton().getLoginBean();
		config = UserInfo.getSingleton().getConfigbean();
		owner_id = getIntent().getStringExtra("owner_id");
		typeid = this.getIntent().getIntExtra("typeid", -1);
		ConfigBean.ActivityTypeInfoDYP.FisheryDYP fd = null;
		// Only the fishery or shop typeid from the config is accepted. Any other value, including
		// the -1 default for a missing extra, shows an error toast and closes the screen.
		if (typeid == config.getActivity_type_info().getFishery().getTypeid()) {
			fd = config.getActivity_type_info().getFishery();
		} else if (typeid == config.getActivity_type_info().getShop()
				.getTypeid()) {
			fd =config.getActivity_type_info().getShop();
		} else {
			showCustomToast("活动类型出错，请联系管理员");
			finish();
			return;
		}
		List<ConfigBean.ActivityTypeInfoDYP.FisheryDYP.SubTypeDYP> data = fd.getSub_type();
		items = new String[data.size()];
		items_val = new int[data.size()];
		for (int i = 0; i < data.size(); i++) {
			ConfigBean.ActivityTypeInfoDYP.FisheryDYP.SubTypeDYP item = data.get(i);
			items[i] = item.getName();
			items_val[i] = item.getSub_id();
		}

		m_year = calendar.get(Calendar.YEAR);
		m_monthOfYear = calendar.get(Calendar.MONTH);
		m_dayOfMonth = calendar.get(Calendar.DATE);

		// Defaults to the first sub-type. The title shows today's date although no date has been
		// accepted yet.
		selected = 0;
		type_tmp = items[0];
		act_type.setText(type_tmp + " ▼");
		title.setText(type_tmp + " " + format.format(new Date()));
	}

	protected void openDatePicker() {
		DatePickerDialog dateDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						int curYear = calendar.get(Calendar.YEAR);
						int curMonth = calendar.get(Calendar.MONTH);
						int curDay = calendar.get(Calendar.DATE);
						Calendar selected = Calendar.getInstance();
						selected.set(year, monthOfYear, dayOfMonth);

						long now = System.currentTimeMillis();
						// start of today, so that today itself can be chosen
						Calendar today = Calendar.getInstance();
						today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
						// Accepts today through seven days ahead. selected carries the current
						// time of day, so with today as the 10th, picking the 17th lands just
						// before now + A_WEEK and passes, while the 18th is refused.
						if (selected.getTimeInMillis() < today.getTimeInMillis()) {
							showCustomToast("活动时间不能早于今天");
						} else if (selected.getTimeInMillis() > (now + A_WEEK)) {
							showCustomToast("活动时间只能选择七天之内");
						} else {
							m_year = year;
							m_monthOfYear = monthOfYear;
							m_dayOfMonth = dayOfMonth;
							// Calendar months are zero-based, so monthOfYear 2 is stored as month
							// 3; parts are not zero-padded.
							time_tmp = year + "-" + (monthOfYear + 1) + "-"
									+ dayOfMonth;
							title.setText(type_tmp + "  "
									+ format.format((selected.getTime())));
						}
					}
				}, m_year, m_monthOfYear, m_dayOfMonth);

		dateDialog.show();

	}

	protected void openActType() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Preselects the current sub-type. A choice updates the label and the title, the latter
		// using time_tmp, which is empty until a date has been picked.
		builder.setSingleChoiceItems(items, selected,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selected = which;
						type_tmp = items[which];
						act_type.setText(type_tmp + " ▼");
						title.setText(type_tmp + "  " + time_tmp);
						dialog.dismiss();
					}
				});
		builder.setTitle("活动类型");
		dialog = builder.create();
		dialog.show();

	}

	private int fisher_count, show_count;

	/**
	 * An owner passed in the intent is used directly. Otherwise the user's owned fisheries and
	 * shops are counted: exactly one in total is taken as owner without asking, while zero or
	 * several open the picker.
	 */
	private void preCommit() {
		if (!TextUtils.isEmpty(owner_id)) {
			commitAct();
		} else {
			if (lb.getOwn_fisheries() != null) {
				fisher_count = lb.getOwn_fisheries().size();
			}
			if (lb.getOwn_shops() != null) {
				show_count = lb.getOwn_shops().size();
			}
			if (fisher_count + show_count == 1) {
				// With one fishery and no shops the fishery id is used; otherwise the single item
				// must be a shop.
				owner_id = (fisher_count == 1) ? lb.getOwn_fisheries().get(0)
						: lb.getOwn_shops().get(0);
				commitAct();
			} else {
				openSelectOwn();
			}
		}

	}

	private void openSelectOwn() {
		Intent intent = new Intent(this, DYPMyShopAndFisheryActivity.class);
		intent.putExtra("get", true);
		startActivityForResult(intent, SELECT_OWNID);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result's "data" extra is a JSON object in which "tp" 0 marks a fishery and any other
		// value a shop, deciding both owner_id and typeid. Any exception, including a missing
		// extra, is printed and the result is ignored.
		if (requestCode == SELECT_OWNID && resultCode == RESULT_OK) {
			try {
				JSONObject item = new JSONObject(data.getStringExtra("data"));
				int oldTypeid = typeid;
				if (item.getInt("tp") == 0) {
					owner_id = item.getString("fisheryid");
					typeid = config.getActivity_type_info().getFishery()
							.getTypeid();
				} else {
					owner_id = item.getString("shopid");
					typeid = config.getActivity_type_info().getShop()
							.getTypeid();
				}
				// Sub-types are rebuilt only when the owner kind changed. The selection then
				// resets to the first entry, because the old index belongs to the other list.
				if (typeid != oldTypeid) {
					ConfigBean.ActivityTypeInfoDYP.FisheryDYP fd = (item.getInt("tp") == 0)
							? config.getActivity_type_info().getFishery()
							: config.getActivity_type_info().getShop();
					List<ConfigBean.ActivityTypeInfoDYP.FisheryDYP.SubTypeDYP> subs = fd.getSub_type();
					items = new String[subs.size()];
					items_val = new int[subs.size()];
					for (int i = 0; i < subs.size(); i++) {
						items[i] = subs.get(i).getName();
						items_val[i] = subs.get(i).getSub_id();
					}
					selected = 0;
					type_tmp = items[0];
					act_type.setText(type_tmp + " ▼");
					title.setText(type_tmp + "  " + time_tmp);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void commitAct() {

		// Checks run in the order type, date, description, and the first empty one stops the
		// submit with its own toast.
		if (TextUtils.isEmpty(type_tmp)) {
			showCustomToast("活动类型不能为空");
		} else if (TextUtils.isEmpty(time_tmp)) {
			showCustomToast("活动开始时间不能为空");
		} else if (TextUtils.isEmpty(act_info.getEditableText().toString())) {
			showCustomToast("活动内容不能为空");
		} else {
			RequestHelper helper = new RequestHelper(this,
					39, new RequestCallBackDelegate() {
						@Override
						public void requestSuccess(int requestKey,
								JSONObject resultJson) {
							hideJH();
							// A missing or non-integer "ret" leaves -1 and is reported as a format
							// error through requestFail. A value of 9 shows the server's "msg",
							// and any other non-negative value counts as success and returns
							// RESULT_OK to the caller.
							int ret = -1;
							try {
								ret = resultJson.getInt("ret");
							} catch (JSONException e) {
							}
							if (ret < 0) {
								requestFail(requestKey, "数据格式错误");
							} else if (ret == 9) {
								showCustomToast(resultJson.optString("msg"));
							} else {
								showCustomToast("提交成功");
								setResult(RESULT_OK);
								finish();
							}
						}

						@Override
						public void requestFail(int requestKey, String error) {
							hideJH();
							showCustomToast("" + error);
						}
					});
			helper.reqMethod = METHOD.POST;
			DYPRequstParams params = new DYPRequstParams();
			params.put("uid", UserInfo.getSingleton().getUserID());
			params.put("sid", UserInfo.getSingleton().getsId());
			params.put("owner_id", owner_id);
			params.put("type", typeid + "");
			params.put("sub_type", items_val[selected] + "");
			// Sets the shared calendar to midnight of the accepted day and sends it as whole
			// seconds since the epoch, cast to int.
			calendar.set(m_year, m_monthOfYear, m_dayOfMonth, 0, 0, 0);
			params.put("activity_time",
					(int) (calendar.getTimeInMillis() / 1000) + "");
			params.put("description", act_info.getEditableText()
					.toString());
			helper.requestWithParam(params);
		}
	}

	@Override
	protected void initData() {
		hideEmptyView();
		hideLoadingView();
	}
}
