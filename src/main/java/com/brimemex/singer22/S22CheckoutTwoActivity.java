/*
 * Runs a checkout form step. It loads checkouttwo.html with the //FIELDS// placeholder replaced by
 * the customer's saved input fields. After the page loads it only receives the bridge key. Prompts
 * carrying the key either save the posted form ("savefields") or save it and open the review
 * screen ("creditcartpay"). On finish, BridgeGetFields is queued on the page before the activity
 * closes.
 */
package com.brimemex.singer22;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

public class S22CheckoutTwoActivity extends ActionBarActivity {

    private static final String TAG = "S22CheckoutTwoActivity";
    /**
     * Becomes "BridgeS22CheckoutTwoActivity"; only prompts with this exact message are handled by
     * onJsPrompt.
     */
    private static final String BRIDGE_KEY = "Bridge" + TAG;

    private ActionBar mActionBar;
    private WebView mWebView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s22checkouttwo);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0f0")));
            actionBar.setTitle(Html.fromHtml("<small><font color=#006655>CHECKOUT</font></small>"));
            this.mActionBar = actionBar;
        }

        final WebView webView = (WebView) findViewById(R.id.webView);

        if (null != webView) {
            // The 0.99 alpha marks the page as not yet set up; the first 100% progress sets it to
            // 1.0, so the key is passed once.
            webView.setAlpha(0.99f);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {

                    if ((view.getAlpha() != 1.0f) && (progress == 100)) {
                        view.setAlpha(1.0f);

                        JSONObject jo = new JSONObject();
                        try {
                            jo.put("bridge_key", BRIDGE_KEY);
                        } catch (JSONException ex) { ex.printStackTrace(); }
                        view.loadUrl("javascript:BridgeAddData(" + jo.toString() + ")");

                        findViewById(R.id.loadingPanel).setVisibility(View.GONE);

                    }
                }

                // Other prompts return false for default handling. Each bridge prompt is confirmed
                // and returns true, including malformed JSON, a missing action or an unknown one.
                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                    if (message.equals(BRIDGE_KEY)) {

                        JSONObject jmsg;
                        try {
                            jmsg = new JSONObject(defaultValue);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            result.confirm();
                            return true;
                        }

                        String action;
                        try {
                            action = jmsg.getString("action");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            result.confirm();
                            return true;
                        }

                        // Unlike the other checkout steps, the customer is fetched on each prompt
                        // rather than captured once.
                        S22Customer cust = S22Application.getCustomer();

                        JSONObject data = null;
                        try { data = jmsg.getJSONObject("data"); } catch (JSONException ex) { ex.printStackTrace(); }

                        switch (action) {
                            case "savefields":
                                cust.saveInputFields(data);
                                break;
                            case "creditcartpay":
                            {
                                // The form is saved before the review screen starts, so the
                                // review's order is built from these fields.
                                cust.saveInputFields(data);
                                startActivity(new Intent(S22Application.getAppContext(), S22CheckoutReviewActivity.class));
                                break;
                            }
                        }
                        result.confirm();
                        return true;
                    }

                    return false;
                }

            });
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); }
                public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
            });

            String tpl = S22Helper.ReadAssetContent("file:///android_asset/checkouttwo.html", this);

            if (tpl != null) {
                // Concatenation turns the fields object into its JSON text.
                tpl = tpl.replace("//FIELDS//", "_fields=" + S22Application.getCustomer().inputFields());
                webView.loadDataWithBaseURL("file:///android_asset/", tpl, "text/html", "UTF-8", null);
            }

            this.mWebView = webView;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // Queues the page's BridgeGetFields before closing; finish does not wait for a result.
        mWebView.loadUrl("javascript:BridgeGetFields()");
        super.finish();
    }
}
