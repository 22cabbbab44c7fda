package com.brimemex.singer22;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Helpers for the screen tests: wait on the main looper, act as a bundled page, see what Java told the page. */
final class AppTestSupport {

    private AppTestSupport() {}

    /** Runs the main looper until the condition holds; the store's answers come on it. */
    static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out waiting for " + what);
    }

    /** The page finished loading, as the WebView reports it. */
    static void pageLoaded(WebView webView) {
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
    }

    /** What a page sends: prompt(bridge_key, JSON.stringify({action, data})). */
    static boolean prompt(WebView webView, String bridgeKey, String action, JSONObject data) {
        JSONObject message = new JSONObject();
        try {
            message.put("action", action);
            if (data != null) message.put("data", data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {}
        });
        return shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/", bridgeKey, message.toString(), result);
    }

    static JSONObject json(Object... keysAndValues) {
        JSONObject jo = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) jo.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return jo;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** A product as the product screen loads it. */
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

    /** Taps the More tab's row with this title. */
    static void clickRow(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((S22MoreFragment.Item) list.getItemAtPosition(i)).getTitle().equals(title)) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** ShadowWebView keeps only the last loadUrl; this one keeps the "javascript:" calls too. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            if (url.startsWith("javascript:")) scripts.add(url.substring("javascript:".length()));
            super.loadUrl(url);
        }
    }

    /** The page's scripts that start with the given call, e.g. "BridgeData(". */
    static List<String> calls(WebView webView, String prefix) {
        List<String> found = new ArrayList<>();
        for (String s : ((RecordingWebView) shadowOf(webView)).scripts) {
            if (s.startsWith(prefix)) found.add(s);
        }
        return found;
    }

    /** The argument of the last call, e.g. BridgeData({...}) gives the object. */
    static JSONObject lastArgument(WebView webView, String function) {
        List<String> found = calls(webView, function + "(");
        if (found.isEmpty()) throw new AssertionError("no " + function + " call");
        String call = found.get(found.size() - 1);
        try {
            return new JSONObject(call.substring(function.length() + 1, call.length() - 1));
        } catch (Exception e) {
            throw new RuntimeException(call, e);
        }
    }
}
