/*
 * Shows the signed-in customer's shopping cart in a WebView page bundled in assets and acts on
 * requests the page sends back through a JavaScript prompt bridge. onCreateView reads the cart
 * rows for the customer's email, keeps their serialized form in mLast and loads shoppingcart.html.
 * When loading completes, the chrome client pushes the rows, subtotal and free-shipping config
 * into the page. Prompts from the page either open selectedRow's dialog (show, move to wish list,
 * remove) or start shipping checkout. reloadContent reloads the page only when the cart's
 * serialized rows differ from mLast.
 */
package com.brimemex.singer22;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class S22ShoppingCartFragment extends Fragment {
    private View mRootView;
    private WebView mWebView;

    private static final String TAG = "S22ShoppingCartFragment";
    private static final String BRIDGE_KEY = "BridgeS22ShoppingCartFragment";
    /**
     * Cart rows in the same order as the page's rows, so an index sent by the page picks the
     * matching entry here; selectedRow removes entries to keep that match after a row is dropped.
     */
    private List<JSONObject> mItems;
    private JSONObject mAppConfig;
    /**
     * Serialized form of mItems at the last load, compared by reloadContent to decide whether the
     * page must be reloaded.
     */
    private String mLast;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Read here and again in reloadContent; only its freeshipping array is passed on to the
        // page.
        mAppConfig = S22API.AppConfig();


        mItems = S22Application.getShoppigCart().getList(S22Application.getCustomer().getEmail());
        mLast = S22Helper.List2JSONArray(mItems).toString();



        View v = inflater.inflate(R.layout.fragment_s22shoppingcart, container, false);
        if (v != null) {
            mRootView = v;
        }

        WebView w = (WebView) mRootView.findViewById(R.id.webView);
        if(w != null) {
            // Alpha just below 1 marks a load whose data has not been pushed yet;
            // onProgressChanged sets it to 1 after pushing, so the push runs once per load, and
            // reloadContent sets 0.99 again before reloading.
            w.setAlpha(0.99f);
            w.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            w.getSettings().setJavaScriptEnabled(true);

            w.loadUrl("file:///android_asset/shoppingcart.html");


            w.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {

                    if ((view.getAlpha() != 1.0f) && (newProgress == 100)) {
                        view.setAlpha(1.0f);

                        // Payload for the page: bridge_key carries the same key onJsPrompt expects
                        // as prompt text, items the cart rows, subtotal from the cart,
                        // freeshipping from the app config.
                        JSONObject jo = new JSONObject();
                        try {
                            jo.put("bridge_key", BRIDGE_KEY);
                            jo.put("items", S22Helper.List2JSONArray(mItems));
                            jo.put("subtotal", S22Application.getShoppigCart().getSubTotal(S22Application.getCustomer().getEmail()));
                            jo.put("freeshipping", mAppConfig.getJSONArray("freeshipping"));

                        } catch (JSONException ex) {
                            // If a put fails, for example when the config has no freeshipping
                            // array, jo keeps the keys put before it (bridge_key, items, subtotal)
                            // and is still sent.
                            ex.printStackTrace();
                        }

                        // BridgeData runs before BridgeRefresh so the page holds the new data when
                        // it redraws; the panel is hidden only after both are queued, and that
                        // INVISIBLE state is what reloadContent waits for.
                        view.loadUrl("javascript:BridgeData(" + jo.toString() + ")");
                        view.loadUrl("javascript:BridgeRefresh()");


                        mRootView.findViewById(R.id.loadingPanel).setVisibility(View.INVISIBLE);
                    }
                }
                // The page calls prompt with BRIDGE_KEY as its message text (named title here) and
                // a JSON string as the default value (named message), e.g.
                // {"action":"select_row","data":{"index":2}}. Any other prompt returns false and
                // gets the WebView's default handling.
                @Override
                public boolean onJsPrompt(WebView view, String url, String title,
                                          String message, JsPromptResult result) {
                    boolean isOk = false;

                    if (title.equals(BRIDGE_KEY)) {
                        JSONObject msg = null;
                        try {
                            msg = new JSONObject(message);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            // result.confirm() answers the page's pending prompt and returning
                            // true marks it handled, so no dialog appears; unparsable JSON is
                            // answered with no action taken.
                            result.confirm();
                            return true;
                        }

                        String action = "";
                        try {
                            action = msg.getString("action");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            result.confirm();
                            return true;
                        }

                        // data is optional: btn_checkout needs none, and when data is missing it
                        // stays null, so select_row then does nothing.
                        JSONObject data = null;
                        try {
                            data = msg.getJSONObject("data");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                        // An unknown action matches no case but is still confirmed below.
                        switch (action) {
                            case "select_row":
                                if (data != null) {
                                    try {
                                        // Example: index 2 opens the dialog for mItems.get(2).
                                        selectedRow(data.getInt("index"));
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                break;
                            case "btn_checkout":
                                Intent intent = new Intent(S22Application.getAppContext(), S22CheckoutShippingActivity.class);
                                startActivity(intent);

                                break;
                        }

                        result.confirm();
                        isOk = true;
                    }

                    return isOk;
                }
            });


            mWebView = w;
        }

        return v;
    }

    /**
     * Posts the check to the UI thread of the activity S22Application returns, so callers may be
     * on any thread. The NullPointerException catch covers only the posting step; run() executes
     * later, outside this try.
     */
    public void reloadContent() {
        try {
            S22Application.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Nothing happens while the loading panel is visible, i.e. before the first
                    // data push of a load has finished.
                    if (mRootView.findViewById(R.id.loadingPanel).getVisibility() == View.INVISIBLE) {
                        mItems = S22Application.getShoppigCart().getList(S22Application.getCustomer().getEmail());


                        String thisOne = S22Helper.List2JSONArray(mItems).toString();
                        // Any difference in rows, order or field values changes the string and
                        // triggers a reload; the reload re-arms the alpha marker so
                        // onProgressChanged pushes the fresh mItems and config.
                        if (!mLast.equals(thisOne)) {
                            mLast = thisOne;
                            mAppConfig = S22API.AppConfig();

                            mWebView.setAlpha(0.99f);
                            mWebView.reload();
                        }
                    }
                }
            });
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The index comes from the page; an index outside mItems, or a row lacking product_title,
     * product_id or product_option, throws and is caught at the end, so no dialog opens.
     */
    public void selectedRow(final int index) {
        Activity a = getActivity();

        try {
            final JSONObject jo = mItems.get(index);
            final String pName = jo.getString("product_title");
            final String pId = jo.getString("product_id");
            final String pOption = jo.getString("product_option");

            AlertDialog.Builder ab = new AlertDialog.Builder(a);
            ab.setTitle(pName + "\n");
            ab.setItems(new CharSequence[] {
                            "Show",
                            "Move to Wish List",
                            "Remove"
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // The panel is shown and the WebView made unclickable while
                                    // the product screen is started with the row's title and id,
                                    // then both are restored in the same call.
                                    mRootView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                                    mWebView.setClickable(false);

                                    Intent intent = new Intent(S22Application.getAppContext(), S22ProductActivity.class);
                                    intent.putExtra("title", pName);
                                    intent.putExtra("prodId", pId);
                                    startActivity(intent);

                                    mRootView.findViewById(R.id.loadingPanel).setVisibility(View.INVISIBLE);
                                    mWebView.setClickable(true);

                                    break;
                                case 1:
                                    // Copies the row into this customer's wish list, then removes
                                    // it from the cart by product_option.
                                    JSONObject wishListItem = S22Product.CreateWishListItem(jo);
                                    S22Application.getWishList().addItem(wishListItem, S22Application.getCustomer().getEmail());

                                    S22Application.getShoppigCart().removeItem(pOption, S22Application.getCustomer().getEmail());
                                    // Read after the removal so the page shows the reduced total.
                                    float subtotalAfterMove = S22Application.getShoppigCart().getSubTotal(S22Application.getCustomer().getEmail());

                                    // The page row and mItems are removed by the same index to
                                    // stay aligned; e.g. with three rows, removing index 1 shifts
                                    // the old index 2 to 1 on both sides.
                                    mWebView.loadUrl("javascript:BridgeRemoveRow("+index+")");
                                    mWebView.loadUrl("javascript:BridgeShowTotal("+subtotalAfterMove+")");

                                    mItems.remove(index);
                                    break;
                                case 2:
                                    S22Application.getShoppigCart().removeItem(pOption, S22Application.getCustomer().getEmail());
                                    float subtotalAfterRemove = S22Application.getShoppigCart().getSubTotal(S22Application.getCustomer().getEmail());

                                    mWebView.loadUrl("javascript:BridgeRemoveRow("+index+")");
                                    mWebView.loadUrl("javascript:BridgeShowTotal("+subtotalAfterRemove+")");

                                    mItems.remove(index);
                                    break;
                            }

                            dialog.dismiss();
                        }
                    }
            );
            // Cancel has no listener; the dialog just closes.
            ab.setNegativeButton("Cancel", null);
            ab.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
