/*
 * Shows a web page in a WebView, loading the URL passed as the "url" extra. init configures the
 * view, removes three JavaScript interfaces by name, and installs a client that keeps every
 * navigation inside this view and swaps a progress view with the page while loading. The back key
 * walks the page history, then destroys the view and closes. The lifecycle methods pause, resume
 * and release the WebView.
 */
package com.jalbenex.app.start;

import java.lang.reflect.Method;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.BaseActivity;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;

@HALayout(layout = R.layout.activity_quanmingfu)
public class QuanMinFuActivity extends BaseActivity implements View.OnKeyListener {
	@HABundle(name = "url")
	@HAInstanceState(name = "url")
	private String mUrl = "";

	@HAFindView(Id = R.id.quanminfu_progress)
	private View mProgress;

	@HASetListener(Id = R.id.quanminfu_web, listeners = "setOnKeyListener", listenersClass = View.OnKeyListener.class)
	private WebView mWeb;
	
	/**
	 * Set only after the reflective onPause call succeeds, so onResume resumes the WebView only
	 * after a pause that actually went through.
	 */
	private boolean isOnPause = false;

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void fixWeb() {
		try {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mWeb.removeJavascriptInterface("accessibility");
				mWeb.removeJavascriptInterface("accessibilityTraversal");
				mWeb.removeJavascriptInterface("searchBoxJavaBridge_");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void init() {
		mWeb.getSettings().setAppCacheEnabled(true);
		mWeb.getSettings().setJavaScriptEnabled(true);
		mWeb.getSettings().setSavePassword(false);
		fixWeb();
		
		mWeb.setWebViewClient(new WebViewClient() {

			// Loads every requested URL in this same view and returns true, so links never leave
			// the activity.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mProgress.setVisibility(View.INVISIBLE);
				mWeb.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// While a page loads, the progress view is visible and the WebView hidden;
				// finishing, an error or an SSL error all reverse this.
				mProgress.setVisibility(View.VISIBLE);
				mWeb.setVisibility(View.INVISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				mProgress.setVisibility(View.INVISIBLE);
				mWeb.setVisibility(View.VISIBLE);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				mProgress.setVisibility(View.INVISIBLE);
				mWeb.setVisibility(View.VISIBLE);
				// After restoring the views, leaves the SSL error to the base WebViewClient
				// handling.
				super.onReceivedSslError(view, handler, error);
			}

		});
		mWeb.loadUrl(mUrl);
	}

	/**
	 * Only a BACK key-down is handled. With history it goes back and consumes the event; without
	 * history it destroys the WebView, clears the field and finishes, then returns false. All
	 * other keys return false.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// 按下后退键,如果webView有上一页历史就返回上一页，否则关闭webView所在的Activity
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (mWeb.canGoBack()) {
					mWeb.goBack();
					return true;
				} else {
					if (mWeb != null) {
						mWeb.removeAllViews();
						mWeb.setVisibility(View.GONE);
						mWeb.destroy();
						mWeb = null;
						finish();
					} else {
						finish();
					}
				}
			}
		}
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (mWeb != null) {
				// Looks up the public WebView onPause and onResume methods by reflection; a
				// failure is only printed.
				Method m = mWeb.getClass().getMethod("onPause");
				m.invoke(mWeb, (Object[]) null);
				isOnPause = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (isOnPause) {
				if (mWeb != null) {
					Method m = mWeb.getClass().getMethod("onResume");
					m.invoke(mWeb, (Object[]) null);
				}
				isOnPause = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}	

	@Override
	protected void onDestroy() {
		// Releases the WebView before super.onDestroy; it may already be null if the back key tore
		// it down. Any Throwable is caught.
		try {
			if (mWeb != null) {
				mWeb.removeAllViews();
				mWeb.setVisibility(View.GONE);
				mWeb.destroy();
				mWeb = null;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		isOnPause = false;
		super.onDestroy();
	}

}
