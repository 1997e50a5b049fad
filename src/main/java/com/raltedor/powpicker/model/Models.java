/*
 * Plain holder for one car model row with id, bid and dname as strings; Variable.allmodels holds
 * the full list that MainManager loads.
 */
package com.raltedor.powpicker.model;

/**
 * 车型：bid为所属品牌
 */
public class Models {
	private String id;
	private String bid;
	private String dname;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBid() {
		return bid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}

	public String getDname() {
		return dname;
	}

	public void setDname(String dname) {
		this.dname = dname;
	}
}
