/*
 * Calls S22API methods directly against the running store and checks what each one hands to its
 * handler. All four requests are sent before any is awaited, so they are in flight together, and
 * each Got then waits until its onEnd fires. The payment-method request needs a bag, so one
 * product is loaded and added to the guest bag first.
 */
package com.brimemex.singer22;

import static com.brimemex.singer22.AppTestSupport.loadProduct;
import static com.brimemex.singer22.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The S22API calls that no screen makes yet, made by the app's own code against the running stand-in store. */
@RunWith(RobolectricTestRunner.class)
public class S22APITest {

    /** Records what S22API hands to its handler. */
    static class Got extends S22API.APIHendler {
        /**
         * Each field keeps the last value its overload received. count is shared by both
         * two-argument overloads, and await polls only ended.
         */
        boolean ended; String text; JSONObject obj; JSONArray arr; Integer count;
        @Override public void onEnd() { ended = true; }
        @Override public void onComplete(String r) { text = r; }
        @Override public void onComplete(JSONObject r) { obj = r; }
        @Override public void onComplete(Integer n, JSONArray r) { count = n; arr = r; }
        @Override public void onComplete(Integer n, JSONObject r) { count = n; obj = r; }
        Got await() throws Exception { waitFor("the store", () -> ended); return this; }
    }

    @Test
    public void indexPageSaleFilterByQueryAndPaymentMethods() throws Exception {
        Got index = new Got(), sale = new Got(), byQuery = new Got(), pay = new Got();
        S22API.MainContentHtml(index);
        // Only the 0-100 price range, the M catalog and the true flag are set, and the other
        // filters stay null. Exactly products 2002 and 3002 are expected back, in that order.
        S22API.LoadProductsContentWithFilter(null, null, null, null, Arrays.asList("0-100"), null, "M", true, sale);
        S22API.LoadFilterContent("q=dress", "W", byQuery);
        S22ShoppigCart cart = S22Application.getShoppigCart();
        // Quantity 1 at $199 puts the bag over the free-shipping line, which is why the first
        // shipping method is expected to cost 0.
        cart.addItem(loadProduct("1001").shoppingBagItem("1001-1-2", 1), ""); // $199, over the free-shipping line
        S22API.LoadPaymentMethods("US", "10001", "New York", "NY", cart.getListForShippigMethods(""), pay);

        assertTrue(index.await().text.contains("1001.html\">Alderwick - Silk Wrap Dress</a>"));
        JSONArray found = sale.await().arr;
        assertEquals(2, found.length());
        assertEquals("2002", found.getJSONObject(0).getString("id"));
        assertEquals("3002", found.getJSONObject(1).getString("id"));
        // The query's result arrives through the (Integer, JSONObject) overload: a count above
        // five and more than one subcategory.
        assertTrue(byQuery.await().count > 5);
        assertTrue(byQuery.obj.getJSONArray("subcats").length() > 1);
        assertEquals(0, pay.await().obj.getJSONArray("shipping_methods").getJSONObject(0).getDouble("price"), 0);
        assertEquals("Visa", pay.obj.getJSONArray("payment_methods").getJSONObject(0).getString("code"));
    }
}
