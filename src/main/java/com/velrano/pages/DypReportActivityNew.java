/*
 * Builds a report form: the category code and target id arrive as intent extras, getTypes picks
 * that category's report options, and initView turns each option into a RadioButton inside a
 * RadioGroup. On commit, doCommit posts the chosen option's id, the free text, the target id and
 * the user's uid and sid to the server. requestSuccess treats only a "ret" of 0 as success,
 * showing a toast and closing the screen, and sends every other outcome to requestFail, which
 * reacts only to RequestKey.REQUEST_REPORT.
 */
package com.velrano.pages;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velrano.R;
import com.velrano.bean.ConfigBean;
import com.velrano.bean.ConfigBean.PlazaTypeInfoDYP.TypesDYP;
import com.velrano.local.UserInfo;
import com.velrano.util.DensityUtil;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DypReportActivityNew extends BaseActivityNew implements
		RequestCallBackDelegate {

	/**
	 * Category code from the intent extra "type": "1", "2" or "3" choose the show, fishery or shop
	 * option list in getTypes, and the same value is posted as "type".
	 */
	private String type = "";

	private List<TypesDYP> lst;

	private RadioGroup rg;

	private ConfigBean config;

	/**
	 * Id of the item being reported, from the intent extra "id", posted unchanged as "id".
	 */
	private String id = "";

	/**
	 * Category id read from the checked button's tag at commit time.
	 */
	private String reportType;

	private EditText content;

	@Override
	protected View getCustomView() {
		// Both extras are read here so that initView and doCommit can use them; a missing extra
		// leaves the field null.
		type = getIntent().getStringExtra("type");
		id = getIntent().getStringExtra("id");
		return getLayoutInflater().inflate(R.layout.activity_dyp_report_activity_new, null);
	}

	@Override
	protected void initView() {

		// A missing or empty type gives no option list to pick from, so the screen is closed.
		if(TextUtils.isEmpty(type)) finish();

		tb.left.setBackgroundResource(R.drawable.bk_back_click);
		tb.left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tb.middle.setText("举报纠错");
		tb.right.setVisibility(View.INVISIBLE);

		rg = (RadioGroup) getViewById(R.id.report_type);

		lst = getTypes();

		// radio button ids are the child indices, used again in doCommit
		int id = 0;
		// Each option spans the full width and is 36dp tall, converted to pixels; the margin of 6
		// goes to setMargins and so counts in pixels.
		RadioGroup.LayoutParams params_rb = new RadioGroup.LayoutParams(
				RadioGroup.LayoutParams.MATCH_PARENT,
				DensityUtil.getSingleton().dip2px(36));

		int margin = 6;

		params_rb.setMargins(margin, margin, margin, margin);

		for (TypesDYP item : lst) {
			RadioButton rb = new RadioButton(this);
			rb.setText(item.getName());
			rb.setPadding(12, 4, 12, 4);

			rb.setId(id++);
			// The tag holds the option's own id, which doCommit reads back and sends as
			// report_type; the view id only locates the button.
			rb.setTag(item.getId());
			// A transparent button drawable hides the radio circle, leaving the report_item_bg
			// background to show which option is picked.
			rb.setButtonDrawable(android.R.color.transparent);
			rb.setTextColor(getResources().getColor(R.color.black_color));
			rb.setBackgroundResource(R.drawable.report_item_bg);
			rg.addView(rb, params_rb);

		}

		Button commit = (Button) getViewById(R.id.commit);

		commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doCommit();
			}

		});

		content = (EditText) getViewById(R.id.content);

	}

	private void doCommit() {
		// RadioGroup reports -1 while nothing is checked, so an option must be chosen before any
		// request is made.
		if (rg.getCheckedRadioButtonId() == -1) {
			showCustomToast("请选择类型");
		} else {
			// getChildAt can take the checked id only because initView gave each button its child
			// index as its id.
			reportType = rg.getChildAt(
					rg.getCheckedRadioButtonId()).getTag().toString();

			RequestHelper reportHelper = new RequestHelper(this,
					12, this);

			reportHelper.reqMethod = METHOD.POST;

			DYPRequstParams params = new DYPRequstParams();
			params.put("uid", UserInfo.getSingleton().getUserID());
			params.put("sid", UserInfo.getSingleton().getsId());
			params.put("id", id);
			params.put("type", type);
			params.put("report_type", reportType);
			// The free text may be empty; it is sent as typed.
			params.put("content", content.getEditableText().toString());

			reportHelper.requestWithParam(params);
		}
	}

	private List<TypesDYP> getTypes() {

		// Starts from an empty list so that a type other than "1", "2" or "3" yields no options.
		lst = new ArrayList<TypesDYP>();
		config = UserInfo.getSingleton().getConfigbean();

		// For each type, the list in the config bean is used when it is non-null and non-empty;
		// otherwise the JSON string kept on UserInfo is parsed with Gson into a list of TypesDYP.
		if ("3".equals(type)) {
			if (null != config.getShop_report_type()
					&& config.getShop_report_type().size() != 0) {
				lst = config.getShop_report_type();
			} else {
				Gson gson = new Gson();
				lst = gson
						.fromJson(
								UserInfo.getSingleton().getShop_report_type(),
								new TypeToken<List<TypesDYP>>() {
								}.getType());

			}

		} else if ("2".equals(type)) {
			if (null != config.getFishery_report_type()
					&& config.getFishery_report_type().size() != 0) {
				lst = config.getFishery_report_type();
			} else {
				Gson gson = new Gson();
				lst = gson.fromJson(UserInfo.getSingleton()
						.getFishery_report_type(),
						new TypeToken<List<TypesDYP>>() {
						}.getType());
			}

		} else if ("1".equals(type)) {
			if (null != config.getShow_report_type()
					&& config.getShow_report_type().size() != 0) {
				lst = config.getShow_report_type();
			} else {
				Gson gson = new Gson();
				lst = gson
						.fromJson(
								UserInfo.getSingleton().getShow_report_type(),
								new TypeToken<List<TypesDYP>>() {
								}.getType());

			}
		}

		return lst;
	}

	@Override
	protected void initData() {
		hideEmptyView();
		hideLoadingView();
	}

	@Override
	public void requestFail(int requestKey, String error) {
		if (requestKey == RequestKey.REQUEST_REPORT) {

			ToastMaker.showToastLong(this, "网络链接错误");
		}

	}

	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {

		// Starts at -1 so that a reply without an integer "ret" falls into the failure branch.
		int ret = -1;

		try {
			ret = resultJson.getInt("ret");
		} catch (JSONException e) {
		}

		// Only ret 0 counts as success: {"ret":0} shows the success toast and closes the screen,
		// while {"ret":3} or {"ret":-1} go to requestFail, which shows its own fixed toast rather
		// than the text passed in.
		if (ret < 0) {
			requestFail(requestKey, "数据格式错误");
		} else if (ret > 0) {
			requestFail(requestKey, "数据格式错误");
		} else {

			if (requestKey == RequestKey.REQUEST_REPORT) {
				ToastMaker.showToastLong(this,"提交成功!");  
						finish();
			}

		}

	}

}
