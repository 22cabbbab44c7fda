package com.brimemex.singer22;

import static com.brimemex.singer22.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The product screen against the stand-in store, driven as product.html would drive it. */
@RunWith(RobolectricTestRunner.class)
public class S22ProductActivityTest {

    private static final String PRODUCT_CALL = "javascript:BridgeProduct(";

    /** Opens the product as the products list does; returns the page once the product is in it. */
    private static S22ProductActivity open(String prodId, String name) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), S22ProductActivity.class)
                .putExtra("title", name).putExtra("prodId", prodId).putExtra("desc", "").putExtra("aurl", "/" + prodId + ".html");
        S22ProductActivity activity = Robolectric.buildActivity(S22ProductActivity.class, intent).setup().get();
        WebView page = (WebView) activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(page);
        assertEquals("file:///android_asset/product.html", shadow.getLastLoadedUrl());
        shadow.getWebChromeClient().onProgressChanged(page, 100);
        waitFor("the product", () -> shadow.getLastLoadedUrl().startsWith(PRODUCT_CALL));
        return activity;
    }

    private static JSONObject shown(S22ProductActivity activity) throws Exception {
        String url = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        return new JSONObject(url.substring(PRODUCT_CALL.length(), url.length() - 1));
    }

    private static void prompt(S22ProductActivity activity, String action, String data) {
        WebView page = (WebView) activity.findViewById(R.id.webView);
        shadowOf(page).getWebChromeClient().onJsPrompt(page, "file:///android_asset/product.html", "BridgeS22ProductActivity",
                "{\"action\":\"" + action + "\",\"data\":" + data + "}", new JsPromptResult(r -> { }));
    }

    private static String option(JSONArray options, String color, String size) throws Exception {
        for (int i = 0; i < options.length(); i++) {
            JSONObject o = options.getJSONObject(i);
            if (o.getString("color").equals(color) && o.getString("size").equals(size)) return o.getString("proc_id");
        }
        throw new AssertionError(color + " " + size + " not offered");
    }

    private static boolean synced(String email) {
        return !(S22Application.getShoppigCart().getListData(email).toString()
                + S22Application.getWishList().getListData(email)).contains("\"isAdded\":true");
    }

    @Test
    public void showsTheProductAndAddsOptionsToBagAndWishList() throws Exception {
        String email = "buyer" + System.nanoTime() + "@example.com";
        S22Application.getCustomer().registrationAccount(email, "pass1234", "pass1234", "", new S22Customer.S22CustomerHendler());
        waitFor("the new account", () -> S22Application.getCustomer().isLogin());
        S22ProductActivity activity = open("1001", "Silk Wrap Dress");
        JSONObject p = shown(activity);
        assertEquals("Silk Wrap Dress", p.getString("name"));
        assertEquals("Alderwick", p.getString("brand"));
        assertEquals("$199.00", p.getString("price"));
        assertEquals("$289.00", p.getString("oldprice"));
        assertEquals(3, p.getJSONArray("images").length());
        JSONArray options = p.getJSONArray("options");
        assertEquals(8, options.length());
        String blackS = option(options, "Black", "S"), ivoryM = option(options, "Ivory", "M"), ivoryXS = option(options, "Ivory", "XS");

        // Each change goes to the store, whose copy comes back before the next tap.
        prompt(activity, "addtobag", "{\"proc_id\":\"" + blackS + "\",\"qty\":1}");
        waitFor("the store's bag", () -> synced(email));
        prompt(activity, "addtobag", "{\"proc_id\":\"" + ivoryM + "\",\"qty\":2}");
        waitFor("the store's bag", () -> synced(email));
        prompt(activity, "addtowishlist", "{\"proc_id\":\"" + ivoryXS + "\",\"qty\":1}");
        assertEquals("Added to Wish List: Ivory, XS", ShadowToast.getTextOfLatestToast());
        waitFor("the store's wish list", () -> synced(email));
        List<JSONObject> bag = S22Application.getShoppigCart().getList(email);
        assertEquals(2, bag.size());
        assertEquals(blackS, bag.get(0).getString("product_option"));
        assertEquals(199.0, bag.get(0).getDouble("price"), 0.001);
        assertEquals(ivoryM, bag.get(1).getString("product_option"));
        assertEquals(438.0, bag.get(1).getDouble("subtotal"), 0.001);
        List<JSONObject> wish = S22Application.getWishList().getList(email);
        assertEquals(1, wish.size());
        assertEquals(ivoryXS, wish.get(0).getString("product_option"));

        prompt(activity, "sizechart", "{}");
        assertEquals(S22SizechartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void soldOutOrMissingOptionIsNotAddedToTheBag() throws Exception {
        S22ProductActivity activity = open("1020", "Gold Hoop Earrings");
        JSONObject p = shown(activity);
        assertTrue(p.getBoolean("soldout"));
        String procId = p.getJSONArray("options").getJSONObject(0).getString("proc_id");
        String email = S22Application.getCustomer().getEmail();

        prompt(activity, "addtobag", "{\"proc_id\":\"" + procId + "\",\"qty\":1}");
        assertEquals("Sorry, this item is sold out.", ShadowToast.getTextOfLatestToast());
        prompt(activity, "addtowishlist", "{\"proc_id\":\"\",\"qty\":1}");
        assertEquals("Please choose a colour and a size.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, S22Application.getShoppigCart().getList(email).size());
        assertEquals(0, S22Application.getWishList().getList(email).size());

        prompt(activity, "addtowishlist", "{\"proc_id\":\"" + procId + "\",\"qty\":1}");
        assertEquals(1, S22Application.getWishList().getList(email).size());
    }
}
