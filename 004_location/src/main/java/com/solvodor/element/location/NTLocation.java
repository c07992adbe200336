package com.solvodor.element.location;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * The Class NTLocation.
 */
public class NTLocation {

	private CallbackContext mCallbackContext;

	/** The m location client. */
	private LocationClient mLocationClient;

	/** The m context. */
	private Context mContext;

	/** The m nt location. */
	private static NTLocation mNTLocation;

	/**
	 * Instantiates a new nT location.
	 *
	 * @param context
	 *            the context
	 */
	private NTLocation(Context context) {
		this.mContext = context;
	}

	/**
	 * Gets the single instance of NTLocation.
	 *
	 * @param context
	 *            Context
	 * @return single instance of NTLocation
	 */
	public static NTLocation getInstance(Context context) {
		if (mNTLocation == null) {
			// The SDK is initialized with the application context only when the singleton is first
			// created.
			SDKInitializer.initialize(context.getApplicationContext());
			mNTLocation = new NTLocation(context);
		}
		return mNTLocation;
	}

	/**
	 * Gets the location.
	 *
	 * @param mCallbackContext
	 *            the m callback context
	 */
	public void getLocation(CallbackContext mCallbackContext) {
		// Only the most recent caller's callback receives the next fix.
		this.mCallbackContext = mCallbackContext;
		initMapLocation();
	}

	/**
	 * Inits the map location.
	 */
	private void initMapLocation() {

		// A new client is built on every request; one still waiting for its fix is stopped first.
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		mLocationClient = new LocationClient(mContext);

		mLocationClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("gcj02");
		// A span of 0 asks for a single fix rather than periodic updates.
		option.setScanSpan(0);

		option.setIsNeedAddress(true);
		option.setOpenGps(true);

		option.setLocationNotify(true);
		option.setIsNeedLocationDescribe(true);
		option.setIsNeedLocationPoiList(true);
		option.setIgnoreKillProcess(false);

		option.SetIgnoreCacheException(false);
		option.setEnableSimulateGps(false);

		option.disableCache(true);

		mLocationClient.setLocOption(option);

		mLocationClient.start();

	}

	private BDLocationListener myListener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation location) {

			// A failed fix carries an error type and placeholder coordinates; it is answered as an error.
			int type = location.getLocType();
			if (type != BDLocation.TypeGpsLocation && type != BDLocation.TypeNetWorkLocation
					&& type != BDLocation.TypeOffLineLocation) {
				mCallbackContext.error("定位失败");
			} else {
				// The SDK reports GCJ-02 coordinates, as set in initMapLocation, so each fix is
				// converted back to WGS-84 here. Both values are sent as quoted JSON strings.
				Map<String, Double> map = WGSTOGCJ02.gcj2wgs(location.getLongitude(), location.getLatitude());
				String message = "{\"lat\":\"" + map.get("lat") + "\", " + "\"lon\":\"" + map.get("lon") + "\"}";

				PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, message);
				mPlugin.setKeepCallback(true); 
				mCallbackContext.sendPluginResult(mPlugin);
			}

			// This makes each request one-shot: the client is stopped after the first fix and
			// cleared.
			if (mLocationClient != null) {
				mLocationClient.setLocOption(null);
				mLocationClient.stop();
				mLocationClient = null;
			}

		}
	};
}
