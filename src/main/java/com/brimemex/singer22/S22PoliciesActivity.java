/*
 * Shows the store's policies page inside a WebView. onCreate styles the action bar and configures
 * the view. The view stays slightly transparent until loading reports 100%; only then is it made
 * opaque and the loading panel hidden. JavaScript is enabled, certificate errors cancel the
 * request, and every link the page tries to follow is swallowed, so only the first page ever
 * shows. The Up arrow finishes the activity.
 */
package com.brimemex.singer22;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class S22PoliciesActivity extends ActionBarActivity {
	private static final String TAG = "S22PoliciesActivity";
	private static final String BRIDGE_KEY = "Bridge" + TAG;
	
	private ActionBar mActionBar;
	
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_s22policies);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0f0")));
			actionBar.setTitle(Html.fromHtml("<small><font color=#006655>POLICIES</font></small>"));
			mActionBar = actionBar;
		}

        WebView v = (WebView)findViewById(R.id.webView);
        if (v != null) {
            WebSettings s = v.getSettings();
            // An alpha of 0.99 marks the "not yet loaded" state; onProgressChanged tests for
            // anything other than 1.0, so the reveal happens only once.
            v.setAlpha(0.99f);
            v.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            v.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView wv, int progress) {
                    // show the page only once it has fully loaded
                    if (wv.getAlpha() != 1.0f && progress == 100) {
                        wv.setAlpha(1.0f);
                        // The loading panel is hidden in the same step as the reveal, so both
                        // change together at 100% progress.
                        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    }
                }
            });
            s.setJavaScriptEnabled(true);
            v.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView webview, SslErrorHandler handler, SslError er) {
                    // Cancelling aborts the load on any certificate problem instead of continuing
                    // to show the page.
                    handler.cancel();
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView wv, String url) {
                    // Returning true tells the WebView the app handled the URL, so tapped links
                    // load nothing and the user stays on the initial page.
                    return true;
                }
            });
            // The view is stored in mWebView only after it has been configured and the load has
            // started.
            v.loadUrl("https://www.shop.example/shop/page/get/pg_pageid/9/iphone/1");
            mWebView = v;
        }		
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
	
}
