// Plain stand-in for the Baidu location SDK's LocationClient (not rebuilt): reports Android's last known location.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Once started, reports the last known location of the gps, network or passive provider (the
 * first found) to the listeners on the main thread, and again every scan span. Nothing is
 * reported when there is none or the permission is missing.
 */
public class LocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };
	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setAK(String ak) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		main.post(this::check);
	}

	private void check() {
		Location last = lastKnown();
		if (last != null) {
			BDLocation location = new BDLocation(last);
			for (BDLocationListener listener : listeners) {
				listener.onReceiveLocation(location);
			}
		}
		if (option.scanSpan > 0) {
			main.postDelayed(this::check, option.scanSpan);
		}
	}

	private Location lastKnown() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : PROVIDERS) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			}
		} catch (SecurityException e) {
		}
		return null;
	}
}
