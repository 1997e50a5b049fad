package com.raltedor.powpicker.fusion;

import android.os.Environment;

/**
 * 常量
 */
public class FusionCode {
	/** 图片缓存目录，以"/"结尾 */
	public static final String ECMC_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/powpicker/";
}
