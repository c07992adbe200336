// Stand-in for Baidu's location SDK, which no registry here serves: one fix, as LocationClient gives it, with
// its type (a GPS fix, or a failure with placeholder coordinates).
package com.baidu.location;

public class BDLocation {

	public static final int TypeGpsLocation = 61;
	public static final int TypeCriteriaException = 62;
	public static final int TypeOffLineLocation = 66;
	public static final int TypeNetWorkLocation = 161;

	private final double latitude;
	private final double longitude;
	private final int locType;

	BDLocation(double latitude, double longitude, int locType) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.locType = locType;
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
