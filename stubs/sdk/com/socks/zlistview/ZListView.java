package com.socks.zlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Replacement for the com.socks.zlistview library's ZListView: a ListView for a BaseSwipeAdapter,
 * whose rows (ZSwipeItem) swipe open themselves. Like the library it has a pull-to-refresh header
 * as its first row, so item click positions are one higher than adapter positions. The app turns
 * pull-to-refresh and pull-to-load off and sets no refresh listener; this list has no pull
 * gestures, so the header stays collapsed, the two settings are only kept, and stopRefresh /
 * stopLoadMore (which the app calls after each reload) only make sure the header is collapsed.
 */
public class ZListView extends ListView {

	private boolean pullRefreshEnabled = true;
	private boolean pullLoadEnabled;

	public ZListView(Context context) {
		super(context);
		init(context);
	}

	public ZListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ZListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private View header;

	private void init(Context context) {
		header = new View(context);
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);
		setHeaderDividersEnabled(false);
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnabled = enable;
	}

	public boolean isPullRefreshEnable() {
		return pullRefreshEnabled;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnabled = enable;
	}

	public boolean isPullLoadEnable() {
		return pullLoadEnabled;
	}

	/** Ends a refresh: the header is collapsed. */
	public void stopRefresh() {
		collapseHeader();
	}

	/** Ends a load of more rows: the header is collapsed. */
	public void stopLoadMore() {
		collapseHeader();
	}

	private void collapseHeader() {
		if (header.getLayoutParams() != null && header.getLayoutParams().height != 0) {
			header.getLayoutParams().height = 0;
			header.requestLayout();
		}
	}
}
