package com.brimemex.singer22;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Helpers for the tests: wait on the main looper for the store's answers, see every URL Java gave a page, act as a user. */
final class AppTestSupport {

    private AppTestSupport() {}

    interface Cond { boolean met() throws Exception; }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the paused main looper, where the store's answers arrive, until the condition holds (20 s at most). */
    static void waitFor(String what, Cond c) throws Exception {
        boolean met = false;
        for (int i = 0; i < 400 && !(met = c.met()); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for " + what + " (is the stand-in store running?)", met);
    }

    /** ShadowWebView keeps only the last loadUrl; this one keeps them all, javascript: calls included. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> urls = new ArrayList<>();

        @Implementation @Override
        protected void loadUrl(String url) { urls.add(url); super.loadUrl(url); }
    }

    /** Every URL loaded into the page, in order (needs @Config(shadows = RecordingWebView.class)). */
    static List<String> urls(WebView w) { return ((RecordingWebView) shadowOf(w)).urls; }

    /** Arguments of every javascript:fn(...) call made so far. */
    static List<String> calls(WebView w, String fn) {
        List<String> r = new ArrayList<>();
        for (String u : urls(w)) if (u.startsWith("javascript:" + fn + "(")) r.add(u.substring(fn.length() + 12, u.length() - 1));
        return r;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent i) throws Exception {
        T a = Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
        idle();
        return a;
    }

    /** Starts the screen that the intent names, which must be this one. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        assertNotNull(screen.getSimpleName() + " not started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    /** Starts the screen by itself, as nothing in the app does yet. */
    static <T extends Activity> T open(Class<T> screen) throws Exception { return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen)); }

    /** A main screen tab's view (the pager keeps all five). */
    static View tab(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        throw new AssertionError("no " + type.getSimpleName());
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    static ListView rows(View v) { return (ListView) v.findViewById(R.id.listView); }

    static WebView web(View v) { return (WebView) v.findViewById(R.id.webView); }

    static WebView web(Activity a) { return web(root(a)); }

    /** The page has loaded: Java hands it its data. */
    static void progress(WebView w) { shadowOf(w).getWebChromeClient().onProgressChanged(w, 100); idle(); }

    /** Taps the row with this title (the More, catalog and categories Items all have getTitle()). */
    static void click(ListView list, String title) throws Exception {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (title.equals(item.getClass().getMethod("getTitle").invoke(item))) { list.performItemClick(null, i, i); idle(); return; }
        }
        throw new AssertionError("no row " + title);
    }

    /** The next screen started, waiting for it (a link may need the store's answer first). */
    static Intent started(Activity a) throws Exception {
        Intent[] got = new Intent[1];
        waitFor("the store", () -> (got[0] = shadowOf(a).getNextStartedActivity()) != null);
        return got[0];
    }

    /** Taps the screen's row with this title; gives the screen it starts. */
    static Intent clickRow(Activity a, View v, String title) throws Exception { click(rows(v), title); return started(a); }

    /** What a page does: prompt(bridge_key, JSON.stringify({action, data})), with the last key Java sent it. */
    static void prompt(WebView w, String action, Object data) throws Exception {
        String key = null;
        for (Matcher m = Pattern.compile("\"bridge_key\":\"(\\w+)\"").matcher(String.join("\n", urls(w))); m.find(); ) key = m.group(1);
        boolean[] done = {false};
        assertTrue(shadowOf(w).getWebChromeClient().onJsPrompt(w, "file:///android_asset/", key,
                "{\"action\":\"" + action + "\",\"data\":" + data + "}", new JsPromptResult(r -> done[0] = true)));
        assertTrue(action + " not confirmed", done[0]);
        idle();
    }

    /** The form's check refused it: an alert with this message shows, and is closed. */
    static void assertRefused(String message) {
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(message, ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.dismiss();
    }

    /** A product as the product screen loads it. */
    static S22Product loadProduct(String id) throws Exception {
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
