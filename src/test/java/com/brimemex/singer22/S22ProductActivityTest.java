/*
 * Robolectric test of the product screen. open builds S22ProductActivity with the extras a
 * products list would pass, then waits until the WebView's last loaded URL is a
 * javascript:BridgeProduct(...) call carrying the product, and shown parses that call's JSON
 * argument. The test registers a fresh account, then sends the prompts product.html would send:
 * addtobag, addtowishlist and sizechart. It checks toasts, the started screen, and the bag and
 * wish list that S22Application keeps for that email. Each list is read only after synced reports
 * no entry still marked "isAdded":true.
 */
package com.brimemex.singer22;

import static com.brimemex.singer22.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The product screen against the stand-in store, driven as product.html would drive it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.RecordingWebView.class)
public class S22ProductActivityTest {

    /**
     * shown cuts this prefix and the closing parenthesis off the last loaded URL to get the
     * product JSON.
     */
    private static final String PRODUCT_CALL = "javascript:BridgeProduct(";

    /** Opens the product as the products list does; returns the page once the product is in it. */
    private static S22ProductActivity open(String prodId, String name) throws Exception {
        // aurl is derived from the id, so prodId "1001" gives "/1001.html"; desc is left empty.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), S22ProductActivity.class)
                .putExtra("title", name).putExtra("prodId", prodId).putExtra("desc", "").putExtra("aurl", "/" + prodId + ".html");
        S22ProductActivity activity = Robolectric.buildActivity(S22ProductActivity.class, intent).setup().get();
        ShadowWebView shadow = shadowOf(web(activity));
        // The bundled page loads first; the product data reaches it only later, as a javascript:
        // URL.
        assertEquals("file:///android_asset/product.html", shadow.getLastLoadedUrl());
        progress(web(activity));
        // Waiting on the prefix rather than a fixed count of loads makes the test independent of
        // how many other calls come first.
        waitFor("the product", () -> shadow.getLastLoadedUrl().startsWith(PRODUCT_CALL));
        return activity;
    }

    private static JSONObject shown(S22ProductActivity activity) throws Exception {
        String url = shadowOf(web(activity)).getLastLoadedUrl();
        // For example "javascript:BridgeProduct({...})" yields "{...}". The substring starts after
        // the prefix and drops the final character, which must be ")".
        return new JSONObject(url.substring(PRODUCT_CALL.length(), url.length() - 1));
    }

    /**
     * This is a linear scan for the color and size pair that returns its proc_id. A missing pair
     * fails the test instead of returning null.
     */
    private static String option(JSONArray options, String color, String size) throws Exception {
        for (int i = 0; i < options.length(); i++) {
            JSONObject o = options.getJSONObject(i);
            if (o.getString("color").equals(color) && o.getString("size").equals(size)) return o.getString("proc_id");
        }
        throw new AssertionError(color + " " + size + " not offered");
    }

    /**
     * The bag and wish-list data for the email are joined as text, and the lists count as synced
     * when neither contains "isAdded":true. The match is textual, so it depends on that exact
     * spacing in the serialized JSON.
     */
    private static boolean synced(String email) {
        return !(S22Application.getShoppigCart().getListData(email).toString()
                + S22Application.getWishList().getListData(email)).contains("\"isAdded\":true");
    }

    @Test
    public void showsTheProductAndAddsOptionsToBagAndWishList() throws Exception {
        // nanoTime makes the address new on each run, so registration never meets an existing
        // account.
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
        // Eight options; option() picks two of them by color and size for the adds below.
        assertEquals(8, options.length());
        String ivoryM = option(options, "Ivory", "M"), ivoryXS = option(options, "Ivory", "XS");

        // No option chosen: nothing is added.
        prompt(web(activity), "addtobag", "{\"proc_id\":\"\",\"qty\":1}");
        // An empty proc_id is refused with this toast before anything is added.
        assertEquals("Please choose a color and a size.", ShadowToast.getTextOfLatestToast());

        // Each change goes to the store, whose copy comes back before the next tap.
        prompt(web(activity), "addtobag", "{\"proc_id\":\"" + ivoryM + "\",\"qty\":2}");
        waitFor("the store's bag", () -> synced(email));
        prompt(web(activity), "addtowishlist", "{\"proc_id\":\"" + ivoryXS + "\",\"qty\":1}");
        assertEquals("Added to Wish List: Ivory, XS", ShadowToast.getTextOfLatestToast());
        waitFor("the store's wish list", () -> synced(email));
        // Only one entry each: the bag got the Ivory M option with quantity 2, and the wish list
        // got Ivory XS.
        List<JSONObject> bag = S22Application.getShoppigCart().getList(email);
        assertEquals(1, bag.size());
        assertEquals(ivoryM, bag.get(0).getString("product_option"));
        // subtotal is a double, so it is compared with a 0.001 tolerance.
        assertEquals(438.0, bag.get(0).getDouble("subtotal"), 0.001);
        List<JSONObject> wish = S22Application.getWishList().getList(email);
        assertEquals(1, wish.size());
        assertEquals(ivoryXS, wish.get(0).getString("product_option"));

        prompt(web(activity), "sizechart", "{}");
        // The size-chart prompt is checked by the started component's class name.
        assertEquals(S22SizechartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
