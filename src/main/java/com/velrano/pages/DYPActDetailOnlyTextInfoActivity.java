/*
 * Shows an activity's HTML description, received as a JSON string extra, in a WebView and offers a
 * share button. onCreate parses the extra into the html and fisheryId fields, wires the back and
 * share buttons, then loads the HTML. The share handler later reuses those same fields.
 */
package com.velrano.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.util.ShareHelper;
import com.velrano.util.ToastMaker;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class DYPActDetailOnlyTextInfoActivity extends Activity implements
		View.OnClickListener {
	public static final String TAG_FISHERY_INFO = "TAG_FISHERY_INFO";
	public static final String SHARE_IMG_COUNT = "shareImgCount";

	ImageButton ib_back, bt_right;
	TextView tv_title, tv_right;
	WebView wv;
	JSONObject fisheryObj;
	String html = "";
	private String fisheryId;
	/** 分享使用的内容图片数量 **/
	int shareImgCount;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fishery_info);
		String jsonStr = getIntent().getStringExtra(
				DYPActDetailOnlyTextInfoActivity.TAG_FISHERY_INFO);
		// On a parse failure only a toast is shown: html keeps its initial value, and fisheryId
		// keeps whatever was read before the failing key.
		try {
			fisheryObj = new JSONObject(jsonStr);
			fisheryId = fisheryObj.getString("activityid");
			html = fisheryObj.getString("description");
		} catch (JSONException e) {
			ToastMaker.showToastLong(this, "数据解析错误");
		}

		findViews();
		addListeners();

		wv.getSettings().setDefaultTextEncodingName("UTF-8");
		// loadData treats its string as percent-encoded, so a literal % would start an escape and
		// a # would cut off the rest as a fragment. Escaping % first keeps the later %23 from
		// being re-escaped.
		wv.loadData(html.replace("%", "%25").replace("#", "%23"), "text/html; charset=UTF-8", "UTF-8");

		tv_right.setText("分享");
		tv_title.setText("");
	}

	void findViews() {
		bt_right = (ImageButton) findViewById(R.id.tbab_right_bt);
		tv_right = (TextView) findViewById(R.id.tbab_right_tv);

		ib_back = (ImageButton) findViewById(R.id.tbab_back_bt);
		tv_title = (TextView) findViewById(R.id.tbab_title_tv);

		// //////////////////WebView/////////////////////////////
		wv = (WebView) findViewById(R.id.afi_webview);
		wv.getSettings().setJavaScriptEnabled(false);
		wv.addJavascriptInterface(new Handler(), "handler");
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
	}

	void addListeners() {
		ib_back.setOnClickListener(this);
		bt_right.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (ib_back.getId() == v.getId()) {
			finish();
		} else if (bt_right.getId() == v.getId()) {
			try {
				// Shares the description with its HTML tags removed, plus the activity id. Any
				// exception from sharing becomes a toast instead of a crash.
				ShareHelper.share(this, 10, "Hi,给您推荐一个非常棒的活动:",
						DYPEditFisheryInfoNewActivity.delALLHTMLTag(html),
						fisheryId, shareImgCount, "");
			} catch (Exception e) {
				ToastMaker.showToastLong(this, "分享失败");
			}
		}
	}

	class Handler {
		public void show(String data) {
			new AlertDialog.Builder(DYPActDetailOnlyTextInfoActivity.this)
					.setMessage(data).create().show();
		}
	}
}
