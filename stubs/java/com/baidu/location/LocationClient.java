// Stand-in for the Baidu location SDK's client: start() reports on the main thread the position
// and address set in the system property "baidu.location" ("lat,lon,address"; a Beijing default),
// at once and then every scan span (ms) until stop().
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	static final String PROPERTY = "baidu.location";
	static final String DEFAULT = "39.9151,116.4040,北京市东城区王府井大街";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable report = new Runnable() {
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = current();
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
				l.onReceiveLocation(location);
			}
			// Any positive span repeats here, while Baidu's SDK treats spans below 1000 ms as a
			// single fix.
			if (option.scanSpan > 0) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	/**
	 * The context is ignored here, whereas Baidu's client uses it to bind its location service.
	 */
	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		if (option != null) {
			this.option = option;
		}
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		handler.post(report);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(report);
	}

	public boolean isStarted() {
		return started;
	}

	private static BDLocation current() {
		BDLocation l = parse(System.getProperty(PROPERTY));
		return l != null ? l : parse(DEFAULT);
	}

	private static BDLocation parse(String value) {
		if (value == null) {
			return null;
		}
		String[] f = value.split(",", 3);
		try {
			return new BDLocation(Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()),
					f.length > 2 ? f[2].trim() : "");
		} catch (RuntimeException e) {
			Log.w("LocationClient", "bad " + PROPERTY + " value: " + value);
			return null;
		}
	}
}
