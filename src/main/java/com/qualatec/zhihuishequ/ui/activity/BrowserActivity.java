/*
 * Loads one page address in a WebView under a title bar, taking the address and title from the
 * launching intent or, after recreation, from saved state. init applies a special colour scheme
 * when the title matches one value, enables JavaScript, and from API 17 exposes a bridge that lets
 * page scripts open a video in an external player. The view client hands .mp4 links to an external
 * app and otherwise shows a loading dialog until the page finishes. The back key closes the screen
 * rather than stepping back through web history.
 */
package com.qualatec.zhihuishequ.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.ui.base.BaseActivity;

public class BrowserActivity extends BaseActivity {

	private WebView mWebView;
	private String mUrl;
	private ProgressDialog mProgressDlg;
	private String mTitle;
	private TextView qqtTextView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_browser);

		// Saved state takes priority over the intent so a recreated activity reloads the same
		// address and title; onSaveInstanceState writes both under the same keys.
		if (savedInstanceState != null) {
			mTitle = savedInstanceState.getString("title");
			mUrl = savedInstanceState.getString("url");
		} else {
			Intent it = getIntent();
			mTitle = it.getStringExtra("title");
			mUrl = it.getStringExtra("url");
		}

		init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("title", mTitle);
		outState.putSerializable("url", mUrl);

		super.onSaveInstanceState(outState);
	}

	private void init() {
		Log.v("QQT TAG", "title:" + mTitle + "  mUrl:" + mUrl);
		
		//根据标题给webview换背景及返回按钮图片
		if ("社区生活视频".equals(mTitle)) {
			findViewById(R.id.browser_layout).setBackgroundColor(Color.rgb(44, 183, 179));
			((TextView) findViewById(R.id.brower_title)).setTextColor(getResources().getColor(R.color.white));
			findViewById(R.id.browser_title_layout).setBackgroundResource(R.drawable.sqsh_title_bg);
			((ImageView) findViewById(R.id.browser_return)).setImageResource(R.drawable.sqsh_go_back);
		}
		((TextView) findViewById(R.id.brower_title)).setText(mTitle);
		
		findViewById(R.id.browser_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mWebView = (WebView) findViewById(R.id.browser);
		
		WebSettings setting = mWebView.getSettings();
		 setting.setJavaScriptEnabled(true);//不可缺少，否则js不起作用
		
		// From API 11 up to but not including API 17, these three interface names are removed from
		// the WebView so page script cannot reach them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
			mWebView.removeJavascriptInterface("accessibility");
			mWebView.removeJavascriptInterface("accessibilityTraversal");
		}
		// The bridge is added only from API 17, where only methods marked @JavascriptInterface are
		// callable from script; below that level no bridge exists and startVideo cannot be
		// reached.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			JavaScriptInterface jsInterface = new JavaScriptInterface(this);
			mWebView.addJavascriptInterface(jsInterface, "JSInterface");//将java对象映射到js对象，参数：java对象、映射到js的对象名称，在js可以通过该对象名称调用java程序
		}
		
		//将自定义的webviewClient覆盖系统默认的
		mWebView.setWebViewClient(new MyWebViewClient());
		
		mWebView.setWebChromeClient(new MyWebChromeClient());
		// 页面自适应屏幕
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		// 设置webview支持放大、缩小
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		// 载入url
		mWebView.loadUrl(mUrl);
	}

	/**
	 * js 调用 java程序 类
	 *
	 */
	public class JavaScriptInterface
	{
		private Activity activity;//需要调用处理方法的activity
		
		public JavaScriptInterface(Activity activiy){
			this.activity = activiy;
		}
		
		@JavascriptInterface
		public void startVideo(String url){
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setDataAndType(Uri.parse(url), "video/*");
			startActivity(it);
		}
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the .mp4 address itself. The suffix
			// test is case-sensitive and sees query strings, so "a.mp4?x=1" is loaded in the page.
			if (url.endsWith(".mp4")) {
				Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    startActivity(it);
			    return true;
			}
			// Returning false lets the WebView load the link itself; the dialog shown here is
			// closed in onPageFinished.
			showLoadingDlg();
			return false;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dismissLoadingDlg();
		}
	}
	
	private class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always closes the activity instead of calling goBack, so history inside the page is
		// not walked; the dialog is dismissed first so no loading dialog outlives the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismissLoadingDlg();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
