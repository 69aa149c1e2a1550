package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's MapView. There are no map tiles: it is a plain view (a
 * FrameLayout, so the info window's view can sit in it and be tapped) that fills a light
 * background and draws its BaiduMap's markers and my-location point. A tap on a marker goes to
 * the map's OnMarkerClickListener, a tap elsewhere to its OnMapClickListener, a long press to its
 * OnMapLongClickListener; dragging moves the map, and pinching zooms when zoom gestures are on.
 */
public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector gestures;
	private final ScaleGestureDetector scaleGestures;
	private View infoView;
	private volatile boolean resumed = true;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Marker marker = map.markerAt((int) e.getX(), (int) e.getY());
				if (marker != null) {
					map.performMarkerClick(marker);
				} else {
					map.performMapClick(pointAt(e));
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				map.performMapLongClick(pointAt(e));
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				Point centre = new Point(getWidth() / 2 + (int) dx, getHeight() / 2 + (int) dy);
				map.animateMapStatus(MapStatusUpdateFactory.newLatLng(
						map.getProjection().fromScreenLocation(centre)));
				return true;
			}
		});
		scaleGestures = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						if (!map.getUiSettings().isZoomGesturesEnabled()) {
							return false;
						}
						float zoom = map.getMapStatus().zoom
								+ (float) (Math.log(detector.getScaleFactor()) / Math.log(2));
						map.animateMapStatus(MapStatusUpdateFactory.zoomTo(zoom));
						return true;
					}
				});
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * Draws again, with any changes made while paused.
	 */
	public void onResume() {
		resumed = true;
		invalidate();
	}

	/**
	 * Map changes are kept but not drawn until onResume.
	 */
	public void onPause() {
		resumed = false;
	}

	/**
	 * Drops the map's markers, info window and listeners.
	 */
	public void onDestroy() {
		resumed = false;
		map.destroy();
		infoWindowChanged();
	}

	/** Redraws after a change; the map may be changed from any thread. */
	void mapChanged() {
		if (resumed) {
			postInvalidate();
		}
		if (infoView != null) {
			onMainThread(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	/** Puts the map's current info window view (or none) into this view. */
	void infoWindowChanged() {
		onMainThread(new Runnable() {
			@Override
			public void run() {
				InfoWindow window = map.getInfoWindow();
				View view = window == null ? null : window.getView();
				if (view == infoView) {
					return;
				}
				if (infoView != null) {
					removeView(infoView);
				}
				infoView = view;
				if (view != null) {
					if (view.getParent() instanceof ViewGroup) {
						((ViewGroup) view.getParent()).removeView(view);
					}
					addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
				}
			}
		});
	}

	private void onMainThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			post(r);
		}
	}

	private LatLng pointAt(MotionEvent e) {
		return map.getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY()));
	}

	/**
	 * The pixels a marker's icon covers: the icon stands with its bottom centre on the point (a
	 * 24dp square when it has no image).
	 */
	Rect iconBounds(Marker marker) {
		Point p = map.getProjection().toScreenLocation(marker.getPosition());
		Bitmap bm = marker.getIcon() == null ? null : marker.getIcon().getBitmap(getContext());
		int size = (int) (24 * getResources().getDisplayMetrics().density);
		int w = bm == null ? size : bm.getWidth();
		int h = bm == null ? size : bm.getHeight();
		return new Rect(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean scaled = scaleGestures.onTouchEvent(event);
		if (scaleGestures.isInProgress()) {
			return true;
		}
		return gestures.onTouchEvent(event) || scaled || super.onTouchEvent(event);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		InfoWindow window = map.getInfoWindow();
		if (infoView != null && window != null && window.getView() == infoView) {
			// The window's bottom centre sits on its point, lifted by its y offset.
			Point p = map.getProjection().toScreenLocation(window.getPosition());
			int w = infoView.getMeasuredWidth();
			int h = infoView.getMeasuredHeight();
			int x = p.x - w / 2;
			int y = p.y - window.getYOffset() - h;
			infoView.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.rgb(0xE6, 0xEE, 0xE4));
		paint.setStyle(Paint.Style.FILL);
		// Lower z-indexes first, so higher ones are drawn on top.
		List<Marker> markers = map.getMarkers();
		Collections.sort(markers, new Comparator<Marker>() {
			@Override
			public int compare(Marker a, Marker b) {
				return a.getZIndex() < b.getZIndex() ? -1 : (a.getZIndex() == b.getZIndex() ? 0 : 1);
			}
		});
		for (Marker m : markers) {
			Rect r = iconBounds(m);
			Bitmap bm = m.getIcon() == null ? null : m.getIcon().getBitmap(getContext());
			if (bm != null) {
				canvas.drawBitmap(bm, r.left, r.top, paint);
			} else {
				paint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
				canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 3f, paint);
			}
		}
		MyLocationData loc = map.getLocationData();
		if (map.isMyLocationEnabled() && loc != null) {
			Point p = map.getProjection().toScreenLocation(new LatLng(loc.latitude, loc.longitude));
			float d = getResources().getDisplayMetrics().density;
			paint.setColor(Color.WHITE);
			canvas.drawCircle(p.x, p.y, 8 * d, paint);
			paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
			canvas.drawCircle(p.x, p.y, 6 * d, paint);
		}
	}
}
