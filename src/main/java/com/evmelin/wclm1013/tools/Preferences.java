/*
 * Reads and writes strings in the app-private preference file named wclm1013; a missing key reads
 * as "", never null.
 */
package com.evmelin.wclm1013.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

	private SharedPreferences mPreferences;

	public Preferences(Context context) {
		mPreferences = context.getSharedPreferences("wclm1013", Context.MODE_PRIVATE);
	}

	public void setPreferenceStringValue(String key, String value) {
		// commit writes synchronously before returning, so a value saved just before a screen
		// change is already readable by the next screen.
		mPreferences.edit().putString(key, value).commit();
	}

	public String getPreferenceStringValue(String key) {
		return mPreferences.getString(key, "");
	}
}
