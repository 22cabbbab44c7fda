package com.brimemex.singer22;

import static com.brimemex.singer22.AppTestSupport.clickRow;
import static com.brimemex.singer22.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** About us, what is CVV, refer a friend and the rate dialog, each opened from its caller. */
@RunWith(RobolectricTestRunner.class)
public class S22MoreScreensTest {

    private static final String REFER_URL = "file:///android_asset/referfriend.html?user_name=Ann&user_email=%s&referal_email=%s&referal_note=Have+a+look";

    /** Starts the screen an intent names and returns its web view's shadow. */
    private static ShadowWebView open(Class<? extends Activity> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    private static void assertBundled(String url) {
        String page = S22Helper.ReadAssetContent(url, RuntimeEnvironment.getApplication());
        assertNotNull(url, page);
        assertTrue(url, page.contains("</html>"));
    }

    @Test
    public void moreRowsOpenAboutUsSocialLinksAndTheRateDialog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof S22MoreFragment) list = (ListView) f.getView().findViewById(R.id.listView);
        assertNotNull(list);

        clickRow(list, "ABOUT US");
        ShadowWebView about = open(S22AboutusActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("file:///android_asset/aboutus.html", about.getLastLoadedUrl());
        assertBundled(about.getLastLoadedUrl());

        clickRow(list, "PINTEREST");
        Intent social = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, social.getAction());
        assertEquals("https://pinterest.com/storefrontshop/", social.getDataString());

        clickRow(list, "REVIEW APP");
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.brimemex.singer22", store.getDataString());

        clickRow(list, "REVIEW APP");
        rate = (AlertDialog) ShadowDialog.getLatestDialog();
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rate.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void billingWhatCvvOpensTheCvvPage() {
        Activity billing = Robolectric.buildActivity(S22CheckoutBillingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), S22CheckoutBillingActivity.class)
                        .putExtra("amount_grand_total", 120.0)).setup().get();
        WebView page = (WebView) billing.findViewById(R.id.webView);
        shadowOf(page).getWebChromeClient().onJsPrompt(page, "file:///android_asset/", "BridgeS22CheckoutBillingActivity",
                "{\"action\":\"what_cvv\",\"data\":{}}", new JsPromptResult(r -> { }));

        ShadowWebView cvv = open(S22WhatCVVActivity.class, shadowOf(billing).getNextStartedActivity());
        assertEquals("file:///android_asset/whatcvv.html", cvv.getLastLoadedUrl());
        assertBundled(cvv.getLastLoadedUrl());
    }

    private static S22ReferFriendActivity referFriend() {
        return Robolectric.buildActivity(S22ReferFriendActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), S22ReferFriendActivity.class)).setup().get();
    }

    private static boolean submit(Activity screen, String email, String friend) {
        WebView page = (WebView) screen.findViewById(R.id.webView);
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, String.format(REFER_URL, email, friend));
    }

    @Test
    public void referFriendSendsTheFormToTheStore() throws Exception {
        S22ReferFriendActivity screen = referFriend();
        String form = shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(form.contains("name=\"referal_email\""));

        assertTrue(submit(screen, "ann%40mail.example", "bob%40mail.example"));
        waitFor("the store's answer", screen::isFinishing);
        assertEquals("Your invitation has been sent successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.loadingPanel).getVisibility());
    }

    @Test
    public void referFriendRefusesAnEmptyOrInvalidEmail() {
        S22ReferFriendActivity screen = referFriend();
        String[][] cases = {
                { "", "bob%40mail.example", "Email is empty" },
                { "ann", "bob%40mail.example", "Email is invalid" },
                { "ann%40mail.example", "", "Friend's email is empty" },
                { "ann%40mail.example", "bob%40mail", "Friend's email is invalid" } };
        for (String[] c : cases) {
            assertTrue(submit(screen, c[0], c[1]));
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(error.isShowing());
            assertEquals(c[2], ((TextView) error.findViewById(android.R.id.message)).getText().toString());
            error.dismiss();
        }
        assertFalse(screen.isFinishing());
    }
}
