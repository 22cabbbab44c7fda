/*
 * Shows one order's details in a WebView built from a bundled HTML template. onCreate parses the
 * order JSON from the intent, puts its number and date in the action bar, and loads the template.
 * When loading reaches 100 percent, the order data is pushed into the page script and the page is
 * refreshed. The page sends requests back through JavaScript prompt calls whose message equals
 * BRIDGE_KEY and whose default value is a JSON action. The tracking action opens the package
 * tracking page in another app through an ACTION_VIEW intent.
 */
package com.brimemex.singer22;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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

public class S22OrderDetailsActivity extends ActionBarActivity {

    private static final String TAG = "S22OrderDetailsActivity";

    /**
     * Evaluates to "BridgeS22OrderDetailsActivity". The page receives it as bridge_key and must
     * send it as the prompt message for onJsPrompt to handle the call.
     */
    private static final String BRIDGE_KEY = "Bridge" + TAG;
    private ActionBar mActionBar = null;
    private JSONObject mOrderData = null;
    private WebView mWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s22orderdetails);

        // orderData must be a JSON string extra. If it fails to parse, only a trace is printed and
        // mOrderData stays null, so order_data is left out of the payload sent to the page.
        String orderJSONString = getIntent().getExtras().getString("orderData");
        try {
            mOrderData = new JSONObject(orderJSONString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0f0")));

            try {
                // order_id and date are read as strings. A missing order_id throws before either
                // line takes effect, so both title and subtitle keep their defaults.
                actionBar.setTitle(Html.fromHtml("<small><font color=#006655>Order Number : " + mOrderData.getString("order_id") + "</font></small>"));
                actionBar.setSubtitle(Html.fromHtml("<small><font color=#006655>Order Placed : " + mOrderData.getString("date") + "</font></small>"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mActionBar = actionBar;
        }

        // init webview
        WebView webView = (WebView) findViewById(R.id.webView);
        if (webView!=null)
        {

            // kept slightly transparent until the page has finished loading
            webView.setAlpha(0.99f);
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // Alpha doubles as a run-once flag: it starts at 0.99 and is set to 1 here, so
                    // later progress reports of 100 skip this block and the data is not sent
                    // twice.
                    if (view.getAlpha() != 1.0f && progress == 100)
                    {
                        view.setAlpha(1.0f);

                        // pass the order data to the page script
                        JSONObject jo = new JSONObject();
                        try
                        {
                            jo.put("bridge_key", BRIDGE_KEY);
                            if (mOrderData!=null)
                            {
                                jo.put("order_data", mOrderData);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        // BridgeAddData must receive the data before BridgeRefresh runs so the
                        // refresh can render the order. The JSON text is inserted directly into
                        // the script as a literal.
                        view.loadUrl("javascript:BridgeAddData(" + jo.toString() + ")");

                        // refresh contents after page is ready
                        view.loadUrl("javascript:BridgeRefresh()");

                        // The loading panel is hidden only here, so it stays visible if the
                        // template never finishes loading.
                        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    }
                }

                @Override
                public boolean onJsPrompt(WebView view, String url, String message,
                                          String defaultValue, JsPromptResult result) {

                    // Prompts with any other message return false and get the default handling.
                    // Prompts with the key are always confirmed and return true, so no dialog
                    // appears, even when defaultValue is not valid JSON or has no action.
                    if (message.equals(BRIDGE_KEY))
                    {
                        JSONObject jo;
                        try {
                            jo = new JSONObject(defaultValue);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result.confirm();
                            return true;
                        }

                        String action = null;
                        try {
                            action = jo.getString("action");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result.confirm();
                            return true;
                        }

                        // data is optional. Without it, tracking does nothing and the prompt is
                        // still confirmed.
                        JSONObject data = null;
                        try {
                            data = jo.getJSONObject("data");
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        // Only tracking is handled, and any other action is ignored. Example:
                        // {"action":"tracking","data":{"tracking_id":"T9"}} opens the tracking
                        // address with T9 placed in its path.
                        switch (action)
                        {
                            case "tracking":
                            {
                                if (data!=null)
                                {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://tracking.example/shipping/package/track/trackcode/" + data.getString("tracking_id") + "/api/1")));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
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
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Returning true blocks every link or redirect inside the page, so the WebView
                    // stays on the template.
                    return true;
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Any certificate error cancels that load instead of letting it continue.
                    handler.cancel();
                }
            });

            // A null template leaves the WebView empty. The asset base URL lets the template's
            // relative references resolve to other bundled assets.
            String tpl = S22Helper.ReadAssetContent("file:///android_asset/orderdetails.html", this);
            if (tpl!=null)
            {
                webView.loadDataWithBaseURL("file:///android_asset/",tpl,"text/html","UTF-8", null);
            }

            mWebView = webView;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate closes this screen.
        if (id == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
