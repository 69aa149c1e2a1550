package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Baidu location SDK's LocationClient. There is no positioning service: while
 * started, start() and requestLocation() report the device's last known location from Android's
 * LocationManager (the GPS provider when the option allows GPS, then the network provider) to the
 * registered listeners on the main thread. With a scan span of 1000 ms or more the report repeats
 * every span until stop(). When the device knows no location, nothing is reported.
 */
public class LocationClient {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private volatile boolean started;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = lastKnownLocation();
			if (location != null) {
				for (BDLocationListener l : listeners) {
					l.onReceiveLocation(location);
				}
			}
		}
	};

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			report.run();
			scheduleScan();
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		if (option != null) {
			this.option = option;
		}
	}

	public LocationClientOption getLocOption() {
		return option;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		handler.post(report);
		scheduleScan();
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(report);
		handler.removeCallbacks(scan);
	}

	/**
	 * Reports the current last known location once more; does nothing unless started.
	 */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		handler.post(report);
		return 0;
	}

	private void scheduleScan() {
		handler.removeCallbacks(scan);
		if (option.getScanSpan() >= 1000) {
			handler.postDelayed(scan, option.getScanSpan());
		}
	}

	private BDLocation lastKnownLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}
		Location found = null;
		if (option.isOpenGps()) {
			found = lastKnown(lm, LocationManager.GPS_PROVIDER);
		}
		if (found == null) {
			found = lastKnown(lm, LocationManager.NETWORK_PROVIDER);
		}
		if (found == null) {
			return null;
		}
		BDLocation location = new BDLocation();
		location.setLatitude(found.getLatitude());
		location.setLongitude(found.getLongitude());
		location.setAltitude(found.getAltitude());
		return location;
	}

	private static Location lastKnown(LocationManager lm, String provider) {
		try {
			return lm.getLastKnownLocation(provider);
		} catch (SecurityException e) {
			return null;
		} catch (IllegalArgumentException e) {
			// no such provider on this device
			return null;
		}
	}
}
