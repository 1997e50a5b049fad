/*
 * Plain holder for a version record from the server. It has numeric app, id and platform fields
 * and string fields for version, cversion, the descriptions and the download link. It does no
 * version comparison itself.
 */
package com.raltedor.powpicker.model;

/**
 * 服务器上的软件版本信息
 */
public class Version {
	private int app;
	private String cversion;
	private String des;
	private int id;
	private int platform;
	private String version;
	private String versiondes;
	private String downurl;

	public int getApp() {
		return app;
	}

	public void setApp(int app) {
		this.app = app;
	}

	public String getCversion() {
		return cversion;
	}

	public void setCversion(String cversion) {
		this.cversion = cversion;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPlatform() {
		return platform;
	}

	public void setPlatform(int platform) {
		this.platform = platform;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersiondes() {
		return versiondes;
	}

	public void setVersiondes(String versiondes) {
		this.versiondes = versiondes;
	}

	public String getDownurl() {
		return downurl;
	}

	public void setDownurl(String downurl) {
		this.downurl = downurl;
	}
}
