/*
 * Plain holder for one searched address, with province, city, city id, coordinates as text and log
 * time. It is Serializable so it can be passed through Java serialization, for example as a
 * waypoint.
 */
package com.raltedor.powpicker.model;

import java.io.Serializable;

/**
 * 地址搜索历史，也用作途经地
 */
public class SearchHistory implements Serializable {
	/**
	 * A fixed serial version keeps serialized copies readable as long as the field set stays the
	 * same.
	 */
	private static final long serialVersionUID = 1L;
	private String address;
	private String province;
	private String city;
	private String cityId;
	private String latitude;
	private String longitude;
	private String logTime;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLogTime() {
		return logTime;
	}

	public void setLogTime(String logTime) {
		this.logTime = logTime;
	}
}
