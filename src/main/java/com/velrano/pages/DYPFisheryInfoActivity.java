/*
 * Displays a fishing spot or tackle shop, passed in as a JSON string extra, by loading its
 * "description" HTML into a WebView with JavaScript off, and lets the user share it. onCreate
 * parses the extra before the views are found and keeps the id, the HTML and the type that onClick
 * later hands to ShareHelper. The type extra defaults to 9, which selects "fisheryid" and the spot
 * wording; any other value selects "shopid" and the shop wording.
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
public class DYPFisheryInfoActivity extends Activity implements View.OnClickListener {

	public static final String TAG_FISHERY_INFO = "TAG_FISHERY_INFO";
	public static final String TAG_FISHERY_INFO_TYPE = "TAG_FISHERY_INFO_TYPE";
	ImageButton bt_right; 
	TextView tv_right;
	ImageButton ib_back;
	TextView tv_title;
	WebView wv;

	JSONObject fisheryObj;

	/**
	 * Nothing in this class assigns it, so unless it is set from outside it is passed to
	 * ShareHelper as 0.
	 */
	int shareImgCount;

	String html = "";
	int type = 0;
	private String fisheryId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fishery_info);
		
		String jsonStr = getIntent().getStringExtra(TAG_FISHERY_INFO);
		type =  getIntent().getIntExtra(TAG_FISHERY_INFO_TYPE, 9); //9=钓点 其他=渔具店

		try {
			fisheryObj = new JSONObject(jsonStr);

			if (type == 9) {
				fisheryId = fisheryObj.getString("fisheryid");
			}
			else{
				fisheryId = fisheryObj.getString("shopid");
			}
			
			html = fisheryObj.getString("description");

		} catch (JSONException e1) {
			// After a parse error onCreate still continues; if the failure came before
			// "description" was read, html stays "" and the WebView shows an empty page.
			ToastMaker.showToastLong(this, "数据解析错误");
		}

		findViews();
		addListeners();

		wv.getSettings().setDefaultTextEncodingName("UTF-8");
		// loadData reads the string as URL data, so '%' must be escaped before '#': the other
		// order would turn the added "%23" into "%2523". An unescaped '#' would be taken as a
		// fragment start and cut the page there.
		wv.loadData(html.replace("%", "%25").replace("#", "%23"), "text/html; charset=UTF-8", "UTF-8");

		tv_right.setText("分享");
		tv_title.setText("");
		
	}

	void findViews() {

		bt_right = (ImageButton) findViewById(R.id.tbab_right_bt);
		tv_right = (TextView) findViewById(R.id.tbab_right_tv);
		ib_back = (ImageButton) findViewById(R.id.tbab_back_bt);
		tv_title = (TextView) findViewById(R.id.tbab_title_tv);
		wv = (WebView) findViewById(R.id.afi_webview);

		wv.getSettings().setJavaScriptEnabled(false);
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
			// Any share error, such as a missing "title" or a null fisheryObj, is caught and
			// shown as a toast. The shared text carries the description with HTML tags removed.
			try {
				ShareHelper.share(
						this,
						type,
						"Hi,给您推荐一个非常棒的"+(type==9?"钓点:":"渔具店:")
						+ fisheryObj.getString("title"),
						DYPEditFisheryInfoNewActivity.delALLHTMLTag(html),
						fisheryId,
						shareImgCount,
						"");
			} catch (Exception e) {
				ToastMaker.showToastLong(this, "分享失败");
			}

		}

	}

	/**
	 * Shows the given text in a plain AlertDialog owned by this activity.
	 */
	class Handler {
		public void show(String data) {
			new AlertDialog.Builder(DYPFisheryInfoActivity.this)
					.setMessage(data).create().show();
		}
	}
}
