/*
 * Info logging that prints only when show is true; a null msg prints as the text null.
 */
package com.evmelin.wclm1013.tools;

public class Log {

	public static void i(String tag, String msg, boolean show) {
		if (show) {
			android.util.Log.i(tag, "" + msg);
		}
	}
}
