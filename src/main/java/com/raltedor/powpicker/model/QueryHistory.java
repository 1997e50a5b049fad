/*
 * Plain holder for one saved route query. It stores address, province, city, city id and
 * coordinates for both the start and the end, plus the time the query was logged. Every field is a
 * String with no checks, so callers parse coordinates and time themselves.
 */
package com.raltedor.powpicker.model;

/**
 * 线路查询历史：起点和终点
 */
public class QueryHistory {
	private String startAddress;
	private String startProvince;
	private String startCity;
	private String startCityId;
	/**
	 * Coordinates are stored as text, so an empty or malformed value only shows up when a caller
	 * parses it.
	 */
	private String startLatitude;
	private String startLongitude;
	private String endAddress;
	private String endProvince;
	private String endCity;
	private String endCityId;
	private String endLatitude;
	private String endLongitude;
	/**
	 * The log time is text in whatever format the writer used; nothing here parses or orders it.
	 */
	private String logTime;

	public String getStartAddress() {
		return startAddress;
	}

	public void setStartAddress(String startAddress) {
		this.startAddress = startAddress;
	}

	public String getStartProvince() {
		return startProvince;
	}

	public void setStartProvince(String startProvince) {
		this.startProvince = startProvince;
	}

	public String getStartCity() {
		return startCity;
	}

	public void setStartCity(String startCity) {
		this.startCity = startCity;
	}

	public String getStartCityId() {
		return startCityId;
	}

	public void setStartCityId(String startCityId) {
		this.startCityId = startCityId;
	}

	public String getStartLatitude() {
		return startLatitude;
	}

	public void setStartLatitude(String startLatitude) {
		this.startLatitude = startLatitude;
	}

	public String getStartLongitude() {
		return startLongitude;
	}

	public void setStartLongitude(String startLongitude) {
		this.startLongitude = startLongitude;
	}

	public String getEndAddress() {
		return endAddress;
	}

	public void setEndAddress(String endAddress) {
		this.endAddress = endAddress;
	}

	public String getEndProvince() {
		return endProvince;
	}

	public void setEndProvince(String endProvince) {
		this.endProvince = endProvince;
	}

	public String getEndCity() {
		return endCity;
	}

	public void setEndCity(String endCity) {
		this.endCity = endCity;
	}

	public String getEndCityId() {
		return endCityId;
	}

	public void setEndCityId(String endCityId) {
		this.endCityId = endCityId;
	}

	public String getEndLatitude() {
		return endLatitude;
	}

	public void setEndLatitude(String endLatitude) {
		this.endLatitude = endLatitude;
	}

	public String getEndLongitude() {
		return endLongitude;
	}

	public void setEndLongitude(String endLongitude) {
		this.endLongitude = endLongitude;
	}

	public String getLogTime() {
		return logTime;
	}

	public void setLogTime(String logTime) {
		this.logTime = logTime;
	}
}
