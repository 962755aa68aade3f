/*
 * Hashing helper that turns any text into a fixed 32-character hex string, two digits for each of
 * MD5's 16 bytes.
 */
package com.evmelin.wclm1013.tools;

import java.security.MessageDigest;

public class Utils {

	// The MD5 of the text as lower-case hex.
	public static String getMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff reads the byte as a value from 0 to 255, and %02x pads it to two
				// digits, so byte 10 gives 0a and byte -1 gives ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 must be present on every Java platform, so this wrap is not expected
			// to run.
			throw new IllegalStateException(e);
		}
	}
}
