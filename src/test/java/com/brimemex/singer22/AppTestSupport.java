package com.brimemex.singer22;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Helpers for the tests: wait on the main looper for the store's answers, see every URL Java gave a page. */
final class AppTestSupport {

    private AppTestSupport() {}

    interface Cond { boolean met() throws Exception; }

    /** Runs the paused main looper, where the store's answers arrive, until the condition holds (20 s at most). */
    static void waitFor(String what, Cond c) throws Exception {
        boolean met = false;
        for (int i = 0; i < 400 && !(met = c.met()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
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

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
        }
        throw new AssertionError("no " + type.getSimpleName());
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
}
