/*
 * Builds the personal-centre screen. It inflates the layout, registers this activity as click
 * listener on its entry views and the user-name row, and routes each tap to another activity.
 * Entries that need a session (profile, level, top list, shop) check UserInfo's login state first.
 * When logged out, they open the login activity for a result under a request code, and
 * onActivityResult repeats the intended navigation once login returns RESULT_OK. The share entry
 * opens a one-key share dialog, and onResume refreshes the nickname and avatar from the UserInfo
 * singleton each time the screen comes back to the foreground.
 */
package com.velrano.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.velrano.R;
import com.velrano.local.UserInfo;
import com.velrano.util.ImageLocalCache;
import com.velrano.util.ToastMaker;
import com.velrano.util.bitmapfun.ImageCommonFun;
import com.velrano.util.bitmapfun.ImageHelper;

import java.util.HashMap;

public class DYPPersonalCenterActivity extends BaseActivityNew implements View.OnClickListener {
	TextView ib_my_comment, ib_my_fav, ib_my_nick, ib_my_shop, ib_my_setting, ib_my_lvl, ib_top_list, ib_share_dyp,
			ib_my_photo, ib_find_friends;
	ImageView header;
	LinearLayout ll;
	TextView tv_qzx;
	/**
	 * Request codes passed to startActivityForResult by gotoLogin; onActivityResult switches on
	 * them to resume the navigation that was waiting for login, so each must stay distinct or the
	 * wrong screen opens after login.
	 */
	static final int code_my_lvl = 1000;
	static final int code_top_lst = 2000;
	static final int code_user_info = 3000;
	static final int code_my_shop = 4000;
	static final int code_find_friends = 5000;

	/**
	 * Must run before addListeners, which dereferences the fields assigned here; a view id absent
	 * from the inflated layout leaves its field null and fails there.
	 */
	private void findViews() {
		ib_my_photo = (TextView) findViewById(R.id.pc_photo);
		ib_my_comment = (TextView) findViewById(R.id.pc_comment);
		ib_my_fav = (TextView) findViewById(R.id.pc_fav);
		ib_my_nick = (TextView) findViewById(R.id.pc_account);
		ib_my_shop = (TextView) findViewById(R.id.pc_shop);
		ib_my_setting = (TextView) findViewById(R.id.pc_setting);

		ib_my_lvl = (TextView) findViewById(R.id.pc_my_lvl);
		ib_top_list = (TextView) findViewById(R.id.pc_top_list);
		ib_share_dyp = (TextView) findViewById(R.id.pc_share);
		ib_find_friends = (TextView) findViewById(R.id.pc_find_friends);

		header = (ImageView) findViewById(R.id.header);
		ll = (LinearLayout) findViewById(R.id.user_name);
		tv_qzx = (TextView) findViewById(R.id.apc_qzx_tv); // 未登录状态时，去登录
	}

	private void addListeners() {
		ib_my_comment.setOnClickListener(this);
		ib_my_fav.setOnClickListener(this);
		ib_my_shop.setOnClickListener(this);
		ll.setOnClickListener(this);
		ib_my_photo.setOnClickListener(this);
		ib_my_setting.setOnClickListener(this);

		ib_my_lvl.setOnClickListener(this);
		ib_top_list.setOnClickListener(this);
		ib_share_dyp.setOnClickListener(this);
		ib_find_friends.setOnClickListener(this);
	}

	/**
	 * Dispatches by comparing view ids in a fixed else-if order where the first match wins; views
	 * from one layout carry distinct ids, so at most one branch runs per tap.
	 */
	@Override
	public void onClick(View v) {
		if (ib_my_comment.getId() == v.getId()) {
			Intent intent = new Intent(this, DYPMyCommentActivity.class);
			this.startActivity(intent);
		} else if (ib_my_fav.getId() == v.getId()) {
			Intent intent = new Intent(this, DYPMyFavActivity.class);
			this.startActivity(intent);
		} else if (ib_my_nick.getId() == v.getId()) {
			Intent intent = new Intent(this, DYPMyNickNameActivity.class);
			this.startActivity(intent);
		} else if (ll.getId() == v.getId()) {// 登录状态跳转到用户信息界面
			// Logged in opens the profile editor directly; logged out goes to login with
			// code_user_info, so onActivityResult can open the profile editor after a successful
			// login.
			if (UserInfo.getSingleton().isLogin()) {
				gotoMyInfo();
			} else {
				gotoLogin(code_user_info);
			}
		} else if (ib_my_photo.getId() == v.getId()) {
			Intent intent = new Intent(this, DYPFootMineActivity.class);
			this.startActivity(intent);
		} else if (ib_my_setting.getId() == v.getId()) {
			Intent intent = new Intent(this, DYPSettingActivity.class);
			this.startActivity(intent);
		} else if (ib_my_lvl.getId() == v.getId()) {
			if (UserInfo.getSingleton().isLogin()) {
				gotoMyLvl();
			} else {
				gotoLogin(code_my_lvl);
			}
		} else if (ib_top_list.getId() == v.getId()) {
			if (UserInfo.getSingleton().isLogin()) {
				gotoTopScore();
			} else {
				gotoLogin(code_top_lst);
			}
		} else if (ib_share_dyp.getId() == v.getId()) {
			share2Friend();
		} else if (ib_my_shop.getId() == v.getId()) {
			if (UserInfo.getSingleton().isLogin()) {
				gotoMyShop();
			} else {
				gotoLogin(code_my_shop);
			}
		} else if (ib_find_friends.getId() == v.getId()) {
			gotoFindFriends();
		}
	}

	private void gotoFindFriends() {
		Intent intent = new Intent(this, DYPFindFriendsActivity.class);
		this.startActivity(intent);
	}

	private void gotoMyShop() {
		Intent intent = new Intent(this, DYPMyShopAndFisheryActivity.class);
		this.startActivity(intent);
	}

	// 分享
	private void share2Friend() {
		// Any exception while building or showing the dialog is caught below, and the share
		// silently ends. That includes a ClassCastException if share_qr is not a bitmap drawable.
		try {
			OnekeyShare oks = new OnekeyShare();
			// 分享标题
			oks.setTitle("分享钓友派");
			// text是分享文本
			oks.setText("Hi，哥们！我正在玩一款专门为钓友而生的app---钓友派。");
			Drawable d = getResources().getDrawable(R.drawable.share_qr);
			BitmapDrawable bd = (BitmapDrawable) d;
			Bitmap bm = bd.getBitmap();
			// A null bitmap and an empty path from saveLocal both stop the share with the same
			// toast, before any dialog is shown.
			if (bm == null) {
				ToastMaker.showToastLong(this, "图片尚未加载完毕");
				return;
			} else {
				String pic_path = ImageCommonFun.saveLocal(bm);
				if (pic_path.equals("")) {
					ToastMaker.showToastLong(this, "图片尚未加载完毕");
					return;
				} else {
					oks.setImageUrl("http://www.maker.example/images/hope/code.png");
				}
			}
			oks.setUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.velrano");
			oks.setComment(getString(R.string.share));
			oks.setSilent(false);
			// Result toasts come from the platform callback: onError appends the throwable's
			// message, onComplete confirms, and cancellation shows nothing.
			oks.setCallback(new PlatformActionListener() {

				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					ToastMaker.showToastLong(DYPPersonalCenterActivity.this, "分享失败 " + arg2.getMessage());
				}

				@Override
				public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
					ToastMaker.showToastLong(DYPPersonalCenterActivity.this, "分享成功");
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {

				}
			});
			// Runs for the chosen platform before sending; only for the platform named exactly
			// "QQ" it clears imagePath in the outgoing parameters, leaving other platforms'
			// parameters unchanged.
			oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

				@Override
				public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
					if (platform.getName().equals("QQ")) {
						paramsToShare.imagePath = "";
					}
				}
			});
			// 启动分享GUI
			oks.show(this);

		} catch (Exception e) {
			return;
		}
	}

	private void gotoMyInfo() {
		Intent intent = new Intent(this, DYPUpdataUserInfosActivity.class);
		this.startActivity(intent);
	}

	private void gotoMyLvl() {
		Intent intent = new Intent(this, DYPMyLvlActivity.class);
		this.startActivity(intent);
	}

	private void gotoTopScore() {
		Intent intent = new Intent(this, DYPTopScoreActivity.class);
		this.startActivity(intent);
	}

	/**
	 * Starts login for a result; the code decides which screen onActivityResult opens afterwards,
	 * and any result other than RESULT_OK leaves the user on this screen.
	 */
	private void gotoLogin(int code) {
		Intent intent = new Intent(this, DYPMyLoginActivity.class);
		this.startActivityForResult(intent, code);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK triggers navigation; cancelled logins and unmatched request codes fall
		// through without action. Example: tapping the level entry while logged out sends 1000,
		// and a successful login then lands in gotoMyLvl.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case code_my_lvl:
				gotoMyLvl();
				break;
			case code_top_lst:
				gotoTopScore();
				break;
			case code_user_info:
				gotoMyInfo();
				break;
			case code_my_shop:
				gotoMyShop();
				break;
			case code_find_friends:
				gotoFindFriends();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Re-reads login state on each resume so a login or nickname change made in another screen
	 * shows up here; nothing is reset when logged out, so previously shown values stay visible.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		reloadNewMsgState();
		if (UserInfo.getSingleton().isLogin()) {
			ib_my_nick.setText(UserInfo.getSingleton().getNickName());
			tv_qzx.setVisibility(View.INVISIBLE);

			// Avatar URL is the user base URL, then the user id, then "/1.jpg". The bitmap from
			// ImageHelper.getHead is preferred, and the URL is loaded into the header only when
			// that bitmap is null.
			String url = UserInfo.getSingleton().getUserUrlBase() + UserInfo.getSingleton().getUserID() + "/1.jpg";
			Bitmap bm = ImageHelper.getHead();
			if (bm == null) {
				ImageLocalCache.getSingleton().loadImageBig(url, header);
			} else {
				header.setImageBitmap(bm);
			}
		}
	}

	void reloadNewMsgState() {
	}

	// 实现ui子类以下是个性化需要实现的方法

	@Override
	protected View getCustomView() {
		// Inflated with a null parent, so the layout root gets no parent layout parameters at
		// inflation time.
		return getLayoutInflater().inflate(R.layout.activity_personal_center, null);
	}

	/**
	 * Called by the base class to set up views; findViews must precede addListeners, and the title
	 * bar's left button finishes the activity while the right one is hidden.
	 */
	@Override
	protected void initView() {
		findViews();
		addListeners();
		tb.middle.setText("个人中心");

		tb.right.setVisibility(View.INVISIBLE);
		tb.left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tb.left.setBackgroundResource(R.drawable.bk_back_click);

		// Initial login display; onResume repeats this and additionally loads the avatar.
		if (UserInfo.getSingleton().isLogin()) {
			ib_my_nick.setText(UserInfo.getSingleton().getNickName());
			tv_qzx.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * No data is fetched here; the base class's empty and loading placeholders are simply hidden.
	 */
	@Override
	protected void initData() {
		hideEmptyView();
		hideLoadingView();
	}

}
