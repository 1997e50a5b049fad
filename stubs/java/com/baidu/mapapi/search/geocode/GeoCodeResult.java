// Stand-in for the Baidu search SDK's geocoding answer: the place found and its coordinates.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
	private final LatLng location;
	private final String address;

	public GeoCodeResult(LatLng location, String address) {
		this.location = location;
		this.address = address;
		error = location == null ? ERRORNO.RESULT_NOT_FOUND : ERRORNO.NO_ERROR;
	}

	public LatLng getLocation() {
		return location;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public String toString() {
		return "GeoCodeResult[" + error + ", " + address + ", " + location + "]";
	}
}
