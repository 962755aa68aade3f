/*
 * Call screen: it shows Common.mCallName when that is set and non-empty, otherwise the number in
 * Common.mCallPhone, then hands a tel: call for that number to the system. The hang-up button only
 * closes this screen.
 */
package com.evmelin.wclm1013.UI.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evmelin.wclm1013.R;
import com.evmelin.wclm1013.tools.Common;

public class CallingActivity extends Activity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calling);
		TextView tvName=(TextView)findViewById(R.id.tv_calling_name);
		if(Common.mCallName!=null&&Common.mCallName.length()>0){
			tvName.setText(Common.mCallName);
		}else{
			tvName.setText(Common.mCallPhone);
		}
		findViewById(R.id.bt_hangup).setOnClickListener(this);

		// The dial starts as soon as the screen is created, so Common.mCallPhone must already hold
		// the number, as MainActivity's call button leaves it.
		Intent intent=new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+Common.mCallPhone));
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_hangup:
			finish();
			break;
		default:
			break;
		}
	}

}
