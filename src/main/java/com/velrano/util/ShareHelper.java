/*
 * Opens a one-key social share sheet for a piece of app content and reports each completed share
 * to the server. The short overload first gets a local JPEG, from the image cache for image types
 * or from the launcher icon for detail and activity types, then calls the long overload with its
 * path. The long overload builds the share URL and text from the type and content id, configures
 * OnekeyShare, and on completion calls postShare with that same URL, text, id and type.
 */
package com.velrano.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.velrano.R;
import com.velrano.local.UserInfo;
import com.velrano.util.bitmapfun.ImageCommonFun;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;

import java.util.HashMap;

import org.json.JSONObject;

public class ShareHelper {

	/**
	 * Codes without a case in the switch below, such as type_common_url, fall to default and get
	 * only the type parameter in the URL.
	 */
	public final static int type_show = 1;
	public final static int type_fishery = 2;
	public final static int type_wiki = 3;
	public final static int type_weather_fishery = 4;
	public final static int type_weather_orgion = 5;
	public final static int type_shop = 7;
	public final static int type_shop_detail = 8;
	public final static int type_fishery_detail = 9;
	public final static int type_act = 10;
	public final static int type_common_url = 10000;
	public final static int type_common_txt = 100;
	
	/**
	 * share entry
	 * @param ctx
	 * @param type
	 * @param share_title
	 * @param title
	 * @param data
	 * @param shareImgCount image count
	 * @param shareImgUrl image url for share
	 */
	public static void share (Context ctx ,int type,String share_title, String title,String data,int shareImgCount,String shareImgUrl) {
		// have pic ,so get filepath
		String filePath = "";
		if (type == ShareHelper.type_show || type == ShareHelper.type_fishery || type == ShareHelper.type_shop) {
			// get bitmap first
			Bitmap bm = ImageLocalCache.getSingleton().getBitmap(shareImgUrl);
			// The image must already be in the cache under shareImgUrl; a miss aborts the share
			// with a long toast instead of sharing without a picture.
			if (bm == null) {
				ToastMaker.showToastLong(ctx, "图片尚未加载完毕");
				return;
			}
			// saveLocal writes one fixed tmp.jpg, so each share overwrites the last one's image;
			// an empty return means the write failed.
			filePath = ImageCommonFun.saveLocal(bm);
			if (filePath.equals("")) {
				ToastMaker.showToastLong(ctx, "图片尚未加载完毕");
				return;
			}
		}
		
		// Types not listed in either branch, such as type_wiki, keep an empty filePath and share
		// no image.
		if (type == ShareHelper.type_fishery_detail || type == ShareHelper.type_shop_detail || type == ShareHelper.type_act) {
			// app icon
			Drawable d = ctx.getResources().getDrawable(R.drawable.ic_launcher);
			BitmapDrawable bd = (BitmapDrawable) d;
			Bitmap bm = bd.getBitmap();
			if (bm == null) {
				ToastMaker.showToastLong(ctx, "图片尚未加载完毕");
				return;
			}
			filePath = ImageCommonFun.saveLocal(bm);
			if (filePath.equals("")) {
				ToastMaker.showToastLong(ctx, "图片尚未加载完毕");
				return;
			}
		}
	
		ShareHelper.share(ctx, type, share_title, title, data, shareImgCount,filePath,null);			
	}
	
	/**
     * 分享
	 * @param ctx
	 * @param type
	 * @param share_title 分享的标题
	 * @param title 分享的文字
	 * @param data
	 * @param shareImgCount
	 * @param filePath 分享的图片文件
     */
    public static void share(final Context ctx,final int type,String share_title, String title,final String data,int shareImgCount,String filePath,ShareContentCustomizeCallback callback) {
        OnekeyShare oks = new OnekeyShare();

        // The text is the title with the URL appended straight after it, with no separator.
        String share_txt_tmp = title + "http://s1.api.fishing-app.example/v6/client/share/?type=" + type;
        String share_url_tmp = "http://s1.api.fishing-app.example/v6/client/share/?type=" + type;
        // Example: type 9, data "42", count 3 gives a URL ending "?type=9&data=42&pc=3"; type 10
        // with the same data ends "&data=42" with no pc; types 3, 4 and 5 keep only "?type=N".
        // data is appended as given, without encoding.
        switch (type) {
		case ShareHelper.type_show:
		case ShareHelper.type_fishery:
			// fall through
		case ShareHelper.type_shop:
			share_url_tmp += "&data="+data+"&pc="+shareImgCount;
			share_txt_tmp += "&data="+data+"&pc="+shareImgCount;
			break;
		case ShareHelper.type_shop_detail:
			// fall through
		case ShareHelper.type_fishery_detail:
			share_url_tmp += "&data="+data+"&pc="+shareImgCount;
			share_txt_tmp += "&data="+data+"&pc="+shareImgCount;
			break;
		case ShareHelper.type_act:
			share_url_tmp += "&data="+data;
			share_txt_tmp += "&data="+data;
			break;
		case ShareHelper.type_wiki:
			break;
		case ShareHelper.type_weather_fishery:
			break;
		case ShareHelper.type_weather_orgion:
			break;
		default:
			break;
		}
        
        final String share_url = share_url_tmp;
        final String share_txt = share_txt_tmp;
        
        // title 标题
        oks.setTitle(share_title);
        // 标题的链接
        oks.setTitleUrl(share_url);
        // text是分享文本
        oks.setText(share_txt);
        // imagePath是图片的本地路径
        oks.setImagePath(filePath);
        
        // 分享的链接
        oks.setUrl(share_url);
        // 是否直接分享
        oks.setSilent(false);
        
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

     // 设置自定义的外部回调
        if (callback != null) {
        	oks.setShareContentCustomizeCallback(callback);
        }
        // Only onComplete reaches the server, passing data as the id; errors and cancels only show
        // a toast.
        oks.setCallback(new PlatformActionListener() {

			@Override
			public void onError(Platform platform, int arg1, Throwable arg2) {
				ToastMaker.showToastLong(ctx, "分享失败 "+arg2.getMessage());
			}

			@Override
			public void onComplete(Platform arg0, int action, HashMap<String, Object> arg2) {
				postShare(ctx, data, share_url, share_txt, type);
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {
				ToastMaker.showToastShort(ctx, "分享取消");
			}
		});

        // 启动分享GUI
        oks.show(ctx);
    }
    
    /**
     * Fire-and-forget report: success is only logged and failure ignored, so the user never sees
     * the outcome.
     */
    public static void postShare(final Context ctx,String id,String url,String txt,int type) {
    	RequestHelper requestHelper = new RequestHelper(ctx,
				44 , new RequestCallBackDelegate() {

					@Override
					public void requestSuccess(int requestKey, JSONObject resultJson) {
						try {
							Log.e("MM", "shared ok res =="+resultJson.toString(2));
						}catch(Exception e) {
							Log.e("MM", "shared exce res =="+e.getMessage());
							e.printStackTrace();
						}
					}

					@Override
					public void requestFail(int requestKey, String error) {
						
					}
		});
    	requestHelper.reqMethod = METHOD.POST ;
		DYPRequstParams lp = new DYPRequstParams();
		// uid and sid are read from the UserInfo singleton when the share completes; type is sent
		// as its decimal string, e.g. "9".
		lp.put("uid", UserInfo.getSingleton().getUserID());
		lp.put("sid", UserInfo.getSingleton().getsId());
		lp.put("id", id);
		lp.put("url", url);
		lp.put("txt", txt);
		lp.put("type", ""+type);
		requestHelper.requestWithParam(lp);
    }
	
}
