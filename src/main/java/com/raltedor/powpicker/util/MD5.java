/*
 * Makes and checks MD5 hex signatures of a text with a key appended, encoding the combined string
 * in the given charset before hashing.
 */
package com.raltedor.powpicker.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5 {

	public static String sign(String text, String key, String input_charset) {
		text = text + key;
		return DigestUtils.md5Hex(getContentBytes(text, input_charset));
	}

	public static boolean verify(String text, String sign, String key,
			String input_charset) {
		text = text + key;
		String mysign = DigestUtils.md5Hex(getContentBytes(text, input_charset));
		// A null sign always fails; otherwise the two hex strings are compared as bytes with
		// MessageDigest.isEqual.
		if (sign != null
				&& MessageDigest.isEqual(mysign.getBytes(), sign.getBytes())) {
			return true;
		} else {
			return false;
		}
	}

	private static byte[] getContentBytes(String content, String charset) {
		// A null or empty charset falls back to the platform default encoding.
		if (charset == null || "".equals(charset)) {
			return content.getBytes();
		}
		try {
			return content.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("MD5签名过程中出现错误,指定的编码集不对,您目前指定的编码集是:"
					+ charset);
		}
	}
}
