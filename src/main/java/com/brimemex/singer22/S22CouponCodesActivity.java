/*
 * Shows a remote coupons page in a WebView with JavaScript on, after setting up the action bar the
 * same way as the other info screens. A progress listener hides the loading panel when the page
 * first fully loads. The WebView client keeps the user on this one page by cancelling certificate
 * errors and swallowing every navigation.
 */
package com.brimemex.singer22;

import android.annotation.SuppressLint;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class S22CouponCodesActivity extends ActionBarActivity
{
    private static final String TAG = "S22CouponCodesActivity";
    private static final String BRIDGE_KEY = "Bridge" + TAG;

    private ActionBar mActionBar;

    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s22couponcodes);

        // Add Bar Items
        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0f0")));
            ab.setTitle(Html.fromHtml("<small><font color=#006655>COUPON CODES</font></small>"));
            mActionBar = ab;
        }

        // Add WebView
        WebView wv = (WebView)findViewById(R.id.webView);
        if(wv != null)
        {
            // An alpha below 1 marks the page as not loaded yet; the listener clears this marker
            // at 100% so the panel is hidden only once.
            wv.setAlpha(0.99f);
            wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);

            WebChromeClient webChromeClient = new WebChromeClient()
            {
                @Override
                public void onProgressChanged(WebView view, int newProgress)
                {
                    if (view.getAlpha() != 1.0f && newProgress == 100)
                    {
                        view.setAlpha(1.0f);
                        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    }
                }
            };
            wv.setWebChromeClient(webChromeClient);

            // JavaScript
            wv.getSettings().setJavaScriptEnabled(true);

            WebViewClient webViewClient = new WebViewClient()
            {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
                {
                    // A certificate error cancels the load, so the coupons page is not shown in
                    // that case.
                    handler.cancel();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Returning true for every URL means taps on links leave the page as it is.
                    return true;
                }
            };
            wv.setWebViewClient(webViewClient);

            // The page loads from the network each time the screen is created; nothing is cached
            // here.
            wv.loadUrl("https://www.storefront.example/coupons.html?api=1");

            mWebView = wv;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // The Up arrow finishes the activity, and the item still goes to the superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
