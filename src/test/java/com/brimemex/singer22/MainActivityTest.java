package com.brimemex.singer22;

import static com.brimemex.singer22.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Start: the launcher's tabs and loads, a deep link, the search action, the bag and wish list tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.RecordingWebView.class)
public class MainActivityTest {

    private static MainActivity start(Uri deepLink) {
        Intent intent = new Intent(deepLink == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW, deepLink);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void startShowsFiveTabsTheShopHomeAndLoadsBothCatalogs() throws Exception {
        MainActivity main = start(null);
        ActionBar bar = main.getSupportActionBar();
        assertEquals(5, bar.getTabCount());
        String[] titles = { "SHOP", "CATALOG", "BAG", "WISH LIST", "MORE" };
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], bar.getTabAt(i).getText());
        assertEquals(0, bar.getSelectedNavigationIndex());

        WebView home = fragment(main, S22ShopFragment.class).getView().findViewById(R.id.webView);
        waitFor("home page", () -> shadowOf(home).getLastLoadDataWithBaseURL() != null);
        String page = shadowOf(home).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<a class=\"item\" href=\"") && !page.contains("<!--SLIDES-->"));

        waitFor("catalogs, config and coupons", () -> S22API.getCatalog("M") != null && S22API.getCatalog("W") != null
                && S22API.AppConfig().has("freeshipping") && S22API.DiscountCoupons() != null);
        assertTrue(S22API.CategoryDataWithName("by_designer", "M").length() > 50);
        assertTrue(S22API.CategoryDataWithName("by_designer", "W").length() > 50);
    }

    @Test
    public void deepLinksOpenTheListsAndProductsTheyName() {
        MainActivity sale = start(Uri.parse("https://www.shop.example/sale.html"));
        Intent list = shadowOf(sale).getNextStartedActivity();
        assertEquals(S22ProductsActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("SALE", list.getStringExtra("title"));
        assertEquals("/sale.html", list.getStringExtra("aurl"));

        // Other paths are classified by the store: a product page opens the product screen.
        MainActivity product = start(Uri.parse("https://www.shop.example/1013.html"));
        waitFor("url-parse", () -> shadowOf(product).peekNextStartedActivity() != null);
        Intent intent = shadowOf(product).getNextStartedActivity();
        assertEquals(S22ProductActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1013", intent.getStringExtra("prodId"));
    }

    @Test
    public void searchOpensTheProductsListWithTheQuery() {
        MainActivity main = start(null);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.action_bar);
        MenuItem item = toolbar.getMenu().findItem(R.id.search_action);
        assertNotNull(item);
        MenuItemCompat.expandActionView(item);
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery("dress", true);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(S22ProductsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("dress", intent.getStringExtra("search"));
        assertEquals("DRESS", intent.getStringExtra("title"));
    }

    @Test
    public void bagAndWishListTabsShowChangesMadeElsewhere() throws Exception {
        MainActivity main = start(null);
        waitFor("app config", () -> S22API.AppConfig().has("freeshipping"));
        WebView bag = fragment(main, S22ShoppingCartFragment.class).getView().findViewById(R.id.webView);
        WebView wish = fragment(main, S22WishListFragment.class).getView().findViewById(R.id.webView);
        pageLoaded(bag);
        pageLoaded(wish);
        assertEquals(0, lastArgument(bag, "BridgeData").getJSONArray("items").length());

        // Another screen adds a product to the bag and the wish list.
        S22Product product = loadProduct("1001");
        String email = S22Application.getCustomer().getEmail();
        String option = product.prodVariations.getJSONObject(0).getString("proc_id");
        S22Application.getShoppigCart().addItem(product.shoppingBagItem(option, 1), email);
        S22Application.getWishList().addItem(product.wishListItem(option, 1), email);

        main.showTab(2);
        pageLoaded(bag);
        JSONObject data = lastArgument(bag, "BridgeData");
        JSONArray items = data.getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals(product.getPriceWithColor(product.getColorWithOption(option)), (float) data.getDouble("subtotal"), 0.001f);

        main.showTab(3);
        pageLoaded(wish);
        assertEquals(1, lastArgument(wish, "BridgeData").getJSONArray("items").length());
    }

    static S22Product loadProduct(String id) {
        final S22Product[] product = new S22Product[1];
        S22API.LoadProductContent(id, new S22API.APIHendler() {
            @Override
            public void onComplete(JSONObject result) {
                product[0] = S22Product.newInstance(result);
            }
        });
        waitFor("product " + id, () -> product[0] != null);
        return product[0];
    }
}
