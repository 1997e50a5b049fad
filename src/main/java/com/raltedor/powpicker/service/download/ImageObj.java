/*
 * Carries one downloaded image's name, raw bytes and the Handler that asked for it, as the obj of
 * an ImageDownload DOWNLOAD_DATA message.
 */
package com.raltedor.powpicker.service.download;

import android.os.Handler;

/**
 * 一张图片：名称、数据和接收结果的Handler
 */
public class ImageObj {
	private String name;
	private byte[] img;
	private Handler handler;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getImg() {
		return img;
	}

	public void setImg(byte[] img) {
		this.img = img;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
