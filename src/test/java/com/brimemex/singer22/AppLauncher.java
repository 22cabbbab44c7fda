/*
 * Launches MainActivity as the launcher would, under Robolectric, and waits for the shop page and
 * the W catalog to load. It then prints the action bar title, the tabs with the selected one
 * bracketed, the links of the shop page and whether both catalogs loaded. A screenshot of the
 * window is saved only in native graphics mode.
 */
package com.brimemex.singer22;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (./run.sh start): the manifest's launcher activity under Robolectric against the
 * stand-in store. Prints what the first screen shows and saves a screenshot where Robolectric draws.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.brimemex.singer22", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The first view with id webView inside the pager is taken as the shop page.
        WebView home = (WebView) activity.findViewById(R.id.pager).findViewById(R.id.webView);
        ShadowWebView.LoadDataWithBaseURL page = null;
        // At most 300 rounds of 50 ms, about 15 s; idling the main looper lets posted work run.
        // The W catalog is the last catalog requested at start, so waiting for it also covers the
        // M request.
        for (int i = 0; i < 300 && (page == null || S22API.getCatalog("W") == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            page = shadowOf(home).getLastLoadDataWithBaseURL();
        }

        ActionBar bar = activity.getSupportActionBar();
        System.out.println("== " + bar.getTitle());
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < bar.getTabCount(); i++) {
            // Example: with SHOP selected the line reads "tabs: [SHOP]  CATALOG   BAG   WISH LIST
            // MORE ".
            tabs.append(i == bar.getSelectedNavigationIndex() ? " [" + bar.getTabAt(i).getText() + "]" : "  " + bar.getTabAt(i).getText() + " ");
        }
        System.out.println("tabs:" + tabs);
        if (page == null) {
            System.out.println("shop home: not loaded (is the stand-in store running?)");
        } else {
            Document doc = Jsoup.parse(page.data);
            System.out.println("shop home: " + doc.title());
            for (Element a : doc.select("a[href]")) {
                Element img = a.selectFirst("img");
                // Links wrapping an image print the image source, and other links print their
                // text.
                System.out.println("  " + a.attr("href") + (img != null ? "  (image " + img.attr("src") + ")" : "  " + a.text()));
            }
        }
        System.out.println("catalogs loaded: M " + (S22API.getCatalog("M") != null) + ", W " + (S22API.getCatalog("W") != null));

        View root = activity.getWindow().getDecorView();
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            // The bitmap matches the decor view's laid-out size.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screenshot.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getAbsolutePath());
        } else {
            System.out.println("screenshot: none (Robolectric draws only on x86_64 here)");
        }
    }
}
