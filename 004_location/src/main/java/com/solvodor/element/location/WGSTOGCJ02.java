package com.solvodor.element.location;

import java.util.HashMap;
import java.util.Map;

/**
 * WGS-84 and GCJ-02 (China's offset datum). Points outside China are the same in both.
 */
public class WGSTOGCJ02 {

	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	/**
	 * Converts a GCJ-02 point back to WGS-84 by refining the WGS-84 guess until its GCJ-02 shift
	 * lands on the given point.
	 *
	 * @return "lat" and "lon" in WGS-84
	 */
	public static Map<String, Double> gcj2wgs(double lon, double lat) {
		double wgsLon = lon, wgsLat = lat;
		if (!outOfChina(lon, lat)) {
			for (int i = 0; i < 10; i++) {
				double[] gcj = wgs2gcj(wgsLon, wgsLat);
				wgsLon -= gcj[0] - lon;
				wgsLat -= gcj[1] - lat;
			}
		}
		Map<String, Double> map = new HashMap<String, Double>();
		map.put("lat", wgsLat);
		map.put("lon", wgsLon);
		return map;
	}

	private static boolean outOfChina(double lon, double lat) {
		return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	private static double[] wgs2gcj(double lon, double lat) {
		double x = lon - 105.0, y = lat - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double radLat = lat / 180.0 * Math.PI;
		double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lon + dLon, lat + dLat };
	}
}
