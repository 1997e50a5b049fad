/*
 * Empties the app's cache directory recursively, deleting every file and subfolder but keeping the
 * cache directory itself.
 */
package com.raltedor.powpicker.util;

import android.content.Context;

import java.io.File;

/**
 * 清除应用的缓存目录
 */
public class UtilCleanCache {

	public static void getCleanCache(Context context) {
		delete(context.getCacheDir(), false);
	}

	/**
	 * Children go first because File.delete fails on a folder that still has contents. listFiles
	 * returns null for a plain file, and failed deletes are ignored.
	 */
	private static void delete(File file, boolean self) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f, true);
			}
		}
		if (self) {
			file.delete();
		}
	}
}
