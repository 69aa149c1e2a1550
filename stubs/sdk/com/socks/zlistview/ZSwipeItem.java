package com.socks.zlistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

/**
 * Replacement for the com.socks.zlistview library's ZSwipeItem: a row that swipes open to show a
 * hidden view. Its first child is the hidden (bottom) view, e.g. a delete button; its last child
 * is the row's content (surface). Dragging the content towards the other side of the drag edge
 * reveals the hidden view; let go past half its width and the row opens, else it closes. A tap on
 * an open row closes it; a tap on a closed row inside a list is the list's item click.
 */
public class ZSwipeItem extends FrameLayout {

	private static final long ANIM_MS = 200;

	private ShowMode showMode = ShowMode.PullOut;
	private DragEdge dragEdge = DragEdge.Right;

	/** How far the content has moved, 0 (closed) to the hidden view's width (open). */
	private float offset;
	private boolean open;
	private ValueAnimator animator;

	private final int touchSlop;
	private float downX, downY;
	private float dragStartOffset;
	private boolean dragging;

	private BaseSwipeAdapter adapter;
	private int position = AdapterView.INVALID_POSITION;

	public ZSwipeItem(Context context) {
		this(context, null);
	}

	public ZSwipeItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ZSwipeItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setShowMode(ShowMode mode) {
		showMode = mode;
		requestLayout();
	}

	public ShowMode getShowMode() {
		return showMode;
	}

	public void setDragEdge(DragEdge edge) {
		dragEdge = edge;
		requestLayout();
	}

	public DragEdge getDragEdge() {
		return dragEdge;
	}

	public boolean isOpen() {
		return open;
	}

	/** Slides the row open. */
	public void open() {
		setOpen(true, true);
	}

	/** Slides the row closed. */
	public void close() {
		setOpen(false, true);
	}

	/** Ties the row to its adapter position (set by BaseSwipeAdapter.getView). */
	void bind(BaseSwipeAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	void setOpen(boolean open, boolean smooth) {
		boolean changed = this.open != open;
		this.open = open;
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		float target = open ? revealWidth() : 0;
		if (smooth && isLaidOut() && offset != target) {
			animator = ValueAnimator.ofFloat(offset, target);
			animator.setDuration(ANIM_MS);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator a) {
					applyOffset((Float) a.getAnimatedValue());
				}
			});
			final ValueAnimator current = animator;
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator a) {
					if (animator == current) {
						animator = null;
					}
				}
			});
			animator.start();
		} else {
			applyOffset(target);
		}
		if (changed && adapter != null) {
			if (open) {
				adapter.onItemOpened(this, position);
			} else {
				adapter.onItemClosed(this, position);
			}
		}
	}

	private View surfaceView() {
		return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
	}

	private View bottomView() {
		return getChildCount() > 1 ? getChildAt(0) : null;
	}

	private int revealWidth() {
		View bottom = bottomView();
		return bottom == null ? 0 : bottom.getMeasuredWidth();
	}

	private void applyOffset(float value) {
		offset = Math.max(0, Math.min(revealWidth(), value));
		float dx = dragEdge == DragEdge.Right ? -offset : offset;
		View surface = surfaceView();
		if (surface != null) {
			surface.setTranslationX(dx);
		}
		View bottom = bottomView();
		if (bottom != null) {
			bottom.setTranslationX(showMode == ShowMode.PullOut ? dx : 0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int w = right - left;
		int h = bottom - top;
		View surface = surfaceView();
		if (surface != null) {
			surface.layout(0, 0, w, h);
		}
		View hidden = bottomView();
		if (hidden != null) {
			int bw = hidden.getMeasuredWidth();
			int l;
			if (dragEdge == DragEdge.Right) {
				l = showMode == ShowMode.PullOut ? w : w - bw;
			} else {
				l = showMode == ShowMode.PullOut ? -bw : 0;
			}
			hidden.layout(l, 0, l + bw, h);
		}
		if (animator == null && !dragging) {
			applyOffset(open ? revealWidth() : 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			return startDragIfSideways(ev);
		default:
			return dragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragging || startDragIfSideways(ev)) {
				float moved = ev.getX() - downX;
				applyOffset(dragStartOffset + (dragEdge == DragEdge.Right ? -moved : moved));
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				setOpen(offset > revealWidth() / 2f, true);
			} else if (open) {
				close();
			} else {
				tap();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				setOpen(offset > revealWidth() / 2f, true);
			}
			return true;
		default:
			return true;
		}
	}

	private boolean startDragIfSideways(MotionEvent ev) {
		if (dragging) {
			return true;
		}
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (bottomView() != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
			dragging = true;
			if (animator != null) {
				animator.cancel();
				animator = null;
			}
			downX = ev.getX();
			dragStartOffset = offset;
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
		return dragging;
	}

	/**
	 * A tap on the closed row: the item click of the list holding it, else this view's click.
	 */
	private void tap() {
		View row = this;
		ViewParent parent = getParent();
		while (parent instanceof View && !(parent instanceof AdapterView)) {
			row = (View) parent;
			parent = parent.getParent();
		}
		if (parent instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) parent;
			int pos = list.getPositionForView(row);
			if (pos != AdapterView.INVALID_POSITION) {
				list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
				return;
			}
		}
		performClick();
	}
}
