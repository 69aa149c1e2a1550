package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Baidu map SDK's BaiduMap, the map shown by a MapView. There is no base map;
 * it keeps what the app gives it (markers with their extra-info Bundles, the centre and zoom, the
 * my-location point, the listeners, the shown info window) and its MapView draws the markers and
 * shows the info window. Taps on the MapView reach the listeners; the perform* methods do the
 * same for a given marker or point, as a user's tap or long press would.
 */
public class BaiduMap {

	/** Zoom levels the map accepts. */
	static final float MIN_ZOOM = 3f, MAX_ZOOM = 21f;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	private final MapView mapView;
	private final UiSettings uiSettings = new UiSettings();
	private final Projection projection = new Projection(this);
	private final List<Marker> markers = new CopyOnWriteArrayList<Marker>();

	/** Starts centred on Beijing at zoom 12 until the app moves it. */
	private volatile MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12f);
	private volatile boolean myLocationEnabled;
	private volatile MyLocationData myLocationData;
	private volatile InfoWindow infoWindow;

	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;
	private OnMapLongClickListener mapLongClickListener;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Projection getProjection() {
		return projection;
	}

	public MapStatus getMapStatus() {
		return status;
	}

	/**
	 * Applies the update at once (there is no animation) and redraws.
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		if (update == null) {
			return;
		}
		MapStatus next = update.applyTo(status);
		status = new MapStatus(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)));
		mapView.mapChanged();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		mapView.mapChanged();
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
		mapView.mapChanged();
	}

	public MyLocationData getLocationData() {
		return myLocationData;
	}

	/**
	 * Adds the overlay and returns it (a Marker for MarkerOptions). Safe to call from any thread.
	 */
	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.newOverlay();
		if (overlay instanceof Marker) {
			markers.add((Marker) overlay);
		}
		mapView.mapChanged();
		return overlay;
	}

	/**
	 * The markers on the map, in the order they were added.
	 */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/**
	 * Removes all markers and the info window.
	 */
	public void clear() {
		markers.clear();
		hideInfoWindow();
		mapView.mapChanged();
	}

	public void showInfoWindow(InfoWindow window) {
		infoWindow = window;
		mapView.infoWindowChanged();
	}

	public void hideInfoWindow() {
		infoWindow = null;
		mapView.infoWindowChanged();
	}

	/**
	 * The info window being shown, or null.
	 */
	public InfoWindow getInfoWindow() {
		return infoWindow;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mapLongClickListener = listener;
	}

	/**
	 * A tap on the marker: hands it to the OnMarkerClickListener. Returns what the listener
	 * returns (false when none is set).
	 */
	public boolean performMarkerClick(Marker marker) {
		OnMarkerClickListener l = markerClickListener;
		return l != null && l.onMarkerClick(marker);
	}

	/**
	 * A tap on the map away from markers: hands the point to the OnMapClickListener.
	 */
	public void performMapClick(LatLng point) {
		OnMapClickListener l = mapClickListener;
		if (l != null) {
			l.onMapClick(point);
		}
	}

	/**
	 * A long press on the map: hands the point to the OnMapLongClickListener.
	 */
	public void performMapLongClick(LatLng point) {
		OnMapLongClickListener l = mapLongClickListener;
		if (l != null) {
			l.onMapLongClick(point);
		}
	}

	/**
	 * The top-most marker whose icon covers the pixel, or null.
	 */
	Marker markerAt(int x, int y) {
		Marker hit = null;
		for (Marker m : markers) {
			if (mapView.iconBounds(m).contains(x, y)
					&& (hit == null || m.getZIndex() >= hit.getZIndex())) {
				hit = m;
			}
		}
		return hit;
	}

	/** Drops the markers, info window and listeners when the MapView is destroyed. */
	void destroy() {
		markers.clear();
		infoWindow = null;
		markerClickListener = null;
		mapClickListener = null;
		mapLongClickListener = null;
	}

	int viewWidth() {
		return mapView.getWidth();
	}

	int viewHeight() {
		return mapView.getHeight();
	}

	float density() {
		return mapView.getResources().getDisplayMetrics().density;
	}
}
