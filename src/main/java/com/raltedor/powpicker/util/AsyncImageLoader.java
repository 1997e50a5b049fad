/*
 * Loads drawables from URLs with one new thread per URL and keeps them in a soft-referenced cache.
 * loadDrawable returns a cached drawable at once, or starts a load and returns null, later handing
 * the result to the callback on the calling thread through a Handler. imgUrlList marks each URL
 * that is loading or loaded so it is fetched once. Destory interrupts the loads still listed in
 * threadCache.
 */
package com.raltedor.powpicker.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.raltedor.powpicker.fusion.Variable;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 异步加载图像
 */
public class AsyncImageLoader {
	private final String TAG = this.getClass().getSimpleName();

	// Written by the loading threads and read on the main thread.
	private ConcurrentHashMap<String, SoftReference<Drawable>> imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
	private ConcurrentHashMap<String, Thread> threadCache = new ConcurrentHashMap<String, Thread>();
	/**
	 * Touched only from the thread calling loadDrawable and Destory; a URL stays here after its
	 * load finishes, which is what stops a second fetch.
	 */
	private ArrayList<String> imgUrlList = new ArrayList<String>();
	
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
	
	public Drawable loadDrawable(final String imageUrl,
			final ImageCallback imageCallback) {
		if(Variable.SERVER_IMAGE_URL.equals(imageUrl)) {
			return null;
		}
		
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			if (softReference == null) {
				return null;
			}
			Drawable drawable = softReference.get();
			if (drawable != null)
				return drawable;
			else {
				// A cleared reference, or a failed load cached as a SoftReference to null, is
				// dropped from both the cache and the list, so the next call fetches again.
				imageCache.remove(imageUrl);
				imgUrlList.remove(imageUrl);
				
				Log.v(TAG, "clean cache to ensure image reload");
			}
		}

		if (imgUrlList.contains(imageUrl)) {
			return null;
		}

		imgUrlList.add(imageUrl);

		// Created on the calling thread, so loadDrawable must run on a thread with a Looper; the
		// callback then runs there and receives null when both attempts failed.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};
		
		Thread imgThread = new Thread() {
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl);

				// reload the image once when the first attempt fails
				if (drawable == null) {
					Log.v(TAG, "loadDrawable fail...reload");
					drawable = loadImageFromUrl(imageUrl);
				}
				
				imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));

				Message message = handler.obtainMessage(0, drawable);

				// random delay before delivering the result
				try {
					// Waits a random 0 to 2999 ms before posting the result; the message is still
					// sent if the wait is interrupted.
					Thread.sleep(new Random().nextInt(3000));
				}catch (InterruptedException e) {
					// interruption only cuts the delay short
				} catch (Exception e) {
					e.printStackTrace();
				}

				handler.sendMessage(message);

				threadCache.remove(imageUrl);
			}
		};
		imgThread.start();
		threadCache.put(imageUrl, imgThread);

		return null;
	}
	
	// 从URL导入图 
	public static Drawable loadImageFromUrl(String url) {
		Drawable drawable = null;
		try {
			URL aURL = new URL(url);
			InputStream is = (InputStream) aURL.getContent();
			drawable = Drawable.createFromStream(is, "src");
			is.close();
		}catch (MalformedURLException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return drawable;
	}
	
	public void Destory() {
		if (threadCache == null || imgUrlList == null || threadCache.isEmpty() || imgUrlList.isEmpty()) {
			return;
		}
		
		for (int i = 0; i < imgUrlList.size(); i++) {
			String imgUrl = imgUrlList.get(i);
			if (imgUrl != null && threadCache.containsKey(imgUrl)) {
				Thread imgThread = threadCache.get(imgUrl);
				imgThread.interrupt();
				
				threadCache.remove(imgUrl);
			}
		}
	}
}
