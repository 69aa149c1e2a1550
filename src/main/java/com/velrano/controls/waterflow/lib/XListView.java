package com.velrano.controls.waterflow.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velrano.controls.refreshlistview.PullParts;
import com.velrano.controls.refreshlistview.RListView;
import com.velrano.controls.waterflow.lib.internal.PLA_AdapterView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Waterfall list: the adapter's rows are laid out in columns, each row going to the shortest
 * column, inside a vertical scroll. The column count comes from the layout's android:numColumns
 * (1 when absent). Pulling down at the top opens a refresh header (position 0, so adapter item i
 * is list position i + 1); letting go once it is fully open calls IXListViewListener.onRefresh. A
 * "加载更多" footer calls onLoadMore when tapped or when the list is scrolled to its end. The
 * caller closes both again with stopRefresh and stopLoadMore. All parts are built in code.
 */
public class XListView extends PLA_AdapterView<ListAdapter> {

    /**
     * Called when the user asks for the first page again or for the next page.
     */
    public interface IXListViewListener extends RListView.IXListViewListener {
    }

    /** The refresh header is the one row ahead of the adapter's items. */
    private static final int HEADER_COUNT = 1;

    private int mColumnCount = 1;
    private ListAdapter mAdapter;
    private final List<View> mItemViews = new ArrayList<View>();
    private final List<Integer> mItemTypes = new ArrayList<Integer>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillColumns();
        }

        @Override
        public void onInvalidated() {
            fillColumns();
        }
    };

    private boolean mObserverRegistered;

    private PullParts mParts;
    private PullScrollView mScroll;
    private ColumnLayout mColumns;
    private int mTouchSlop;

    private TextView mHeaderTime;

    public XListView(Context context) {
        super(context);
        init(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.numColumns });
            mColumnCount = Math.max(1, a.getInt(0, 1));
            a.recycle();
        }
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);

        mParts = new PullParts(context);
        mHeaderTime = new TextView(context);
        mHeaderTime.setTextColor(Color.GRAY);
        mHeaderTime.setTextSize(12);
        mHeaderTime.setVisibility(View.GONE);
        mParts.headerContent.addView(mHeaderTime);
        body.addView(mParts.header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));

        mColumns = new ColumnLayout(context);
        body.addView(mColumns, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        body.addView(mParts.footerHint, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        mScroll = new PullScrollView(context);
        mScroll.setFillViewport(true);
        mScroll.setVerticalScrollBarEnabled(false);
        mScroll.addView(body, new ScrollView.LayoutParams(
                ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT));
        addView(mScroll, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null && mObserverRegistered) {
            mAdapter.unregisterDataSetObserver(mObserver);
            mObserverRegistered = false;
        }
        mAdapter = adapter;
        mItemViews.clear();
        mItemTypes.clear();
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
            mObserverRegistered = true;
        }
        fillColumns();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAdapter != null && !mObserverRegistered) {
            mAdapter.registerDataSetObserver(mObserver);
            mObserverRegistered = true;
            fillColumns();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAdapter != null && mObserverRegistered) {
            mAdapter.unregisterDataSetObserver(mObserver);
            mObserverRegistered = false;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public int getHeaderViewsCount() {
        return HEADER_COUNT;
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

    /**
     * Time of the last successful refresh (milliseconds), shown in the header.
     */
    public void setRefreshTime(long time) {
        mHeaderTime.setText("最近更新: "
                + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(time)));
        mHeaderTime.setVisibility(View.VISIBLE);
    }

    /**
     * Scrolls so the row at the given list position is at the top; a header position scrolls to
     * the top of the list.
     */
    public void smoothScrollToPosition(int position) {
        int index = position - HEADER_COUNT;
        if (index < 0 || index >= mColumns.getChildCount()) {
            mScroll.smoothScrollTo(0, 0);
        } else {
            mScroll.smoothScrollTo(0, mColumns.getTop() + mColumns.getChildAt(index).getTop());
        }
    }

    /**
     * Rebuilds the rows from the adapter. A row's earlier view is handed back to getView as its
     * convertView when the view type is unchanged.
     */
    private void fillColumns() {
        List<View> oldViews = new ArrayList<View>(mItemViews);
        List<Integer> oldTypes = new ArrayList<Integer>(mItemTypes);
        mColumns.removeAllViews();
        mItemViews.clear();
        mItemTypes.clear();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                int type = mAdapter.getItemViewType(i);
                View convert = null;
                if (type != Adapter.IGNORE_ITEM_VIEW_TYPE && i < oldViews.size() && oldTypes.get(i) == type) {
                    convert = oldViews.get(i);
                }
                View child = mAdapter.getView(i, convert, mColumns);
                if (child == null) {
                    // Keeps row i at child index i when an adapter returns no view.
                    child = new View(getContext());
                }
                if (child.getParent() instanceof ViewGroup) {
                    ((ViewGroup) child.getParent()).removeView(child);
                }
                mColumns.addView(child);
                mItemViews.add(child);
                mItemTypes.add(type);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childWidth = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(),
                ViewGroup.LayoutParams.MATCH_PARENT);
        int childHeight = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(),
                ViewGroup.LayoutParams.MATCH_PARENT);
        mScroll.measure(childWidth, childHeight);
        setMeasuredDimension(
                resolveSize(mScroll.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(mScroll.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mScroll.layout(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + mScroll.getMeasuredWidth(), getPaddingTop() + mScroll.getMeasuredHeight());
    }

    /**
     * The scroll container. It takes over a downward drag that starts at the top to open the
     * refresh header, and asks for the next page when scrolled down to the footer.
     */
    private class PullScrollView extends ScrollView {
        private float mDownY;
        private float mLastY;
        private boolean mPulling;

        PullScrollView(Context context) {
            super(context);
        }

        private boolean canPull() {
            return mParts.canPull() && getScrollY() == 0;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = ev.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (canPull() && ev.getY() - mDownY > mTouchSlop) {
                    mPulling = true;
                    mLastY = ev.getY();
                    return true;
                }
                break;
            default:
                break;
            }
            return super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = ev.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mLastY;
                mLastY = ev.getY();
                if (!mPulling && canPull() && ev.getY() - mDownY > mTouchSlop) {
                    mPulling = true;
                }
                if (mPulling) {
                    mParts.pull(dy);
                    if (mParts.getHeaderHeight() == 0 && dy < 0) {
                        // Pushed back up: hand the rest of the gesture to normal scrolling.
                        mPulling = false;
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling) {
                    mPulling = false;
                    mParts.release();
                    return true;
                }
                break;
            default:
                break;
            }
            return super.onTouchEvent(ev);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            // Scrolled down until the footer shows: ask for the next page.
            if (t > oldt && mParts.footerHint.getVisibility() == View.VISIBLE && getChildCount() > 0
                    && t + getHeight() >= getChildAt(0).getHeight() - mParts.footerHint.getHeight()) {
                mParts.startLoadMore();
            }
        }
    }

    /**
     * Lays out the rows in mColumnCount columns of equal width, each row below the shortest column
     * so far, and reports taps on rows that do not handle them themselves as item clicks.
     */
    private class ColumnLayout extends ViewGroup {
        private int[] mLefts = new int[0];
        private int[] mTops = new int[0];
        private View mTapChild;
        private float mTapX;
        private float mTapY;

        ColumnLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int columnWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight()) / mColumnCount;
            int[] columnHeights = new int[mColumnCount];
            int count = getChildCount();
            if (mLefts.length < count) {
                mLefts = new int[count];
                mTops = new int[count];
            }
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == View.GONE) {
                    continue;
                }
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int childWidth = MeasureSpec.makeMeasureSpec(
                        Math.max(0, columnWidth - lp.leftMargin - lp.rightMargin), MeasureSpec.EXACTLY);
                int childHeight = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                child.measure(childWidth, childHeight);
                int column = 0;
                for (int c = 1; c < mColumnCount; c++) {
                    if (columnHeights[c] < columnHeights[column]) {
                        column = c;
                    }
                }
                mLefts[i] = getPaddingLeft() + column * columnWidth + lp.leftMargin;
                mTops[i] = getPaddingTop() + columnHeights[column] + lp.topMargin;
                columnHeights[column] += lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;
            }
            int height = 0;
            for (int h : columnHeights) {
                height = Math.max(height, h);
            }
            setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != View.GONE) {
                    child.layout(mLefts[i], mTops[i], mLefts[i] + child.getMeasuredWidth(),
                            mTops[i] + child.getMeasuredHeight());
                }
            }
        }

        private View childAt(float x, float y) {
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
                        && y >= child.getTop() && y < child.getBottom()) {
                    return child;
                }
            }
            return null;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTapX = ev.getX();
                mTapY = ev.getY();
                mTapChild = childAt(mTapX, mTapY);
                return mTapChild != null;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - mTapX) > mTouchSlop || Math.abs(ev.getY() - mTapY) > mTouchSlop) {
                    mTapChild = null;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mTapChild != null) {
                    int index = indexOfChild(mTapChild);
                    View tapped = mTapChild;
                    mTapChild = null;
                    if (index >= 0) {
                        performItemClick(tapped, index + HEADER_COUNT, getItemIdAtPosition(index + HEADER_COUNT));
                    }
                }
                return true;
            default:
                mTapChild = null;
                return true;
            }
        }

        @Override
        protected LayoutParams generateDefaultLayoutParams() {
            return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        @Override
        public LayoutParams generateLayoutParams(AttributeSet attrs) {
            return new MarginLayoutParams(getContext(), attrs);
        }

        @Override
        protected LayoutParams generateLayoutParams(LayoutParams p) {
            return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p)
                    : new MarginLayoutParams(p);
        }

        @Override
        protected boolean checkLayoutParams(LayoutParams p) {
            return p instanceof MarginLayoutParams;
        }
    }
}
