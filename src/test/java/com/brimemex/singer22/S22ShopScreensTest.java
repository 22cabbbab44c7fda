/*
 * Robolectric tests for the shop screens reached from MainActivity: shop home, catalog and
 * categories, products lists with paging, filter, subcategories and search, the bag and wish-list
 * tabs, contact us, the shopping-for toggle and simple page screens. Static helpers follow a
 * user's path: main waits until both catalogs and the app config are loaded, and list opens a
 * products list and waits for its first items. Other helpers read what the app pushed into a
 * WebView: recorded javascript: calls (tail, lastData, items), pages given to loadDataWithBaseURL
 * parsed with Jsoup, and the latest AlertDialog's rows. Link routing is driven by calling the
 * WebView client's shouldOverrideUrlLoading directly through navigate.
 */
package com.brimemex.singer22;

import static com.brimemex.singer22.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Shop screens from MainActivity, against the stand-in store, driven as their pages would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.RecordingWebView.class)
public class S22ShopScreensTest {

    /**
     * Hrefs are compared after removing SITE, and expected absolute image and link URLs are built
     * from it. Links to other hosts keep their host.
     */
    static final String SITE = "https://www.fashionstore.example";

    static MainActivity main() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both the "W" and "M" catalogs and the config's freeshipping entry must be present. Later
        // steps rely on both shop sexes and on the free-shipping data checked in shownWith.
        waitFor("the store", () -> S22API.getCatalog("W") != null && S22API.getCatalog("M") != null && S22API.AppConfig().has("freeshipping"));
        return m;
    }

    /**
     * The menu is read from the Toolbar with id action_bar, so findItem returns null for any
     * action the screen did not add.
     */
    static Menu menu(Activity a) { return ((Toolbar) a.findViewById(R.id.action_bar)).getMenu(); }

    /** The last n javascript: calls, without "javascript:". */
    static String tail(WebView w, int n) { return String.join(" ", urls(w).subList(urls(w).size() - n, urls(w).size())).replace("javascript:", ""); }

    /**
     * The argument text of the most recent BridgeData call is parsed as a JSON object. With no
     * such call, index -1 throws.
     */
    static JSONObject lastData(WebView w) throws Exception { List<String> c = calls(w, "BridgeData"); return new JSONObject(c.get(c.size() - 1)); }

    /**
     * True means the app's client took the URL itself instead of the WebView loading it.
     */
    static boolean navigate(WebView w, String url) { return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url); }

    /** Asserts the started screen and the given extras (name, value pairs). */
    static Intent assertIntent(Intent i, Class<?> screen, String... extras) {
        assertEquals(screen.getName(), i.getComponent().getClassName());
        // Extras come as name and value pairs compared through getStringExtra, with the name as
        // the failure message. An odd count makes extras[k + 1] throw.
        for (int k = 0; k < extras.length; k += 2) assertEquals(extras[k], extras[k + 1], i.getStringExtra(extras[k]));
        return i;
    }

    /** Opens a products list; its page loads and the first items come in. */
    static S22ProductsActivity list(Intent i) throws Exception {
        // Returning the intent from assertIntent lets the check chain straight into opening the
        // screen.
        S22ProductsActivity a = open(assertIntent(i, S22ProductsActivity.class));
        WebView w = web(root(a));
        // The first recorded URL must be the bundled products page. The bridge-key call is
        // expected as the second, after the page's progress.
        assertEquals("file:///android_asset/products.html", urls(w).get(0));
        progress(w);
        assertEquals("javascript:BridgeData({\"bridge_key\":\"BridgeS22ProductsActivity\"})", urls(w).get(1));
        // The subtitle is set once the store's first items are counted, so its presence marks the
        // first page as done.
        waitFor("the store", () -> a.getSupportActionBar().getSubtitle() != null);
        return a;
    }

    static String subtitle(S22ProductsActivity a) { return a.getSupportActionBar().getSubtitle().toString().trim(); }

    /** The ITEM_TPL items appended so far, one per BridgeAppendContent([html]) call. */
    static List<Element> items(WebView w) throws Exception {
        List<Element> r = new ArrayList<>();
        // Each BridgeAppendContent argument is a JSON array whose first string is an HTML
        // fragment. Jsoup keeps its first a.item, which is null if the fragment has none.
        for (String c : calls(w, "BridgeAppendContent")) r.add(Jsoup.parseBodyFragment(new JSONArray(c).getString(0)).selectFirst("a.item"));
        return r;
    }

    /** The {id, tl, ds} that an item's onclick hands to SelectItem. */
    static JSONObject selectItem(Element item) throws Exception {
        String s = item.attr("onclick");
        assertTrue(s, s.startsWith("SelectItem("));
        // substring(11) skips the 11 characters of "SelectItem(" and the end drops ")". So
        // SelectItem({"id":"1001",...}) yields the JSON object.
        return new JSONObject(s.substring(11, s.length() - 1));
    }

    /**
     * Fn lets lambdas that throw checked JSON exceptions be passed to join. Its result is turned
     * to text with String.valueOf, so a null becomes "null".
     */
    interface Fn<T> { Object of(T t) throws Exception; }

    static <T> String join(Iterable<T> values, Fn<T> f) throws Exception {
        List<String> r = new ArrayList<>();
        for (T t : values) r.add(String.valueOf(f.of(t)));
        return String.join(", ", r);
    }

    /**
     * Ids are joined in the order the items were appended to the page.
     */
    static String ids(Activity list) throws Exception { return join(items(web(root(list))), e -> selectItem(e).getString("id")); }

    /**
     * If the latest dialog is not an AlertDialog, this cast throws.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static String choices() {
        ListView l = dialog().getListView();
        List<String> r = new ArrayList<>();
        // Each row's text comes from the adapter item's toString.
        for (int i = 0; i < l.getCount(); i++) r.add(l.getItemAtPosition(i).toString());
        return String.join(", ", r);
    }

    /**
     * The position is also passed as the row id, with no view. idle() then lets the choice's
     * effect run.
     */
    static void pick(int which) { dialog().getListView().performItemClick(null, which, which); idle(); }

    static String options(List<JSONObject> items) throws Exception { return join(items, o -> o.getString("product_option")); }

    /** The options now in the bag, or in the wish list. */
    static String saved(boolean bag) throws Exception {
        // The lists are keyed by the logged-in customer's email.
        String email = S22Application.getCustomer().getEmail();
        return options(bag ? S22Application.getShoppigCart().getList(email) : S22Application.getWishList().getList(email));
    }

    /** Taps the page's row, then a choice of its dialog. */
    static void row(WebView w, int index, int choice) throws Exception { prompt(w, "select_row", "{\"index\":" + index + "}"); pick(choice); }

    @Test
    public void shopHomeFillsItsPageAndRoutesItsLinks() throws Exception {
        MainActivity main = main();
        WebView w = web(tab(main, S22ShopFragment.class));
        // The home page arrives through loadDataWithBaseURL only after the store answers, hence
        // the wait.
        waitFor("the store", () -> shadowOf(w).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(w).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", page.baseUrl);
        // None of the SLIDES, CELEBS or BANNERS placeholders may remain. (?s) lets "." match
        // across line breaks, so the whole page is searched.
        assertFalse(page.data.matches("(?s).*<!--(SLIDES|CELEBS|BANNERS)-->.*"));
        Document doc = Jsoup.parse(page.data);
        List<String> slides = doc.select(".slides a.item").eachAttr("href"), banners = doc.select(".banners a.item").eachAttr("href");
        assertEquals("/whatsnew.html, /sale.html, /dresses.html", String.join(", ", slides).replace(SITE, ""));
        assertEquals(SITE + "/media/home/w-new.jpg", doc.selectFirst(".slides img").attr("src"));
        assertEquals(SITE + "/celeb-jade-winter.html", doc.selectFirst(".celebs a.item").attr("href"));
        assertEquals("/celebritypicks.html, /1013.html, https://vip.storefront.example/", String.join(", ", banners).replace(SITE, ""));

        // A category path such as /sale.html opens a products list whose categories extra holds
        // one entry with the store's id and name.
        assertTrue(navigate(w, slides.get(1)));
        assertIntent(started(main), S22ProductsActivity.class, "title", "SALE", "categories", "[{\"id\":\"acrobat\",\"name\":\"SALE\"}]", "aurl", "/sale.html");
        assertTrue(navigate(w, slides.get(2)));
        assertIntent(started(main), S22ProductsActivity.class, "title", "Dresses", "categories", "[{\"id\":\"dresses\",\"name\":\"Dresses\"}]", "aurl", "/dresses.html");
        // A numeric path such as /1013.html opens the product screen with that number as prodId.
        assertTrue(navigate(w, banners.get(1)));
        assertIntent(started(main), S22ProductActivity.class, "title", "Cropped Leather Jacket", "prodId", "1013", "aurl", "/1013.html");
        // A link to another host is handed to the system as an ACTION_VIEW intent.
        assertTrue(navigate(w, banners.get(2)));
        Intent vip = started(main);
        assertEquals(Intent.ACTION_VIEW, vip.getAction());
        assertEquals("https://vip.storefront.example/", vip.getDataString());
        assertTrue(navigate(w, "mailto:help@fashionstore.example")); // no path: the store classifies it
    }

    @Test
    public void catalogOpensCategoriesWithLetterHeadersOrViewAll() throws Exception {
        MainActivity main = main();
        S22CategoriesActitvity designers = open(assertIntent(clickRow(main, tab(main, S22CatalogFragment.class), "designers a-z"),
                S22CategoriesActitvity.class, "title", "DESIGNERS A-Z", "categories", "[{\"name\":\"designers a-z\"}]"));
        ListView list = rows(root(designers));
        String header = null;
        int names = 0;
        // Rows with a null detail are letter headers. Every named row must start with the letter
        // of the header above it, upper-cased, with the title as the failure message.
        for (int k = 0; k < list.getCount(); k++) {
            S22CategoriesActitvity.Item it = (S22CategoriesActitvity.Item) list.getItemAtPosition(k);
            if (it.getDetail() == null) header = it.getTitle();
            else { assertEquals(it.getTitle(), it.getTitle().substring(0, 1).toUpperCase(), header); names++; }
            // This runs after the header assignment, so a list whose first row is not the "A"
            // header fails here with a null header.
            if (k == 0) assertEquals("A", header);
        }
        assertTrue(names > 50);
        // A list made only of letter headers and names gets no View all action.
        assertNull(menu(designers).findItem(R.id.viewall_action));
        click(list, "A"); // a letter header opens nothing
        assertNull(shadowOf(designers).getNextStartedActivity());
        // Tapping a name appends its id and name to the parent's categories. The title is
        // upper-cased and aurl is derived from the id.
        assertIntent(clickRow(designers, root(designers), "Alderwick"), S22ProductsActivity.class, "title", "ALDERWICK",
                "categories", "[{\"name\":\"designers a-z\"},{\"id\":\"alderwick\",\"name\":\"Alderwick\"}]", "aurl", "/alderwick.html");

        // A list row with sub-entries keeps View all: all its products, or a sub-entry's own
        S22CategoriesActitvity pre = open(assertIntent(clickRow(main, tab(main, S22CatalogFragment.class), "pre-order"),
                S22CategoriesActitvity.class, "title", "PRE-ORDER", "categories", "[{\"id\":\"pre-order\",\"name\":\"pre-order\"}]"));
        assertNotNull(menu(pre).findItem(R.id.viewall_action));
        shadowOf(pre).clickMenuItem(R.id.viewall_action);
        // View all lists every product of the row, while the Tops sub-entry below lists only its
        // own two.
        assertEquals("1008, 1021, 1027", ids(list(assertIntent(started(pre), S22ProductsActivity.class, "aurl", "/pre-order.html"))));
        assertEquals("1008, 1021", ids(list(clickRow(pre, root(pre), "Tops"))));
    }

    @Test
    public void productsListPagesItemsAndOpensTheProduct() throws Exception {
        MainActivity main = main();
        Intent whatsNew = clickRow(main, tab(main, S22CatalogFragment.class), "what's new");
        assertEquals("/whatsnew.html", whatsNew.getStringExtra("aurl"));
        S22ProductsActivity news = list(whatsNew);
        WebView w = web(root(news));
        // "10 of 14" means the first page holds 10 of the 14 matching items.
        assertEquals("10 of 14", subtitle(news));
        assertEquals("1001, 1002, 1004, 1006, 1008, 1010, 1011, 1013, 1017, 1019", ids(news));
        Element first = items(w).get(0);
        assertEquals("Silk Wrap Dress", selectItem(first).getString("tl"));
        assertEquals(SITE + "/media/p/1001.jpg", first.selectFirst("img.pic").attr("src"));
        assertEquals("Alderwick", first.selectFirst(".brand").text());
        assertNotNull(first.selectFirst(".oldprice.hidden")); // a dress: the store's dress code hides the old price
        assertEquals("$199.00", first.selectFirst(".price").text());

        prompt(w, "nextpage", "{}"); // the rest (up to 20)
        assertEquals(14, items(w).size());
        // Once every item is shown, the subtitle switches from "n of m" to a plain count.
        assertEquals("14 items", subtitle(news));

        JSONObject o = selectItem(items(w).get(13));
        // The prompt is built from the item's onclick data with its keys renamed: id to prodId, tl
        // to prodName and ds to prodDesc.
        prompt(w, "selectitem", new JSONObject().put("prodId", o.get("id")).put("prodName", o.get("tl")).put("prodDesc", o.get("ds")).toString());
        // Index 13 is the last of the 14 items, so this checks the tail of the second page, not
        // just the first.
        assertIntent(started(news), S22ProductActivity.class, "title", "Wool Beanie", "prodId", "3001", "desc", o.getString("ds"), "aurl", "/3001.html");
    }

    /** Catalog -> categories -> Dresses: the products list a user reaches for one category. */
    static S22ProductsActivity dresses() throws Exception {
        MainActivity main = main();
        S22CategoriesActitvity cats = open(clickRow(main, tab(main, S22CatalogFragment.class), "categories"));
        return list(clickRow(cats, root(cats), "Dresses"));
    }

    @Test
    public void filterDialogFilledFromTheStoreOpensTheFilteredList() throws Exception {
        S22ProductsActivity dresses = dresses();
        shadowOf(dresses).clickMenuItem(R.id.filter_action);
        AlertDialog d = dialog();
        WebView f = (WebView) d.findViewById(R.id.webView);
        // The filter form reaches the dialog's own WebView after the store answers.
        waitFor("the store", () -> shadowOf(f).getLastLoadDataWithBaseURL() != null);
        Document form = Jsoup.parse(shadowOf(f).getLastLoadDataWithBaseURL().data);
        // No element may have a class containing "-hidden", so every filter section is shown.
        assertTrue(form.select("[class*=-hidden]").isEmpty());
        assertEquals(7, form.select("select[name=\"cats[]\"] option").size());
        // The screen's own category arrives preselected in the subcategory list.
        assertEquals("dresses", form.selectFirst("select[name=\"subcats[]\"] option[selected]").val());
        assertEquals("XS, S, M, L", String.join(", ", form.select("select[name=\"sizes[]\"] option").eachAttr("value")));
        assertEquals(8, form.select("input[type=checkbox][name=\"colors[]\"]").size());
        d.dismiss(); // opened again, it still has the screen's category selected
        shadowOf(dresses).clickMenuItem(R.id.filter_action);
        WebView again = (WebView) dialog().findViewById(R.id.webView);
        waitFor("the store", () -> shadowOf(again).getLastLoadDataWithBaseURL() != null);
        assertEquals("dresses", Jsoup.parse(shadowOf(again).getLastLoadDataWithBaseURL().data).selectFirst("select[name=\"subcats[]\"] option[selected]").val());

        // Apply: the WebView navigates to the GET form's action "filter" with its query.
        assertTrue(navigate(again, "file:///android_asset/filter?subcats%5B%5D=dresses&colors%5B%5D=000000&sizes%5B%5D=XS"));
        // Applying closes the dialog before the filtered list opens.
        assertFalse(dialog().isShowing());
        S22ProductsActivity filtered = list(assertIntent(started(dresses), S22ProductsActivity.class,
                "filter", "subcats[]=dresses&colors[]=000000&sizes[]=XS", "aurl", "/dresses.html"));
        assertEquals("1001, 1003, 1005", ids(filtered));
        // A filtered list offers no filter action of its own.
        assertNull(menu(filtered).findItem(R.id.filter_action));
    }

    @Test
    public void subcategoryChoiceOpensAListInSubMode() throws Exception {
        S22ProductsActivity dresses = dresses();
        assertNotNull(menu(dresses).findItem(R.id.categories_action));
        shadowOf(dresses).clickMenuItem(R.id.categories_action);
        // The dialog rows follow the store's order, so pick(1) chooses "Mini".
        assertEquals("Maxi, Mini, Midi", choices());
        pick(1);
        Intent i = assertIntent(started(dresses), S22ProductsActivity.class, "title", "Mini", "aurl", "/dresses.html");
        assertTrue(i.getBooleanExtra("modesub", false));
        // The first categories entry has no id, and opt's null prints as "null". It is followed by
        // the parent and the chosen subcategory.
        assertEquals("null, dresses, mini-dresses", join(S22Helper.JSONArray2List(new JSONArray(i.getStringExtra("categories"))), c -> c.opt("id")));
        S22ProductsActivity mini = list(i);
        assertEquals("1003, 1024", ids(mini));
        // In sub mode the list offers no further subcategory choice.
        assertNull(menu(mini).findItem(R.id.categories_action));
    }

    @Test
    public void searchActionOpensTheStoresResults() throws Exception {
        MainActivity main = main();
        SearchView search = (SearchView) MenuItemCompat.getActionView(menu(main).findItem(R.id.search_action));
        // The query is submitted with a trailing space. The title and the search extra show it
        // trimmed, and the title upper-cased.
        search.setQuery("silk ", true);
        S22ProductsActivity found = list(assertIntent(started(main), S22ProductsActivity.class, "title", "SILK", "search", "silk"));
        assertEquals("1001, 1019", ids(found));
        assertEquals("2 items", subtitle(found));

        // Filtering the results keeps the search: the form carries it as its hidden "q".
        shadowOf(found).clickMenuItem(R.id.filter_action);
        WebView f = (WebView) dialog().findViewById(R.id.webView);
        waitFor("the store", () -> shadowOf(f).getLastLoadDataWithBaseURL() != null);
        // The hidden q field of the filter form carries the search term, so filtering keeps it.
        assertEquals("silk", Jsoup.parse(shadowOf(f).getLastLoadDataWithBaseURL().data).selectFirst("input[type=hidden][name=q]").val());
        assertTrue(navigate(f, "file:///android_asset/filter?sizes%5B%5D=S&q=silk"));
        // After filtering, the query keeps both the size and q, so the list is both searched and
        // filtered.
        S22ProductsActivity filtered = list(assertIntent(started(found), S22ProductsActivity.class, "filter", "sizes[]=S&q=silk"));
        assertEquals("1001", ids(filtered));
    }

    /** Loads the tab's page, adds options as the product screen does, then shows the tab. */
    static WebView shownWith(MainActivity main, int index, String... opts) throws Exception {
        // Index 2 is the bag; any other index here means the wish list, which the tests open at 3.
        boolean bag = index == 2;
        WebView w = web(tab(main, bag ? S22ShoppingCartFragment.class : S22WishListFragment.class));
        assertEquals("file:///android_asset/" + (bag ? "shoppingcart" : "wishlist") + ".html", urls(w).get(0));
        progress(w);
        // The list starts empty, so only the options added below can appear.
        assertEquals("[]", lastData(w).getString("items"));
        String email = S22Application.getCustomer().getEmail();
        for (String opt : opts) {
            // The first four characters of an option are its product id, e.g. "1001-1-2" gives
            // "1001". Each option is added with quantity 1.
            S22Product p = loadProduct(opt.substring(0, 4));
            if (bag) S22Application.getShoppigCart().addItem(p.shoppingBagItem(opt, 1), email);
            else S22Application.getWishList().addItem(p.wishListItem(opt, 1), email);
        }
        main.showTab(index); // the changed bag or wish list reloads the page
        idle();
        // Exactly one reload shows the page was refreshed once for all the additions, not once per
        // item.
        assertEquals(1, shadowOf(w).getReloadInvocations());
        progress(w);
        JSONObject data = lastData(w);
        assertEquals(String.join(", ", opts), options(S22Helper.JSONArray2List(data.getJSONArray("items"))));
        // The free-shipping threshold comes from the app config that main waited for.
        assertEquals(150, data.getJSONArray("freeshipping").getJSONObject(0).getDouble("min_subtotal"), 0);
        // The page is redrawn only after the new data has been handed over.
        assertEquals("BridgeRefresh()", tail(w, 1));
        return w;
    }

    @Test
    public void bagShowsItsItemsAndRowChoices() throws Exception {
        MainActivity main = main();
        WebView w = shownWith(main, 2, "1001-1-2", "1013-2-3");
        // 694 in total. After row 0 leaves, the total is 495.0, so "1013-2-3" accounts for 495 and
        // "1001-1-2" for 199.
        assertEquals(694, lastData(w).getDouble("subtotal"), 0.001);

        prompt(w, "select_row", "{\"index\":0}");
        // The choice order fixes the pick indexes: 0 shows, 1 moves, 2 removes.
        assertEquals("Show, Move to Wish List, Remove", choices());
        pick(0);
        assertIntent(started(main), S22ProductActivity.class, "title", "Silk Wrap Dress", "prodId", "1001");
        // Moving row 0 to the wish list drops it from the page and sends the new total.
        row(w, 0, 1);
        assertEquals("BridgeRemoveRow(0) BridgeShowTotal(495.0)", tail(w, 2));
        assertEquals("1013-2-3", saved(true));
        assertEquals("1001-1-2", saved(false));
        // After the move, "1013-2-3" is row 0, so removing it leaves a total of 0.0 and an empty
        // bag.
        row(w, 0, 2);
        assertEquals("BridgeRemoveRow(0) BridgeShowTotal(0.0)", tail(w, 2));
        assertEquals("", saved(true));

        prompt(w, "btn_checkout", "{}");
        assertIntent(started(main), S22CheckoutShippingActivity.class);
    }

    @Test
    public void wishListShowsItsItemsAndRowChoices() throws Exception {
        MainActivity main = main();
        WebView w = shownWith(main, 3, "1002-1-1", "1013-1-4");
        // The wish-list data carries no subtotal.
        assertFalse(lastData(w).has("subtotal"));

        prompt(w, "select_row", "{\"index\":0}");
        // The pattern allows any word after "Sho", and the actual choices serve as the failure
        // message.
        assertTrue(choices(), choices().matches("Show, Move to Sho\\w+ Cart, Remove"));
        pick(0);
        assertIntent(started(main), S22ProductActivity.class, "title", "Linen Midi Dress", "prodId", "1002");
        // Moving row 1, "1013-1-4", to the cart drops only that row; the wish list sends no total.
        row(w, 1, 1); // to the shopping cart
        assertEquals("BridgeRemoveRow(1)", tail(w, 1));
        assertEquals("1013-1-4", saved(true));
        assertEquals("1002-1-1", saved(false));
        row(w, 0, 2);
        assertEquals("BridgeRemoveRow(0)", tail(w, 1));
        assertEquals("", saved(false));
    }

    @Test
    public void shoppingForTogglesTheShopSexThatLaterLoadsUse() throws Exception {
        MainActivity main = main();
        ListView more = rows(tab(main, S22MoreFragment.class));
        // The shop sex starts as "W", and one tap on the row switches it to "M".
        assertEquals("W", S22Data.ShopSex());
        click(more, "SHOPPING FOR");
        assertEquals("M", S22Data.ShopSex());
        assertEquals("Shopping for MEN", ShadowToast.getTextOfLatestToast());

        // A new MainActivity's home page uses the men's images, so the toggle outlives the
        // activity that made it.
        WebView home = web(tab(Robolectric.buildActivity(MainActivity.class).setup().get(), S22ShopFragment.class));
        waitFor("the store", () -> shadowOf(home).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(home).getLastLoadDataWithBaseURL().data.contains(SITE + "/media/home/m-new.jpg"));

    }

    @Test
    public void contactUsChecksTheFormAndSendsItToTheStore() throws Exception {
        MainActivity main = main();
        // A one-element array lets the anonymous handler set a flag that the waiting lambda can
        // read, since captured locals must be effectively final.
        boolean[] done = new boolean[1];
        S22Application.getCustomer().authorizationWithLoginPassword("anna@example.com", "secret1", new S22Customer.S22CustomerHendler() {
            @Override public void onEnd() { done[0] = true; }
        });
        waitFor("the store", () -> done[0]);
        assertTrue(S22Application.getCustomer().isLogin());

        S22ContactusActivity contact = open(clickRow(main, tab(main, S22MoreFragment.class), "CONTACT US"));
        WebView w = web(root(contact));
        String page = shadowOf(w).getLastLoadDataWithBaseURL().data;
        // The form is prefilled with the logged-in customer's email, and no field may be left with
        // an empty value.
        assertTrue(page.contains("name=\"custmsg_email\" value=\"anna@example.com\""));
        assertFalse(page.contains("value=\"\""));

        // The two %s slots take the URL-encoded email and message body.
        String form = "file:///android_asset/contactus.html?custmsg_email=%s&custmsg_subject=Order+status&custmsg_body=%s";
        String[][] refused = { { "", "Hi", "Email is empty" }, { "anna%40example", "Hi", "Email is invalid" }, { "anna%40example.com", "", "Message is empty" } };
        for (String[] c : refused) {
            assertTrue(navigate(w, String.format(form, c[0], c[1])));
            assertRefused(c[2]);
        }

        // A valid form is sent to the store, and the screen finishes only after that.
        assertTrue(navigate(w, String.format(form, "anna%40example.com", "Where+is+it%3F")));
        waitFor("contact us to close", contact::isFinishing);
        assertEquals("Message has been sent successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sizeChartCouponCodesAndPoliciesLoadTheirPages() throws Exception {
        MainActivity main = main();
        // Each pair holds the More row's label and the only URL its screen may load.
        String[][] rows = { { "SIZE CHART", "file:///android_asset/sizechart.html" }, { "COUPON CODES", "https://www.storefront.example/coupons.html?api=1" },
                { "POLICIES", "https://www.shop.example/shop/page/get/pg_pageid/9/iphone/1" } };
        for (String[] r : rows) {
            // Each row is tapped from the More tab again, starting from the same MainActivity.
            Activity screen = open(clickRow(main, tab(main, S22MoreFragment.class), r[0]));
            WebView w = web(root(screen));
            // Joining every recorded URL checks that the screen loaded exactly this one and
            // nothing more.
            assertEquals(r[1], String.join(" ", urls(w)));
            progress(w);
            // After the page's progress the loading panel must be hidden.
            assertEquals(View.GONE, screen.findViewById(R.id.loadingPanel).getVisibility());
            }
    }
}
