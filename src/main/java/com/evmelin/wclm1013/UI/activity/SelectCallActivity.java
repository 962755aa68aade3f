/*
 * Shows a chooser for the number in Common.mCallPhone. Its title is Common.mCallName when that is
 * non-empty and the number otherwise, so both values must be set in Common before this screen
 * opens. One button passes the number to SipCallHelp, and the other opens CallingActivity with a
 * slide animation. Cancel, or any touch the views do not consume, closes the screen.
 */
package com.evmelin.wclm1013.UI.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evmelin.wclm1013.R;
import com.evmelin.wclm1013.tools.Common;
import com.evmelin.wclm1013.tools.SipCallHelp;

public class SelectCallActivity extends Activity implements View.OnClickListener{

	private Button mbtCallFree,mbtCallNor,mbtnCancel;
	private TextView mtvDisplayName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_select);
		
		mbtCallFree=(Button)findViewById(R.id.bt_call_1);
		mbtCallNor=(Button)findViewById(R.id.bt_call_2);
		mbtnCancel=(Button)findViewById(R.id.bt_cancel);
		mbtnCancel.setOnClickListener(this);
		mbtCallFree.setOnClickListener(this);
		mbtCallNor.setOnClickListener(this);
		mtvDisplayName=(TextView)findViewById(R.id.tv_diaplay_name);
		if(Common.mCallName!=null&&Common.mCallName.length()>0){
			mtvDisplayName.setText(Common.mCallName);
		}else{
			mtvDisplayName.setText(Common.mCallPhone);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_call_1:
			// Unlike the other call option, this one leaves the chooser open.
			SipCallHelp.placeCallWithOption(null,SelectCallActivity.this,Common.mCallPhone);
			break;
		case R.id.bt_call_2:
			Intent intent=new Intent(SelectCallActivity.this,CallingActivity.class);
			startActivity(intent);
			// Must come right after startActivity so the animation applies to that transition.
			overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_left2right);
			finish();
			break;
		case R.id.bt_cancel:
			finish();
			break;
		default:
			break;
		}
	}

}
