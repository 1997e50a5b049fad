/*
 * Converts between dp and pixels and reports the screen size. The constructor fills the static
 * display metrics and a scale of densityDpi / 160 that getnWidth, getnHeight, dip2px and px2dip
 * share, so one instance must be built first. DipToPixels and PixelsToDip instead read the density
 * from a context on each call.
 */
package com.raltedor.powpicker.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 获取手机的分辨率
 */
public class DensityUtil {
	private static final String TAG = DensityUtil.class.getSimpleName();

	
	private static DisplayMetrics dm;
	
	private static float dmDensityDpi = 0.0f;
	
	private static float scale = 0.0f;
	
	private static int nWidth = 0;
	
	private static int nHeight = 0;
	
	
	public DensityUtil(Context context){

		dm = new DisplayMetrics();
		dm = context.getApplicationContext().getResources().getDisplayMetrics();
		
		setDmDensityDpi((float)dm.densityDpi);
		// At 480 dpi the scale is 3.0, so dip2px(10) gives (int)(30.5) = 30 and px2dip(45) gives
		// (int)(15.5) = 15.
		scale = getDmDensityDpi() / 160.0f;
		
		System.out.println("dm.densityDpi:" + String.valueOf(dm.densityDpi));
		System.out.println("scale:" + String.valueOf(scale));
	}

	
	/**
	 * @return the nWidth
	 */
	public static int getnWidth() {
		return dm.widthPixels;
	}

	/**
	 * @param nWidth the nWidth to set
	 */
	public static void setnWidth(int nWidth) {
		DensityUtil.nWidth = nWidth;
	}

	/**
	 * @return the nHeight
	 */
	public static int getnHeight() {
		return dm.heightPixels;
	}

	/**
	 * @param nHeight the nHeight to set
	 */
	public static void setnHeight(int nHeight) {
		DensityUtil.nHeight = nHeight;
	}

	/**
	 * @return the dmDensityDpi
	 */
	public static float getDmDensityDpi() {
		return dmDensityDpi;
	}
	
	/**
	 * @param dmDensityDpi the dmDensityDpi to set
	 */
	public static void setDmDensityDpi(float dmDensityDpi) {
		DensityUtil.dmDensityDpi = dmDensityDpi;
	}
	
	public static int dip2px(float dipValue){ 
        // Before any instance exists scale is 0, so every input yields 0.
        return (int)(dipValue * scale + 0.5f); 
    }
	
    public int px2dip(float pxValue){ 
        return (int)(pxValue / scale + 0.5f); 
    }
	
	@Override
	public String toString() {	
		String result = " " +
				"dmDensityDpi:" + dmDensityDpi;
		
		return result;
	}
	/**
	 * dip转像素
	 */
	public static int DipToPixels(Context context, float dp) {
		final float SCALE = context.getResources().getDisplayMetrics().density;
		float valueDips = dp;
		// Adding 0.5 before the cast rounds positive values to nearest: 11 dp at density 1.5 gives
		// 16.5 + 0.5 = 17.
		int valuePixels = (int) (valueDips * SCALE + 0.5f);
		return valuePixels;
	}
	/**
	 * 像素转dip
	 */
	public static float PixelsToDip(Context context, float Pixels) {
		final float SCALE = context.getResources().getDisplayMetrics().density;
		float dips = Pixels / SCALE;
		return dips;
	}
}
