package com.fortysevendeg.swipelistview;

/**
 * Part of the replacement for the com.fortysevendeg.swipelistview library: what a SwipeListView
 * tells the app. The replacement calls onStartOpen, onOpened, onStartClose, onClosed, onMove,
 * onClickFrontView and onClickBackView; it has no dismiss, choice or per-row swipe modes, so the
 * other methods are never called.
 */
public interface SwipeListViewListener {
	void onOpened(int position, boolean toRight);

	void onClosed(int position, boolean fromRight);

	void onListChanged();

	void onMove(int position, float x);

	void onStartOpen(int position, int action, boolean right);

	void onStartClose(int position, boolean right);

	void onClickFrontView(int position);

	void onClickBackView(int position);

	void onDismiss(int[] reverseSortedPositions);

	int onChangeSwipeMode(int position);

	void onChoiceChanged(int position, boolean selected);

	void onChoiceStarted();

	void onChoiceEnded();

	void onFirstListItem();

	void onLastListItem();
}
