/*
 * Shows a bundled size chart page in a WebView under a tinted action bar with an up button, hides
 * a loading panel once the page has loaded and keeps the WebView on that page.
 */
package com.brimemex.singer22;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class S22SizechartActivity extends ActionBarActivity {

    private static final String TAG = "S22SizechartActivity";
    private static final String BRIDGE_KEY = "BridgeS22SizechartActivity";
    private ActionBar mActionBar;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s22sizechart);
        ActionBar a = getSupportActionBar();
        if (a != null) {

            a.setDisplayHomeAsUpEnabled(true);
            a.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0f0")));
            a.setTitle(Html.fromHtml("<small><font color=#006655>SIZE CHART</font></small>"));
            mActionBar = a;
        }

        WebView w = (WebView) findViewById(R.id.webView);
        if(w != null) {
            // Alpha 0.99 marks the load as unfinished; at progress 100 onProgressChanged sets it
            // to 1 and removes the panel, so later progress events leave it alone.
            w.setAlpha(0.99f);
            w.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            w.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {

                    if ((view.getAlpha() != 1.0f) && (newProgress == 100)) {
                        view.setAlpha(1.0f);
                        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    }
                }
            });
            w.getSettings().setJavaScriptEnabled(true);
            w.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true cancels every navigation started inside the page, such as a
                    // tapped link, so it stays on sizechart.html; the loadUrl call below does not
                    // pass through here.
                    return true;
                }
            });
            w.loadUrl("file:///android_asset/sizechart.html");

            mWebView = w;
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button finishes the activity; the item still goes to super, whose result is
        // returned.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
