/*
 * Robolectric tests for the More tab and for screens that other pages open. Each test builds an
 * activity and acts as a user or its page would: a list click, a dialog button, a page prompt or a
 * form URL handed to the WebView client. It then checks the started intent, the URL the WebView
 * loaded, or the toast shown. assertShows ties a started intent to the bundled asset page that its
 * screen must load, and also reads that asset to confirm the page really has the expected heading.
 * The two refer-a-friend tests each build a fresh screen and submit by filling REFER_URL and
 * passing it to shouldOverrideUrlLoading.
 */
package com.brimemex.singer22;

import static com.brimemex.singer22.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** About us, what is CVV, refer a friend and the rate dialog, each opened from its caller. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.RecordingWebView.class)
public class S22MoreScreensTest {

    /**
     * The two %s slots take the user's email and then the friend's, already URL-encoded, so "@"
     * arrives as "%40". They are passed as format arguments, so their % signs are not read as
     * format specifiers.
     */
    private static final String REFER_URL = "file:///android_asset/referfriend.html?user_name=Ann&user_email=%s&referal_email=%s&referal_note=Have+a+look";

    /** The screen that the intent names loads this bundled page, which shows this heading. */
    private static void assertShows(Class<? extends Activity> screen, Intent intent, String page, String heading) throws Exception {
        String url = "file:///android_asset/" + page;
        // The screen is built from the captured intent, so the extras the caller put in are what
        // it sees.
        assertEquals(url, shadowOf(web(open(screen, intent))).getLastLoadedUrl());
        // Reading the asset itself guards against a right URL that points at a page without the
        // expected heading.
        assertTrue(url, S22Helper.ReadAssetContent(url, RuntimeEnvironment.getApplication()).contains("<h2>" + heading + "</h2>"));
    }

    @Test
    public void moreRowsOpenAboutUsSocialLinksAndTheRateDialog() throws Exception {
        // setup() drives the activity through create, start and resume, so the tabs and lists
        // exist before any click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = rows(tab(main, S22MoreFragment.class));

        click(list, "ABOUT US");
        // getNextStartedActivity removes the intent it returns, so each later call sees only
        // intents started after this one.
        assertShows(S22AboutusActivity.class, shadowOf(main).getNextStartedActivity(), "aboutus.html", "About us");

        click(list, "PINTEREST");
        Intent social = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, social.getAction());
        assertEquals("https://pinterest.com/storefrontshop/", social.getDataString());

        click(list, "REVIEW APP");
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // idle() runs before the intent is read, because the click's effect may still be queued on
        // the main looper.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.brimemex.singer22", store.getDataString());

        // A second tap shows a new dialog, so the latest dialog is fetched again rather than
        // reusing the closed one.
        click(list, "REVIEW APP");
        rate = (AlertDialog) ShadowDialog.getLatestDialog();
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(rate.isShowing());
        // The store intent was already taken at the positive click, so null here proves the
        // negative button started nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void billingWhatCvvOpensTheCvvPage() throws Exception {
        // The billing screen needs an amount_grand_total extra. The page's "what_cvv" prompt with
        // an empty JSON object is what opens the CVV screen.
        Activity billing = Robolectric.buildActivity(S22CheckoutBillingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), S22CheckoutBillingActivity.class)
                        .putExtra("amount_grand_total", 120.0)).setup().get();
        progress(web(billing));
        prompt(web(billing), "what_cvv", "{}");
        assertShows(S22WhatCVVActivity.class, shadowOf(billing).getNextStartedActivity(), "whatcvv.html", "What is CVV");
    }

    /**
     * Each call builds a new refer-friend screen from an intent with no extras.
     */
    private static S22ReferFriendActivity referFriend() {
        return Robolectric.buildActivity(S22ReferFriendActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), S22ReferFriendActivity.class)).setup().get();
    }

    private static boolean submit(Activity screen, String email, String friend) {
        // A true result means the app's client handled the URL itself instead of letting the
        // WebView load it.
        return shadowOf(web(screen)).getWebViewClient().shouldOverrideUrlLoading(web(screen), String.format(REFER_URL, email, friend));
    }

    @Test
    public void referFriendSendsTheFormToTheStore() throws Exception {
        S22ReferFriendActivity screen = referFriend();
        // The form arrives through loadDataWithBaseURL, not a URL load, so its HTML is read from
        // the recorded data.
        String form = shadowOf(web(screen)).getLastLoadDataWithBaseURL().data;
        assertTrue(form.contains("name=\"referal_email\""));

        assertTrue(submit(screen, "ann%40mail.example", "bob%40mail.example"));
        waitFor("the store's answer", screen::isFinishing);
        assertEquals("Your invitation has been sent successfully", ShadowToast.getTextOfLatestToast());
        // Once the send completes, the loading panel must be hidden again as well as the screen
        // finishing.
        assertEquals(View.GONE, screen.findViewById(R.id.loadingPanel).getVisibility());
    }

    @Test
    public void referFriendRefusesAnEmptyOrInvalidEmail() {
        S22ReferFriendActivity screen = referFriend();
        // Each row holds the user email, the friend email and the expected refusal. "ann" has no
        // "@", and "bob%40mail" decodes to bob@mail, which has no dot after the "@".
        String[][] cases = {
                { "", "bob%40mail.example", "Email is empty" },
                { "ann", "bob%40mail.example", "Email is invalid" },
                { "ann%40mail.example", "", "Friend's email is empty" },
                { "ann%40mail.example", "bob%40mail", "Friend's email is invalid" } };
        for (String[] c : cases) {
            assertTrue(submit(screen, c[0], c[1]));
            assertRefused(c[2]);
        }
        // No refusal may finish the screen, since all four cases run on the same instance.
        assertFalse(screen.isFinishing());
    }
}
