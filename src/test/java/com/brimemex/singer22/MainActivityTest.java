/*
 * Starts MainActivity under Robolectric against the running store and checks what a plain launch
 * and a deep link produce. The first test reads the action bar's tabs, then waits on the main
 * looper for the shop tab's page and for S22API's catalogs, config and coupons. It then registers
 * the device and looks for the store's answer in the log. The second test starts the screen with
 * VIEW intents and reads the screens each one starts.
 */
package com.brimemex.singer22;

import static com.brimemex.singer22.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Start: the launcher's tabs and loads, and deep links. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A null link gives an ACTION_MAIN intent with no data, as a launcher sends, while any link
     * gives ACTION_VIEW carrying that URI. setup() takes the activity through resume, so the tabs
     * exist when it returns.
     */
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

        WebView home = web(tab(main, S22ShopFragment.class));
        // The home HTML may not be loaded when setup returns, so the test polls until
        // loadDataWithBaseURL has been called.
        waitFor("home page", () -> shadowOf(home).getLastLoadDataWithBaseURL() != null);
        String page = shadowOf(home).getLastLoadDataWithBaseURL().data;
        // The page must hold at least one item link and no <!--SLIDES--> marker. The page itself
        // is the failure message, so a mismatch prints what was loaded.
        assertTrue(page, page.contains("<a class=\"item\" href=\"") && !page.contains("<!--SLIDES-->"));

        // The two catalogs (M and W), the config's freeshipping key and the coupons come from
        // separate requests, so all four are awaited before categories are read.
        waitFor("catalogs, config and coupons", () -> S22API.getCatalog("M") != null && S22API.getCatalog("W") != null
                && S22API.AppConfig().has("freeshipping") && S22API.DiscountCoupons() != null);
        assertTrue(S22API.CategoryDataWithName("by_designer", "M").length() > 50);
        assertTrue(S22API.CategoryDataWithName("by_designer", "W").length() > 50);

        // The device registers with its id (Robolectric's has none until one is set).
        TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // The nanoTime suffix gives each run a different device id.
        shadowOf(tm).setDeviceId("robolectric-" + System.nanoTime());
        S22API.TrackDevice();
        boolean registered = false;
        // TrackDevice's answer is read back from the log entries under S22API.TAG. The |= keeps
        // the flag true once any message holds the registered status.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(S22API.TAG)) registered |= l.msg.contains("<status>registered</status>");
        assertTrue(registered);
    }

    @Test
    public void deepLinksOpenTheListsAndProductsTheyName() throws Exception {
        // The intent for sale.html is read right after setup with no wait, and it names the list
        // screen with title SALE and the path /sale.html as aurl.
        MainActivity sale = start(Uri.parse("https://www.shop.example/sale.html"));
        Intent list = shadowOf(sale).getNextStartedActivity();
        assertEquals(S22ProductsActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("SALE", list.getStringExtra("title"));
        assertEquals("/sale.html", list.getStringExtra("aurl"));

        // Other paths are classified by the store: a product page opens the product screen.
        MainActivity product = start(Uri.parse("https://www.shop.example/1013.html"));
        // peek leaves the intent queued, so the following get still takes it. The poll is needed
        // because the screen for this path depends on the store's url-parse answer.
        waitFor("url-parse", () -> shadowOf(product).peekNextStartedActivity() != null);
        Intent intent = shadowOf(product).getNextStartedActivity();
        assertEquals(S22ProductActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1013", intent.getStringExtra("prodId"));
    }
}
