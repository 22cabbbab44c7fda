package com.brimemex.singer22;

import static com.brimemex.singer22.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each S22API call, and the customer, bag, wish list and order calls built on it, made by the app's own code against
 * the running stand-in store (stubs/store), with the error answers that the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class S22APITest {

    /** Records what S22API hands to its handler. */
    static class Got extends S22API.APIHendler {
        boolean ended; String error, text; String[] link; JSONObject obj; JSONArray arr; Integer count;
        @Override public void onEnd() { ended = true; }
        @Override public void onError(String m) { error = m; }
        @Override public void onComplete(String r) { text = r; }
        @Override public void onComplete(JSONObject r) { obj = r; }
        @Override public void onComplete(JSONArray r) { arr = r; }
        @Override public void onComplete(String type, String id, String name) { link = new String[] {type, id, name}; }
        @Override public void onComplete(Integer n, JSONArray r) { count = n; arr = r; }
        @Override public void onComplete(Integer n, JSONObject r) { count = n; obj = r; }
        Got await() throws Exception { waitFor("the store", () -> ended); return this; }
    }

    /** Records what S22Order hands to its handler. */
    static class Order extends S22Order.OrderHendler {
        boolean ended; String error; JSONObject obj; JSONArray arr;
        @Override public void onEnd() { ended = true; }
        @Override public void onError(String m) { error = m; }
        @Override public void onComplete(JSONObject r) { obj = r; }
        @Override public void onComplete(JSONArray r) { arr = r; }
        Order await() throws Exception { waitFor("the store", () -> ended); return this; }
    }

    static boolean customerCall(Consumer<S22Customer.S22CustomerHendler> call) throws Exception {
        final boolean[] r = new boolean[2];
        call.accept(new S22Customer.S22CustomerHendler() {
            @Override public void onEnd() { r[0] = true; }
            @Override public void onComplete() { r[1] = true; }
        });
        waitFor("the store", () -> r[0]);
        return r[1];
    }

    static JSONObject product(String id) throws Exception {
        Got g = new Got();
        S22API.LoadProductContent(id, g);
        return g.await().obj;
    }

    static List<String> ids(JSONArray products) throws Exception {
        String[] r = new String[products.length()];
        for (int i = 0; i < r.length; i++) r[i] = products.getJSONObject(i).getString("id");
        return Arrays.asList(r);
    }

    static List<String> options(List<JSONObject> items) throws Exception {
        List<String> r = new ArrayList<>();
        for (JSONObject o : items) r.add(o.getString("product_option"));
        return r;
    }

    @Test
    public void startLoadsConfigCatalogsCouponsAndDevice() throws Exception {
        // S22Application started them; wait, then load again as the app does.
        waitFor("the store", () -> S22API.getCatalog("W") != null && S22API.getCatalog("M") != null && S22API.DiscountCoupons() != null);
        assertTrue(S22API.LoadAppConfig());
        assertEquals(150, S22API.AppConfig().getJSONArray("freeshipping").getJSONObject(0).getDouble("min_subtotal"), 0);
        assertTrue(S22API.LoadCatalog("M"));
        for (String sex : new String[] {"W", "M"}) {
            assertTrue(S22API.CategoryDataWithName("by_designer", sex).length() > 50);
            assertTrue(S22API.CategoryIsDesigner("alderwick", sex));
            assertEquals("Outerwear", S22API.CategoryWithName("outerwear", sex).getString("name"));
        }
        assertFalse(S22API.CategoryIsDesigner("dresses", "W"));
        assertEquals("maxi-dresses", S22API.SubCategoryWithName("dresses", "W").getJSONObject(0).getString("id"));
        assertNull(S22API.SubCategoryWithName("dresses", "M"));
        assertEquals("S22WELCOME", S22API.DiscountCoupons().get(0).getString("code"));

        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("robolectric-" + System.nanoTime());
        S22API.TrackDevice();
        boolean registered = false;
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(S22API.TAG)) registered |= l.msg.contains("<status>registered</status>");
        assertTrue(registered);
    }

    @Test
    public void homeDataLinksAndIndexPage() throws Exception {
        Got home = new Got();
        S22API.LoadHomeData("W", home);
        JSONObject h = home.await().obj;
        assertTrue(h.getJSONArray("slides").getJSONObject(0).getString("slide_link").endsWith("/whatsnew.html"));
        assertTrue(h.getJSONArray("celebrities").length() > 0);
        assertTrue(h.getJSONArray("bottom_banners").length() > 0);

        Got prod = new Got(), cat = new Got(), none = new Got();
        S22API.DetectContentTypeWithLinkUrl("https://www.shop.example/1003.html", prod);
        S22API.DetectContentTypeWithLinkUrl("/dresses.html", cat);
        S22API.DetectContentTypeWithLinkUrl("/no-such-thing.html", none);
        assertEquals(Arrays.asList("product", "1003", "Sequin Mini Dress"), Arrays.asList(prod.await().link));
        assertEquals(Arrays.asList("category", "dresses", "Dresses"), Arrays.asList(cat.await().link));
        assertNull(none.await().link);

        Got index = new Got();
        S22API.MainContentHtml(index);
        assertTrue(index.await().text.contains("1001.html\">Alderwick - Silk Wrap Dress</a>"));
    }

    @Test
    public void productsSearchFiltersAndOneProduct() throws Exception {
        Got news = new Got(), search = new Got(), query = new Got(), sale = new Got();
        S22API.LoadProductsContent(Arrays.asList("whatsnew"), null, "W", news);
        S22API.LoadProductsContent(null, "silk", "W", search);
        S22API.LoadProductsContent("cats%5B%5D=alderwick&cats%5B%5D=velvetine&colors%5B%5D=000000", "W", query);
        S22API.LoadProductsContentWithFilter(null, null, null, null, Arrays.asList("0-100"), null, "M", true, sale);
        assertTrue(news.await().count > 10);
        for (int i = 0; i < news.arr.length(); i++) assertTrue(news.arr.getJSONObject(i).getString("sex").matches("[WU]"));
        assertEquals(Arrays.asList("1001", "1019"), ids(search.await().arr));
        assertEquals(Arrays.asList("1001", "1023"), ids(query.await().arr));
        assertEquals(Arrays.asList("2002", "3002"), ids(sale.await().arr));

        Got f = new Got(), fq = new Got();
        S22API.LoadFilterContent(Arrays.asList("alderwick"), Arrays.asList("dresses"), null, null, null, null, "W", false, f);
        S22API.LoadFilterContent("q=dress", "W", fq);
        assertEquals(1, (int) f.await().count);
        assertEquals("alderwick", f.obj.getJSONArray("cats").getJSONObject(0).getString("id"));
        assertEquals("Ivory", f.obj.getJSONArray("colors").getJSONObject(1).getString("title"));
        assertTrue(fq.await().count > 5);
        assertTrue(fq.obj.getJSONArray("subcats").length() > 1);

        S22Product p = S22Product.newInstance(product("1001"));
        assertEquals("Ivory", p.getColorWithOption("1001-2-3"));
        assertEquals(219, p.getPriceWithColor("Ivory"), 0.001);
        assertEquals(199, p.pricenow, 0.001);
        assertEquals(289, p.oldprice, 0.001);
        assertEquals(219, p.shoppingBagItem("1001-2-3", 1).getDouble("subtotal"), 0.001);
        assertNull(product("999"));
    }

    @Test
    public void accountsBagWishListCodesAndOrders() throws Exception {
        S22Customer cust = S22Application.getCustomer();
        assertFalse(customerCall(h -> cust.authorizationWithLoginPassword("anna@example.com", "nope", h)));
        assertEquals("Wrong password\n", ShadowToast.getTextOfLatestToast());
        assertFalse(cust.isLogin());
        assertFalse(customerCall(h -> cust.registrationAccount("ben@example.com", "secret9", "secret9", "", h)));
        assertEquals("An account with this email address already exists\n", ShadowToast.getTextOfLatestToast());
        assertTrue(customerCall(h -> cust.recoverPassword("ben@example.com", h)));
        assertFalse(customerCall(h -> cust.recoverPassword("nobody@example.com", h)));
        assertEquals("No account with this email address\n", ShadowToast.getTextOfLatestToast());
        String email = "new" + System.nanoTime() + "@example.com";
        assertTrue(customerCall(h -> cust.registrationAccount(email, "secret9", "secret9", "1", h)));
        assertEquals(email, cust.getEmail());
        cust.logOut();

        assertTrue(customerCall(h -> cust.authorizationWithLoginPassword("anna@example.com", "secret1", h)));
        assertTrue(cust.isLogin());
        String me = cust.getEmail();
        assertEquals("Anna", cust.inputFields().getString("sFirstName"));

        // bag and wish list: added here, then the store's priced list replaces them
        S22ShoppigCart cart = S22Application.getShoppigCart();
        S22WishList wish = S22Application.getWishList();
        S22Product dress = S22Product.newInstance(product("1001")), tee = S22Product.newInstance(product("1007"));
        cart.addItem(dress.shoppingBagItem("1001-1-2", 1), me);
        wish.addItem(tee.wishListItem("1007-3-1", 1), me);
        cart.update(me);
        wish.update(me);
        waitFor("the store", () -> !cart.getListData(me).get(0).getBoolean("isAdded") && !wish.getListData(me).get(0).getBoolean("isAdded"));
        JSONObject line = null;
        for (JSONObject o : cart.getList(me)) if (o.getString("product_option").equals("1001-1-2")) line = o;
        assertEquals(199, line.getDouble("subtotal"), 0.001);
        assertTrue(options(wish.getList(me)).contains("1007-3-1"));
        wish.removeItem("1007-3-1", me);
        wish.update(me);
        waitFor("the store", () -> !options(wish.getListData(me)).contains("1007-3-1"));

        JSONArray items = new JSONArray().put(line);
        JSONObject fields = cust.inputFields();
        Order preview = new Order();
        S22Order.createOrder(items, fields, cust.getCurrentId(), false, true, true, preview);
        assertEquals(199, preview.await().obj.getDouble("sco_grandtotal"), 0.001);

        // codes: a coupon that applies, one that does not, a gift card with a wrong PIN
        Order good = new Order(), bad = new Order(), pin = new Order();
        S22Order.testMultiCardCode(new JSONObject().put("value", "S22DRESS20"), items, fields, cust.getCurrentId(), good);
        S22Order.testMultiCardCode(new JSONObject().put("value", "BADCODE"), items, fields, cust.getCurrentId(), bad);
        S22Order.testMultiCardCode(new JSONObject().put("value", "6006491000000000029").put("pin", "9"), items, fields, cust.getCurrentId(), pin);
        assertEquals(159.2, good.await().obj.getDouble("sco_grandtotal"), 0.001);
        assertEquals("Code BADCODE is not valid", bad.await().error);
        assertEquals("Gift card 6006491000000000029: the PIN does not match", pin.await().error);

        // missing address and card fields
        JSONObject broken = new JSONObject(fields.toString()).put("sAddress", "").put("pay_with_cards", "1").put("cCardCVV", "");
        Order refused = new Order();
        S22Order.createOrder(items, broken, cust.getCurrentId(), true, false, false, refused);
        assertEquals("Shipping: address is missing\nBilling: address is missing\nCard: CVV is not valid\n", refused.await().error);
        JSONObject split = new JSONObject(fields.toString()).put("pay_with_cards", "2");
        for (String c : new String[] {"c21", "c22"})
            split.put(c + "CardTypeValue", "Visa").put(c + "CardNumber", "4111111111111111").put(c + "CardExpirationMonthValue", "1")
                    .put(c + "CardExpirationYearValue", "2031").put(c + "CardCVV", "321").put(c + "CardAmount", "50");
        Order wrongSum = new Order();
        S22Order.createOrder(items, split, cust.getCurrentId(), true, false, false, wrongSum);
        assertEquals("Payment: the card amounts add up to $100.00 but $199.00 is due\n", wrongSum.await().error);
        Got empty = new Got();
        S22API.ControllerMethodArgs("shop", "create-order", new JSONObject().put("items", new JSONArray()).put("view_order_without_shipping", "1"), empty);
        assertTrue(empty.await().error.startsWith("Your bag is empty\n"));

        // placed, then listed
        cust.saveInputFields(new JSONObject().put("pay_with_cards", "1").put("cCardCVV", "123"));
        Order placed = new Order();
        S22Order.createOrder(items, cust.inputFields(), cust.getCurrentId(), true, false, false, placed);
        String id = placed.await().obj.getString("sco_custom_id");
        assertTrue(id.startsWith("MOB"));
        assertFalse(placed.obj.getString("sco_date_added").isEmpty());
        Order list = new Order();
        S22Order.getList(me, list);
        JSONObject first = null;
        for (int i = 0; i < list.await().arr.length(); i++) if (list.arr.getJSONObject(i).getString("order_id").equals(id)) first = list.arr.getJSONObject(i);
        assertEquals("199.00", first.getString("sub_total"));
        assertEquals("Processing", first.getString("status"));

        Got pay = new Got();
        S22API.LoadPaymentMethods("US", "10001", "New York", "NY", cart.getListForShippigMethods(me), pay);
        assertEquals(0, pay.await().obj.getJSONArray("shipping_methods").getJSONObject(0).getDouble("price"), 0);
        assertEquals("Visa", pay.obj.getJSONArray("payment_methods").getJSONObject(0).getString("code"));
        cust.logOut();
        assertFalse(cust.isLogin());
    }

    @Test
    public void supportAndReferralMessages() throws Exception {
        Got sent = new Got(), refused = new Got(), refer = new Got(), badRefer = new Got();
        S22API.SupportMessage("ann@example.com", "Sizes", "Do the boots run small?", sent);
        S22API.SupportMessage("ann@example.com", "Sizes", "", refused);
        S22API.ReferMessage("Ann", "ann@example.com", "pat@example.com", "Have a look", refer);
        S22API.ReferMessage("Ann", "ann@example.com", "pat.example.com", "", badRefer);
        assertTrue(sent.await().text.contains("was received"));
        assertEquals("Message is empty", refused.await().error);
        assertEquals("Thank you, Ann! Your invitation was sent to pat@example.com.", refer.await().text);
        assertEquals("Friend's email 'pat.example.com' is not valid.", badRefer.await().error);
    }
}
