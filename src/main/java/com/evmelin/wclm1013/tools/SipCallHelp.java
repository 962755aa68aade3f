package com.evmelin.wclm1013.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class SipCallHelp {

	// The free call: the number as a sip: address at the service's host, handed to the phone's calling service.
	public static void placeCallWithOption(Bundle options, Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("sip:" + number + "@" + Uri.parse(Common.mServerUrl).getHost()));
		if (options != null) {
			intent.putExtras(options);
		}
		// The NEW_TASK flag lets the call start even when context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
