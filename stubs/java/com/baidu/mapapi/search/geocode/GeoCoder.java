// Stand-in for the Baidu search SDK's geocoder (Baidu's servers): looks the address up in the
// shipped place list of its city and answers later on the main looper.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

import standin.PlaceList;

public class GeoCoder {
	private OnGetGeoCoderResultListener listener;
	private boolean destroyed;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean geocode(GeoCodeOption option) {
		if (destroyed || option == null) {
			return false;
		}
		final String city = option.city;
		final String address = option.address;
		PlaceList.post(new Runnable() {
			public void run() {
				if (destroyed || listener == null) {
					return;
				}
				PlaceList.Place p = PlaceList.find(city, address);
				listener.onGetGeoCodeResult(p == null ? new GeoCodeResult(null, address)
						: new GeoCodeResult(new LatLng(p.latitude, p.longitude), p.name));
			}
		});
		return true;
	}

	public void destroy() {
		destroyed = true;
		listener = null;
	}
}
