/*
 * Runs the final checkout review step. It loads the checkoutreview.html asset into a WebView and,
 * once the page has loaded, passes it the bridge key and calls BridgeRefresh. The page sends
 * commands back through JavaScript prompts, which onJsPrompt handles. "refreh_cart" builds an
 * order from the customer's cart and pushes the result back through BridgeAddData. "creditcartpay"
 * places the order, empties the cart, and on confirmation closes every activity. The order
 * callbacks reach the page through mWebView, which is set at the end of onCreate.
 */
package com.brimemex.singer22;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class S22CheckoutReviewActivity extends ActionBarActivity {

    private static final String TAG = "S22CheckoutReviewActivity";
    /**
     * Becomes "BridgeS22CheckoutReviewActivity". It is sent to the page after load, and onJsPrompt
     * handles only prompts whose message equals it exactly.
     */
    private static final String BRIDGE_KEY = "Bridge" + TAG;

    /**
     * Holds the support action bar when there is one; stays null when getSupportActionBar returns
     * null.
     */
    private ActionBar mActionBar;
    /**
     * Stays null if the layout has no R.id.webView, because it is only assigned inside the null
     * check at the end of onCreate.
     */
    private WebView mWebView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s22checkoutreview);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0f0")));
            actionBar.setTitle(Html.fromHtml("<small><font color=#006655>CHECKOUT</font></small>"));
            this.mActionBar = actionBar;
        }

        // The customer is read once here and captured by onJsPrompt, so every prompt uses this
        // same object for the cart email, input fields and current id.
        final S22Customer cust = S22Application.getCustomer();
        final WebView webView = (WebView) findViewById(R.id.webView);

        if (webView != null) {
            // An alpha of 0.99 marks the page as not yet set up; onProgressChanged switches it to
            // 1.0 on the first 100% progress, so the bridge setup below runs only once even if 100
            // is reported again.
            webView.setAlpha(0.99f);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {

                    if ((view.getAlpha() != 1.0f) && (progress == 100)) {
                        view.setAlpha(1.0f);

                        // Produces {"bridge_key":"BridgeS22CheckoutReviewActivity"}. If put
                        // throws, the error is only logged and BridgeAddData still receives an
                        // empty object.
                        JSONObject jo = new JSONObject();
                        try {
                            jo.put("bridge_key", BRIDGE_KEY);
                        } catch (JSONException ex) { ex.printStackTrace(); }
                        view.loadUrl("javascript:BridgeAddData(" + jo.toString() + ")");

                        // Runs after BridgeAddData, so the key has already been handed to the page
                        // when the refresh starts.
                        view.loadUrl("javascript:BridgeRefresh()");

                        findViewById(R.id.loadingPanel).setVisibility(View.GONE);

                    }
                }
                // Prompts whose message is not the bridge key return false, leaving them to the
                // WebView's default handling. Every bridge prompt is confirmed with no value and
                // returns true, including malformed JSON or a missing "action".
                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                    if (message.equals(BRIDGE_KEY)) {
                        // The cart is read for the customer's email on every bridge prompt, before
                        // the message is parsed.
                        JSONArray cartItems = S22Helper.List2JSONArray(S22Application.getShoppigCart().getList(cust.getEmail()));

                        JSONObject jmsg;
                        try {
                            // The prompt's default value carries the command as JSON, e.g.
                            // {"action":"refreh_cart","data":{...}}.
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

                        JSONObject data = null;
                        // A missing or non-object "data" is only logged and leaves data null.
                        try { data = jmsg.getJSONObject("data"); } catch (JSONException ex) { ex.printStackTrace(); }

                        // An action that matches neither case does nothing and falls through to
                        // the confirm below.
                        switch (action) {
                            case "refreh_cart":
                                // Same cart, fields and id as "creditcartpay"; only the first
                                // boolean flag differs (false here, true there).
                                S22Order.createOrder(cartItems, cust.inputFields(), cust.getCurrentId(), false, false, false, new S22Order.OrderHendler() {
                                    @Override
                                    public void onStart() {
                                        // While the request runs, the loading panel covers the
                                        // page and the WebView stops taking clicks; onEnd undoes
                                        // both.
                                        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                                        mWebView.setClickable(false);
                                    }

                                    @Override
                                    public void onEnd() {
                                        // INVISIBLE hides the panel but keeps its layout space,
                                        // unlike the GONE used elsewhere.
                                        findViewById(R.id.loadingPanel).setVisibility(View.INVISIBLE);
                                        mWebView.setClickable(true);
                                    }

                                    @Override
                                    public void onComplete(JSONObject jo) {
                                        // A non-null result is wrapped as {order:...} before
                                        // BridgeAddData; a null result leaves the page unchanged.
                                        if (jo != null)
                                            mWebView.loadUrl("javascript:BridgeAddData({order:" + jo.toString() + "})");
                                    }

                                    @Override
                                    public void onError(String errorString) {
                                        AlertDialog.Builder alert = new AlertDialog.Builder(S22CheckoutReviewActivity.this);

                                        alert.setTitle("Errors");
                                        alert.setMessage(errorString);
                                        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            // Dismissing an error here closes the review screen.
                                            public void onClick(DialogInterface dialog, int whichButton) { finish(); }
                                        });
                                        alert.show();
                                    }
                                });
                                break;
                            case "creditcartpay": {
                                S22Order.createOrder(cartItems, cust.inputFields(), cust.getCurrentId(), true, false, false, new S22Order.OrderHendler() {
                                    @Override
                                    public void onStart() {
                                        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                                        mWebView.setClickable(false);
                                    }

                                    @Override
                                    public void onEnd() {
                                        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                                        mWebView.setClickable(true);
                                    }

                                    @Override
                                    public void onComplete(JSONObject jo) {
                                        // A null result does nothing, and the cart is kept.
                                        if (jo == null)
                                            return;

                                        try {
                                            // clean cart items
                                            S22Application.getShoppigCart().clearList(S22Application.getCustomer().getEmail());

                                            String id = jo.getString("sco_custom_id");
                                            String createAt = jo.getString("sco_date_added");
                                            // Builds a two-line message from the order's custom id
                                            // and its date-added value.
                                            String msg = "Your order: " + id + "\n" + "Date added: " + createAt;

                                            AlertDialog.Builder alert = new AlertDialog.Builder(S22CheckoutReviewActivity.this);

                                            alert.setTitle("Success");
                                            alert.setMessage(msg);
                                            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                // Pressing Ok calls closeAllActivity(0) rather than
                                                // returning to the previous step.
                                                public void onClick(DialogInterface dialog, int whichButton) { S22Application.closeAllActivity(0); }
                                            });
                                            alert.show();

                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                            Toast.makeText(S22CheckoutReviewActivity.this, "Sorry, something went wrong. Please retry later.", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onError(String errorString) {
                                        AlertDialog.Builder alert = new AlertDialog.Builder(S22CheckoutReviewActivity.this);

                                        alert.setTitle("Errors");
                                        alert.setMessage(errorString);
                                        // Unlike the refresh error, Ok just dismisses the dialog
                                        // and the user stays on this screen.
                                        alert.setPositiveButton("Ok", null);
                                        alert.show();

                                    }
                                });
                                break; }
                        }
                        // Reached after every handled action and after unknown ones.
                        result.confirm();
                        return true;
                    }
                    return false;
                }

            });
            // JavaScript must be on for the javascript: URLs and the page's prompts to run.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Any SSL error cancels that load instead of proceeding.
                    handler.cancel();
                }

                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true for every URL keeps the WebView on the loaded template; link
                    // navigations are dropped.
                    return true;
                }
            });

            // If the asset can't be read, tpl is null and nothing is loaded into the WebView.
            String tpl = S22Helper.ReadAssetContent("file:///android_asset/checkoutreview.html", this);

            if (tpl != null)
                webView.loadDataWithBaseURL("file:///android_asset/", tpl, "text/html", "UTF-8", null);

            this.mWebView = webView;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up button closes this screen.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
