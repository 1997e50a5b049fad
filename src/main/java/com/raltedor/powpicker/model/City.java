/*
 * Plain holder for one city row with id, pid and name, all kept as strings.
 */
package com.raltedor.powpicker.model;

/**
 * 城市：CITY表的一行
 */
public class City {
	private String id;
	private String pid;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
