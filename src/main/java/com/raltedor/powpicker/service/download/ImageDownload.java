/*
 * Downloads one image on a new thread into memory, optionally writes it under dirPath, and reports
 * through the caller's Handler. On success the bytes arrive first in an ImageObj, then the file
 * name as an end marker.
 */
package com.raltedor.powpicker.service.download;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载一张图片。成功时Handler先收到11111(obj为ImageObj)，再收到324(obj为文件名)；失败时收到324(obj为null)
 */
public class ImageDownload {
	public static final int DOWNLOAD_DATA = 11111;
	public static final int DOWNLOAD_END = 324;
	private Context context;

	public ImageDownload(Context context) {
		this.context = context;
	}

	/**
	 * @param dirPath 不为null时图片也保存到该目录下的fileName
	 */
	public void getImg(final String url, final String fileName, final String dirPath, final Handler handler) {
		new Thread() {
			public void run() {
				ImageObj obj = new ImageObj();
				obj.setName(fileName);
				obj.setHandler(handler);
				try {
					// The connect step and the read step may each wait up to 20 s. An HTTP error
					// status makes getInputStream throw, and the catch then handles it.
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(20000);
					conn.setReadTimeout(20000);
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, n);
					}
					in.close();
					obj.setImg(bytes.toByteArray());
					// The file is written before any message is sent, so a write failure sends
					// only DOWNLOAD_END with null, even though the bytes were fetched.
					if (dirPath != null) {
						new File(dirPath).mkdirs();
						FileOutputStream out = new FileOutputStream(new File(dirPath, fileName));
						out.write(obj.getImg());
						out.close();
					}
					handler.sendMessage(handler.obtainMessage(DOWNLOAD_DATA, obj));
					handler.sendMessage(handler.obtainMessage(DOWNLOAD_END, fileName));
				} catch (Exception e) {
					e.printStackTrace();
					// A null obj marks failure; in that case no DOWNLOAD_DATA message was sent.
					handler.sendMessage(handler.obtainMessage(DOWNLOAD_END, null));
				}
			}
		}.start();
	}
}
