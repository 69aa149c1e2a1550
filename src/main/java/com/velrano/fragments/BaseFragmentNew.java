/*
 * Abstract fragment base that wraps each subclass screen in a shared layout with a title bar, a
 * loading overlay and an empty/retry overlay. onCreateView inflates that layout and inserts the
 * subclass view into the body container. It can swap in a custom title bar, wires the overlays,
 * then calls initView and after it initData. The inherited progress dialog calls are redirected to
 * these overlays, and reloadData reruns initData with both overlays shown. A separate popup
 * loading indicator is anchored to the title bar.
 */
package com.velrano.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velrano.R;
import com.velrano.pages.DYPPersonalCenterActivity;
import com.velrano.view.TitleBar;

@SuppressLint({"ClickableViewAccessibility", "InflateParams"})
public abstract class BaseFragmentNew extends BaseFragment {
    public View empty_view;
    public View loading_view;
    public View not_network_view;
    public Activity activity;
    private PopupWindow popupWindow;

    public FrameLayout body;
    public TitleBar tb;

    /*
     * 替换自这些方法已废弃
     * */
    @Override
    @Deprecated
    public void showProgressDialog() {
        showLoadingView("数据获取中\n");
    }

    @Override
    @Deprecated
    public void showProgressDialog(String msg) {
        showLoadingView(msg);
    }

    @Override
    @Deprecated
    public void dissmissProgressDialog() {
        // Hides the empty overlay as well, so the old dismiss call clears both overlays at once.
        hideEmptyView();
        hideLoadingView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // root must be set before any findViewById call below, because the inherited lookup
        // searches it.
        root = inflater.inflate(R.layout.base_layout, container, false);
        activity = getActivity();

        body = findViewById(R.id.body);
        // Index 0 places the subclass view first in the FrameLayout, so any other children of body
        // draw over it.
        body.addView(getCustomView(inflater, container), 0);
        tb = findViewById(R.id.dyp_tb);
        LinearLayout ll_root = findViewById(R.id.ll_root);
        View customBar = onCustomTitlebarCreate();
        if (customBar != null) {
            // The custom bar takes the default bar's position in ll_root and reuses its layout
            // params.
            int lvIndex = ll_root.indexOfChild(tb);
            ll_root.removeViewAt(lvIndex);
            ll_root.addView(customBar, lvIndex, tb.getLayoutParams());
        }

        loading_view = findViewById(R.id.dyp_loading_view);
        empty_view = findViewById(R.id.dyp_empty_view);

        empty_img = findViewById(R.id.empty_img);
        empty_msg_1 = findViewById(R.id.empty_msg_1);
        empty_msg_2 = findViewById(R.id.empty_msg_2);
        empty_retry_bt = findViewById(R.id.empty_retry_bt);

        // Consuming every touch keeps taps from reaching the content beneath while the overlay is
        // visible. The empty overlay below does the same.
        loading_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }

        });
        empty_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }

        });

        empty_retry_bt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadData();
            }

        });

        // The title bar stays hidden unless a subclass makes it visible.
        tb.setVisibility(View.GONE);

        tb.left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPersonCenter();
            }
        });
        // initView runs before initData, so the views exist before loading code fills them.
        initView();
        initData();
        return root;
    }

    protected void gotoPersonCenter() {
        Intent intent = new Intent(getActivity(), DYPPersonalCenterActivity.class);
        startActivity(intent);
    }

    public View onCustomTitlebarCreate() {
        return null;
    }

    public abstract View getCustomView(LayoutInflater inflater, ViewGroup container);

    public abstract void initView();

    public abstract void initData();

    protected void showJH() {
        // A new popup is built only when none is showing, so repeated calls do not stack windows.
        // showAtLocation needs tb to be attached to a window.
        if (popupWindow == null || !popupWindow.isShowing()) {
            @SuppressLint("InflateParams") View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.data_loading, null);
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(true);
            popupWindow.showAtLocation(tb, Gravity.CENTER, 0, 0);
        }
    }

    protected void hideJH() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            // Clearing the field lets the next showJH build a fresh popup.
            popupWindow = null;
        }
    }

    public void showLoadingView() {
        showLoadingView("");
    }

    public void showLoadingView(String msg) {
        // Does nothing before onCreateView has set loading_view, or once the fragment has no
        // activity. An empty message keeps whatever text the overlay last showed.
        if (loading_view != null && getActivity() != null) {
            loading_view.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(msg)) {
                ((TextView) loading_view.findViewById(R.id.tv_progress_text)).setText(msg);
            }
        }
    }

    public void showEmptyView() {
        // Restores the default image, texts and retry action before showing, undoing any changes a
        // subclass made to these views.
        resetEmptyView();
        empty_view.setVisibility(View.VISIBLE);
    }

    public void hideLoadingView() {
        // Unlike showLoadingView, there is no null check, so this needs onCreateView to have run.
        loading_view.setVisibility(View.GONE);
    }

    public void hideEmptyView() {
        empty_view.setVisibility(View.GONE);
    }

    public SharedPreferences getSharedPrefrence() {
        // Uses the activity captured in onCreateView, so it depends on that having run first.
        return  PreferenceManager.getDefaultSharedPreferences(activity);
    }

    ImageView empty_img;
    TextView empty_msg_1;
    TextView empty_msg_2;
    Button empty_retry_bt;

    public void reloadData() {
        // Shows both overlays, then reruns initData. They stay visible until something calls
        // hideLoadingView, hideEmptyView or dissmissProgressDialog.
        showLoadingView();
        showEmptyView();
        initData();
    }

    void resetEmptyView() {
        empty_img.setImageResource(R.drawable.main_earth);
        empty_msg_1.setText(R.string.error_data);
        empty_msg_2.setText(R.string.check_network);
        empty_retry_bt.setText(R.string.load_again);
        empty_img.setVisibility(View.VISIBLE);
        empty_msg_1.setVisibility(View.VISIBLE);
        empty_msg_2.setVisibility(View.VISIBLE);
        empty_retry_bt.setVisibility(View.VISIBLE);
        // Re-attaching the retry listener restores it in case a subclass replaced it.
        empty_retry_bt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadData();
            }

        });
    }

    public void showCustomToast(String msg, int duration, int gravity) {
        // duration goes straight to Toast.makeText, so 0 means Toast.LENGTH_SHORT.
        Toast toast = Toast.makeText(getActivity(), msg, duration);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    public void showCustomToast(String msg) {
        // Closes any popup indicator first, then shows a short centred toast.
        hideJH();
        showCustomToast(msg, 0, Gravity.CENTER);
    }
}
