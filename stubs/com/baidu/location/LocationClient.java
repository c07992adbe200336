// Stand-in for Baidu's location SDK, which no registry here serves. start() takes the device's fix from
// Android's LocationManager (GPS: the last known fix, else the next one) and hands it to the listeners
// as it is, with no datum shift of its own; stop() ends that. With GPS off it hands on a failure instead.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final LocationManager locationManager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			deliver(null);
			return;
		}
		Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last != null) {
			deliver(last);
		} else {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener, Looper.getMainLooper());
		}
	}

	public void stop() {
		locationManager.removeUpdates(gpsListener);
	}

	private void deliver(Location location) {
		for (BDLocationListener listener : listeners) {
			listener.onReceiveLocation(location == null
					? new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE, BDLocation.TypeCriteriaException)
					: new BDLocation(location.getLatitude(), location.getLongitude(), BDLocation.TypeGpsLocation));
		}
	}
}
