/*
 * Registers an account in two steps: a request to the server's SMS endpoint, then a registration
 * post. The SMS reply body is kept as the expected code, together with the phone it was requested
 * for. A 60-second countdown on the verify button blocks repeat requests; a Timer thread drives it
 * by posting to a Handler on the main thread. Registration proceeds only when the phone still
 * matches the verified one and the typed code equals the stored one. On Ret 0, the phone and
 * password go to Preferences, MainActivity opens, and both this screen and any live LoginActivity
 * close.
 */
package com.evmelin.wclm1013.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.wclm1013.MainActivity;
import com.evmelin.wclm1013.R;
import com.evmelin.wclm1013.request.RequestTaskInterface;
import com.evmelin.wclm1013.tools.Common;
import com.evmelin.wclm1013.tools.ParseXML;
import com.evmelin.wclm1013.tools.Preferences;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends Activity implements View.OnClickListener,RequestTaskInterface{

	private EditText metPhone,metPassword;
	private Button mbtnRegister;
	private String mPhone;
	private ProgressDialog mProgressDialog;
	private EditText metVerify;
	private Button mbtnVerify;
	/**
	 * Stays empty until a reply of at least four characters arrives. The register check treats
	 * empty as meaning no code has been requested yet.
	 */
	private String mVerify="";
	/**
	 * Lets onClick reject registration when the phone field was changed after the code was
	 * fetched.
	 */
	private String mVerifyPhone;
	/**
	 * Replaced each time a countdown starts and set to null when a countdown ends.
	 */
	public Timer mTimer = new Timer();
	/**
	 * Seconds left in the countdown, shown on the verify button.
	 */
	private int count = 60;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initView();
	}
	
	private void initView(){
		metPhone=(EditText)findViewById(R.id.et_register_phone);
		metPassword=(EditText)findViewById(R.id.et_register_account);
		mbtnRegister=(Button)findViewById(R.id.bt_register);
		mbtnRegister.setOnClickListener(this);
		metVerify=(EditText)findViewById(R.id.et_verity);
		mbtnVerify=(Button)findViewById(R.id.bt_verity);
		mbtnVerify.setOnClickListener(this);
		((TextView)findViewById(R.id.tv_title)).setText("注册");
		((ImageView)findViewById(R.id.iv_title_left)).setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);
	}
	
	private void request_register(){
		mProgressDialog=ProgressDialog.show(RegisterActivity.this, "提示", "系统正在处理，请稍后…", false, false);
		RequestQueue requestQueue=Volley.newRequestQueue(this);	
		String url="";
		try{
			// The acct label and airpwd are fixed values, and the password is read from the field
			// again at send time. If encoding throws, url stays empty and the request is still
			// queued.
			url=Common.submitFreeRegisterPath()+"regnum="+mPhone+"&regpwd="+URLEncoder.encode(metPassword.getText().toString().trim(),"utf-8")+"&acct="+URLEncoder.encode("5g电话","utf-8")+"&airpwd="+"net";
		}catch(Exception e){}
		
		StringRequest request=new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
 
			@Override
			public void onResponse(String s) {
				com.evmelin.wclm1013.tools.Log.i("RegisterActivity", s, true);
				if (s != null && s.length() > 0) {
					String code=ParseXML.parseResponseXML(s, "Ret");
					if(code.equals("0")){
						Preferences p=new Preferences(RegisterActivity.this);
						p.setPreferenceStringValue("my_phone", mPhone);
						// The password is read from the field again, so any edit made while the
						// request was in flight is what gets stored.
						p.setPreferenceStringValue("my_password", metPassword.getText().toString().trim());
						Intent intent=new Intent(RegisterActivity.this,MainActivity.class);
						startActivity(intent);
						finish();
						// Closes the login screen underneath, so Back from MainActivity does not
						// return to it.
						if(LoginActivity.getInstance()!=null){
							LoginActivity.getInstance().finish();
						}
					}else{
						Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_LONG).show();
					}
				}
				mProgressDialog.dismiss();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				com.evmelin.wclm1013.tools.Log.i("RegisterActivity", "错误 = "+volleyError.getLocalizedMessage(), true);
				Toast.makeText(RegisterActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
			}
		});
		requestQueue.add(request);
	}
	
	private void request_verify(){
		mProgressDialog=ProgressDialog.show(RegisterActivity.this, "提示", "系统正在处理，请稍后…", false, false);
		RequestQueue requestQueue=Volley.newRequestQueue(this);	
		String url=Common.mServerUrl+"/api/sms.php?mobile="+mPhone;
		// This copy ties the reply to the phone it was requested for, even if mPhone changes
		// before the reply arrives.
		final String phone=mPhone;
		com.evmelin.wclm1013.tools.Log.i("RegisterActivity", url, true);
		StringRequest request=new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
 
			@Override
			public void onResponse(String s) {
				// the response is the verification code itself, so only its length is logged
				com.evmelin.wclm1013.tools.Log.i("RegisterActivity    ==== ", "length = "+(s == null ? 0 : s.length()), true);
				// A body shorter than four characters counts as a failure and leaves any earlier
				// code and running countdown as they were.
				if (s != null &&s.length()>=4) {
					mVerify=s;
					mVerifyPhone=phone;
					startTimerTask();
					Toast.makeText(RegisterActivity.this, "获取验证码成功", Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(RegisterActivity.this, "获取验证码失败", Toast.LENGTH_LONG).show();
				}
				mProgressDialog.dismiss();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				com.evmelin.wclm1013.tools.Log.i("RegisterActivity", "错误 = "+volleyError.getLocalizedMessage(), true);
				Toast.makeText(RegisterActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
			}
		});
		requestQueue.add(request);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_left:
			finish();
			break;
		case R.id.bt_register:
			mPhone=metPhone.getText().toString().trim();
			if(mPhone.length()<11){
				Toast.makeText(RegisterActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			}else if(metPassword.getText().toString().trim().length()==0){
				Toast.makeText(RegisterActivity.this, "请输入正确的密码", Toast.LENGTH_SHORT).show();
			}else if(mVerify==null||mVerify.length()==0||!mPhone.equals(mVerifyPhone)){
				Toast.makeText(RegisterActivity.this, "请获取验证码", Toast.LENGTH_SHORT).show();
			}else if(metVerify.getText().toString().trim().length()==0){
				Toast.makeText(RegisterActivity.this, "请输入获取验证码", Toast.LENGTH_SHORT).show();
			}else if(mVerify!=null&&!metVerify.getText().toString().trim().equals(mVerify)){
				Toast.makeText(RegisterActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
			}else{
				request_register();
			}
			
			break;
		case R.id.bt_verity:
			// The phone is read from the field here because mPhone is assigned only after this
			// length check passes.
			if(metPhone.getText().toString().trim().length()<11){
				Toast.makeText(RegisterActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
				return;
			}
			mPhone=metPhone.getText().toString().trim();
			request_verify();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the main thread, since the TimerTask thread cannot change the button. Message 1
	 * updates the label, and message 2 ends the countdown and re-enables the button.
	 */
	public Handler mHandler = new Handler(){ 
		public void handleMessage(Message msg) { 
		  switch (msg.what) { 
		  case 1: 
			  mbtnVerify.setText("剩"+count+"s");
			  break; 

		  case 2: 
			  // Stops the timer from within its own countdown. Setting it to null lets
			  // startTimerTask and onDestroy skip the cancel.
			  mTimer.cancel();
			  mTimer = null; 
			  mbtnVerify.setText("获取验证码");
			  mbtnVerify.setEnabled(true);
			  break; 

		  default: 
			  break; 
		  } 
		  super.handleMessage(msg); 
		} 
	}; 
	public void startTimerTask() {
		// Resetting here makes a repeat request restart from 60. The button stays disabled until
		// message 2 arrives.
		count = 60;
		mbtnVerify.setEnabled(false);
	    try{ 
	        // Any running countdown is cancelled first, because otherwise two tasks would both
	        // decrement count.
	        if(mTimer != null){ 
	          mTimer.cancel(); 
	          mTimer = null; 
	        } 

	        mTimer = new Timer(); 
	      }catch(IllegalStateException e){ 
	          e.printStackTrace(); 
	    } 
	    // The first tick comes after one second, then one every second. Ticks that leave count at
	    // 59 down to 1 send message 1, and the tick that reaches 0 sends message 2, about 60
	    // seconds after the start.
	    mTimer.schedule(new TimerTask(){ 

	      @Override 
	      public void run() { 
	    	count -- ;
			if(count>0){
				mHandler.sendEmptyMessage(1);
			}else{
				mHandler.sendEmptyMessage(2);
			}
	      } 

	    }, 1000, 1000); 
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops further ticks from posting messages once the screen is gone.
		if(mTimer!=null){
			mTimer.cancel();
		}
	}
	@Override
	public void postExecute(String result) {
		com.evmelin.wclm1013.tools.Log.i("RegisterActivity    ==== paramString ", result, true);
	}
}
