/*
 * Callback through which a selection dialog hands back its chosen value.
 */
package com.raltedor.powpicker.model;

/**
 * 选择对话框的回调
 */
public interface Callable {
	/**
	 * 选择的结果，如地区"省-市-区-城市id"、月份"yyyy-MM"
	 */
	void prepare(String data);

	void dateNum(int num);
}
