package com.brimemex.singer22;

import static com.brimemex.singer22.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Year;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Checkout against the running stand-in store, from the bag to My Orders. No page script runs:
 * the test prompts what each page would, with the bridge_key Java sent it, and reads what Java loads into the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.RecordingWebView.class)
public class S22CheckoutFlowTest {

    static int count(WebView w, String call) { return (int) urls(w).stream().filter(s -> s.startsWith("javascript:" + call)).count(); }

    /** The argument of the last javascript:NAME(...) sent to the page. */
    static String arg(WebView w, String name) {
        List<String> c = calls(w, name);
        assertFalse("no " + name, c.isEmpty());
        return c.get(c.size() - 1);
    }

    /** Prompts, then waits for the store's priced order that Java hands the page. */
    static JSONObject priced(WebView w, String action, JSONObject data) throws Exception {
        int n = count(w, "BridgeAddData({order:");
        prompt(w, action, data);
        waitFor(action + " priced", () -> count(w, "BridgeAddData({order:") > n);
        return new JSONObject(arg(w, "BridgeAddData")).getJSONObject("order");
    }

    static Dialog shown;

    /** Waits for a new dialog; gives its message. */
    static String dialog() throws Exception {
        Dialog before = shown;
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        shown = ShadowDialog.getLatestDialog();
        return ((TextView) shown.findViewById(android.R.id.message)).getText().toString();
    }

    static void ok() {
        ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @After
    public void forgetTheDialog() {
        shown = null;
    }

    /** As the product screen adds to the bag: the store's product, its line for the option, then the sync. */
    static void addToBag(String option, String email) throws Exception {
        S22ShoppigCart cart = S22Application.getShoppigCart();
        cart.addItem(loadProduct(option.substring(0, 4)).shoppingBagItem(option, 1), email);
        if (email.isEmpty()) return; // a guest's bag is not synced
        cart.update(email);
        waitFor("bag synced", () -> !cart.getListData(email).toString().contains("\"isAdded\":true"));
    }

    /** The shipping form as the page sends it (getFields): each named input, filled from the saved fields. */
    static JSONObject form(WebView ship, String code) throws Exception {
        JSONObject saved = S22Application.getCustomer().inputFields(), form = new JSONObject();
        Matcher m = Pattern.compile("name=\"(\\w+)\"").matcher(shadowOf(ship).getLastLoadDataWithBaseURL().data);
        while (m.find()) form.putOpt(m.group(1), saved.opt(m.group(1)));
        return form.put("code", code);
    }

    /** One card, billing address as shipping, as the billing page sends it. */
    static JSONObject card(String cvv) throws Exception {
        return new JSONObject().put("isBillingEQShippingAddress", 1).put("pay_with_cards", "1").put("cCardTypeValue", "Visa")
                .put("cCardNumber", "4111111111111111").put("cCardExpirationMonthValue", "12")
                .put("cCardExpirationYearValue", String.valueOf(Year.now().getValue() + 3)).put("cCardCVV", cvv);
    }

    @Test
    public void wholeOrderFromTheBagToMyOrders() throws Exception {
        MainActivity main = open(MainActivity.class);
        waitFor("config, catalogs and coupons", () -> S22API.AppConfig().has("freeshipping") && S22API.getCatalog("M") != null
                && S22API.getCatalog("W") != null && S22API.DiscountCoupons() != null);
        WebView bagPage = web(tab(main, S22ShoppingCartFragment.class));
        progress(bagPage);

        // log in (More tab), then start from an empty bag: the store keeps Anna's bag between runs
        S22Customer cust = S22Application.getCustomer();
        click(rows(tab(main, S22MoreFragment.class)), "MY ACCOUNT");
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.user_name)).setText("anna@example.com");
        ((EditText) login.findViewById(R.id.user_password)).setText("secret1");
        login.findViewById(R.id.button_submit).performClick();
        waitFor("log-in", cust::isLogin);
        String me = cust.getEmail();
        S22ShoppigCart cart = S22Application.getShoppigCart();
        waitFor("bag synced at log-in", () -> S22Data.ShoppingCartWithIdentify(me) != null);
        cart.clearList(me);
        cart.update(me);
        waitFor("bag emptied", () -> cart.getListData(me).isEmpty());

        addToBag("1001-1-2", me); // Silk Wrap Dress, Black S, $199
        addToBag("1007-2-3", me); // Cotton Crew Tee, Black M, $48

        // the bag tab reloads with both lines; its page's Checkout opens shipping
        main.showTab(2);
        assertEquals(1, shadowOf(bagPage).getReloadInvocations());
        progress(bagPage);
        assertEquals(2, new JSONObject(arg(bagPage, "BridgeData")).getJSONArray("items").length());
        assertEquals(247, new JSONObject(arg(bagPage, "BridgeData")).getDouble("subtotal"), 0.001);
        prompt(bagPage, "btn_checkout", null);
        S22CheckoutShippingActivity shipping = open(S22CheckoutShippingActivity.class, shadowOf(main).getNextStartedActivity());

        // shipping: the form prefilled from the account, the coupons listed
        WebView ship = web(shipping);
        String page = shadowOf(ship).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("\"sAddress\":\"12 Elm Street\"") && page.contains("_coupons=[") && page.contains("S22WELCOME"));
        progress(ship);
        prompt(ship, "savefields", form(ship, "").put("sAddress2", "Apt 5"));
        JSONObject order = priced(ship, "refreh_cart", form(ship, ""));
        assertEquals(247, order.getDouble("sco_grandtotal"), 0.001);

        // a refused code: the store's error for that code, the code input cleared, no code listed
        prompt(ship, "inputcode", form(ship, "S22SUMMER"));
        assertTrue(dialog().matches("Code S22SUMMER expired on [\\d-]+"));
        ok();
        assertEquals("javascript:BridgeClsCode()", shadowOf(ship).getLastLoadedUrl());
        assertEquals(0, count(ship, "BridgeSetCodes"));

        // a good code: listed, then the bag priced with it (the page's BridgeSetCodes refreshes the cart)
        prompt(ship, "inputcode", form(ship, "S22DRESS20"));
        waitFor("code listed", () -> count(ship, "BridgeSetCodes") == 1);
        assertEquals("S22DRESS20", new JSONArray(arg(ship, "BridgeSetCodes")).getJSONObject(0).getString("value"));
        order = priced(ship, "refreh_cart", form(ship, "S22DRESS20"));
        assertEquals(39.8, order.getDouble("sco_discount"), 0.001); // 20% off the dress only
        assertEquals(207.2, order.getDouble("sco_grandtotal"), 0.001);

        // continue to billing with the grand total
        prompt(ship, "creditcartpay", form(ship, "S22DRESS20"));
        waitFor("billing", () -> shadowOf(shipping).peekNextStartedActivity() != null);
        Intent toBilling = shadowOf(shipping).getNextStartedActivity();
        assertEquals(207.2, toBilling.getDoubleExtra("amount_grand_total", 0), 0.001);
        S22CheckoutBillingActivity billing = open(S22CheckoutBillingActivity.class, toBilling);

        // billing: one card, billing address as shipping
        WebView bill = web(billing);
        progress(bill);
        assertEquals(207.2, new JSONObject(arg(bill, "BridgeAddData")).getDouble("amount_grand_total"), 0.001);
        prompt(bill, "savefields", card("123"));
        prompt(bill, "submit_card", card("123"));
        S22CheckoutReviewActivity review = open(S22CheckoutReviewActivity.class, shadowOf(billing).getNextStartedActivity());

        // review: priced with the card, then placed
        WebView rev = web(review);
        progress(rev);
        assertEquals(207.2, priced(rev, "refreh_cart", new JSONObject()).getDouble("sco_grandtotal"), 0.001);
        prompt(rev, "creditcartpay", new JSONObject());
        Matcher placed = Pattern.compile("Your order: (MOB\\d+)\nDate added: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d").matcher(dialog());
        assertTrue(placed.matches());
        String id = placed.group(1);
        assertEquals(0, cart.getCount(me));
        ok(); // back to the main screen's first tab
        assertTrue(shipping.isFinishing() && billing.isFinishing() && review.isFinishing());
        assertFalse(main.isFinishing());
        assertEquals(0, main.getSupportActionBar().getSelectedNavigationIndex());
        cart.update(me); // the next sync takes the placed lines off the store's bag too
        waitFor("store bag emptied", () -> cart.getListData(me).isEmpty());

        // My Orders lists it; its row opens the details
        main.showTab(4);
        click(rows(tab(main, S22MoreFragment.class)), "MY ORDERS");
        S22OrdersActivity orders = open(S22OrdersActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = (ListView) orders.findViewById(R.id.listView);
        waitFor("orders", () -> list.getAdapter() != null);
        int row = -1, tracked = -1;
        for (int i = 0; i < list.getCount(); i++) {
            JSONObject o = (JSONObject) list.getItemAtPosition(i);
            if (o.getString("order_id").equals(id)) row = i;
            if (!o.optString("tracking_id").isEmpty()) tracked = i;
        }
        assertTrue(id + " not listed", row >= 0);
        View line = list.getAdapter().getView(row, null, list);
        assertEquals("$247.00", ((TextView) line.findViewById(R.id.labelAmount)).getText().toString());
        list.performItemClick(line, row, row);
        WebView det = web(open(S22OrderDetailsActivity.class, shadowOf(orders).getNextStartedActivity()));
        progress(det);
        JSONObject data = new JSONObject(arg(det, "BridgeAddData")).getJSONObject("order_data");
        assertEquals(id, data.getString("order_id"));
        assertEquals(2, data.getJSONArray("items").length());
        // the page's total lines: the charged grand total, the discount and the shipping under the subtotal
        assertEquals("207.20", data.getString("grand_total"));
        assertEquals(39.8, data.getDouble("sco_discount"), 0.001);
        assertEquals(0, data.getDouble("sco_shipping"), 0.001);
        assertEquals("Apt 5", data.getJSONObject("shipping").getString("address2")); // as saved at shipping

        // the seeded shipped order has a tracking id: Track package opens outside
        assertTrue("no order with a tracking id", tracked >= 0);
        list.performItemClick(null, tracked, tracked);
        S22OrderDetailsActivity shipped = open(S22OrderDetailsActivity.class, shadowOf(orders).getNextStartedActivity());
        progress(web(shipped));
        String tracking = new JSONObject(arg(web(shipped), "BridgeAddData")).getJSONObject("order_data").getString("tracking_id");
        prompt(web(shipped), "tracking", new JSONObject().put("tracking_id", tracking));
        Intent outside = shadowOf(shipped).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertTrue(outside.getDataString(), outside.getDataString().contains("/" + tracking + "/"));
    }

    /** A guest (bag kept on the device only) with these fields saved and one dress in the bag. */
    static void guest(JSONObject fields) throws Exception {
        S22Customer cust = S22Application.getCustomer();
        cust.inputFields(); // made on first use, as the shipping screen does
        cust.saveInputFields(fields.put("sFirstName", "Cal").put("sLastName", "Moss").put("sCity", "Austin")
                .put("sStateValue", "TX").put("sZip", "78701").put("sPhone", "5125550100"));
        addToBag("1001-1-2", "");
    }

    @Test
    public void removingACodePricesTheBagWithoutIt() throws Exception {
        guest(new JSONObject());
        WebView ship = web(open(S22CheckoutShippingActivity.class));
        progress(ship);
        prompt(ship, "inputcode", new JSONObject().put("code", "S22WELCOME").put("pincode", "").put("emailCopy", ""));
        waitFor("code listed", () -> count(ship, "BridgeSetCodes") == 1);
        assertEquals(179.1, priced(ship, "refreh_cart", new JSONObject()).getDouble("sco_grandtotal"), 0.001);

        prompt(ship, "removecode", new JSONObject().put("code", "S22WELCOME"));
        assertEquals("javascript:BridgeSetCodes([])", shadowOf(ship).getLastLoadedUrl());
        JSONObject order = priced(ship, "refreh_cart", new JSONObject());
        assertEquals(199, order.getDouble("sco_grandtotal"), 0.001);
        assertEquals(0, order.getJSONArray("codes").length());
    }

    @Test
    public void theReviewShowsTheStoresRefusals() throws Exception {
        // two cards that pay too little: the review's pricing is refused, and its Ok closes the review
        JSONObject split = card("123").put("sAddress", "9 Oak Lane").put("pay_with_cards", "2");
        for (String c : new String[] {"c21", "c22"})
            split.put(c + "CardTypeValue", "Visa").put(c + "CardNumber", "4111111111111111").put(c + "CardExpirationMonthValue", "1")
                    .put(c + "CardExpirationYearValue", String.valueOf(Year.now().getValue() + 3)).put(c + "CardCVV", "321").put(c + "CardAmount", "50");
        guest(split);
        S22CheckoutReviewActivity review = open(S22CheckoutReviewActivity.class);
        progress(web(review));
        prompt(web(review), "refreh_cart", new JSONObject());
        assertEquals("Payment: the card amounts add up to $100.00 but $199.00 is due\n", dialog());
        ok();
        assertTrue(review.isFinishing());

        // a guest's order is priced without an email, but placed (save "1") only with one: the review stays
        S22Application.getCustomer().saveInputFields(card("123"));
        review = open(S22CheckoutReviewActivity.class);
        progress(web(review));
        assertEquals(199, priced(web(review), "refreh_cart", new JSONObject()).getDouble("sco_grandtotal"), 0.001);
        prompt(web(review), "creditcartpay", new JSONObject());
        assertEquals("Email: a valid address for the order confirmation is needed\n", dialog());
        ok();
        assertFalse(review.isFinishing());
        assertEquals(1, S22Application.getShoppigCart().getCount(""));
    }

    @Test
    public void stepTwoSavesItsPaymentFieldsAndOpensTheReview() throws Exception {
        guest(new JSONObject().put("sAddress", "9 Oak Lane").put("sCountryValue", "CA").put("sProvince", "Ontario").put("shippingMethodValue", "International"));
        S22CheckoutTwoActivity two = open(S22CheckoutTwoActivity.class);
        WebView page = web(two);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("_fields={"));
        progress(page);
        prompt(page, "creditcartpay", card("123"));
        assertEquals("4111111111111111", S22Application.getCustomer().inputFields().getString("cCardNumber"));
        S22CheckoutReviewActivity review = open(S22CheckoutReviewActivity.class, shadowOf(two).getNextStartedActivity());
        progress(web(review));
        assertEquals(234, priced(web(review), "refreh_cart", new JSONObject()).getDouble("sco_grandtotal"), 0.001);
        assertEquals("Ontario", S22Application.getCustomer().inputFields().getString("bProvince")); // the card's state, as billed at shipping
    }
}
