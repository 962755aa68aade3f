/*
 * Web page screen: the caller passes the page address in the "url" extra and its heading in the
 * "title" extra. The left title icon becomes a back arrow that closes the screen.
 */
package com.evmelin.wclm1013.UI.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmelin.wclm1013.R;

public class OpenUrlActivity extends Activity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_url);
		((TextView)findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
		((ImageView)findViewById(R.id.iv_title_left)).setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);

		WebView webView=(WebView)findViewById(R.id.wv_content);
		// With a WebViewClient set, links the page follows load inside this WebView instead of
		// being handed to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_left:
			finish();
			break;
		default:
			break;
		}
	}

}
