// Plain stand-in for the Baidu location SDK's BDLocation (not rebuilt): a view of an android.location.Location.
package com.baidu.location;

import android.location.Location;

/** The place names come from the Location's extras ("city", "province", "district", "addr"). */
public class BDLocation {
	private final Location location;

	BDLocation(Location location) {
		this.location = location;
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	public float getRadius() {
		return location.getAccuracy();
	}

	public String getCity() {
		return extra("city");
	}

	public String getProvince() {
		return extra("province");
	}

	public String getDistrict() {
		return extra("district");
	}

	public String getAddrStr() {
		return extra("addr");
	}

	private String extra(String key) {
		return location.getExtras() == null ? null : location.getExtras().getString(key);
	}
}
