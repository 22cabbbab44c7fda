/*
 * Shows the shop home page in a web view and turns taps on its links into native product screens.
 * onCreateView sets up the web view and asks S22API.LoadHomeData for home data. When the data
 * arrives, its slides, celebrities and bottom banners arrays become link-and-image markup that
 * replaces three placeholder comments in the bundled home.html asset, which is then loaded. Taps
 * go through shouldOverrideUrlLoading: three fixed page paths open a product list with set extras,
 * and any other URL goes to S22API.DetectContentTypeWithLinkUrl, whose answer picks a list or a
 * single-product screen. The same routing runs once at creation for the path of MainActivity's
 * intentfilterData, when it is set.
 */
package com.brimemex.singer22;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shop home page shown in a web view; links are routed to the native product screens.
 */
public class S22ShopFragment extends Fragment {

    private final static String TAG = "S22ShopFragment";
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    private String mContentHtml;
    /**
     * Both views are assigned in onCreateView; reloadContent, onConfigurationChanged and all the
     * callbacks dereference them, so they assume the view has been created.
     */
    private WebView mWebView;
    private View mRootView;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static S22ShopFragment newInstance(int sectionNumber) {
        // The section number travels in the arguments bundle so the framework can restore it when
        // it recreates the fragment.
        S22ShopFragment fragment = new S22ShopFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public S22ShopFragment() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Either orientation reloads the current page; any other orientation value leaves it as
        // is.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            mWebView.reload();
        }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            mWebView.reload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_s22shop, container, false);
        mWebView = (WebView)mRootView.findViewById(R.id.webView);
        // The web view stays slightly transparent until the first load reaches 100%, which the
        // chrome client below uses as its signal.
        mWebView.setAlpha(0.85f);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The alpha check makes this run once: after the first full load the view is
                // opaque, so later loads reaching 100% no longer touch the loading panel here.
                if(view.getAlpha() != 1 && newProgress == 100){
                    view.setAlpha(1);
                    mRootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                }
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load instead of proceeding.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Uri.getPath returns null for an opaque URI such as a mailto: link; path then
                // falls back to empty, none of the path checks match, and the URL goes to
                // content-type detection.
                final String path = (Uri.parse(url).getPath() != null) ? Uri.parse(url).getPath() : "";
                // This test uses the whole URL, not just the path, so a host match wins over every
                // path branch and opens a fixed external address with ACTION_VIEW.
                if(url.indexOf("vip.storefront.example") != -1) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vip.storefront.example/")));
                }else if(path.contains("/whatsnew.html")){
                    Intent intent = new Intent(S22Application.getAppContext(), S22ProductsActivity.class);
                    intent.putExtra("title",   "WHAT'S NEW");
                    // The categories extra is a JSON array string holding one object with an id
                    // and a name.
                    intent.putExtra("categories",   "[{\"id\":\"whatsnew\",\"name\":\"WHAT'S NEW\"}]");
                    intent.putExtra("aurl", path);
                    intent.putExtra("desc", "New from Frame Denim, IRO, Citizens Of Humanity, Ramy Brook");
                    startActivity(intent);

                }else if(path.contains("/celebritypicks.html")){

                    Intent intent = new Intent(S22Application.getAppContext(), S22ProductsActivity.class);
                    intent.putExtra("title",   "CELEBRITY PICKS");
                    intent.putExtra("categories",   "[{\"id\":\"celebritypicks\",\"name\":\"CELEBRITY PICKS\"}]");
                    intent.putExtra("aurl", path);
                    intent.putExtra("desc", "Celebrity Picks Exclusive Collection");
                    startActivity(intent);
                }else if(path.contains("/sale.html")){

                    Intent intent = new Intent(S22Application.getAppContext(), S22ProductsActivity.class);
                    intent.putExtra("title", "SALE");
                    intent.putExtra("categories",   "[{\"id\":\"acrobat\",\"name\":\"SALE\"}]");
                    intent.putExtra("aurl", path);
                    intent.putExtra("desc", "The latest in fashion and huge savings up to 85% off original retail");
                    startActivity(intent);
                }else {

                    // Any other link needs a server lookup; onStart shows the loading panel and
                    // makes the web view non-clickable, and onEnd undoes both.
                    S22API.DetectContentTypeWithLinkUrl(url, new S22API.APIHendler() {
                        @Override
                        public void onStart() {
                            mRootView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                            mWebView.setClickable(false);
                        }

                        @Override
                        public void onEnd() {
                            mRootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                            mWebView.setClickable(true);
                        }

                        @Override
                        public void onComplete(String type, String id, String name) {
                            // Only the category and product types open a screen; any other type
                            // leaves the user on the home page. JSONObject.quote escapes id and
                            // name, so a name such as He said "hi" becomes "He said \"hi\"" and
                            // the categories JSON stays valid.
                            if (type.equals("category")) {
                                Intent intent = new Intent(S22Application.getAppContext(), S22ProductsActivity.class);
                                intent.putExtra("title",   name);
                                intent.putExtra("categories",   "[{\"id\":" + JSONObject.quote(id) + ",\"name\":" + JSONObject.quote(name) + "}]");
                                // aurl carries only the path of the tapped URL, not the full URL.
                                intent.putExtra("aurl", path);
                                intent.putExtra("desc", "");
                                startActivity(intent);
                            }else if(type.equals("product")){
                                Intent intent = new Intent(S22Application.getAppContext(), S22ProductActivity.class);
                                intent.putExtra("title",   name);
                                intent.putExtra("prodId", id);
                                intent.putExtra("aurl", path);
                                intent.putExtra("desc", "");
                                startActivity(intent);
                            }
                        }
                    });
                }

                // Returning true for every URL means the web view itself never navigates away from
                // the home page; all navigation comes from the branches above.
                return true;
            }
        });

        // Home data is requested each time the view is created, and the placeholders are filled
        // from a fresh read of the template.
        S22API.LoadHomeData(S22Data.ShopSex(), new S22API.APIHendler() {
            @Override
            public void onStart() {
                mRootView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                mWebView.setClickable(false);
            }
            @Override
            public void onEnd() {
                mRootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                mWebView.setClickable(true);
            }
            @Override
            public void onComplete(JSONObject jo) {

                // If the asset cannot be read, nothing is loaded and the page keeps its previous
                // content.
                String str = S22Helper.ReadAssetContent("file:///android_asset/home.html", getActivity());

                if (str != null) {

                    // Each section starts empty, so a JSON error leaves the placeholders of the
                    // sections not yet built replaced with nothing.
                    String slides = "";
                    String celebs = "";
                    String banners = "";

                    try{
                        // All three arrays are fetched before any loop runs, so if bottom_banners
                        // is missing, getJSONArray throws at once and all three placeholders
                        // become empty.
                        JSONArray slideItems = jo.getJSONArray("slides");
                        JSONArray celebItems = jo.getJSONArray("celebrities");
                        JSONArray bannerItems = jo.getJSONArray("bottom_banners");

                        for (int i = 0; i < slideItems.length(); i++) {
                            JSONObject object = slideItems.getJSONObject(i);
                            // Link and image URLs are HTML-escaped so a quote or ampersand stays
                            // inside the attribute; for example a?x=1&y=2 becomes a?x=1&amp;y=2.
                            slides += "<a class=\"item\" href=\"" + TextUtils.htmlEncode(object.getString("slide_link")) + "\"><img src=\"" + TextUtils.htmlEncode(object.getString("slide_image")) + "\"/></a>";
                        }

                        for (int i = 0; i < celebItems.length(); i++) {
                            JSONObject object = celebItems.getJSONObject(i);
                            // The celebrity link gets .html appended, so once resolved against the
                            // asset base URL it is routed by path matching; a link value of
                            // celebritypicks would open the CELEBRITY PICKS list.
                            celebs += "<a class=\"item\" href=\"" + TextUtils.htmlEncode(object.getString("celeb_link")) + ".html\"><img src=\"" + TextUtils.htmlEncode(object.getString("celeb_image")) + "\"/></a>";
                        }

                        for (int i = 0; i < bannerItems.length(); i++) {
                            JSONObject object = bannerItems.getJSONObject(i);
                            banners += "<a class=\"item\" href=\"" + TextUtils.htmlEncode(object.getString("banner_link")) + "\"><img src=\"" + TextUtils.htmlEncode(object.getString("banner_image")) + "\"/></a>";
                        }

                    }catch (JSONException ex){
                        ex.printStackTrace();
                    }

                    // String.replace swaps every occurrence of a placeholder, not just the first.
                    str = str.replace("<!--SLIDES-->", slides);
                    str = str.replace("<!--CELEBS-->", celebs);
                    str = str.replace("<!--BANNERS-->", banners);

                    Log.i(TAG, slides);
                    Log.i(TAG, celebs);
                    Log.i(TAG, banners);

                    // The base URL makes the template's relative links and image sources resolve
                    // against the bundled assets.
                    mWebView.loadDataWithBaseURL("file:///android_asset/", str, "text/html", "UTF-8", null);

                }

            }
        });

        // Assumes the host activity is a MainActivity; a non-null intentfilterData is routed like
        // a tap, so the matching screen opens on top of the home page.
        MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity.intentfilterData != null){

            // Only the path is used, so the external-host branch of the tap handler has no
            // counterpart here, and the detection call receives the path instead of a full URL.
            final String pagePath = mainActivity.intentfilterData.getPath();

                if (pagePath.contains("/whatsnew.html")) {

                    Intent intent = new Intent(S22Application.getAppContext(), S22ProductsActivity.class);
                    intent.putExtra("title", "WHAT'S NEW");
                    intent.putExtra("categories", "[{\"id\":\"whatsnew\",\"name\":\"WHAT'S NEW\"}]");
                    intent.putExtra("aurl", pagePath);
                    intent.putExtra("desc", "New from Frame Denim, IRO, Citizens Of Humanity, Ramy Brook");
                    startActivity(intent);

                } else if (pagePath.contains("/celebritypicks.html")) {

                    Intent intent = new Intent(S22Application.getAppContext(), S22ProductsActivity.class);
                    intent.putExtra("title", "CELEBRITY PICKS");
                    intent.putExtra("categories", "[{\"id\":\"celebritypicks\",\"name\":\"CELEBRITY PICKS\"}]");
                    intent.putExtra("aurl", pagePath);
                    intent.putExtra("desc", "Celebrity Picks Exclusive Collection");
                    startActivity(intent);
                } else if (pagePath.contains("/sale.html")) {

                    Intent intent = new Intent(S22Application.getAppContext(), S22ProductsActivity.class);
                    intent.putExtra("title", "SALE");
                    intent.putExtra("categories", "[{\"id\":\"acrobat\",\"name\":\"SALE\"}]");
                    intent.putExtra("aurl", pagePath);
                    intent.putExtra("desc", "The latest in fashion and huge savings up to 85% off original retail");
                    startActivity(intent);
                } else {

                    S22API.DetectContentTypeWithLinkUrl(pagePath, new S22API.APIHendler() {
                        @Override
                        public void onStart() {
                            mRootView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                            mWebView.setClickable(false);
                        }

                        @Override
                        public void onEnd() {
                            mRootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                            mWebView.setClickable(true);
                        }

                        @Override
                        public void onComplete(String type, String id, String name) {
                            if (type.equals("category")) {
                                Intent intent = new Intent(S22Application.getAppContext(), S22ProductsActivity.class);
                                intent.putExtra("title", name);
                                intent.putExtra("categories", "[{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}]");
                                intent.putExtra("aurl", pagePath);
                                intent.putExtra("desc", "");
                                startActivity(intent);
                            } else if (type.equals("product")) {
                                Intent intent = new Intent(S22Application.getAppContext(), S22ProductActivity.class);
                                intent.putExtra("title", name);
                                intent.putExtra("prodId", id);
                                intent.putExtra("aurl", pagePath);
                                intent.putExtra("desc", "");
                                startActivity(intent);
                            }
                        }
                    });
                }
        }

        return mRootView;
    }

    /**
     * Reloads whatever page the web view currently shows.
     */
    public void reloadContent(){
        mWebView.reload();
    }
}
