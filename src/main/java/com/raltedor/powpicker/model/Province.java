/*
 * Plain holder for one province row: its id and name, both as strings.
 */
package com.raltedor.powpicker.model;

/**
 * 省份：PROVINCE表的一行
 */
public class Province {
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
