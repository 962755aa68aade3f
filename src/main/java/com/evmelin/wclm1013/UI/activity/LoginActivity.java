/*
 * Collects a phone number and password, checks them locally, and posts them to the login path
 * through a new Volley queue. The reply's Ret tag decides the outcome. On 0, the phone, the
 * password and the AcctName value are saved to Preferences and MainActivity replaces this screen.
 * Any other code shows a toast. A static reference to the live instance lets other screens close
 * this one, and the register label opens RegisterActivity.
 */
package com.evmelin.wclm1013.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.wclm1013.MainActivity;
import com.evmelin.wclm1013.R;
import com.evmelin.wclm1013.tools.Common;
import com.evmelin.wclm1013.tools.ParseXML;
import com.evmelin.wclm1013.tools.Preferences;

import java.net.URLEncoder;

public class LoginActivity extends Activity implements View.OnClickListener{

	private EditText metPhone,metPassword;
	private Button mbtnLogin;
	private String mPhone,mPassword;
	private ProgressDialog mProgressDialog;
	
	/**
	 * Set in onCreate and read through getInstance. It is null when no login screen is alive.
	 */
	private static LoginActivity mInstance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mInstance=this;
		initView();
	}
	
	public static LoginActivity getInstance(){
		return mInstance;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The check stops a newer instance, created before this one is destroyed, from having its
		// reference cleared.
		if(mInstance==this){
			mInstance=null;
		}
	}
	
	private void initView(){
		metPhone=(EditText)findViewById(R.id.et_login_phone);
		metPassword=(EditText)findViewById(R.id.et_login_pwd);
		mbtnLogin=(Button)findViewById(R.id.bt_login);
		mbtnLogin.setOnClickListener(this);
		findViewById(R.id.tv_register).setOnClickListener(this);
	}
	
	private void request_login(){
		// The dialog cannot be cancelled, so it stays until one of the two Volley callbacks
		// dismisses it.
		mProgressDialog=ProgressDialog.show(LoginActivity.this, "提示", "系统正在处理，请稍后…", false, false);
		RequestQueue requestQueue=Volley.newRequestQueue(this);	
		String url="";
		try{
			// Only the password is URL-encoded; the phone is appended as typed. If encoding
			// throws, url stays empty and the request is still queued.
			url=Common.submitLoginPath()+"regnum="+mPhone+"&regpwd="+URLEncoder.encode(mPassword,"utf-8");
		}catch(Exception e){}
		StringRequest request=new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
 
			@Override
			public void onResponse(String s) {
				com.evmelin.wclm1013.tools.Log.i("LoginActivity", s, true);
				// A null or empty body skips every branch, so the user only sees the dialog close.
				if (s != null && s.length() > 0) {
					String code=ParseXML.parseResponseXML(s, "Ret");
					// Ret "0" means success. "1" and "2" each have their own message, and any
					// other value falls to the generic toast.
					if(code.equals("0")){
						Preferences p=new Preferences(LoginActivity.this);
						p.setPreferenceStringValue("my_phone", mPhone);
						p.setPreferenceStringValue("my_password", mPassword);
						String acctName=ParseXML.parseResponseXML(s, "AcctName");
						// Stored under sip_account so that later screens can read it.
						p.setPreferenceStringValue("sip_account", acctName);
						Intent intent=new Intent(LoginActivity.this,MainActivity.class);
						startActivity(intent);
						// The activity finishes after startActivity, so Back from the main screen
						// does not return here.
						finish();
					}else if(code.equals("1")){
						Toast.makeText(LoginActivity.this, "此用户未注册", Toast.LENGTH_LONG).show();
					}else if(code.equals("2")){
						Toast.makeText(LoginActivity.this, "密码错误", Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(LoginActivity.this, "未知错误", Toast.LENGTH_LONG).show();
					}
				}
				mProgressDialog.dismiss();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				com.evmelin.wclm1013.tools.Log.i("LoginActivity", "错误 = "+volleyError.getLocalizedMessage(), true);
				Toast.makeText(LoginActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
			}
		});
		requestQueue.add(request);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_login:
			mPhone=metPhone.getText().toString().trim();
			mPassword=metPassword.getText().toString().trim();
			// The phone is rejected only when it is shorter than 11 characters after trimming.
			// Longer input passes; for example, 12 digits are sent unchanged.
			if(mPhone.length()<11){
				Toast.makeText(LoginActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			}else if(mPassword.length()==0){
				Toast.makeText(LoginActivity.this, "请输入正确的密码", Toast.LENGTH_SHORT).show();
			}else{
				request_login();
			}
			
			break;
		case R.id.tv_register:
			Intent intent=new Intent(this,RegisterActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

}
