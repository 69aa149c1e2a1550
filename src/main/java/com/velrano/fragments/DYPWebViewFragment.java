package com.velrano.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.velrano.R;
import com.velrano.callback.DYPWebViewCallback;
import com.velrano.local.LocalJsonDataMaker;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPWikiActivity;
import com.velrano.util.DYP;
import com.velrano.util.DensityUtil;
import com.velrano.util.MathUtil;
import com.velrano.util.ShareHelper;
import com.velrano.util.ToastMaker;
import com.velrano.util.bitmapfun.ImageCommonFun;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DYPWebViewFragment extends BaseFragment implements View.OnClickListener, 
                        RequestCallBackDelegate, PlatformActionListener, Handler.Callback{
	/**
	 * URL and title of what the page is showing or what a dyp link asked for. The WebView clients,
	 * spliteUrl and preFav all overwrite them, and doshare, fav and unFav read them.
	 */
	String currentUrl;
	String currentTitle;
	/**
	 * Value put in Message.what for every share callback; handleMessage switches on arg1, not on
	 * this value.
	 */
	private static final int MSG_ACTION_CCALLBACK = 2;
	/**
	 * arg1 code for a completed share; it matches case 1 in handleMessage.
	 */
	private static final int MSG_TOAST = 1;
	/**
	 * Local image file that is attached to the share. It holds the cached GIF for "moji" pages and
	 * the saved launcher icon for all other pages.
	 */
	private String img_path = "";
	private boolean is_diaoyukanpiao = false;
	Context mContext;
	public WebView wv;
	ImageButton bt_back, bt_forward, bt_share, bt_fav, bt_home, bt_refresh;
	/**包含前进后退等按钮的 LinearLayout*/
	LinearLayout ll_toolBar;
	/**进度栏*/
	View ll_jh;
	/** 分享框*/
	private OnekeyShare oks;
	/**
	 * arg1 code for a cancelled share; it matches case 3 in handleMessage.
	 */
	private static final int MSG_CANCEL_NOTIFY = 3;
	private boolean show_tool_bar;
	/**
	 * Optional listener that onPageFinished calls with the final page title.
	 */
	public DYPWebViewCallback callback;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments come from the bundle keys "url" (required, because contains is called on it)
		// and "show_tool_bar" (defaults to false).
		mContext = getActivity();
		if(getArguments() != null){
			currentUrl = getArguments().getString("url");
			if(currentUrl.contains("diaoyukanpiao")){
				is_diaoyukanpiao = true;
			}
			show_tool_bar = getArguments().getBoolean("show_tool_bar", false);
		}
	}
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_web_view, container,false);
		findViews(v);
		addListeners(v);
		WebSettings ws = wv.getSettings();
		ws.setLoadWithOverviewMode(true);
		ws.setDatabaseEnabled(true);
		// The external cache dir can be null, for example when shared storage is missing, so the
		// internal cache dir is used as the fallback path for both the database and the app cache.
		File cacheDir = getActivity().getExternalCacheDir();
		String cacheDirPath = (cacheDir != null ? cacheDir : getActivity().getCacheDir()).getAbsolutePath();
		ws.setDatabasePath(cacheDirPath);
		ws.setAllowFileAccess(true);
		ws.setAppCachePath(cacheDirPath);
		ws.setAppCacheEnabled(true);
		ws.setJavaScriptEnabled(true);
		ws.setSupportZoom(true);
		ws.setUseWideViewPort(true);
		ws.setDomStorageEnabled(true);
		// 显示缩放控件
		ws.setDisplayZoomControls(true);
		// The first page loads here, so currentUrl has to be set in onCreate before the view is
		// created.
		wv.loadUrl(currentUrl);
		return v;
	}
	/**
	 * 切换 url
	 * @param url
	 * @param show_tool_bar
	 */
	public void setURL(String url,boolean show_tool_bar){
		wv.loadUrl(url);
		// The toolbar appears only when the caller asks for it and the URL is none of the seven
		// help/level pages listed. When it shows, the WebView gets a 44dp bottom margin so the
		// toolbar does not cover the page bottom; otherwise the margin is reset to 0.
		if(show_tool_bar && !url.equals(DYP.URL_HOW_TO_TUIGUANG_FISHEY) &&
				!url.equals(DYP.URL_HOW_TO_UPLOAD_FISHEY) &&
				!url.equals(DYP.URL_LVL_ABOUT) &&
				!url.equals(DYP.URL_LVL_HOW_TO_GET_FISHEY) &&
				!url.equals(DYP.URL_LVL_HOW_TO_IMPROVE) &&
				!url.equals(DYP.URL_LVL_USEFUL) &&
				!url.equals(DYP.URL_SETTING_HELP)){
			ll_toolBar.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams wvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			wvParams.setMargins(0, 0, 0, DensityUtil.getSingleton().dip2px(44.0F));
			wv.setLayoutParams(wvParams);
		}else{
			ll_toolBar.setVisibility(View.GONE);
			LinearLayout.LayoutParams wvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			wvParams.setMargins(0, 0, 0, 0);
			wv.setLayoutParams(wvParams);
		}
		
	}
	/**
	 * Must run before addListeners, which attaches listeners to the views found here.
	 */
	void findViews(View v) {
		wv = (WebView)v.findViewById(R.id.wvf_wv);
		bt_back = (ImageButton)v.findViewById(R.id.wvf_back_bt);
		bt_forward = (ImageButton)v.findViewById(R.id.wvf_forward_bt);
		bt_share = (ImageButton)v.findViewById(R.id.wvf_share_bt);
		bt_fav = (ImageButton)v.findViewById(R.id.wvf_fav_bt);
		bt_home = (ImageButton)v.findViewById(R.id.wvf_home_bt);
		bt_refresh = (ImageButton)v.findViewById(R.id.wvf_refresh_bt);
		ll_toolBar = (LinearLayout)v.findViewById(R.id.fwv_toolbar_ll);
		ll_jh = v.findViewById(R.id.ll_jh);
		// Uses the flag read in onCreate; setURL can later hide or show the toolbar again.
		if(show_tool_bar)
			v.findViewById(R.id.fwv_toolbar_ll).setVisibility(View.VISIBLE);
	}
	void addListeners(View v){
		bt_back.setOnClickListener(this);
		bt_forward.setOnClickListener(this);
		bt_share.setOnClickListener(this);
		bt_fav.setOnClickListener(this);
		bt_home.setOnClickListener(this);
		bt_refresh.setOnClickListener(this);
		//进度显示
		wv.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The loading bar stays visible through every progress value below 100 and hides
				// only when loading is complete.
				if(newProgress ==100){
					ll_jh.setVisibility(View.GONE);
				}
				else{
					ll_jh.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				currentTitle = title;
				// A null or empty title falls back to the app name, so the host never shows a
				// blank title.
				if (currentTitle == null || currentTitle.equals("")) {
					currentTitle = getString(R.string.app_name);
				}
				FragmentActivity aty = getActivity();
				// Only a DYPWikiActivity host gets its toolbar text and its title/url fields
				// updated; other hosts are left unchanged.
				if(aty instanceof DYPWikiActivity){
					DYPWikiActivity wikiAty = (DYPWikiActivity)aty;
					wikiAty.tb.middle.setText(currentTitle);
					wikiAty.title = currentTitle;
					wikiAty.url = currentUrl;
				}
			}
		});
		wv.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.contains("getFlvPath") && url.contains("flv")){
					// deal flv url
					playVideo(url);
				}
				else if(url.contains("dyp://open/share/")){// share
					// spliteUrl must run first so that doshare reads the link's url, title,
					// share_type and share_ex.
					spliteUrl(url);
					doshare();
				}else if(url.contains("dyp://open/fave/")){// fav
					preFav(url);
					fav();
				}else{
					currentUrl = url;
					return super.shouldOverrideUrlLoading(view, url);
				}
				return true;
			}
			@Override
			public void onPageFinished(WebView webView, String url) {
				super.onPageFinished(webView, url);
				// When the fragment is detached, getString and the view updates below would fail,
				// so late callbacks are ignored.
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				currentTitle = webView.getTitle();
				if (currentTitle == null || currentTitle.equals("")) {
					currentTitle = getString(R.string.app_name);
				}
				currentUrl = url;
				FragmentActivity aty = getActivity();
				if(aty instanceof DYPWikiActivity){
					DYPWikiActivity wikiAty = (DYPWikiActivity)aty;
					wikiAty.title = currentTitle;
					wikiAty.url = currentUrl;
				}
				if(callback != null){
					callback.getWebViewTitle(currentTitle);
				}
				// Back and forward buttons are enabled only when the WebView history allows that
				// move, and they are refreshed after every page.
				if(wv.canGoBack()){
					bt_back.setEnabled(true);
				}else{
					bt_back.setEnabled(false);
				}
				if(wv.canGoForward()){
					bt_forward.setEnabled(true);
				}else{
					bt_forward.setEnabled(false);
				}
			}
		});
	}
	/**
	 * Both are set only by spliteUrl. doshare adds them to the share link, and onComplete reads
	 * share_type as the type it reports.
	 */
	private String share_type;
	private String share_ex;
	/**预处理收藏 url，生成用于收藏的 currentUrl 等值*/
	private void preFav(String url) {
		String paramString = url.substring("dyp://open/fave/?".length());
    	Map<String, String> paramsMap = 
    		DYPWebViewFragment.getParamsMap(paramString);
    	currentUrl = paramsMap.get("url");
    	currentTitle = paramsMap.get("title");
	}
	/** 处理用于分享的 currentUrl 等值*/
	private void spliteUrl(String url){
    	String paramString = url.substring("dyp://open/share/?".length());
    	Map<String, String> paramsMap = 
    		DYPWebViewFragment.getParamsMap(paramString);
    	// A missing url or title leaves the page's current value in place, while share_type and
    	// share_ex are overwritten and may become null.
    	if(paramsMap.get("url") != null){
    		currentUrl = URLDecoder.decode(paramsMap.get("url"));
    	}
    	if(paramsMap.get("title") != null){
    		currentTitle = URLDecoder.decode(paramsMap.get("title"));
    	}
    	share_type = paramsMap.get("share_type");
    	share_ex = paramsMap.get("share_ex");
    }
	/**
	 * 由 & 分割的 url 获得 参数的 map
	 * @param url
	 * @return
	 */
	public static Map<String, String> getParamsMap(String url){
		// Splitting "a=1&b=&c&k=v=w" gives {a=1, k=v=w}. "b=" ends with '=', "c" has no '=', and
		// only the first '=' splits a pair. A repeated key keeps its last value, and an empty
		// string gives an empty map.
		Map<String, String> map = new HashMap<String, String>();
		// 按 & 分割 参数
		String[] tmp = url.split("&");
		for(int i=0;i<tmp.length;i++){
			// 找到 等号位置
			int ind = tmp[i].indexOf("=");
			// 等号没找到，或 = 是最后一个字符
			if(ind == -1 || ind == tmp[i].length()-1){
				continue;
			}
			// 有等号，截取等号前方和方后的字符串作为 参数，保存入 map
			map.put(tmp[i].substring(0, ind), tmp[i].substring(ind+1));
		}
		return map;
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == bt_back.getId()){
			if(wv.canGoBack()){
				wv.goBack();
			}
		}else if(v.getId() == bt_forward.getId()){
			if(wv.canGoForward()){
				wv.goForward();
			}
		}else if(v.getId() == bt_share.getId()){
			doshare();
		}else if(v.getId() == bt_fav.getId()){
			// The favourite button toggles: a URL with no local favourite entry is added, and any
			// other URL is removed.
			if(LocalJsonDataMaker.getUrlFav(currentUrl) == null){
				fav();
			}else{
				unFav();
			}
		}else if(v.getId() == bt_home.getId()){
			wv.loadUrl("http://baike.anglers.example/");
			// Clearing history after loadUrl means the home page becomes the bottom of the back
			// stack.
			wv.clearHistory();
		}else if(v.getId() == bt_refresh.getId()){
			wv.reload();
		}
	}
	@Override
	public void onCancel(Platform platform, int action) {
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = MSG_CANCEL_NOTIFY;
		msg.arg2 = action;
		msg.obj = platform;
		// The share callbacks can arrive off the UI thread, so each is sent as a message to
		// handleMessage on the UI handler before any toast is shown.
		UIHandler.sendMessage(msg, this);
		
	}
	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> arg2) {
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = MSG_TOAST;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
		// 给服务器发送分享信息
		try {
			// An empty share_type is reported as 10000. A non-numeric one makes parseInt throw,
			// and the empty catch then skips the report.
			ShareHelper.postShare(getActivity(), currentUrl,
					currentUrl, "", TextUtils.isEmpty(share_type) ? 10000 : Integer.parseInt(share_type));
		} catch (Exception e) {
		}
	}
	@Override
	public void onError(Platform platform, int action, Throwable t) {
		t.printStackTrace();
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		// Code 2 selects the failure toast; obj carries the Throwable rather than the Platform.
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = t;
		UIHandler.sendMessage(msg, this);
	}
	@Override
	public boolean handleMessage(Message msg) {
		// Dispatch uses arg1 (1 success, 2 failure, 3 cancel); other values do nothing.
		switch (msg.arg1) {
		case 1: {
			// 成功
			String text = "分享成功";
			Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
		}
			break;
		case 2: {
			// 失败
				String text = "分享失败";
				Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();

		}
			break;
		case 3: {
			// 取消
			String text = "分享取消";
			Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();

		}
			break;
		}
		return false;
	}
	/**
	 * 判定 当前的 url 是否莫吉吉的相关 地址
	 * @return
	 */
	private boolean isMojiUrl(){
		return currentUrl.contains("moji");
	}
	private String getGifPath(){
		return "";
	}
	
	private void doshare(){
		if(oks != null){
		}
		if(isMojiUrl()){
			// 是莫吉吉，从网络获取图片
			File gifPath = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/.velrano/gif");
			if(!gifPath.exists()){
				gifPath.mkdirs();
			}
				img_path = gifPath.getAbsolutePath() + File.separator + MathUtil.get32MD5(currentUrl) + ".gif";
				File file = new File(img_path);
				if(file.exists()){
					// 图片文件已存在
				}else{
					// 图片文件不存在
					imageLoader = new ImageLoader();
					// Sharing stops here and resumes when ImageLoader's onPostExecute calls
					// doshare again; by then the file exists, so this branch is skipped.
					imageLoader.execute(currentUrl,img_path);
					return;
				}
		}else{
			Drawable userIconDrawable = getResources().getDrawable(R.drawable.ic_launcher);
			BitmapDrawable bm = ((BitmapDrawable) userIconDrawable);
			Bitmap mBitmap = bm.getBitmap();
			// Pages other than "moji" share the app launcher icon, saved to a local file so
			// OnekeyShare can take it by path.
			img_path = ImageCommonFun.saveLocal(mBitmap);
		}
		String shareUrl = currentUrl;
		// URLs with the diaoyukanpiao marker are shared as they are. All others are wrapped in the
		// share endpoint with type, the URL-encoded page address as data, and ex, and a null type
		// or ex becomes empty.
		if(!currentUrl.contains("diaoyukanpiao")){
			shareUrl = "http://s1.api.anglers.example/v6/client/share/?type="+(share_type == null ? "" : share_type)+"&data="+URLEncoder.encode(currentUrl)+"&ex="+(share_ex == null ? "" : share_ex);
		}
		 oks = new OnekeyShare();
		 oks.setTitle("分享" + currentTitle);
		 oks.setTitleUrl(shareUrl);
		 oks.setText("分享了一个链接:"+ currentTitle +" 详情见 "+ shareUrl);
		 oks.setUrl(shareUrl);
		 oks.setImagePath(img_path);
		 oks.setSilent(false);
		 oks.setCallback(this);
		 if(isMojiUrl()){
			 // For "moji" pages, WeChat Moments, QQ and QZone send only the GIF as an image share;
			 // QQ also has its title, link and text cleared.
			 oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
					@Override
					public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
						if (WechatMoments.NAME.equals(platform.getName())) {//weichatShare  
							paramsToShare.setImagePath(img_path);
							paramsToShare.setShareType(Platform.SHARE_IMAGE);
						} 
						if (QQ.NAME.equals(platform.getName())) {  
							paramsToShare.setImagePath(img_path);
							paramsToShare.setTitle("");
							paramsToShare.setTitleUrl("");
							paramsToShare.setText("");  
							paramsToShare.setUrl("");
							paramsToShare.setShareType(Platform.SHARE_IMAGE);  
						}  
						if (QZone.NAME.equals(platform.getName())) {
							paramsToShare.setImagePath(img_path);
							paramsToShare.setShareType(Platform.SHARE_IMAGE);
						}
					}
				});
		 }
		 oks.show(mContext);
	}
	private ImageLoader imageLoader;
	/**
	 * Downloads params[0] to the file path in params[1] and shows a progress dialog until progress
	 * 100 is published.
	 */
	class ImageLoader extends AsyncTask<String, Integer, String>{
		@Override
		protected void onPreExecute() {
			showProgressDialog("资源加载中");
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
	    	java.net.HttpURLConnection conn = null;
	        InputStream is = null;
	        OutputStream fos = null;
	        String filename = "";
	        try {
                URL url;
				filename = params[1];
                url = new URL(params[0]);
                // 获取 连接
                conn = (java.net.HttpURLConnection) url.openConnection()
                        ;
                conn.setDoInput(true);// 允许读入
                conn.setDoOutput(false);// 不允许写入
                conn.setConnectTimeout(20000);// 设定超时 20 秒
                is = conn.getInputStream();
                File file = new File(filename);
                fos = new FileOutputStream(file);
                int len = 0;
                byte[] d = new byte[1024];
                // getContentLength returns -1 when the server sends no length. The equality check
                // then never fires, and the check after the loop still publishes 100 so the dialog
                // is dismissed.
                long total = conn.getContentLength();
                long current = 0;
                while(!isCancelled() && (len = is.read(d))!= -1){
                	fos.write(d, 0, len);
                    current += len;
                    if(total == current){
                    	publishProgress(100);
                    }
                }
                if(total != current){
                	publishProgress(100);
                }
                return filename;
            }catch (Exception e) {
                e.printStackTrace();
                // Removes any partly written file so the next doshare does not treat it as a
                // cached image.
                new File(filename).delete();
            }finally{
                if(conn != null){
                    conn.disconnect();
                    conn = null;
                }
                if(is != null){
                    try {
                        is.close();
                        is = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if(fos != null){
                    try {
                        fos.close();
                        fos = null;
                    } catch (IOException e) {
						e.printStackTrace();
                    }
                }
            }
	        return null;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			if(values[0] == 100){
				// Progress is only ever published as 100, so each update closes the dialog.
				dissmissProgressDialog();
			}
			if(!isCancelled()){
				super.onProgressUpdate(values);
			}
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// 下载失败时不再重新分享，避免无限重试
			if(result == null){
				dissmissProgressDialog();
				return;
			}
			// Retries the share now that the image file is in place.
			doshare();
		}
	}
	void fav(){
		// Sends a POST with the user id, session id, currentUrl as data and type 3. The result
		// arrives in requestSuccess or requestFail, keyed by REQUEST_ADD_FAVE.
		RequestHelper favHelper = new RequestHelper(mContext, RequestKey.REQUEST_ADD_FAVE, this);
		favHelper.reqMethod = METHOD.POST;
		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		params.put("data", currentUrl);
		params.put("type", "3");
		params.put("title", currentTitle);
		favHelper.requestWithParam(params);
		showProgressDialog("收藏中...");
	}
	void unFav(){
		RequestHelper unFavHelper = new RequestHelper(mContext, RequestKey.REQUEST_CANCEL_FAVE, this);
		unFavHelper.reqMethod = METHOD.POST;
		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		// The favourite is removed by its URL; the same value is then deleted from the local list
		// on success.
		params.put("faveid", currentUrl);
		params.put("type", "3");
		unFavHelper.requestWithParam(params);
		showProgressDialog("取消收藏中...");
	}
	@Override
	public void requestFail(int requestKey, String error) {
		dissmissProgressDialog();
		if(requestKey == RequestKey.REQUEST_ADD_FAVE){
			ToastMaker.showToastLong(mContext, "收藏失败");
		}else if(requestKey == RequestKey.REQUEST_CANCEL_FAVE){
			ToastMaker.showToastLong(mContext, "取消收藏失败");
		}
	}
	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {
		dissmissProgressDialog();
		// A missing or non-integer "ret" leaves -1, so a reply without it is handled as a failure.
		int ret = -1;
		try {
			ret = resultJson.getInt("ret");
		} catch (JSONException e) {
		}
		if (ret < 0) {
			requestFail(requestKey, "数据格式错误");
			return;
		}
		if (requestKey == RequestKey.REQUEST_ADD_FAVE) {
			ToastMaker.showToastLong(mContext, "收藏成功");
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("data", currentUrl);
				jsonObj.put("type", 3);
				jsonObj.put("title", currentTitle);
				// create_time is stored in whole seconds; for example, 1700000000123 ms becomes
				// 1700000000.
				jsonObj.put("create_time", System.currentTimeMillis() / 1000);
				LocalJsonDataMaker.addUrlFav(jsonObj);
			} catch (JSONException e) {
			}
		} else if (requestKey == RequestKey.REQUEST_CANCEL_FAVE) {
			ToastMaker.showToastLong(mContext, "取消收藏成功");
			LocalJsonDataMaker.delUrlFav(currentUrl);
		} else {
			// Any other request key is reported as a failure, but requestFail shows a toast only
			// for the two favourite keys.
			requestFail(requestKey, "数据格式错误");
		}
	}
	@Override
	public void onPause() {
		super.onPause();
    	callHiddenWebViewMethod("onPause");
	}
	@Override
    public void onResume() {
		super.onResume();
		callHiddenWebViewMethod("onResume");

    }
	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it on wv;
	 * lookup or call errors are only printed.
	 */
	private void callHiddenWebViewMethod(String name){
		if(wv != null){
			try{
				Method method = WebView.class.getMethod(name);
				method.invoke(wv);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	@SuppressLint("SetJavaScriptEnabled")
	public void play() {
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setPluginState(WebSettings.PluginState.ON);
		wv.reload();
		callHiddenWebViewMethod("onResume");
	}
	@SuppressLint("SetJavaScriptEnabled")
	public void stop() {
		wv.getSettings().setJavaScriptEnabled(false);
		wv.getSettings().setPluginState(WebSettings.PluginState.OFF);
		wv.reload();
		callHiddenWebViewMethod("onPause");
	}
	@SuppressLint("SetJavaScriptEnabled")
	public void playVideo(String mvideoPath) {
        // Hands the video URL to any app that handles video/mp4 instead of playing it inside the
        // WebView.
        Intent video = new Intent(Intent.ACTION_VIEW);  
        video.setDataAndType(Uri.parse(mvideoPath),"video/mp4");
        startActivity(video);
	}
	
}
