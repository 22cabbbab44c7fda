/*
 * Shows a product grid by loading a bundled HTML page into a WebView, pushing item markup into it
 * through JavaScript calls, and taking the page's replies as JavaScript prompts. When the page
 * finishes loading, the intent extras are parsed into category id lists, the title and menu are
 * adjusted, and products are fetched through S22API. Items are then appended in pages: the first
 * on load, and each later one when the page asks for the next. The filter and sub-category dialogs
 * never change this screen; a choice made in either starts a new instance of the same activity
 * with filter or categories extras. App indexing of the screen starts in onStart and ends in
 * onStop, around the client connection built in onCreate.
 */
package com.brimemex.singer22;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class S22ProductsActivity extends ActionBarActivity {
    private static final String TAG = "S22ProductsActivity";
    /**
     * Sent to the page in BridgeData and expected back as the prompt title, so only prompts
     * carrying it are handled as bridge messages.
     */
    private static final String BRIDGE_KEY = "BridgeS22ProductsActivity";
    /**
     * Markup for one grid cell. layoutAddItems replaces the empty style attribute and the comment
     * placeholders, and adds hidden or alignment classes by matching the quoted class names.
     */
    private static final String ITEM_TPL = "<a class=\"item\" style=\"\" onclick='SelectItem(<!--obj-->)' href=\"javascript:void(0)\"><img class=\"pic\" src=\"<!--pic-->\"/><div class=\"brand\"><!--brand--></div><div class=\"name\"><!--name--></div><div class=\"prices\"><div class=\"oldprice\"><!--oldprice--></div><div class=\"price\"><!--price--></div><div class=\"discount hidden\"><span class=\"ac\">After code:</span><strong><!--discount--></strong></div></div><div class=\"celeb\"><!--celeb--></div><div class=\"favorite\"><!--favorite--></div></a>";
    private WebView mWebView;
    private ActionBar mActionBar;
    /**
     * Number of products in mList once loaded; compared with mAddedItems to decide when paging
     * stops and what the subtitle shows.
     */
    private Integer mResults = 0;
    private List<JSONObject> mList;
    /**
     * Cleared once every loaded product has been appended; after that, next-page requests only
     * refresh the subtitle.
     */
    private Boolean isAddNext = true;
    /**
     * True when the title built from the categories is "by celebrity"; only then are celebrity
     * names shown on items.
     */
    private Boolean isOneCeleb = false;
    /**
     * Cleared for filtered results and for celebrity, gift or top100 categories; decides whether
     * the filter menu item is kept.
     */
    private Boolean filterEnabled = true;
    /**
     * mSections counts pages appended so far, mItemsSection is the current page size, and
     * mAddedItems is the mList index of the next product to render. Width and height are the CSS
     * pixel size of each cell.
     */
    private Integer mSections = 0, mItemsSection = 0, mAddedItems = 0, mItemWidth = 200, mItemHeight = 350;
    /**
     * mTopCatIds holds every category id from the categories extra, split into designer ids
     * (mCatIds) and other ids (mSubCatIds). All three stay null when the extra is absent,
     * unparsable or empty.
     */
    private List<String> mCatIds, mSubCatIds, mTopCatIds;
    private String mTitle, mDescription, mSearch;
    private Uri mUrl;
    private List<JSONObject> mTopCategories, mSubCategories;
    /**
     * Query string from the filter extra; when set, products are loaded by it instead of by
     * category ids.
     */
    private String mFilterParamsQuery;
    private Menu mOptionsMenu;

    private GoogleApiClient mClient;

    /**
     * Builds the indexing action from the current title, description and URL, so the calls in
     * onStart and onStop use whatever values these fields hold at that moment.
     */
    public Action getAction() {
        Thing object = new Thing.Builder()
                .setName(mTitle)
                .setDescription(mDescription)
                .setUrl(mUrl)
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The client is connected before the indexing call; in onStop the end call likewise comes
        // before disconnecting.
        mClient.connect();
        AppIndex.AppIndexApi.start(mClient, getAction());
    }

    @Override
    public void onStop() {
        AppIndex.AppIndexApi.end(mClient, getAction());
        mClient.disconnect();
        super.onStop();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s22products);

        mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        // Title, description and URL path come from the launching intent here; the remaining
        // extras are read later in bildLayout.
        Bundle bundle = getIntent().getExtras();
        mDescription = bundle.getString("desc");
        mTitle = bundle.getString("title");
        String aurl = bundle.getString("aurl");
        if (aurl != null) {
            // mUrl stays null when no aurl extra is given; both dialogs pass its path on to the
            // screens they start.
            mUrl = Uri.parse("https://www.singer22.com" + aurl);
        }
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0f0")));
        mActionBar.setTitle(Html.fromHtml("<small><font color=#006655>" + mTitle + "</font></small>"));

        // The first page holds 12 items on tablets and 10 on phones; layoutAddItems raises later
        // pages to 24 and 20.
        mItemsSection = S22Application.isTablet() ? 12 : 10;
        if (!S22Application.isTablet()) {
            // On phones two cells fit side by side. For a 720-pixel display the width is 720 * 0.5
            // - 10 = 350 and the height is 350 * 1.5 + 70 = 595. Tablets keep the 200 by 350
            // defaults.
            mItemWidth = (int) (S22Application.getDisplayWidth() * .5F - 10.0F);
            mItemHeight = (int) (mItemWidth * 1.5F + 70.0F);
        }

        mWebView = (WebView) findViewById(R.id.webView);
        // Set to 0.99 rather than 1 so the first completed load can be told apart, while the view
        // looks almost unchanged.
        mWebView.setAlpha(0.99F);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Setup that needs the page's scripts runs from onProgressChanged, once loading reaches
        // 100.
        mWebView.loadUrl("file:///android_asset/products.html");
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The alpha marks whether the page has already been initialised
                if (view.getAlpha() != 1.0F && newProgress == 100) {
                    view.setAlpha(1.0F);
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("bridge_key", BRIDGE_KEY);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // Tells the page which prompt title to use when it sends messages back;
                    // onJsPrompt checks that title.
                    view.loadUrl("javascript:BridgeData(" + jo.toString() + ")");

                    // Must run before the check below, because bildLayout is what reads the filter
                    // extra into mFilterParamsQuery. It also removes items from mOptionsMenu, so
                    // the options menu must already exist.
                    bildLayout();

                    if (mFilterParamsQuery != null) {
                        loadProductsContentWithFilter();
                    } else {
                        loadProductsContent();
                    }

                    // The load calls show this panel again in their own onStart and hide it in
                    // onEnd while fetching.
                    findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                }
            }

            // Messages from the page arrive as prompts titled with the bridge key
            @Override
            public boolean onJsPrompt(WebView view, String url, String title, String message, JsPromptResult result) {
                boolean isOk = true;
                // Prompts with any other title return false, leaving them to the WebView's default
                // handling.
                if (title.equals(BRIDGE_KEY)) {
                    JSONObject msg = null, data = null;
                    try {
                        msg = new JSONObject(message);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        // A message that cannot be parsed, or that has no action, is confirmed and
                        // dropped so the page's prompt call still returns.
                        result.confirm();
                        return isOk;
                    }
                    String action;
                    try {
                        action = msg.getString("action");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        result.confirm();
                        return isOk;
                    }
                    try {
                        // A missing data object leaves data null. The action still runs, and
                        // selectitem then starts the product screen without extras.
                        data = msg.getJSONObject("data");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    switch (action) {
                        case "nextpage":
                            // The page asks for more items. layoutAddItems appends the next page
                            // or, once all are shown, only updates the subtitle.
                            layoutAddItems();
                            break;
                        case "selectitem":
                            // The panel and the click lock wrap only the synchronous startActivity
                            // call and are undone right after it.
                            findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                            mWebView.setClickable(false);
                            try {
                                Intent intent = new Intent(S22Application.getAppContext(), S22ProductActivity.class);
                                if (data != null) {
                                    intent.putExtra("title", data.getString("prodName"));
                                    intent.putExtra("prodId", data.getString("prodId"));
                                    intent.putExtra("desc", data.getString("prodDesc"));
                                    // The product path is built as "/" + id + ".html", the same
                                    // form this screen receives in its own aurl extra.
                                    intent.putExtra("aurl", "/" + data.getString("prodId") + ".html");
                                }
                                startActivity(intent);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                            mWebView.setClickable(true);
                            break;
                        default:
                            break;
                    }
                    // Confirming lets the page's prompt call return for every bridge message,
                    // including unknown actions.
                    result.confirm();
                } else {
                    isOk = false;
                }
                return isOk;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_s22products, menu);
        // Kept for bildLayout, which removes the categories and filter items once the extras are
        // known.
        mOptionsMenu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation closes this screen rather than starting a parent activity.
            finish();
        } else if (item.getItemId() == R.id.filter_action) {
            showFilterDialog();
        } else if (item.getItemId() == R.id.categories_action) {
            onCreateSubCtegoryDialog().show();
        }
        return super.onOptionsItemSelected(item);
    }

    private void bildLayout() {
        // categories is a JSON array of objects with id and name, search is a query string, filter
        // is a ready-made query string, and modesub marks a screen opened from the sub-category
        // dialog.
        Bundle bundle = getIntent().getExtras();
        String categories = bundle.getString("categories");
        mSearch = bundle.getString("search");
        mFilterParamsQuery = bundle.getString("filter");
        boolean modesub = bundle.getBoolean("modesub");

        // A filter query takes precedence: categories are ignored, and only the filter item is
        // removed from the menu.
        if (mFilterParamsQuery == null) {
            if (categories != null) {
                JSONArray ja = null;
                try {
                    ja = new JSONArray(categories);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                if ((ja != null) && (ja.length() != 0)) {
                    mCatIds = new ArrayList<>();
                    mSubCatIds = new ArrayList<>();
                    mTopCatIds = new ArrayList<>();
                    mTopCategories = S22Helper.JSONArray2List(ja);
                    for (JSONObject jo : mTopCategories) {
                        try {
                            String catId = jo.getString("id");
                            mTopCatIds.add(catId);
                            // Ids starting with celebritypicks or gift, or containing top100
                            // anywhere, turn the filter off for the whole screen.
                            if ((catId.indexOf("celebritypicks") == 0) || (catId.indexOf("gift") == 0) || (catId.contains("top100"))) {
                                filterEnabled = false;
                            }
                            // Designer ids go to mCatIds and the rest to mSubCatIds; the filter
                            // request takes the two lists separately.
                            if (S22API.CategoryIsDesigner(catId, S22Data.ShopSex())) {
                                mCatIds.add(catId);
                            } else {
                                mSubCatIds.add(catId);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Only the last category feeds the sub-category dialog. A screen opened from
                    // that dialog has the chosen sub-category appended last, so it offers that
                    // one's own children.
                    JSONObject lastcat = mTopCategories.get(mTopCategories.size() - 1);
                    Log.i(TAG, lastcat.toString());
                    try {
                        String catId = lastcat.getString("id");
                        // Category data for the last id is preferred, and its sub-category list is
                        // used only when that is null. When both are null, mSubCategories stays
                        // null and the categories item is removed below.
                        JSONArray ct = S22API.CategoryDataWithName(catId, S22Data.ShopSex());
                        JSONArray subcats = S22API.SubCategoryWithName(catId, S22Data.ShopSex());
                        if (ct != null) {
                            mSubCategories = S22Helper.JSONArray2List(ct);
                        } else if (subcats != null) {
                            mSubCategories = S22Helper.JSONArray2List(subcats);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                }
                String title = null;
                String subtitle = null;
                if ((ja != null) && (ja.length() != 0)) {
                    List<JSONObject> cats = S22Helper.JSONArray2List(ja);
                    // The first name, upper-cased, becomes the title; the remaining names are
                    // joined into the subtitle, each followed by a space. For names Dresses and
                    // Maxi the result is "DRESSES Maxi ".
                    for (JSONObject jo : cats) {
                        try {
                            String str = jo.getString("name");
                            if (title == null) {
                                title = str.toUpperCase();
                            } else {
                                if (subtitle == null) {
                                    subtitle = "";
                                }
                                subtitle += str + " ";
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                } else if ((mCatIds != null) || (mSubCatIds != null)) {
                    List<String> arr = new ArrayList<>();
                    arr.addAll(mCatIds);
                    arr.addAll(mSubCatIds);
                    for (String catId : arr) {
                        JSONObject jo = S22API.CategoryWithName(catId, S22Data.ShopSex());
                        try {
                            String str = jo.getString("name");
                            if (title == null) {
                                title = str.toUpperCase();
                            } else {
                                if (subtitle == null) {
                                    subtitle = "";
                                }
                                subtitle += str + "/";
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                if (title != null) {
                    // Compared in lower case, so the upper-cased title "BY CELEBRITY" matches.
                    isOneCeleb = title.toLowerCase().equals("by celebrity");
                    // mTitle is replaced here, so getAction in onStop and the screen started by
                    // the filter dialog use the built title.
                    mTitle = title + " " + (subtitle != null ? subtitle : "");
                    mActionBar.setTitle(Html.fromHtml("<small><font color=#005544>" + mTitle + "</font></small>"));
                }
            }
        } else {
            filterEnabled = false;
        }

        // The categories item is removed on a screen opened from the sub-category dialog, and
        // whenever there are no sub-categories to offer.
        if (modesub || mSubCategories == null || mSubCategories.size() == 0) {
            mOptionsMenu.removeItem(R.id.categories_action);
        }

        if (!filterEnabled) {
            mOptionsMenu.removeItem(R.id.filter_action);
        }

    }

    private void showFilterDialog() {
        // The dialog holds its own WebView, which renders the filter form once S22API returns the
        // available options.
        View prompt = LayoutInflater.from(this).inflate(R.layout.filter_dialog, null);
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setView(prompt);
        // The dialog is shown before its content arrives; the handler's progress panel covers the
        // wait.
        final AlertDialog ad = ab.create();
        ad.show();
        final RelativeLayout progressBar = (RelativeLayout) prompt.findViewById(R.id.loadingPanel);
        final WebView w = (WebView) prompt.findViewById(R.id.webView);
        w.getSettings().setJavaScriptEnabled(true);
        w.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Submitting the form navigates to a URL whose query string carries the chosen
                // options, and that query becomes the filter extra of a new products screen.
                // Returning true keeps the dialog WebView from loading the URL, and the dialog
                // closes whether or not anything was chosen.
                Uri uri = Uri.parse(url);
                String filterParamsQuery = uri.getQuery();
                if (filterParamsQuery != null && filterParamsQuery.length() != 0) {
                    Log.i(TAG, filterParamsQuery);
                    Intent intent = new Intent(S22Application.getAppContext(), S22ProductsActivity.class);
                    intent.putExtra("title", mTitle);
                    intent.putExtra("filter", filterParamsQuery);
                    intent.putExtra("aurl", mUrl.getPath());
                    startActivity(intent);
                }
                ad.dismiss();
                return true;
            }
        });

        S22API.APIHendler hendler = new S22API.APIHendler() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onEnd() {
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onComplete(Integer count, JSONObject jo) {
                // Each form section is filled only when its array is in the response; removing the
                // section's "-hidden" marker from the template reveals it. A missing array throws,
                // which leaves that section hidden.
                String tpl = S22Helper.ReadAssetContent("file:///android_asset/filterdialog.html", S22ProductsActivity.this);
                if (tpl != null) {
                    try {
                        JSONArray cats = jo.getJSONArray("cats");
                        // buildFilterSelectOptions works on a copy of the list it is given.
                        tpl = tpl.replace("<!--CATS-->", buildFilterSelectOptions(cats, mCatIds));
                        tpl = tpl.replace("brand-hidden", "");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    try {
                        JSONArray subcats = jo.getJSONArray("subcats");
                        // Category options preselect the designer ids and sub-category options
                        // preselect the other ids; sizes below start with nothing selected.
                        tpl = tpl.replace("<!--SUBCATS-->", buildFilterSelectOptions(subcats, mSubCatIds));
                        tpl = tpl.replace("category-hidden", "");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    try {
                        JSONArray colors = jo.getJSONArray("colors");
                        tpl = tpl.replace("<!--COLORS-->", buildFilterColorOptions(colors));
                        tpl = tpl.replace("color-hidden", "");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    try {
                        JSONArray sizes = jo.getJSONArray("sizes");
                        tpl = tpl.replace("<!--SIZES-->", buildFilterSelectOptions(sizes, null));
                        tpl = tpl.replace("size-hidden", "");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    String inputHidden = "";
                    if (mSearch != null) {
                        // The search term is carried as a hidden q field, escaped for the
                        // attribute, so the filtered screen keeps the search. Without a search,
                        // the placeholder is left in the page.
                        inputHidden += "<input type=\"hidden\" name=\"q\" value=\"" + TextUtils.htmlEncode(mSearch) + "\"/>";
                        tpl = tpl.replace("<!--INPUTHIDDEN-->", inputHidden);
                    }
                    // Using the asset folder as the base URL lets relative links in the template
                    // resolve to bundled files.
                    w.loadDataWithBaseURL("file:///android_asset/", tpl, "text/html", "UTF-8", null);
                }

            }
        };
        loadFilterContent(hendler);

    }

    private Dialog onCreateSubCtegoryDialog() {
        List<String> arrNames = new ArrayList<>();
        for (JSONObject object : mSubCategories) {
            try {
                arrNames.add(object.getString("name"));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        final CharSequence[] items = arrNames.toArray(new CharSequence[arrNames.size()]);
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The new categories list is the current top categories with the chosen
                // sub-category added last, which is the entry the new screen's bildLayout reads
                // its own sub-categories from.
                List<JSONObject> list = new ArrayList<>(mTopCategories);
                list.add(mSubCategories.get(which));
                JSONArray ja = new JSONArray(list);
                Intent intent = new Intent(S22Application.getAppContext(), S22ProductsActivity.class);
                intent.putExtra("title", items[which]);
                intent.putExtra("categories", ja.toString());
                intent.putExtra("aurl", mUrl.getPath());
                // modesub makes the new screen drop its categories menu item.
                intent.putExtra("modesub", true);
                startActivity(intent);
            }
        });
        return ab.create();
    }

    private void loadFilterContent(S22API.APIHendler hendler) {
        S22API.LoadFilterContent(mCatIds, mSubCatIds, null, null, null, mSearch, S22Data.ShopSex(), false, hendler);
    }


    private void loadProductsContentWithFilter() {
        S22API.LoadProductsContent(mFilterParamsQuery, S22Data.ShopSex(), new S22API.APIHendler() {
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
            public void onComplete(Integer status, JSONArray data) {
                // The list is stored even when the status is 0; in that case only a message is
                // shown and nothing is appended.
                mList = S22Helper.JSONArray2List(data);
                if (status != 0) {
                    // mResults counts the returned list itself, not the number passed to
                    // onComplete.
                    mResults = mList.size();
                    layoutAddItems();
                } else {
                    Toast.makeText(S22ProductsActivity.this, "No products were found.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Loads by all category ids and the search term, with the same panel handling and paging start
     * as the filtered load.
     */
    private void loadProductsContent() {
        S22API.LoadProductsContent(mTopCatIds, mSearch, S22Data.ShopSex(), new S22API.APIHendler() {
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
            public void onComplete(Integer count, JSONArray ja) {
                mList = S22Helper.JSONArray2List(ja);
                if (count != 0) {
                    mResults = mList.size();
                    layoutAddItems();
                } else {
                    Toast.makeText(S22ProductsActivity.this, "No products were found.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void layoutAddItems() {
        // Each call appends the next slice of mList. On a phone with 45 results, the first call
        // renders indexes 0 to 9, the second 10 to 29 and the third 30 to 44; mAddedItems then
        // equals mResults and paging stops.
        if (isAddNext) {
            if (mSections != 0) {
                // Only the first page uses the smaller size set in onCreate.
                mItemsSection = S22Application.isTablet() ? 24 : 20;
            }
            // end is capped at the list size, so the last slice may be short.
            Integer start = mAddedItems, end = ((start + mItemsSection) < mList.size()) ? (start + mItemsSection) : mList.size();
            for (JSONObject item : mList.subList(start, end)) {
                S22Product p = S22Product.newInstance(item);
                // Products that cannot be built get no markup, but are still counted below so
                // mAddedItems stays an index into mList.
                if (p != null) {
                    // The old price appears only for a reduced price with no discount code, and
                    // then the current price is right-aligned beside it. Otherwise the old price
                    // is hidden and the current price is left-aligned.
                    boolean showOldPrice = (p.oldprice > 0.0f) && (p.pricediscount == 0.0f);
                    String oldPrice = showOldPrice ? p.getPriceOldString() : "";
                    String tpl = ITEM_TPL;
                    JSONObject obj = new JSONObject();
                    try {
                        // The short keys id, tl and ds form the argument of the item's SelectItem
                        // call.
                        obj.put("id", p.prodId);
                        obj.put("tl", p.prodName);
                        obj.put("ds", p.description);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    tpl = tpl.replace("style=\"\"", "style=\"width:" + mItemWidth + "px;height:" + mItemHeight + "px;\"");
                    // The JSON is HTML-encoded because it sits inside a single-quoted onclick
                    // attribute.
                    tpl = tpl.replace("<!--obj-->", TextUtils.htmlEncode(obj.toString()));
                    tpl = tpl.replace("<!--pic-->", TextUtils.htmlEncode(p.prodImage.url));
                    if (isOneCeleb && (p.celebrity.length() != 0)) {
                        tpl = tpl.replace("<!--celeb-->", TextUtils.htmlEncode(p.celebrity));
                    } else {
                        // Without a celebrity name to show, the celebrity block is hidden by
                        // adding a class rather than filled.
                        tpl = tpl.replace("\"celeb\"", "\"celeb hidden\"");
                    }
                    tpl = tpl.replace("<!--brand-->", TextUtils.htmlEncode(p.brandName));
                    tpl = tpl.replace("<!--name-->", TextUtils.htmlEncode(p.prodName));
                    if (showOldPrice) {
                        tpl = tpl.replace("<!--oldprice-->", oldPrice).replace("\"price\"", "\"price text-right\"");
                    } else {
                        tpl = tpl.replace("\"oldprice\"", "\"oldprice hidden\"")
                                .replace("\"price\"", "\"price text-left\"");
                    }
                    tpl = tpl.replace("<!--price-->", p.getPriceNowString());
                    // Each item is sent as a one-element JSON array, which quotes and escapes the
                    // markup so it can be embedded in the JavaScript URL.
                    mWebView.loadUrl("javascript:BridgeAppendContent(" + new JSONArray(Arrays.asList(tpl)) + ")");
                }
                mAddedItems++;
            }
            mSections++;
        }
        // Runs even when nothing was appended, so repeated next-page requests keep the subtitle
        // current.
        updatePagination();
        if (mAddedItems >= mResults) {
            isAddNext = false;
        }
    }

    private void updatePagination() {
        // Shows "added of total" while items remain. Once the two are equal, it shows "N items"
        // for more than one and an empty subtitle for zero or one.
        if (!mResults.equals(mAddedItems)) {
            mActionBar.setSubtitle(Html.fromHtml("<small><font color=#000055>" + mAddedItems + " of " + mResults + "</font></small>"));
        } else {
            if (mResults > 1) {
                mActionBar.setSubtitle(Html.fromHtml("<small><font color=#000055>" + mAddedItems + " items " + "</font></small>"));
            } else {
                mActionBar.setSubtitle(Html.fromHtml("<font color=#000055>" + "" + "</font>"));
            }
        }
    }

    /**
     * Builds option tags, and marks as selected those whose id is in sel. An entry repeating the
     * id just kept is skipped, while non-adjacent repeats are kept. Matched ids are removed from a
     * copy of sel, so whatever is left in it afterwards was not offered by the server.
     */
    private String buildFilterSelectOptions(JSONArray ja, List<String> sel) {
        String s = "", sid = "";
        sel = (sel != null) ? new ArrayList<>(sel) : null;
        for (int i = 0; i < ja.length(); i++) {
            try {
                JSONObject jo = ja.getJSONObject(i);
                // With ids a, a, b, a and sel holding b and c, the options are a, b (selected) and
                // a, and c is left over.
                if (!sid.equals(jo.getString("id"))) {
                    sid = jo.getString("id");
                    String selected = "";
                    if ((sel != null) && (sel.contains(sid))) {
                        selected = " selected";
                        sel.remove(sid);
                    }
                    s += "<option value=\"" + TextUtils.htmlEncode(sid) + "\"" + selected + ">" + TextUtils.htmlEncode(jo.getString("title")) + "</option>";
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        // Leftover selected ids are looked up locally for their names and placed before the
        // server's options, all marked selected, so a chosen category missing from the response
        // stays selected.
        String unlistedOptions = "";
        if ((sel != null) && (sel.size() != 0)) {
            for (String selectedId : sel) {
                JSONObject jo = S22API.CategoryWithName(selectedId, S22Data.ShopSex());
                try {
                    unlistedOptions += "<option value=\"" + TextUtils.htmlEncode(selectedId) + "\" selected>" + TextUtils.htmlEncode(jo.getString("name")) + "</option>";
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return unlistedOptions + s;
    }

    private String buildFilterColorOptions(JSONArray ja) {
        String s = "";
        for (int i = 0; i < ja.length(); i++) {
            try {
                JSONObject jo = ja.getJSONObject(i);
                // The colour id serves both as the checkbox value sent under colors[] and as the
                // hex value after "#" in the swatch background.
                String colorId = TextUtils.htmlEncode(jo.getString("id"));
                s += "<label><input type=\"checkbox\" name=\"colors[]\" value=\"" + colorId + "\" /><span class=\"btn btn-default\" style=\"background-color:#" + colorId + ";\"></span></label>";
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return s;
    }
}
