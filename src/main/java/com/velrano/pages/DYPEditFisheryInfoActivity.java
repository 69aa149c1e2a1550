/*
 * Edits a fishery's descriptive fields and posts them to the server. onCreate reads a JSON string
 * from the intent extra "fisheryinfo", keeps its fishery id, and has fillDatas parse its HTML
 * description into ten text fields and eight check boxes. Pressing submit turns those widgets into
 * a JSON string with fixed Chinese keys and posts it through RequestHelper with the user and
 * session ids. The submit button stays disabled from the click until a request callback runs, and
 * only a ret of 0 closes the screen.
 */
package com.velrano.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.local.UserInfo;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DYPEditFisheryInfoActivity extends Activity implements View.OnClickListener, RequestCallBackDelegate{
	
    ImageButton ib_back, ib_submit;
    TextView tv_title, tv_submit;
    EditText et_lxxm, et_lxdh, et_zjxl, et_gjxl, et_kysj, et_xwfs, et_kgxs, et_xzgc, et_mjss, et_sfbz;
    CheckBox cb_ywyd, cb_sfyc, cb_sfhe, cb_sfdw, cb_ywcy, cb_ywkf, cb_ywtc, cb_ywsy;
    /**
     * html holds the raw description from the intent and fisheryId the id sent back on submit;
     * each stays null if its lookup in onCreate fails or is never reached.
     */
    String html, fisheryId;
    JSONObject fisheryObj;

	@Override
	public void onClick(View v) {
		if (v.getId() == ib_back.getId()) {
			finish();
		} else if (v.getId() == ib_submit.getId()) {
			// Disabled before the request is built so that repeated taps cannot send a second
			// submit; both request callbacks turn it back on.
			ib_submit.setEnabled(false);
			// Each check box becomes a fixed word: 有/无 for the have-or-not fields and 是/否 for the
			// is-or-not fields, the same words fillDatas tests for.
			String ywyd = "";
			boolean yd = cb_ywyd.isChecked();
			if (yd) {
				ywyd = "有";
			} else {
				ywyd = "无";
			}
			String sfyc = "";
			boolean yc = cb_sfyc.isChecked();
			if (yc) {
				sfyc = "是";
			} else {
				sfyc = "否";
			}
			String sfhe = "";
			boolean he = cb_sfhe.isChecked();
			if (he) {
				sfhe = "是";
			} else {
				sfhe = "否";
			}
			String sfdw = "";
			boolean dw = cb_sfdw.isChecked();
			if (dw) {
				sfdw = "是";
			} else {
				sfdw = "否";
			}
			String ywcy = "";
			boolean cy = cb_ywcy.isChecked();
			if (cy) {
				ywcy = "有";
			} else {
				ywcy = "无";
			}
			String ywkf = "";
			boolean kf = cb_ywkf.isChecked();
			if (kf) {
				ywkf = "有";
			} else {
				ywkf = "无";
			}
			String ywtc = "";
			boolean tc = cb_ywtc.isChecked();
			if (tc) {
				ywtc = "有";
			} else {
				ywtc = "无";
			}
			String ywsy = "";
			boolean sy = cb_ywsy.isChecked();
			if (sy) {
				ywsy = "有";
			} else {
				ywsy = "无";
			}
			String jsonStr;
			// Typed text goes through esc so that quotes, backslashes and control characters
			// cannot break the JSON; the check box words are fixed and need no escaping. The key
			// order matches the indices 0 to 17 that fillDatas reads back.
			jsonStr = String.format("{\"联系姓名\":\"%s\",\"联系电话\":\"%s\","
					+ "\"自驾路线\":\"%s\",\"公交路线\":\"%s\",\"开业时间\":\"%s\","
					+ "\"选位方式\":\"%s\",\"开杆形式\":\"%s\",\"限制杆长\":\"%s\","
					+ "\"面积水深\":\"%s\",\"收费标准\":\"%s\",\"有无夜钓\":\"%s\","
					+ "\"是否用虫\":\"%s\",\"是否活饵\":\"%s\",\"是否打窝\":\"%s\","
					+ "\"有无餐饮\":\"%s\",\"有无客房\":\"%s\",\"有无停车\":\"%s\","
					+ "\"有无收鱼\":\"%s\"}"
					, esc(et_lxxm.getText().toString()), esc(et_lxdh.getText().toString())
					, esc(et_zjxl.getText().toString()), esc(et_gjxl.getText().toString())
					, esc(et_kysj.getText().toString()), esc(et_xwfs.getText().toString())
					, esc(et_kgxs.getText().toString()), esc(et_xzgc.getText().toString())
					, esc(et_mjss.getText().toString()), esc(et_sfbz.getText().toString())
					, ywyd, sfyc
					, sfhe, sfdw
					, ywcy, ywkf
					, ywtc, ywsy
			);
			RequestHelper reqHelper;
			reqHelper = new RequestHelper(this, RequestKey.REQUEST_SUBMIT_FISHERY_DESC, this);
			reqHelper.reqMethod = METHOD.POST;
			DYPRequstParams params = new DYPRequstParams();
			params.put("uid", UserInfo.getSingleton().getUserID());
			params.put("sid", UserInfo.getSingleton().getsId());
			params.put("fisheryid", String.valueOf(fisheryId));
			params.put("description", jsonStr);
			reqHelper.requestWithParam(params);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_fishery_info);
		findViews();
		addListeners();
		// Malformed JSON or a missing key lands in the catch, leaving fisheryObj and/or html null.
		String jsonStr = getIntent().getStringExtra("fisheryinfo");
		try {
			fisheryObj = new JSONObject(jsonStr);
			fisheryId = fisheryObj.getString("fisheryid");
			html = fisheryObj.getString("description");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// finish() does not return from onCreate, so fillDatas still runs; it returns at once
		// because html is also null here.
		if (fisheryObj == null) {
			ToastMaker.showToastLong(this, "数据加载失败");
			finish();
		}
		fillDatas();
		tv_submit.setText("提交");
	}
	
	void findViews() {
		ib_back = (ImageButton) findViewById(R.id.tbab_back_bt);
		ib_submit = (ImageButton) findViewById(R.id.tbab_right_bt);
		tv_title = (TextView) findViewById(R.id.tbab_title_tv);
		tv_submit = (TextView) findViewById(R.id.tbab_right_tv);
		et_lxxm = (EditText) findViewById(R.id.aefi_lxxm_et);
		et_lxdh = (EditText) findViewById(R.id.aefi_lxdh_et);
		et_zjxl = (EditText) findViewById(R.id.aefi_zjxl_et);
		et_gjxl = (EditText) findViewById(R.id.aefi_gjxl_et);
		et_kysj = (EditText) findViewById(R.id.aefi_kysj_et);
		et_xwfs = (EditText) findViewById(R.id.aefi_xwfs_et);
		et_kgxs = (EditText) findViewById(R.id.aefi_kgxs_et);
		et_xzgc = (EditText) findViewById(R.id.aefi_xzgc_et);
		et_mjss = (EditText) findViewById(R.id.aefi_mjss_et);
		et_sfbz = (EditText) findViewById(R.id.aefi_sfbz_et);
		
		cb_ywyd = (CheckBox) findViewById(R.id.aefi_ywyd_cb);
		cb_ywcy = (CheckBox) findViewById(R.id.aefi_ywcy_cb);
		cb_sfyc = (CheckBox) findViewById(R.id.aefi_sfyc_cb);
		cb_ywkf = (CheckBox) findViewById(R.id.aefi_ywkf_cb);
		cb_sfhe = (CheckBox) findViewById(R.id.aefi_sfhe_cb);
		cb_ywtc = (CheckBox) findViewById(R.id.aefi_ywtc_cb);
		cb_sfdw = (CheckBox) findViewById(R.id.aefi_sfdw_cb);
		cb_ywsy = (CheckBox) findViewById(R.id.aefi_ywsy_cb);
	}
	
	void addListeners() {
		ib_back.setOnClickListener(this);
		ib_submit.setOnClickListener(this);
	}

	/**
	 * JSONObject.quote escapes the text and wraps it in double quotes, and the substring drops
	 * those two outer quotes so the value fits inside the format string's quotes. Example: a"b is
	 * quoted as "a\"b" and returned as a\"b.
	 */
	private static String esc(String s) {
		String q = JSONObject.quote(s);
		return q.substring(1, q.length() - 1);
	}
	
	/**
	 * Splitting on </strong> puts whatever precedes the first closing tag in piece 0, and pieces 1
	 * to 18 each begin with one value. A null or empty description, or fewer than 19 pieces,
	 * leaves every widget as the layout set it.
	 */
	void fillDatas() {
		// 基本信息
		if (html == null || html.equals("")) {
			return;
		}
		String[] str = html.split("</strong>");
		if (str.length < 19) {
			return;
		}
		List<String> list = new ArrayList<String>();
		for (int i = 1; i < 19; i++) {
			// All spaces are removed, including those inside a value, and the value ends at the
			// first '<'. Example: " 5 km<br/><strong>x" becomes "5km<br/><strong>x" and then
			// "5km".
			String s1 = str[i].replace(" ", "");
			// A segment without '<' is taken whole, so every value keeps its index.
			if (s1.contains("<")) {
				String s2 = s1.substring(0, s1.indexOf("<"));
				list.add(s2);
			} else {
				list.add(s1);
			}
		}
		et_lxxm.setText(list.get(0));
		et_lxdh.setText(list.get(1));
		et_zjxl.setText(list.get(2));
		et_gjxl.setText(list.get(3));
		et_kysj.setText(list.get(4));
		et_xwfs.setText(list.get(5));
		et_kgxs.setText(list.get(6));
		et_xzgc.setText(list.get(7));
		et_mjss.setText(list.get(8));
		et_sfbz.setText(list.get(9));
		
		// Boxes are only checked here, never cleared; any text other than the exact word leaves a
		// box in its layout state.
		if (list.get(10).equals("有")) {
			cb_ywyd.setChecked(true);
		}
		if (list.get(11).equals("是")) {
			cb_sfyc.setChecked(true);
		}
		if (list.get(12).equals("是")) {
			cb_sfhe.setChecked(true);
		}
		if (list.get(13).equals("是")) {
			cb_sfdw.setChecked(true);
		}
		if (list.get(14).equals("有")) {
			cb_ywcy.setChecked(true);
		}
		if (list.get(15).equals("有")) {
			cb_ywkf.setChecked(true);
		}
		if (list.get(16).equals("有")) {
			cb_ywtc.setChecked(true);
		}
		if (list.get(17).equals("有")) {
			cb_ywsy.setChecked(true);
		}
	}

	@Override
	public void requestFail(int requestKey, String error) {
		ToastMaker.showToastLong(this, "网络链接错误");
		ib_submit.setEnabled(true);
	}
	
	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {
		ib_submit.setEnabled(true);
		// A missing or non-integer "ret" leaves -1, which is reported like a network failure; any
		// positive ret is handled the same way.
		int ret = -1;
		try {
			ret = resultJson.getInt("ret");
		} catch (JSONException e1) {
		}
		if (ret < 0) {
			requestFail(requestKey, "数据格式错误");
		} else if (ret == 0) {
			// Only ret 0 for the submit key shows the success toast and closes the screen; ret 0
			// with any other key does nothing further.
			if (requestKey == RequestKey.REQUEST_SUBMIT_FISHERY_DESC) {
				ToastMaker.showToastLong(this, "提交成功!稍后更新");
				finish();
			}
		} else {
			requestFail(requestKey, "数据格式错误");
		}
	}
}
