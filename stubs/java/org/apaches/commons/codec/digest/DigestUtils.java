// Stand-in for the digest helper the app imports under the package name "org.apaches" (sic):
// hands on to commons-codec's DigestUtils.
package org.apaches.commons.codec.digest;

public class DigestUtils {
	public static String md5Hex(byte[] data) {
		return org.apache.commons.codec.digest.DigestUtils.md5Hex(data);
	}
}
