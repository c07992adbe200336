/*
 * Checks, through the shared Cordova host, that getLocation answers a planted GPS fix as a JSON
 * object with string fields lat and lon. The fix is shifted for a point in China and unchanged
 * outside it, and turning GPS off gives an error result.
 */
package com.solvodor.element.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.solvodor.element.ExampleHost;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NTLocationPluginTest {

	private final ExampleHost host = new ExampleHost().start();

	/**
	 * Plants the fix as the last known GPS location before exec, so the location client hands it
	 * on at once instead of waiting for an update.
	 */
	private JSONObject locate(double lat, double lon) throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		shadowOf((LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		host.exec("NTLocationPlugin", "getLocation", "[]");
		// answer gives null after five seconds without a result, which fails the test here.
		return new JSONObject(host.answer(5).getStrMessage());
	}

	@Test
	public void getLocationAnswersTheFixInWgs84() throws Exception {
		// GCJ-02 (116.397590, 39.908776) in Beijing is WGS-84 (116.391349, 39.907375).
		JSONObject beijing = locate(39.908776, 116.397590);
		// The tolerance of 1e-5 degrees, about a metre, allows for rounding in the conversion.
		assertEquals(39.907375, Double.parseDouble(beijing.getString("lat")), 1e-5);
		assertEquals(116.391349, Double.parseDouble(beijing.getString("lon")), 1e-5);
		// Outside China both datums are the same.
		JSONObject paris = locate(48.8566, 2.3522);
		// These are compared as exact strings, so the coordinates must pass through with no added
		// digits.
		assertEquals("48.8566", paris.getString("lat"));
		assertEquals("2.3522", paris.getString("lon"));
		// With GPS off the SDK hands on a failed fix: an error, not a place.
		shadowOf((LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		host.exec("NTLocationPlugin", "getLocation", "[]");
		// The provider check comes before the last known fix is read, so the Paris fix planted
		// earlier is not reused.
		assertEquals(PluginResult.Status.ERROR.ordinal(), host.answer(5).getStatus());
	}
}
