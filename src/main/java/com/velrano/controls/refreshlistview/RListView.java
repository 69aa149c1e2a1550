package com.velrano.controls.refreshlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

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

    private PullParts mParts;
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
        mParts = new PullParts(context);
        mParts.header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(mParts.header, null, false);
        LinearLayout footer = new LinearLayout(context);
        footer.addView(mParts.footerHint, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
        setOnScrollListener(this);
    }

    public void setXListViewListener(IXListViewListener l) {
        mParts.setListener(l);
    }

    public void setPullRefreshEnable(boolean enable) {
        mParts.setPullRefreshEnable(enable);
    }

    /**
     * Shows or hides the load-more footer.
     */
    public void setPullLoadEnable(boolean enable) {
        mParts.setPullLoadEnable(enable);
    }

    /**
     * Closes the header after a refresh has finished.
     */
    public void stopRefresh() {
        mParts.stopRefresh();
    }

    /**
     * Puts the footer back to "加载更多" after a page has been loaded (or failed).
     */
    public void stopLoadMore() {
        mParts.stopLoadMore();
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
            if (mParts.canPull() && getFirstVisiblePosition() == 0 && (mParts.getHeaderHeight() > 0 || dy > 0)) {
                mParts.pull(dy);
                setSelection(0);
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mLastY = -1;
            if (!mParts.isRefreshing() && mParts.getHeaderHeight() > 0) {
                mParts.release();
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
            mParts.startLoadMore();
        }
    }
}
