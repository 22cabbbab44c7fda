/*
 * Runs the shipping checkout step. It fills the checkoutshipping.html template with the customer's
 * saved fields and any discount coupons, and shows it in a WebView. After the page loads it passes
 * the bridge key and asks the page to refresh its layout and cart. JavaScript prompts carrying the
 * key drive the flow. "refreh_cart" and "creditcartpay" save the posted fields and create an
 * order, and the latter opens billing with the grand total. "inputcode" tests a code and rebuilds
 * the customer's mCodeList, "removecode" drops matching entries, and "savefields" stores the form.
 * On finish, the page is asked to run BridgeGetFields before the activity closes.
 */
package com.brimemex.singer22;

import android.content.Intent;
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

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class S22CheckoutShippingActivity extends ActionBarActivity {

    private static final String TAG = "S22CheckoutShippingActivity";
    /**
     * Becomes "BridgeS22CheckoutShippingActivity"; it is handed to the page after load, and
     * onJsPrompt handles only prompts whose message equals it.
     */
    private static final String BRIDGE_KEY = "Bridge" + TAG;

    private ActionBar mActionBar;
    /**
     * Assigned only at the end of onCreate when R.id.webView exists; the order callbacks and
     * finish() call methods on it.
     */
    private WebView mWebView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s22checkoutshipping);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0f0")));
            actionBar.setTitle(Html.fromHtml("<small><font color=#006655>CHECKOUT</font></small>"));
            this.mActionBar = actionBar;
        }

        // Captured by onJsPrompt, so every action reads and saves fields on this one customer
        // object.
        final S22Customer cust = S22Application.getCustomer();
        final WebView webView = (WebView) findViewById(R.id.webView);

        if (null != webView) {
            // The 0.99 alpha marks the page as not yet set up; the first 100% progress sets it to
            // 1.0, so the bridge setup runs once.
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
                        // If put throws, the error is only logged and the page receives an empty
                        // object instead of the key.
                        view.loadUrl("javascript:BridgeAddData(" + jo.toString() + ")");

                        // The two refresh calls run after the key is passed, layout before cart.
                        view.loadUrl("javascript:BridgeRefreshLayout()");

                        view.loadUrl("javascript:BridgeRefreshCart()");

                        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    }
                }

                // Non-bridge prompts return false and get the WebView's default handling. Every
                // bridge prompt, valid or not, is confirmed with no value and returns true.
                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                    if (message.equals(BRIDGE_KEY)) {
                        // The cart for the customer's email is read before the message is parsed,
                        // so each action works on the current cart.
                        JSONArray cartItems = S22Helper.List2JSONArray(S22Application.getShoppigCart().getList(cust.getEmail()));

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

                        JSONObject data = null;
                        // Without a "data" object, data stays null; each case checks it except
                        // "savefields", which passes it on as is.
                        try { data = jmsg.getJSONObject("data"); } catch (JSONException ex) { ex.printStackTrace(); }

                        switch (action) {
                            case "refreh_cart":
                                // Saving the posted form first means the order below is built from
                                // the fields just entered.
                                if (data != null)
                                    cust.saveInputFields(data);

                                // Flags false, true, true here versus false, false, true for
                                // "creditcartpay".
                                S22Order.createOrder(cartItems, cust.inputFields(), cust.getCurrentId(), false, true, true, new S22Order.OrderHendler() {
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
                                        if (jo != null)
                                            mWebView.loadUrl("javascript:BridgeAddData({order:" + jo.toString() + "})");
                                    }

                                    @Override
                                    public void onError(String errorString) {
                                    }
                                });
                                break;
                            case "creditcartpay":
                            {
                                // Saving the form first means the order below uses the latest
                                // fields.
                                if (data != null)
                                    cust.saveInputFields(data);

                                S22Order.createOrder(cartItems, cust.inputFields(), cust.getCurrentId(), false, false, true, new S22Order.OrderHendler() {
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
                                        if (jo != null) {
                                            try {

                                                Intent intent = new Intent(S22Application.getAppContext(), S22CheckoutBillingActivity.class);
                                                // The grand total reaches billing as a double extra;
                                                // if "sco_grandtotal" is missing, the error is only
                                                // logged and billing is not opened.
                                                intent.putExtra("amount_grand_total", jo.getDouble("sco_grandtotal"));

                                                startActivity(intent);

                                            } catch (JSONException ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(String errorString) {
                                        // The dialog is built on S22Application.getActivity()
                                        // rather than on this activity.
                                        AlertDialog.Builder alert = new AlertDialog.Builder(S22Application.getActivity());

                                        alert.setTitle("Errors");
                                        alert.setMessage(errorString);
                                        alert.setPositiveButton("Ok", null);
                                        alert.show();

                                    }
                                });
                                break;
                            }
                            case "inputcode":
                            {
                                if (data != null) {

                                    cust.saveInputFields(data);

                                    // Built from the form as {value, pin, email}, from "code",
                                    // "pincode" and "emailCopy".
                                    JSONObject testedCode = new JSONObject();
                                    try {
                                        // If a key is missing, testedCode keeps the entries put before
                                        // it and the test still runs with that partial object.
                                        testedCode.put("value", data.getString("code"));
                                        testedCode.put("pin", data.getString("pincode"));
                                        testedCode.put("email", data.getString("emailCopy"));
                                    } catch (JSONException ex) { ex.printStackTrace(); }


                                    S22Order.testMultiCardCode(testedCode, cartItems, cust.inputFields(), cust.getCurrentId(), new S22Order.OrderHendler() {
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
                                            // An empty result object is not passed to the page,
                                            // but the code list below is rebuilt in either case.
                                            if ((jo != null) && (jo.length() != 0))
                                                mWebView.loadUrl("javascript:BridgeAddData({order:" + jo.toString() + "})");

                                            try {

                                                // The new list always starts with the code just
                                                // tested.
                                                JSONArray newCodeList = new JSONArray();
                                                newCodeList.put(testedCode);

                                                // Throws if the customer's fields have no
                                                // "mCodeList"; the toast then shows and the tested
                                                // code is not saved.
                                                JSONArray codeList = cust.inputFields().getJSONArray("mCodeList");
                                                for (int i = 0; i < codeList.length(); i++) {
                                                    JSONObject code = codeList.getJSONObject(i);
                                                    String code_value = code.getString("value");
                                                    // Keeps an existing code only if its value starts
                                                    // with "@", starts with "s22" in any case, or is
                                                    // exactly 19 digits. For example, "@x1", "S22AB" and
                                                    // "1234567890123456789" are kept and "PROMO10" is
                                                    // dropped. A matching code equal to the tested one
                                                    // ends up in the list twice.
                                                    if ((code_value.indexOf("@") == 0) ||
                                                        (code_value.toLowerCase().indexOf("s22") == 0) ||
                                                        (code_value.matches("[0-9]{19}")))
                                                        newCodeList.put(code);
                                                }

                                                // Only mCodeList is put in the object that is saved.
                                                JSONObject fields = new JSONObject();
                                                fields.put("mCodeList", newCodeList);

                                                cust.saveInputFields(fields);
                                                // Sends the rebuilt list to the page so it shows the
                                                // same codes that were stored.
                                                mWebView.loadUrl("javascript:BridgeSetCodes(" + newCodeList.toString() + ")");

                                            } catch (JSONException ex) {
                                                ex.printStackTrace();
                                                Toast.makeText(S22Application.getAppContext(), "Sorry, something went wrong. Please retry later.", Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void onError(String errorString) {
                                            AlertDialog.Builder alert = new AlertDialog.Builder(S22Application.getActivity());

                                            alert.setTitle("Error");
                                            alert.setMessage(errorString);
                                            alert.setPositiveButton("Ok", null);
                                            alert.show();

                                            // After the error dialog is shown, the page is told to
                                            // clear the code it submitted; mCodeList is not
                                            // touched.
                                            mWebView.loadUrl("javascript:BridgeClsCode()");
                                        }
                                    });
                                }
                                break;
                            }
                            case "removecode":
                                if (data != null) {
                                    try {
                                        // Missing "code" or "mCodeList" throws, and the error is
                                        // only logged; nothing is saved or sent to the page.
                                        String rm_code = data.getString("code");
                                        JSONArray newCodeList = new JSONArray();
                                        JSONArray codeList = cust.inputFields().getJSONArray("mCodeList");
                                        for (int i = 0; i < codeList.length(); ++i) {
                                            JSONObject code = codeList.getJSONObject(i);
                                            String code_value = code.getString("value");
                                            // Exact, case-sensitive match; every entry with that
                                            // value is removed, so duplicates go together.
                                            if (!code_value.equals(rm_code))
                                                newCodeList.put(code);
                                        }

                                        JSONObject fields = new JSONObject();
                                        fields.put("mCodeList", newCodeList);
                                        cust.saveInputFields(fields);
                                        mWebView.loadUrl("javascript:BridgeSetCodes(" + newCodeList.toString() + ")");

                                    } catch (JSONException ex) { ex.printStackTrace(); }
                                }
                                break;
                            case "savefields":
                                // Stores the posted form directly; data is null when the message
                                // had no data object.
                                cust.saveInputFields(data);
                                break;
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

            String tpl = S22Helper.ReadAssetContent("file:///android_asset/checkoutshipping.html", this);

            if (null != tpl) {
                // //FIELDS// becomes a script assignment, e.g. _fields={"name":"..."}, so the page
                // starts with the saved form.
                tpl = tpl.replace("//FIELDS//", "_fields=" + cust.inputFields().toString());

                // The //COUPONS// placeholder is replaced only when the API returns at least one
                // coupon; otherwise it stays in the template.
                List<JSONObject> coupons = S22API.DiscountCoupons();
                if ((coupons != null) && (coupons.size() != 0))
                    tpl = tpl.replace("//COUPONS//", "_coupons=" + S22Helper.List2JSONArray(coupons).toString());

                // The asset base URL lets relative paths in the template resolve to other files in
                // assets.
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
        // Queues the page's BridgeGetFields before closing; finish does not wait for any result.
        mWebView.loadUrl("javascript:BridgeGetFields()");
        super.finish();
    }

}
