/*
 * Image helpers for picked or captured photos. getBitmapFromFile decodes a file at reduced size,
 * and resetCamareImageDegree builds on it to turn camera shots upright from their EXIF tag.
 * saveBitmap writes a bitmap out as PNG, and getPath maps a gallery Uri to a file path. Decode and
 * save failures are logged and give null or no file instead of throwing.
 */
package com.raltedor.powpicker.logic;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片的读取、旋转和保存
 */
public class PicManager {

	/**
	 * 按宽高缩小读取图片文件，文件不存在时返回null
	 */
	public Bitmap getBitmapFromFile(File file, int width, int height) {
		if (file == null || !file.exists()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This first pass reads only the image's dimensions; no pixels are allocated.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		int sample = 1;
		// The sample doubles while either side, halved again, would still reach its target.
		// Example for 4000x3000 with target 800x600: 2000 and 1000 still reach 800, but 500x375
		// does not, so the sample is 4 and the result is 1000x750. Width and height must be
		// positive for the loop to end.
		while (opts.outWidth / (sample * 2) >= width || opts.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getPath(), opts);
	}

	/**
	 * 读取拍照的图片，并按照片的方向转正
	 */
	public Bitmap resetCamareImageDegree(String path, int width, int height) {
		Bitmap bitmap = getBitmapFromFile(new File(path), width, height);
		if (bitmap == null) {
			return null;
		}
		int degree = 0;
		try {
			// Only the three rotation tags set a degree. Normal, missing or mirrored orientations
			// and a failed EXIF read all keep 0 and return the bitmap as decoded.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// A 90 or 270 degree turn swaps width and height; the filter flag smooths the rotated
		// pixels.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 保存为dirPath下的fileName(PNG)
	 */
	public void saveBitmap(Bitmap bitmap, String fileName, String dirPath) {
		if (bitmap == null) {
			return;
		}
		try {
			File dir = new File(dirPath);
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, fileName));
			// PNG is lossless, so the quality 100 has no effect; an existing file with the same
			// name is overwritten.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 相册返回的Uri对应的文件路径
	 */
	public static String getPath(Context context, Uri uri) {
		// file Uris carry the path directly. Other Uris are looked up in the media store's DATA
		// column, and the method falls back to the Uri's own path when there is no row or the
		// query fails.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null,
					null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return uri.getPath();
	}
}
