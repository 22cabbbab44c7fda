/*
 * Shows the signed-in customer's wish list in a WebView page bundled in assets and acts on row
 * selections the page sends back through a JavaScript prompt bridge. onCreateView reads the
 * wish-list rows for the customer's email, keeps their serialized form in mLast and loads
 * wishlist.html. When loading completes, the chrome client pushes the rows and free-shipping
 * config into the page. A select_row prompt opens selectedRow's dialog, which can show the
 * product, move the row to the shopping cart or remove it. reloadContent reloads the page only
 * when the serialized rows differ from mLast.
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

public class S22WishListFragment extends Fragment {
    private View mRootView;
    private WebView mWebView;

    private static final String TAG = "S22WishListFragment";
    private static final String BRIDGE_KEY = "BridgeS22WishListFragment";
    /**
     * Wish-list rows in the page's row order, so an index sent by the page picks the matching
     * entry; selectedRow removes entries to keep that match after a row is dropped.
     */
    private List<JSONObject> mItems;
    private JSONObject mAppConfig;
    /**
     * Serialized mItems at the last load, compared by reloadContent.
     */
    private String mLast;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mAppConfig = S22API.AppConfig();


        mItems = S22Application.getWishList().getList(S22Application.getCustomer().getEmail());
        mLast = S22Helper.List2JSONArray(mItems).toString();



        View v = inflater.inflate(R.layout.fragment_s22wishlist, container, false);
        if (v != null) {
            mRootView = v;
        }

        WebView w = (WebView) mRootView.findViewById(R.id.webView);
        if(w != null) {
            // Alpha just below 1 marks a load whose data is not yet pushed; onProgressChanged sets
            // 1 after pushing, so the push runs once per load, and reloadContent re-arms it.
            w.setAlpha(0.99f);
            w.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            w.getSettings().setJavaScriptEnabled(true);

            w.loadUrl("file:///android_asset/wishlist.html");


            w.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {

                    if ((view.getAlpha() != 1.0f) && (newProgress == 100)) {
                        view.setAlpha(1.0f);

                        // Unlike the cart page, no subtotal is sent. If a put fails, e.g. the
                        // config lacks freeshipping, jo is still sent with bridge_key and items.
                        JSONObject jo = new JSONObject();
                        try {
                            jo.put("bridge_key", BRIDGE_KEY);
                            jo.put("items", S22Helper.List2JSONArray(mItems));
                            jo.put("freeshipping", mAppConfig.getJSONArray("freeshipping"));

                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                        // Data is set before the page redraws; hiding the panel afterwards is what
                        // lets reloadContent act.
                        view.loadUrl("javascript:BridgeData(" + jo.toString() + ")");
                        view.loadUrl("javascript:BridgeRefresh()");


                        mRootView.findViewById(R.id.loadingPanel).setVisibility(View.INVISIBLE);
                    }
                }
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
                            result.confirm();
                            return true;
                        }

                        String action = "";
                        JSONObject data = null;

                        // Both reads share one try: if data is missing, action is already set and
                        // still dispatched with data null; if action is missing, it stays "" and
                        // matches no case. The prompt is confirmed either way.
                        try {
                            action = msg.getString("action");
                            data = msg.getJSONObject("data");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }


                        switch (action) {
                            case "select_row":
                                if (data != null) {
                                    try {
                                        selectedRow(data.getInt("index"));
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                }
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
     * Posts the check to the UI thread; the NullPointerException catch covers only the posting,
     * not run(). Nothing happens while the panel is visible; a changed serialized list refreshes
     * config and reloads the page, which pushes the new rows.
     */
    public void reloadContent() {
        try {
            S22Application.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (mRootView.findViewById(R.id.loadingPanel).getVisibility() == View.INVISIBLE) {
                        mItems = S22Application.getWishList().getList(S22Application.getCustomer().getEmail());


                        String thisOne = S22Helper.List2JSONArray(mItems).toString();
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
     * An index outside mItems or a row lacking product_title, product_id or product_option throws
     * and is caught at the end, so no dialog opens.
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
                            "Move to Shoppig Cart",
                            "Remove"
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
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
                                    // Converts the row into a cart item and adds it for this
                                    // customer before soft-deleting it from the wish list by
                                    // product_option; no total is sent to this page.
                                    JSONObject cartItem = S22Product.CreateShoppingCartItem(jo);
                                    S22Application.getShoppigCart().addItem(cartItem, S22Application.getCustomer().getEmail());

                                    S22Application.getWishList().removeItem(pOption, S22Application.getCustomer().getEmail());
                                    // The page row and mItems are removed by the same index to
                                    // stay aligned; e.g. removing index 0 of two rows leaves the
                                    // old index 1 at 0 on both sides.
                                    mWebView.loadUrl("javascript:BridgeRemoveRow("+index+")");

                                    mItems.remove(index);

                                    break;
                                case 2:
                                    S22Application.getWishList().removeItem(pOption, S22Application.getCustomer().getEmail());
                                    mWebView.loadUrl("javascript:BridgeRemoveRow("+index+")");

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
