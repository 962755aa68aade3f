/*
 * Process-wide static state: the server base address and the URLs built from it, the logged-in
 * phone and password, the number and name of the call being placed, and local file paths. Screens
 * write these fields and later screens read them, so the values depend on the order in which
 * screens run.
 */
package com.evmelin.wclm1013.tools;

import android.os.Environment;

public class Common {

	// The service's base address; every URL the app builds starts with it.
	// Set with -Dwclm1013.server=http://host:port, or assign it before a screen sends its request.
	public static String mServerUrl = System.getProperty("wclm1013.server", "http://127.0.0.1:18090");

	public static String myPhone;
	public static String myPassword;
	public static String mCallName;
	public static String mCallPhone;
	public static String mInfoId = "";

	/**
	 * Set once when the class loads; getDialImageDirPath appends /image to it on every call.
	 */
	public static String mRootDirPath = Environment.getExternalStorageDirectory().getPath() + "/wclm1013";
	public static String mCommendTxtFileName = "commend.txt";
	public static String mProductTxtFileName = "product.txt";

	public static String getDialImageDirPath() {
		return mRootDirPath + "/image";
	}

	/**
	 * The trailing ? lets callers append query parameters directly, as register in the tests does
	 * with regnum and regpwd.
	 */
	public static String submitLoginPath() {
		return mServerUrl + "/api/login.php?";
	}

	public static String submitFreeRegisterPath() {
		return mServerUrl + "/api/register.php?";
	}

	public static String submitQueryBalancePath() {
		return mServerUrl + "/api/balance.php?";
	}

	public static String submitRechargPath() {
		return mServerUrl + "/api/recharge.php?";
	}

	/**
	 * Unlike the other builders, this address ends without ?, so callers add nothing to it or add
	 * the ? themselves.
	 */
	public static String submitQueryPicPath() {
		return mServerUrl + "/api/pic.php";
	}
}
