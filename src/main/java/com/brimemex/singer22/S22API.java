/*
 * Wraps the store's HTTP endpoints for the app and keeps the few results that other screens read
 * later. LoadAppConfig and LoadCatalog block their caller, load the app configuration and the
 * per-sex category trees into static fields, and report success as a boolean. The category lookups
 * then search those cached trees. The remaining calls run asynchronously and report back through
 * an APIHendler, usually firing onStart, then a result or error overload, then onEnd. Every client
 * shares one persistent cookie store, so session cookies set by one endpoint go out with every
 * later request.
 */
package com.brimemex.singer22;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class S22API {
    public final static String TAG = "S22API";

    /**
     * Timeout in milliseconds, applied to every client this class creates.
     */
    private static final int TIME_OUT = 60000;
    private static final String USER_AGENT = "S22";

    /**
     * Cached category trees for the two catalog selectors, filled by LoadCatalog. They stay null
     * until that call has run for the matching sex.
     */
    private static JSONArray mCatalogListSexM;
    private static JSONArray mCatalogListSexW;
    private static JSONObject mAppConfig;
    private static List<JSONObject> mDiscountCoupons;
    
    /**
     * A single store shared by all clients, so cookies from any response are sent on every later
     * request and persist across app restarts. It is built when the class loads, so the
     * application context must already be available by then.
     */
    private static PersistentCookieStore mCookieStore = new PersistentCookieStore(S22Application.getAppContext());

 // LOCAL =======================================================================================
    public static class APIHendler {
    	/**
    	 * Every callback is a no-op, so callers override only the overloads they need. Each API
    	 * method documents which overload it invokes.
    	 */
    	public void onStart() {};
    	public void onEnd() {};
    	public void onError(String errMessage) {};
    	public void onComplete(String  result) {};
    	public void onComplete(JSONObject result) {};
    	public void onComplete(JSONArray  result) {};
    	public void onComplete(String  resultA, String  resultB) {};
    	public void onComplete(String  resultA, String  resultB, String resultC) {};
    	public void onComplete(Integer count, JSONArray  result) {};
    	public void onComplete(Integer count, JSONObject  result) {};
    }

 // :: COMMON API ==============================================================================

    public static JSONArray getCatalog(String sex) {
    	// Any value other than "M" selects the W tree, so unrecognized codes fall through to it. A
    	// null sex throws. The result is null if LoadCatalog has not stored that tree yet.
    	return (sex.equals("M")) ? mCatalogListSexM : mCatalogListSexW;
    }

    public static JSONObject AppConfig() {
    	// Returns an empty object rather than null before the config is loaded, so callers can
    	// query keys without a null check.
    	return (mAppConfig != null) ? mAppConfig : new JSONObject();
    }

    public static void ClearCookie() {
    	mCookieStore.clear();
    }

    public static List<JSONObject> DiscountCoupons() {
        // Stays null until the first successful LoadDiscountCoupons response, and is replaced
        // wholesale on each later success.
        return mDiscountCoupons;
    }

 // :: MOBILE APP ==============================================================================
    public static boolean LoadAppConfig() {
    	Log.i(TAG, "LoadAppConfig START");

    	// Lambda-style inner classes can capture only effectively final locals, so the flags live
    	// in an array the callbacks can mutate. Index 1 becomes true only on success and is the
    	// method's return value.
    	final boolean[] isWorking = new boolean[] { true, false };

        Thread requestThread = new Thread(new Runnable() {
            public void run() {
        		String url = "https://www.fashionstore.example/shop/mobile-page/getcontent/api_page_url/shop-app-conf.json";
        		RequestParams params = new RequestParams();

        		Log.i(TAG, "Request URL:" + url);

        		// A SyncHttpClient runs the request and its callbacks on the current thread, here
        		// requestThread. So by the time join returns, the flags have been written.
        		SyncHttpClient client = new SyncHttpClient();
        		client.setTimeout(TIME_OUT);
        		client.setUserAgent(USER_AGENT);
        		client.setCookieStore(mCookieStore);

        		client.get(url, params, new JsonHttpResponseHandler() {
        			@Override
        			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            				Log.i(TAG, "Response:" + response.toString());
            				// Replaces the cached config with the full response object.
            				mAppConfig = response;

            				isWorking[0] = false;
            				isWorking[1] = true;
            			}

        			@Override
        			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        				Log.i(TAG, "onFailure:" + throwable.getMessage());
        				// On failure the cache is reset to an empty object, so AppConfig() returns
        				// {} and the method returns false.
        				mAppConfig = new JSONObject();

        				isWorking[0] = false;
        			}
        		});
            }
        });
        requestThread.start();

        // Blocks the caller until the request finishes or times out. If the wait is interrupted,
        // the exception is swallowed and the method returns whatever isWorking[1] holds at that
        // moment, normally false.
        try { requestThread.join(); } catch (InterruptedException e) {};

        Log.i(TAG, "LoadAppConfig END");
        return isWorking[1];
    }

    /**
     * Same blocking pattern as LoadAppConfig, but the response is a JSON array stored under the
     * slot that getCatalog will later read for this sex.
     */
    public static boolean LoadCatalog(final String sex) {
    	Log.i(TAG, "LoadCatalog START");
    	final boolean[] isWorking = new boolean[] { true, false };

        Thread requestThread = new Thread(new Runnable() {
            public void run() {
        		String url = "https://api.fashionstore.example/s22-api/feed-category/get-list/format/json/";
        		RequestParams params = new RequestParams();
        		params.put("sex", sex);

        		Log.i(TAG, "Request URL:" + url + "?" + params.toString());

        		SyncHttpClient client = new SyncHttpClient();
        		client.setTimeout(TIME_OUT);
        		client.setUserAgent(USER_AGENT);
        		client.setCookieStore(mCookieStore);

        		client.get(url, params, new JsonHttpResponseHandler() {
        			@Override
        			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        					Log.i(TAG, "Response:" + response.toString());
        					// The routing must match getCatalog: "M" fills the M tree, and
        					// anything else fills the W tree.
        					if (sex.equals("M")) {
            					mCatalogListSexM = response;
        					} else {
            					mCatalogListSexW = response;
        					}

            				isWorking[0] = false;
            				isWorking[1] = true;
        			};

        			@Override
        			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        				Log.i(TAG, "onFailure:" + throwable.getMessage());
        					if (sex.equals("M")) {
            					// A failed load leaves an empty array rather than null, so later
            					// lookups iterate over nothing instead of failing.
            					mCatalogListSexM = new JSONArray();
        					} else {
            					mCatalogListSexW = new JSONArray();
        					}

        				isWorking[0] = false;
        			}
        		});
            }
        });
        requestThread.start();

        try { requestThread.join(); } catch (InterruptedException e) {};

        Log.i(TAG, "LoadCatalog END");
        return isWorking[1];
    }

    /**
     * Checks whether the given id or display name appears among the entries under the "data" list
     * of the "by_designer" category. The loop stops at the first match. An entry missing "id" or
     * "name" is logged and skipped.
     */
    public static boolean CategoryIsDesigner(String name, String sex) {
		boolean result = false;
    	// This returns null when "by_designer" is absent from the cached tree or has no "data"
    	// array. What then happens depends on how S22Helper.JSONArray2List treats null.
    	JSONArray ja = S22API.CategoryDataWithName("by_designer", sex);
    	for (JSONObject jo : S22Helper.JSONArray2List(ja)) {
    		try {
    			if (jo.getString("id").equals(name) || jo.getString("name").equals(name)) {
    				result = true;
    				break;
    			}
    		} catch (JSONException ex) {
    			ex.printStackTrace();
    		}
    	}

    	return result;
    }

    /**
     * Returns the "subcat" array of the category matched by CategoryWithName. It returns null when
     * no category matches or the match has no "subcat" key, since getJSONArray throws and the
     * exception is caught.
     */
    public static JSONArray SubCategoryWithName(String name, String sex) {
    	JSONArray result = null;
    	JSONObject jo = CategoryWithName(name, sex);
    	if (jo != null) {
    		try {
    			result = jo.getJSONArray("subcat");
    		} catch (JSONException ex) {
    			ex.printStackTrace();
    		}
    	}

    	return result;
    }

    /**
     * Like SubCategoryWithName but reads the "data" array, which holds the child entries of a
     * category.
     */
    public static JSONArray CategoryDataWithName(String name, String sex) {
    	JSONArray result = null;
    	JSONObject jo = CategoryWithName(name, sex);
    	if (jo != null) {
    		try {
    			result = jo.getJSONArray("data");
    		} catch (JSONException ex) {
    			ex.printStackTrace();
    		}
    	}

    	return result;
    }

    /**
     * Searches the cached tree for this sex two levels deep. Each top-level category is matched on
     * its id or name first, then each of its "data" children. The first hit at either level is
     * returned, and null means no match.
     */
    public static JSONObject CategoryWithName(String name, String sex) {
		JSONObject result = null;
    	for (JSONObject category : S22Helper.JSONArray2List(getCatalog(sex))) {
    		try {
    			// getString and getJSONArray throw when a key is missing, rather than returning
    			// null. So a category without "id" or "name" is skipped entirely. A category
    			// without "data" ends its own iteration in the catch block, and the outer loop
    			// moves on.
    			if (category.getString("id").equals(name) || category.getString("name").equals(name)) {
    				result = category;
    				break;
    			// search in subcategories
    			} else if (category.getJSONArray("data") != null) {
    	    		for (JSONObject subCategory : S22Helper.JSONArray2List(category.getJSONArray("data"))) {
    	    			if (subCategory.getString("id").equals(name) || subCategory.getString("name").equals(name)) {
    	    				result = subCategory;
    	    				break;
    	    			}
    	    		}
    			}
    		} catch (JSONException ex) {
    			ex.printStackTrace();
    		}
    		// Propagates a match found in the inner loop, whose break exits only the child loop.
    		if (result != null) break;
    	}

    	try {
	    	// Only the "by_category" lookup is post-processed. This strips ranking and
	    	// designer-sale entries from its child list before returning it.
	    	if (name.equals("by_category") && result != null && result.getJSONArray("data") != null) {
	    		JSONArray arr = new JSONArray();
	        	for (JSONObject item : S22Helper.JSONArray2List(result.getJSONArray("data"))) {
	        		// An id is dropped when it starts with "top100" (indexOf returns 0) or is
	        		// exactly "designers-sale". For example, ids ["top100-women", "dresses",
	        		// "designers-sale"] leave only "dresses".
	        		if (item.getString("id").indexOf("top100") != 0 && !item.getString("id").equals("designers-sale"))
	        			arr.put(item);
	        	}
	        	// This writes into the cached catalog object itself, not a copy, so the filtered
	        	// list persists in the cache. Repeating the filter on a later call removes nothing
	        	// more.
	        	result.put("data", arr);
	    	}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

    	return result;
    }

    /**
     * Fetches a page as raw bytes and passes it to onComplete(String). On failure only onEnd
     * fires; there is no onError.
     */
    public static void MainContentHtml(final APIHendler hendler) {
    	String url = "https://www.fashionstore.example/shop/index/serve-index";
		RequestParams params = new RequestParams();

		Log.i(TAG, "Request URL:" + url + "?" + params.toString());

		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(TIME_OUT);
		client.setUserAgent(USER_AGENT);
		client.setCookieStore(mCookieStore);

		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				hendler.onStart();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// Decodes with the platform default charset.
				String responseString = new String(response);
    				Log.i(TAG, "Response: " + responseString);

    				hendler.onComplete(responseString);
    				hendler.onEnd();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				Log.i(TAG, "onFailure:" + (errorResponse != null ? new String(errorResponse) : ""));
				hendler.onEnd();
			}
		});
    }

    /**
     * Asks the server to classify a link. The (type, id, name) overload fires only when "type" is
     * present and not "none".
     */
    public static void DetectContentTypeWithLinkUrl(final String linkurl, final APIHendler hendler) {
    	String url = "https://api.fashionstore.example/s22-api/feed-slides/url-parse/format/json/";
		RequestParams params = new RequestParams();
		params.put("url", linkurl);

		Log.i(TAG, "Request URL:" + url + "?" + params.toString());

		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(TIME_OUT);
		client.setUserAgent(USER_AGENT);
		client.setCookieStore(mCookieStore);

		client.get(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				hendler.onStart();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    				Log.i(TAG, "Response:" + response.toString());

    				try {
    					// A response missing "type", "id" or "name" throws here. The exception is
    					// logged, no onComplete fires, and onEnd still runs below.
    					if (response.getString("type") != null && !response.getString("type").equals("none")) {
    						hendler.onComplete(response.getString("type"), response.getString("id"), response.getString("name"));
    					}
    				} catch (JSONException ex) {
    					ex.printStackTrace();
    				}

    				hendler.onEnd();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.i(TAG, "onFailure:" + throwable.getMessage());
				hendler.onEnd();
			}
		});
    }

    /**
     * The endpoint is chosen by whether the prebuilt query string contains "q=". For example,
     * "q=boots&cats=3" goes to product search, while "cats=3" goes to the category feed. Either
     * way the call asks for page 1 with up to 1000 results.
     */
    public static void LoadProductsContent(String filterParamsQuery, String sex, final APIHendler hendler) {
		String url = "https://api.fashionstore.example" + (filterParamsQuery.contains("q=") ? "/s22-api/product-search/query/format/json/" : "/s22-api/feed-products/get-products-by-category/format/json/");
		RequestParams params = new RequestParams();
		params.put("page", "1");
		params.put("results", "1000");
		// The sex filter is sent as two values, the given sex plus "U", so the items filed under
		// the "U" code are returned alongside it.
		params.put("sex", new CharSequence[] { sex, "U" });
		// The caller's query is appended as is, with no encoding, so it must already be a valid,
		// encoded query string. The finished URL is passed to get without a params object for that
		// reason.
		url += "?" + filterParamsQuery + "&" + params.toString();

		Log.i(TAG, "Request URL:" + url);

		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(TIME_OUT);
		client.setUserAgent(USER_AGENT);
		client.setCookieStore(mCookieStore);

		client.get(url, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				hendler.onStart();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    				Log.i(TAG, "Response:" + response.toString());
    				try {
    					// Delivers the reported "results" count with the "products" array. If
    					// either key is missing, the exception is logged and only onEnd fires.
    					hendler.onComplete(response.getInt("results"), response.getJSONArray("products"));
    				} catch (JSONException ex) {
    					ex.printStackTrace();
    				}
    				hendler.onEnd();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.i(TAG, "onFailure:" + throwable.getMessage());
				hendler.onEnd();
			}
		});
    }

    /**
     * The search term, when non-null, switches endpoint and replaces the filters. A search request
     * carries only paging and "q", with no categories or sex. A category request carries
     * "arr-cats" and the two sex values.
     */
    public static void LoadProductsContent(List<String> categories, String search, String sex, final APIHendler hendler) {
		String url = "https://api.fashionstore.example" + ((search != null) ? "/s22-api/product-search/query/format/json/" : "/s22-api/feed-products/get-products-by-category/format/json/");
		RequestParams params = new RequestParams();
		params.put("page", "1");
		params.put("results", "1000");

		if (search != null) {
		  	params.put("q", search);
		} else {
		  	params.put("arr-cats", categories);
		  	params.put("sex", new CharSequence[] { sex, "U" });
		}

		Log.i(TAG, "Request URL:" + url + "?" + params.toString());

		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(TIME_OUT);
		client.setUserAgent(USER_AGENT);
		client.setCookieStore(mCookieStore);

		client.get(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				hendler.onStart();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    				Log.i(TAG, "Response:" + response.toString());
    				try {
    					hendler.onComplete(response.getInt("results"), response.getJSONArray("products"));
    				} catch (JSONException ex) {
    					ex.printStackTrace();
    				}

    				hendler.onEnd();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.i(TAG, "onFailure:" + throwable.getMessage());
				hendler.onEnd();
			}
		});
    }

    /**
     * Fetches the filter facets for a prebuilt query. The endpoint is chosen by "q=" exactly as in
     * the string overload of LoadProductsContent, and the query is appended the same way, so it
     * must already be encoded.
     */
    public static void LoadFilterContent(String filterParamsQuery, String sex, final APIHendler hendler) {
		String url = "https://api.fashionstore.example" + (filterParamsQuery.contains("q=") ? "/s22-api/product-search/filter/format/json/" : "/s22-api/feed-products/filter/format/json/");
		RequestParams params = new RequestParams();
		params.put("sex", new CharSequence[] { sex, "U" });
		url += "?" + filterParamsQuery + "&" + params.toString();

		Log.i(TAG, "Request URL:" + url);

		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(TIME_OUT);
		client.setUserAgent(USER_AGENT);
		client.setCookieStore(mCookieStore);

		client.get(url, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				hendler.onStart();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    				Log.i(TAG, "Response:" + response.toString());
    				try {
    					// A total of zero skips onComplete, so an empty result reaches the handler
    					// only as onStart followed by onEnd.
    					if (response.getInt("total") != 0) {
    						hendler.onComplete(response.getInt("total"), response.getJSONObject("data"));
    					}
    				} catch (JSONException ex) {
    					ex.printStackTrace();
    				}
    				hendler.onEnd();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.i(TAG, "onFailure:" + throwable.getMessage());
				hendler.onEnd();
			}
		});
    }

    /**
     * Builds the filter request from separate lists. Each null list is simply omitted, while sex
     * and its "U" companion are always sent. The response handling matches the string overload:
     * onComplete(total, data) fires only for a non-zero total.
     */
    public static void LoadFilterContent(List<String> categories, List<String> subcategories, List<String> sizes, List<String> colors, List<String> prices, String search, String sex, boolean sale, final APIHendler hendler) {
    		String url = "https://api.fashionstore.example" + ((search != null) ? "/s22-api/product-search/filter/format/json/" : "/s22-api/feed-products/filter/format/json/");
    		RequestParams params = new RequestParams();

    		if (search != null) params.put("q", search);
    		if (prices != null) params.put("price", prices);
    		// The sale flag maps to a different parameter for each endpoint: "saleprice" for
    		// search, "prod_clearance" for the category feed.
    		if (sale) {
    			if (search != null) {
    				params.put("saleprice", "1");
    			} else {
    				params.put("prod_clearance", "1");
    			}
    		}

    		if (categories != null) params.put("cats", categories);
    		if (subcategories != null) params.put("subcats", subcategories);
    		if (sizes != null) params.put("sizes", sizes);
    		if (colors != null) params.put("colors", colors);
    		params.put("sex", new CharSequence[] { sex, "U" });

    		Log.i(TAG, "Request URL:" + url + "?" + params.toString());

    		AsyncHttpClient client = new AsyncHttpClient();
    		client.setTimeout(TIME_OUT);
    		client.setUserAgent(USER_AGENT);
    		client.setCookieStore(mCookieStore);

    		client.get(url, params, new JsonHttpResponseHandler() {
    			@Override
    			public void onStart() {
    				hendler.onStart();
    			}
    			@Override
    			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    				Log.i(TAG, "Response:" + response.toString());
    				try {
    					if (response.getInt("total") != 0) {
    						hendler.onComplete(response.getInt("total"), response.getJSONObject("data"));
    					}
    				} catch (JSONException ex) {
    					ex.printStackTrace();
    				}
    				hendler.onEnd();
    			}
    			@Override
    			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
    				Log.i(TAG, "onFailure:" + throwable.getMessage());
    				hendler.onEnd();
    			}
    		});
        }

    /**
     * Takes the same inputs and sale mapping as the list-based LoadFilterContent but returns
     * products rather than facets. It adds page 1 with 1000 results and uses the get-products feed
     * instead of get-products-by-category when there is no search term.
     */
    public static void LoadProductsContentWithFilter(List<String> categories, List<String> subcategories, List<String> sizes, List<String> colors, List<String> prices, String search, String sex, boolean sale, final APIHendler hendler) {
		String url = "https://api.fashionstore.example" + ((search != null) ? "/s22-api/product-search/query/format/json/" : "/s22-api/feed-products/get-products/format/json/");
		RequestParams params = new RequestParams();
		params.put("page", "1");
		params.put("results", "1000");

		if (search != null) params.put("q", search);
		if (prices != null) params.put("price", prices);
		if (sale) {
			if (search != null) {
				params.put("saleprice", "1");
			} else {
				params.put("prod_clearance", "1");
			}
		}

		if (categories != null) params.put("cats", categories);
		if (subcategories != null) params.put("subcats", subcategories);
		if (sizes != null) params.put("sizes", sizes);
		if (colors != null) params.put("colors", colors);
		params.put("sex", new CharSequence[] { sex, "U" });

		Log.i(TAG, "Request URL:" + url + "?" + params.toString());

		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(TIME_OUT);
		client.setUserAgent(USER_AGENT);
		client.setCookieStore(mCookieStore);

		client.get(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				hendler.onStart();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					Log.i(TAG, "Response:" + response.toString());
					try {
						// Same result contract as LoadProductsContent: onComplete(results count,
						// products array), then onEnd.
						hendler.onComplete(response.getInt("results"), response.getJSONArray("products"));
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
					hendler.onEnd();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.i(TAG, "onFailure:" + throwable.getMessage());
				hendler.onEnd();
			}
		});
    }

    /**
     * Loads one product by id. onComplete(JSONObject) fires only when the response carries an
     * "id"; otherwise getString throws, the exception is logged, and only onEnd fires.
     */
    public static void LoadProductContent(String prodId, final APIHendler hendler) {
		String url = "https://api.fashionstore.example/s22-api/feed/get-product/";
		RequestParams params = new RequestParams();
		params.put("prod_id", prodId);

		Log.i(TAG, "Request URL:" + url + "?" + params.toString());

		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(TIME_OUT);
		client.setUserAgent(USER_AGENT);
		client.setCookieStore(mCookieStore);

		client.get(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				hendler.onStart();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    				Log.i(TAG, "Response:" + response.toString());

    				try {
    					if (response.getString("id") != null)
    						hendler.onComplete(response);
    				} catch (JSONException ex) {
    					ex.printStackTrace();
    				}

    				hendler.onEnd();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.i(TAG, "onFailure:" + throwable.getMessage());
				hendler.onEnd();
			}
		});
    }

 // :: API Controller ===========================================================================
    public static void ControllerMethodArgs(String controller, String method, JSONObject args, final APIHendler hendler) {
    		// The controller and method names become path segments. All arguments travel as one
    		// JSON string in the "content" form field of a POST.
    		String url = "https://api.fashionstore.example/s22-api/" + controller + "/" + method + "/";
    		RequestParams params = new RequestParams();
    		params.put("content", args.toString());

    		Log.i(TAG, "Request URL:" + url + "?" + params.toString());

    		AsyncHttpClient client = new AsyncHttpClient();
    		client.setTimeout(TIME_OUT);
    		client.setUserAgent(USER_AGENT);
    		client.setCookieStore(mCookieStore);

    		client.post(url, params, new JsonHttpResponseHandler() {
    			@Override
    			public void onStart() {
    				hendler.onStart();
    			}
    			@Override
    			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    				Log.i(TAG, "Response:" + response.toString());
				String errorMessage = "";
				try {
					// A response without "status" throws here. The exception is logged, no result
					// or error callback fires, and onEnd still runs.
					if (response.getString("status").equals("error")) {
						JSONArray info = response.getJSONArray("info");
						for (int i = 0; i < info.length(); i++) {
							// Each "info" entry is HTML; Jsoup reduces it to plain text.
							String part = Jsoup.parse(info.getString(i)).text();
							// A part is kept only if its text is not already in the message. It
							// must also contain no underscore, except that parts mentioning
							// "American_Express" are always allowed. For example, info ["<b>Card
							// declined</b>", "Card declined", "payment_error"] yields "Card
							// declined\n".
							if (!errorMessage.contains(part) && (part.contains("American_Express") || !part.contains("_"))) {
								errorMessage += part.replace("Click here to go", "Go") + "\n";
							}
						}

						hendler.onError(errorMessage);
					} else if (response.getString("status").equals("success")) {
						// "info" may be an object or an array, so both are tried. Only the getter
						// that matches the actual type succeeds; the other throws, is logged, and
						// its overload is not called.
						try { hendler.onComplete(response.getJSONObject("info")); } catch (JSONException ex) { ex.printStackTrace(); }
						try { hendler.onComplete(response.getJSONArray("info")); } catch (JSONException ex) { ex.printStackTrace(); }
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				}

				hendler.onEnd();
    			}
    			@Override
    			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
    				Log.i(TAG, "onFailure:" + throwable.getMessage());
    		    		// Transport failures always surface as the same generic message, followed
    		    		// by onEnd.
    		    		hendler.onError("Sorry, something went wrong. Please retry later.");
    				hendler.onEnd();
    			}
    		});
        }

 // :: API PAYMENT =============================================================================
    public static void LoadPaymentMethods(String country, String postcode, String city, String region, JSONArray cart, final APIHendler hendler) {
		// Requests the payment options for a destination and cart. The cart array is serialized
		// into the "items" parameter, and the whole response object is handed to onComplete
		// unchanged.
		String url = "https://api.fashionstore.example/s22-api/shop/get-additional";
		RequestParams params = new RequestParams();
		params.put("country_id", country);
		params.put("estimate_postcode", postcode);
		params.put("estimate_city", city);
		params.put("region", region);
		params.put("items", cart.toString());

		Log.i(TAG, "Request URL:" + url + "?" + params.toString());

		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(TIME_OUT);
		client.setUserAgent(USER_AGENT);
		client.setCookieStore(mCookieStore);

		client.get(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				hendler.onStart();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(TAG, "Response:" + response.toString());

				hendler.onComplete(response);

				hendler.onEnd();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.i(TAG, "onFailure:" + throwable.getMessage());
		    		hendler.onError("Sorry, something went wrong. Please retry later.");
				hendler.onEnd();
			}
		});
    }

 // :: API FEED ================================================================================
    public static void LoadHomeData(String sex, final APIHendler hendler) {
    		// Loads the home feed for one sex and passes the raw response to onComplete. Unlike
    		// most calls here, no user agent is set on this client.
    		String url = "https://api.fashionstore.example/s22-api/feed/get-home-page-tv";
    		RequestParams params = new RequestParams();
    		params.put("sex", sex);

    		Log.i(TAG, "Request URL:" + url + "?" + params.toString());

    		AsyncHttpClient client = new AsyncHttpClient();
    		client.setTimeout(TIME_OUT);
    		client.setCookieStore(mCookieStore);

    		client.get(url, params, new JsonHttpResponseHandler() {
    			@Override
    			public void onStart() {
    				hendler.onStart();
    			}
    			@Override
    			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    				Log.i(TAG, "Response:" + response.toString());
    				hendler.onComplete(response);
    				hendler.onEnd();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.i(TAG, "onFailure:" + throwable.getMessage());
		    		hendler.onError("Sorry, something went wrong. Please retry later.");
				hendler.onEnd();
			}
		});
    }

    /**
     * Fire-and-forget loader with no handler. Only the success path writes mDiscountCoupons, so
     * callers see null until the first success and the previous list after a failure.
     */
    public static void LoadDiscountCoupons() {
        String url = "https://api.fashionstore.example/s22-api/feed/get-coupons";
        RequestParams params = new RequestParams();

        Log.i(TAG, "Request URL:" + url + "?" + params.toString());

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(TIME_OUT);
        client.setCookieStore(mCookieStore);

        client.get(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, "Response:" + response.toString());
                try {
                    // If "data" is missing, the exception is logged and the previous list is kept.
                    mDiscountCoupons = S22Helper.JSONArray2List(response.getJSONArray("data"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

 // :: SUPPORTERS ==============================================================================
    public static void SupportMessage(String email, String subject, String body, final APIHendler hendler) {
		// The random id is in the range 0 to 66665999. It is sent together with an MD5 of the
		// decimal string of a fixed offset plus that id. For example, id 100 hashes the string
		// "32566703".
		int id = (new Random()).nextInt(66666666);
		String url = "https://www.fashionstore.example/shop/index/app-support-message/";
		RequestParams params = new RequestParams();
		params.put("custmsg_email", email);
		params.put("custmsg_subject", subject);
		params.put("custmsg_body", body);
		params.put("id", id);
		params.put("hash", S22Helper.MD5(Integer.toString(32566603 + id)));

		Log.i(TAG, "Request URL:" + url + "?" + params.toString());

		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(TIME_OUT);
		client.setUserAgent(USER_AGENT);
		client.setCookieStore(mCookieStore);

		// Sent as a POST; the raw response body is handed to onComplete(String) as is.
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				hendler.onStart();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				Log.i(TAG, "Response:" + new String(response));

				hendler.onComplete(new String(response));

				hendler.onEnd();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				String errorString = (errorResponse != null) ? new String(errorResponse) : "";
				Log.i(TAG, "onFailure:" + errorString);
				// On failure onEnd fires before onError, the reverse of ControllerMethodArgs. A
				// handler here must not treat onEnd as the final callback.
				hendler.onEnd();
				hendler.onError(errorString);
			}
		});
    }

    public static void ReferMessage(String name, String email, String referal, String note, final APIHendler hendler) {
    		// Posts a referral with the sender, the referred address and a note. The fixed "api"
    		// and "maxEmails" fields are included, and the XMLHttpRequest header marks the request
    		// as an AJAX-style call.
    		String url = "https://store.fashionstore.example/customer/referal-email/send";
    		RequestParams params = new RequestParams();
    		params.put("user_name", name);
    		params.put("user_email", email);
    		params.put("referal_email", referal);
    		params.put("referal_note", note);
    		params.put("api", "1");
    		params.put("maxEmails", "20");

    		Log.i(TAG, "Request URL:" + url + "?" + params.toString());

    		AsyncHttpClient client = new AsyncHttpClient();
    		client.setTimeout(TIME_OUT);
    		client.setUserAgent(USER_AGENT);
    		client.addHeader("X-Requested-With", "XMLHttpRequest");
        	client.setCookieStore(mCookieStore);

    		client.post(url, params, new AsyncHttpResponseHandler() {
    			@Override
    			public void onStart() {
    				hendler.onStart();
    			}
    			@Override
    			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
   				String responseString = new String(response);
    				Log.i(TAG, "Response:" + responseString);

    				// Success is decided only by whether the body contains "customerId". Either
    				// way the body is reduced to plain text by Jsoup, any remaining tag-like
    				// fragments are stripped by the regex, and the result is trimmed.
    				if (responseString.contains("customerId")) {
    					hendler.onComplete(Jsoup.parse(responseString).text().replaceAll("\\<.*?>", "").trim());
    				} else {
    					hendler.onError(Jsoup.parse(responseString).text().replaceAll("\\<.*?>", "").trim());
    				}

    	    		hendler.onEnd();
    			}
    			@Override
    			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    				Log.i(TAG, "onFailure statusCode:" + statusCode);
    				// As in SupportMessage, onEnd comes before onError on failure, and the error
    				// text is the raw body or an empty string.
    				hendler.onEnd();
    				hendler.onError((responseBody != null) ? new String(responseBody) : "");
    			}
    		});
        }

    /**
     * Registers this device and its push settings with the server and only logs the outcome.
     * Nothing is reported back to callers.
     */
    public static void TrackDevice() {
		String url = "https://www.fashionstore.example/apple-push/device/register/format/xml/";
		RequestParams params = new RequestParams();
		params.put("appname", S22Helper.ApplicationName());
		params.put("appversion", S22Helper.ApplicationVersion());
		params.put("devname", S22Helper.PhoneName());
		params.put("devmodel", S22Helper.DeviceModel());
		params.put("deviceversion", S22Helper.DeviceSoftwareVersion());
		params.put("osname", "ANDROID");
		params.put("ostype", 2);
		params.put("deviceuid", S22Helper.DeviceId());
		params.put("devicetoken", S22Data.DeviceTokenId());
		params.put("pushbadge", "enabled");
		params.put("pushalert", "enabled");
		params.put("pushsound", "enabled");

		Log.i(TAG, "Request URL:" + url + "?" + params.toString());

		// SyncHttpClient is a subclass of AsyncHttpClient, so it fits this variable. Because it is
		// synchronous, the get below blocks the calling thread until the request completes or
		// times out, so this must not be called on the main thread.
		AsyncHttpClient client = new SyncHttpClient();
		client.setTimeout(TIME_OUT);
		client.setUserAgent(USER_AGENT);
    		client.setCookieStore(mCookieStore);

		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
   				Log.i(TAG, "Response:" + new String(response));
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.i(TAG, "onFailure statusCode:" + statusCode);
			}
		});
    	}
}
