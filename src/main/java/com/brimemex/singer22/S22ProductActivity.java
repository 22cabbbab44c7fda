/*
 * Shows one product inside a WebView that runs the bundled product.html and talks to it both ways.
 * Once the page first finishes loading, the activity passes it a bridge key, fetches the product
 * through S22API, and pushes the parsed product into the page with BridgeProduct. The page answers
 * through JavaScript prompts titled with that key. These ask to add the chosen option to the bag
 * or wish list, or to open the size chart. Additions go to the shared cart or wish list under the
 * customer's email.
 */
package com.brimemex.singer22;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product, loaded by the "prodId" extra into product.html: pictures, prices, colour and size,
 * quantity; the chosen option goes to the shopping bag or the wish list of the current customer.
 */
public class S22ProductActivity extends ActionBarActivity {
    private static final String TAG = "S22ProductActivity";
    private static final String BRIDGE_KEY = "BridgeS22ProductActivity";
    private WebView mWebView;
    private ActionBar mActionBar;
    private String mTitle, mProdId;
    /**
     * Null until the server's answer parses into a product; addItem and layoutProduct read it.
     */
    private S22Product mProduct;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s22product);

        // Callers also send "desc" and "aurl"; the product's own data comes from the server.
        Bundle bundle = getIntent().getExtras();
        mTitle = bundle.getString("title");
        mProdId = bundle.getString("prodId");

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0f0")));
        mActionBar.setTitle(Html.fromHtml("<small><font color=#006655>" + mTitle + "</font></small>"));

        mWebView = (WebView) findViewById(R.id.webView);
        // Alpha 0.99 until the page has loaded once: then the bridge key is sent and the product
        // is loaded, only once.
        mWebView.setAlpha(0.99F);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The page has no links to follow: it stays loaded.
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The alpha check makes this branch run once: a later load reaching 100 finds
                // alpha already at 1.0.
                if (view.getAlpha() != 1.0F && newProgress == 100) {
                    view.setAlpha(1.0F);
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("bridge_key", BRIDGE_KEY);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // The page gets {"bridge_key":"BridgeS22ProductActivity"}, the same title
                    // onJsPrompt matches on.
                    view.loadUrl("javascript:BridgeData(" + jo.toString() + ")");

                    loadProductContent();

                    findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                }
            }

            // Messages from the page arrive as prompts titled with the bridge key
            @Override
            public boolean onJsPrompt(WebView view, String url, String title, String message, JsPromptResult result) {
                // Prompts with any other title go back to the WebView's own handling.
                if (!title.equals(BRIDGE_KEY)) {
                    return false;
                }
                JSONObject msg;
                String action;
                try {
                    msg = new JSONObject(message);
                    action = msg.getString("action");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    // Confirming even on bad JSON ends the page's pending prompt call.
                    result.confirm();
                    return true;
                }
                // Example: {"action":"addtobag","data":{"proc_id":"12","qty":2}} adds two of
                // option 12 to the bag; unknown actions are confirmed and ignored.
                JSONObject data = msg.optJSONObject("data");
                switch (action) {
                    case "addtobag":
                        addItem(true, data);
                        break;
                    case "addtowishlist":
                        addItem(false, data);
                        break;
                    case "sizechart":
                        // The size chart opens as a separate activity, and this one stays beneath
                        // it.
                        startActivity(new Intent(S22Application.getAppContext(), S22SizechartActivity.class));
                        break;
                    default:
                        break;
                }
                result.confirm();
                return true;
            }
        });
        // Loading starts here; the chrome client's first 100% progress then drives the bridge and
        // the product request.
        mWebView.loadUrl("file:///android_asset/product.html");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadProductContent() {
        S22API.LoadProductContent(mProdId, new S22API.APIHendler() {
            @Override
            public void onStart() {
                // The loading panel covers the page and clicks are off while the request runs;
                // onEnd undoes both.
                findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                mWebView.setClickable(false);
            }

            @Override
            public void onEnd() {
                findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                mWebView.setClickable(true);
                // mProduct stays null when no answer arrived or S22Product.newInstance rejected
                // it, which is what the toast reports.
                if (mProduct == null) {
                    Toast.makeText(S22ProductActivity.this, "The product could not be loaded.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onComplete(JSONObject result) {
                mProduct = S22Product.newInstance(result);
                if (mProduct != null) {
                    layoutProduct();
                }
            }
        });
    }

    /**
     * Sends the product to the page: BridgeProduct({id, brand, name, description, price,
     * oldprice, soldout, images: [{title, url}], options: [{proc_id, color, size, price}]}).
     */
    private void layoutProduct() {
        // A JSONException stops filling at the failing field, yet the partly filled object is
        // still sent to the page.
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", mProduct.prodId);
            jo.put("brand", mProduct.brandName);
            jo.put("name", mProduct.prodName);
            jo.put("description", mProduct.description);
            jo.put("price", mProduct.getPriceNowString());
            jo.put("oldprice", mProduct.getPriceOldString());
            jo.put("soldout", mProduct.isSoldout);

            JSONArray images = new JSONArray();
            for (S22ImageItem img : mProduct.prodImages) {
                images.put(new JSONObject().put("title", img.title).put("url", img.url));
            }
            jo.put("images", images);

            JSONArray options = new JSONArray();
            // One entry per variation, with colour and size looked up by its proc_id and the price
            // taken for that colour, so options of the same colour show the same price.
            for (int i = 0; i < mProduct.prodVariations.length(); i++) {
                String procId = mProduct.prodVariations.getJSONObject(i).getString("proc_id");
                String color = mProduct.getColorWithOption(procId);
                options.put(new JSONObject()
                        .put("proc_id", procId)
                        .put("color", color)
                        .put("size", mProduct.getSizeWithOption(procId))
                        .put("price", mProduct.getPriceNowString(color)));
            }
            jo.put("options", options);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        mWebView.loadUrl("javascript:BridgeProduct(" + jo.toString() + ")");
    }

    /**
     * data: {proc_id, qty}. An option the product doesn't have is refused.
     */
    private void addItem(boolean toBag, JSONObject data) {
        String procId = data.optString("proc_id");
        // optInt falls back to 1 when qty is missing or not a number.
        int qty = data.optInt("qty", 1);
        String color = mProduct.getColorWithOption(procId);
        if (color.length() == 0) {
            Toast.makeText(this, "Please choose a color and a size.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: colour "Red" and size "M" give "Red, M" in the toast.
        String option = color + ", " + mProduct.getSizeWithOption(procId);
        String email = S22Application.getCustomer().getEmail();
        if (toBag) {
            // The item is added and then update is called, both with the customer's email, for the
            // cart and the wish list alike.
            S22Application.getShoppigCart().addItem(mProduct.shoppingBagItem(procId, qty), email);
            S22Application.getShoppigCart().update(email);
            Toast.makeText(this, "Added to Shopping Bag: " + option, Toast.LENGTH_SHORT).show();
        } else {
            S22Application.getWishList().addItem(mProduct.wishListItem(procId, qty), email);
            S22Application.getWishList().update(email);
            Toast.makeText(this, "Added to Wish List: " + option, Toast.LENGTH_SHORT).show();
        }
    }
}
