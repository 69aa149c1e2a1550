package com.velrano.controls.refreshlistview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The pull-to-refresh header and the "加载更多" footer that RListView and XListView share, with
 * their state. The header's own height is the visible part of it (its texts sit at its bottom);
 * each list puts header and footer into its own body and calls pull, release and startLoadMore
 * from its touch and scroll handling.
 */
public class PullParts {

    /** Pull distance is divided by this, so the header opens slower than the finger moves. */
    private static final float PULL_RATIO = 1.8f;

    public final FrameLayout header;
    /** The header's texts, stacked and centred; a list may add its own below the hint. */
    public final LinearLayout headerContent;
    public final TextView footerHint;
    private final TextView headerHint;
    private final int headerContentHeight;

    private RListView.IXListViewListener listener;
    private boolean enablePullRefresh = true;
    private boolean refreshing = false;
    private boolean enablePullLoad = false;
    private boolean loadingMore = false;

    public PullParts(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        headerContentHeight = (int) (60 * density);

        header = new FrameLayout(context);
        headerContent = new LinearLayout(context);
        headerContent.setOrientation(LinearLayout.VERTICAL);
        headerContent.setGravity(Gravity.CENTER);
        headerHint = new TextView(context);
        headerHint.setTextColor(Color.DKGRAY);
        headerHint.setText("下拉刷新");
        headerContent.addView(headerHint);
        header.addView(headerContent, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, headerContentHeight, Gravity.BOTTOM));

        footerHint = new TextView(context);
        footerHint.setTextColor(Color.DKGRAY);
        footerHint.setGravity(Gravity.CENTER);
        footerHint.setText("加载更多");
        int pad = (int) (14 * density);
        footerHint.setPadding(0, pad, 0, pad);
        footerHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        footerHint.setVisibility(View.GONE);
    }

    public void setListener(RListView.IXListViewListener l) {
        listener = l;
    }

    public void setPullRefreshEnable(boolean enable) {
        enablePullRefresh = enable;
        if (!enable) {
            refreshing = false;
            setHeaderHeight(0);
        }
    }

    /**
     * Shows or hides the load-more footer.
     */
    public void setPullLoadEnable(boolean enable) {
        enablePullLoad = enable;
        if (!enable) {
            loadingMore = false;
        }
        footerHint.setText("加载更多");
        footerHint.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Closes the header after a refresh has finished.
     */
    public void stopRefresh() {
        refreshing = false;
        headerHint.setText("下拉刷新");
        setHeaderHeight(0);
    }

    /**
     * Puts the footer back to "加载更多" after a page has been loaded (or failed).
     */
    public void stopLoadMore() {
        loadingMore = false;
        footerHint.setText("加载更多");
    }

    /** Whether a pull may open the header now: enabled, and no refresh running. */
    public boolean canPull() {
        return enablePullRefresh && !refreshing;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public int getHeaderHeight() {
        return header.getLayoutParams().height;
    }

    /** The finger moved by dy while pulling: the header follows, its hint says whether to let go. */
    public void pull(float dy) {
        setHeaderHeight(getHeaderHeight() + (int) (dy / PULL_RATIO));
        headerHint.setText(getHeaderHeight() >= headerContentHeight ? "松开刷新" : "下拉刷新");
    }

    /** Let go: a fully open header refreshes, any other closes again. */
    public void release() {
        if (enablePullRefresh && getHeaderHeight() >= headerContentHeight) {
            refreshing = true;
            headerHint.setText("正在刷新...");
            setHeaderHeight(headerContentHeight);
            if (listener != null) {
                listener.onRefresh();
            }
        } else {
            setHeaderHeight(0);
            headerHint.setText("下拉刷新");
        }
    }

    public void startLoadMore() {
        if (!enablePullLoad || loadingMore || refreshing) {
            return;
        }
        loadingMore = true;
        footerHint.setText("正在加载...");
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        lp.height = Math.max(0, height);
        header.setLayoutParams(lp);
    }
}
