/*
 * Runs the billing step of checkout inside a WebView loaded from a bundled HTML template,
 * exchanging data with the page's script through a prompt-based bridge. Before loading, the
 * template's "//FIELDS//" marker is replaced with the customer's saved input fields. When loading
 * first reaches 100 percent, the screen pushes the bridge key and grand total to the page,
 * refreshes its layout and hides the loading panel. The page sends requests as prompts whose
 * message is BRIDGE_KEY and whose default value is a JSON object with "action" and "data". Closing
 * the screen asks the page to run BridgeGetFields first.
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

public class S22CheckoutBillingActivity extends ActionBarActivity {
    @SuppressWarnings("unused")
    private static final String TAG = S22CheckoutBillingActivity.class.getSimpleName();

    /**
     * Prompts are handled only when their message equals this key; the key is also sent to the
     * page in BridgeAddData.
     */
    private static final String BRIDGE_KEY = "BridgeS22CheckoutBillingActivity";
    private ActionBar mActionBar;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_s22checkoutbilling);

        final S22Customer cust = S22Application.getCustomer();

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0f0")));
            actionBar.setTitle(Html.fromHtml("<small><font color=#006655>CHECKOUT</font></small>"));

            mActionBar = actionBar;
        }

        final WebView webView = (WebView) findViewById(R.id.webView);
        if(webView != null) {
            // An alpha of 0.99 works as a one-shot flag: the first 100 percent progress sets it to
            // 1, so the data push runs only once.
            webView.setAlpha(0.99f);
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    if(view.getAlpha() != 1 && progress == 100){
                        view.setAlpha(1);

                        JSONObject jo = new JSONObject();
                        try {
                            jo.put("bridge_key", BRIDGE_KEY);
                            // Bundle.getDouble returns 0.0 when the "amount_grand_total" extra is
                            // absent.
                            jo.put("amount_grand_total", getIntent().getExtras().getDouble("amount_grand_total"));
                        } catch(JSONException e) {
                            e.printStackTrace();
                        }
                        // javascript: URLs run script in the loaded page, and the data is sent
                        // before the layout refresh is requested.
                        view.loadUrl("javascript:BridgeAddData(" + jo.toString() + ")");
                        view.loadUrl("javascript:BridgeRefreshLayout()");

                        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    }
                }

                @Override
                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                    // Returning true after result.confirm() marks the prompt handled with no
                    // dialog. Returning false, for prompts without the bridge key, leaves the
                    // WebView's default prompt handling in place.
                    boolean ret = true;
                    if(message.equals(BRIDGE_KEY)){
                        JSONObject msg = null;
                        try {
                            msg = new JSONObject(defaultValue);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // If the JSON cannot be parsed or has no action, the prompt is still
                            // confirmed, so the page's prompt call returns, and nothing else is
                            // done.
                            result.confirm();
                            return ret;
                        }

                        String action;
                        try {
                            action = msg.getString("action");
                        }catch (JSONException e){
                            e.printStackTrace();
                            result.confirm();
                            return ret;
                        }

                        JSONObject data = null;
                        try {
                            // "data" is optional; when it is missing it stays null and is passed
                            // on as is.
                            data = msg.getJSONObject("data");

                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                        // Unknown actions fall through the switch and are only confirmed.
                        switch(action){
                            case "submit_card":
                                // The fields are saved before the review screen is started.
                                cust.saveInputFields(data);

                                startActivity(new Intent(S22CheckoutBillingActivity.this, S22CheckoutReviewActivity.class));

                                break;
                            case "what_cvv":
                                startActivity(new Intent(S22CheckoutBillingActivity.this, S22WhatCVVActivity.class));
                                break;
                            case "savefields":
                                cust.saveInputFields(data);
                                break;
                        }

                        result.confirm();
                    }else{
                        ret = false;
                    }

                    return ret;
                }
            });


            // JavaScript must be on for the page's bridge calls and for the javascript: URLs sent
            // to it.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                               SslError error) {
                    // Any SSL error cancels that load.
                    handler.cancel();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true blocks every link navigation inside the WebView, so the page
                    // stays on the template.
                    return true;
                }
            });


            // load and replace field data
            String tpl = S22Helper.ReadAssetContent("file:///android_asset/checkoutbilling.html", this);
            if(tpl != null) {
                // The marker becomes a script assignment, e.g. "_fields={...}", holding the
                // customer's fields as JSON.
                tpl = tpl.replace("//FIELDS//", "_fields=" + cust.inputFields().toString());
                // The asset folder as base URL lets relative references in the template resolve to
                // bundled files.
                webView.loadDataWithBaseURL("file:///android_asset/", tpl, "text/html", "UTF-8", null);
            }

            mWebView = webView;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the home button is pressed, take the user to a parent activity
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // BridgeGetFields
        mWebView.loadUrl("javascript:BridgeGetFields()");
        super.finish();
    }
}
