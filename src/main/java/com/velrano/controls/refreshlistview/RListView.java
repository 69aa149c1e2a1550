package com.velrano.controls.refreshlistview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with pull to refresh and load more. Pulling the list down at its top opens a header;
 * letting go once the header is fully open calls IXListViewListener.onRefresh. A "加载更多"
 * footer calls onLoadMore when it is tapped or when the list is scrolled to its end. The caller
 * closes them again with stopRefresh and stopLoadMore. Header and footer are built in code.
 */
public class RListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Called when the user asks for the first page again or for the next page.
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /** Pull distance is divided by this, so the header opens slower than the finger moves. */
    private static final float PULL_RATIO = 1.8f;

    private IXListViewListener mListener;

    private FrameLayout mHeader;
    private TextView mHeaderHint;
    private int mHeaderContentHeight;
    private boolean mEnablePullRefresh = true;
    private boolean mRefreshing = false;

    private LinearLayout mFooter;
    private TextView mFooterHint;
    private boolean mEnablePullLoad = false;
    private boolean mLoadingMore = false;

    private float mLastY = -1;
    private int mScrollState = SCROLL_STATE_IDLE;

    public RListView(Context context) {
        super(context);
        init(context);
    }

    public RListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        mHeaderContentHeight = (int) (60 * density);

        // The header's own height is the visible part; its text sits at the bottom of it.
        mHeader = new FrameLayout(context);
        mHeaderHint = new TextView(context);
        mHeaderHint.setTextColor(Color.DKGRAY);
        mHeaderHint.setGravity(Gravity.CENTER);
        mHeaderHint.setText("下拉刷新");
        mHeader.addView(mHeaderHint, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, mHeaderContentHeight, Gravity.BOTTOM));
        mHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(mHeader, null, false);

        mFooter = new LinearLayout(context);
        mFooterHint = new TextView(context);
        mFooterHint.setTextColor(Color.DKGRAY);
        mFooterHint.setGravity(Gravity.CENTER);
        mFooterHint.setText("加载更多");
        int pad = (int) (14 * density);
        mFooterHint.setPadding(0, pad, 0, pad);
        mFooterHint.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        mFooter.addView(mFooterHint, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mFooterHint.setVisibility(View.GONE);
        addFooterView(mFooter, null, false);

        setOnScrollListener(this);
    }

    public void setXListViewListener(IXListViewListener l) {
        mListener = l;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        if (!enable) {
            mRefreshing = false;
            setHeaderHeight(0);
        }
    }

    /**
     * Shows or hides the load-more footer.
     */
    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        if (!enable) {
            mLoadingMore = false;
        }
        mFooterHint.setText("加载更多");
        mFooterHint.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Closes the header after a refresh has finished.
     */
    public void stopRefresh() {
        mRefreshing = false;
        mHeaderHint.setText("下拉刷新");
        setHeaderHeight(0);
    }

    /**
     * Puts the footer back to "加载更多" after a page has been loaded (or failed).
     */
    public void stopLoadMore() {
        mLoadingMore = false;
        mFooterHint.setText("加载更多");
    }

    private void startRefresh() {
        mRefreshing = true;
        mHeaderHint.setText("正在刷新...");
        setHeaderHeight(mHeaderContentHeight);
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    private void startLoadMore() {
        if (!mEnablePullLoad || mLoadingMore || mRefreshing) {
            return;
        }
        mLoadingMore = true;
        mFooterHint.setText("正在加载...");
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    private int getHeaderHeight() {
        return mHeader.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) mHeader.getLayoutParams();
        lp.height = Math.max(0, height);
        mHeader.setLayoutParams(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mLastY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            float dy = ev.getRawY() - mLastY;
            mLastY = ev.getRawY();
            // Only at the very top of the list, and not while a refresh is running.
            if (mEnablePullRefresh && !mRefreshing && getFirstVisiblePosition() == 0
                    && (getHeaderHeight() > 0 || dy > 0)) {
                setHeaderHeight(getHeaderHeight() + (int) (dy / PULL_RATIO));
                mHeaderHint.setText(getHeaderHeight() >= mHeaderContentHeight ? "松开刷新" : "下拉刷新");
                setSelection(0);
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mLastY = -1;
            if (!mRefreshing && getHeaderHeight() > 0) {
                if (mEnablePullRefresh && getHeaderHeight() >= mHeaderContentHeight) {
                    startRefresh();
                } else {
                    setHeaderHeight(0);
                    mHeaderHint.setText("下拉刷新");
                }
            }
            break;
        default:
            break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Scrolled by the user until the footer shows: ask for the next page.
        if (mScrollState != SCROLL_STATE_IDLE && visibleItemCount > 0
                && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            startLoadMore();
        }
    }
}
