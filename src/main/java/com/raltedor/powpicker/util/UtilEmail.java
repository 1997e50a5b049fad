/*
 * Checks whether a string, once trimmed, looks like an email address; null gives false.
 */
package com.raltedor.powpicker.util;

import java.util.regex.Pattern;

public class UtilEmail {
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	public static boolean checkEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}
}
