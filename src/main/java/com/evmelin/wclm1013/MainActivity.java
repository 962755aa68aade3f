/*
 * Entry screen: it copies the saved phone and password into Common, and sends the user to
 * LoginActivity when no phone is saved. Otherwise it shows FindFragment and wires three buttons.
 * The account and recharge buttons open their screens. The call button stores the typed number in
 * Common.mCallPhone, which SelectCallActivity and CallingActivity later read, and then opens the
 * chooser.
 */
package com.evmelin.wclm1013;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.evmelin.wclm1013.UI.activity.LoginActivity;
import com.evmelin.wclm1013.UI.activity.MyAccountActivity;
import com.evmelin.wclm1013.UI.activity.PayCardActivity;
import com.evmelin.wclm1013.UI.activity.SelectCallActivity;
import com.evmelin.wclm1013.UI.main.FindFragment;
import com.evmelin.wclm1013.tools.Common;
import com.evmelin.wclm1013.tools.Preferences;

public class MainActivity extends FragmentActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Preferences p=new Preferences(this);
		Common.myPhone=p.getPreferenceStringValue("my_phone");
		Common.myPassword=p.getPreferenceStringValue("my_password");
		// An empty string, the Preferences default for a missing key, means no login was saved.
		// Finishing keeps this screen off the back stack, and the return skips the layout and the
		// buttons.
		if(Common.myPhone.length()==0){
			startActivity(new Intent(this,LoginActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would put a second copy in the container.
		if(savedInstanceState==null){
			getSupportFragmentManager().beginTransaction().add(R.id.fl_main_content, new FindFragment()).commit();
		}
		findViewById(R.id.bt_main_account).setOnClickListener(this);
		findViewById(R.id.bt_main_recharge).setOnClickListener(this);
		findViewById(R.id.bt_main_call).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_main_account:
			startActivity(new Intent(this,MyAccountActivity.class));
			break;
		case R.id.bt_main_recharge:
			startActivity(new Intent(this,PayCardActivity.class));
			break;
		case R.id.bt_main_call:
			String number=((EditText)findViewById(R.id.et_main_number)).getText().toString().trim();
			// A blank or all-space entry trims to length 0 and opens nothing.
			if(number.length()>0){
				Common.mCallPhone=number;
				startActivity(new Intent(this,SelectCallActivity.class));
			}
			break;
		default:
			break;
		}
	}

}
