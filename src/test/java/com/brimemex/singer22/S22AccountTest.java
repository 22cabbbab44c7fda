/*
 * Exercises the More tab's account dialogs on a new MainActivity. Each test taps a row by title,
 * fills the latest dialog's fields and taps its buttons, then waits on the main looper for the
 * customer state that S22Application holds. The first test logs in, syncs a bag line and a wish
 * list line, wipes the device copy to see the store return them, and logs out. It then clears the
 * store's lists so later runs start alike. The second test creates an account and recovers its
 * password. The third checks that My Orders asks for a log-in first.
 */
package com.brimemex.singer22;

import static com.brimemex.singer22.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account (More tab): log in, sync of bag and wish list, log out, create an account, recover a password. */
@RunWith(RobolectricTestRunner.class)
public class S22AccountTest {

    /**
     * Both fields are rebuilt before each test, and more is the More tab's list, whose rows change
     * with log-in state.
     */
    private MainActivity main;
    private ListView more;

    @Before
    public void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        more = rows(tab(main, S22MoreFragment.class));
    }

    /**
     * type and tap act on whichever dialog was shown last, so the order of taps decides which form
     * receives the input.
     */
    private static void type(int id, String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
    }

    private static void tap(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /**
     * Opens the log-in dialog through the MY ACCOUNT row and submits it without waiting, because
     * the answer arrives through the looper.
     */
    private void logIn(String email, String password) throws Exception {
        click(more, "MY ACCOUNT");
        type(R.id.user_name, email);
        type(R.id.user_password, password);
        tap(R.id.button_submit);
    }

    @Test
    public void logInSyncsBagAndWishListAndLogOutClearsThem() throws Exception {
        // As on a recent platform: the app was not granted the phone state, so the device id is refused.
        Shadows.shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // Even with the phone-state permission refused, a wrong password must come back as a toast
        // mentioning the password and leave the customer logged out.
        logIn("ben@example.com", "wrong");
        waitFor("refusal", () -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().toLowerCase().contains("password"));
        assertFalse(S22Application.getCustomer().isLogin());

        // The log-in dialog is still open after the refusal, so only the password is retyped.
        type(R.id.user_password, "secret2");
        tap(R.id.button_submit);
        waitFor("log-in", () -> S22Application.getCustomer().isLogin());
        // A successful log-in closes the dialog, shows the email among the More rows, and fills
        // checkout's fields from the account.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        String email = S22Application.getCustomer().getEmail();
        assertEquals("ben@example.com", email);
        assertTrue(rowLabels().contains(email));
        assertEquals("Ben", S22Application.getCustomer().inputFields().getString("sFirstName")); // checkout's fields, from the account

        // The product screen adds to the bag and wish list, then updates them with the store.
        S22Product product = loadProduct("2001");
        // The first variation's proc_id is used as the option for both the bag line and the wish
        // list line.
        String option = product.prodVariations.getJSONObject(0).getString("proc_id");
        S22Application.getShoppigCart().addItem(product.shoppingBagItem(option, 2), email);
        S22Application.getShoppigCart().update(email);
        S22Application.getWishList().addItem(product.wishListItem(option, 1), email);
        S22Application.getWishList().update(email);
        // The wait treats the absence of "isAdded":true in both lists' data as both syncs having
        // finished.
        waitFor("sync", () -> !S22Application.getShoppigCart().getListData(email).toString().contains("\"isAdded\":true")
                && !S22Application.getWishList().getListData(email).toString().contains("\"isAdded\":true"));

        // This device forgets its copy: the store gives the lists back.
        S22Data.SaveShoppingCartWithIdentify(new JSONArray(), email);
        S22Data.SaveWishListWithIdentify(new JSONArray(), email);
        S22Application.getShoppigCart().update(email);
        S22Application.getWishList().update(email);
        waitFor("lists from the store", () -> S22Application.getShoppigCart().getCount(email) == 1
                && S22Application.getWishList().getCount(email) == 1);
        assertEquals(2, S22Application.getShoppigCart().getList(email).get(0).getInt("quantity"));
        assertEquals(option, S22Application.getWishList().getList(email).get(0).getString("product_option"));

        // While logged in, MY ACCOUNT shows a dialog whose positive button logs out.
        click(more, "MY ACCOUNT");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("log-out", () -> !S22Application.getCustomer().isLogin());
        assertTrue(rowLabels().contains("MY ACCOUNT"));
        // After log-out, getEmail gives the guest identity, whose bag, wish list and checkout
        // fields are all empty.
        String guest = S22Application.getCustomer().getEmail();
        assertEquals(0, S22Application.getShoppigCart().getList(guest).size());
        assertEquals(0, S22Application.getWishList().getList(guest).size());
        assertEquals("", S22Application.getCustomer().inputFields().getString("sFirstName"));

        // Server-side the customer's lists stay; clear them so the next run starts the same way.
        S22Application.getShoppigCart().clearList(email);
        // Each update follows its clearList so that the emptied list is sent to the store under
        // the old email.
        S22Application.getShoppigCart().update(email);
        S22Application.getWishList().clearList(email);
        S22Application.getWishList().update(email);
        waitFor("cleared", () -> S22Application.getShoppigCart().getListData(email).isEmpty()
                && S22Application.getWishList().getListData(email).isEmpty());
    }

    @Test
    public void createAnAccountAndRecoverAPassword() throws Exception {
        click(more, "MY ACCOUNT");
        tap(R.id.button_create);
        // The nanoTime part makes the address new on every run.
        String email = "new" + System.nanoTime() + "@example.com";
        type(R.id.signup_user_name, email);
        type(R.id.signup_user_password, "pass1234");
        // The repassword differs by one character. The refusal toast is checked right after the
        // tap with no wait, so the check happens on the device.
        type(R.id.signup_user_repassword, "pass12345");
        tap(R.id.signup_button_submit);
        assertEquals("Password & Re-password not equal", ShadowToast.getTextOfLatestToast());

        type(R.id.signup_user_repassword, "pass1234");
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.signup_subscribe_checkbox)).setChecked(true);
        tap(R.id.signup_button_submit);
        waitFor("new account", () -> S22Application.getCustomer().isLogin());
        assertEquals(email, S22Application.getCustomer().getEmail());
        // Logging out directly means MY ACCOUNT opens the log-in dialog again for recovery.
        S22Application.getCustomer().logOut();

        // Recovery: an unknown email is refused and the dialog stays; a known one closes it.
        click(more, "MY ACCOUNT");
        tap(R.id.button_recover);
        AlertDialog recover = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clearing earlier toasts lets the wait see only the toast from this refusal.
        ShadowToast.reset();
        type(R.id.recover_user_name, "nobody@example.com");
        tap(R.id.recover_button_submit);
        waitFor("refusal", () -> ShadowToast.getLatestToast() != null);
        assertTrue(recover.isShowing());

        type(R.id.recover_user_name, email);
        tap(R.id.recover_button_submit);
        // A known email closes the recovery dialog, so the wait is for it to stop showing.
        waitFor("recovery", () -> !recover.isShowing());
    }

    @Test
    public void myOrdersAsksForLogInFirst() throws Exception {
        // Without a log-in, the row shows a dialog holding the user_name field and starts no
        // screen.
        click(more, "MY ORDERS");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.user_name) != null);
        assertEquals(null, org.robolectric.Shadows.shadowOf(main).getNextStartedActivity());
    }

    /**
     * Asks the adapter for each row's view and joins the label texts one per line, so callers can
     * look for a label with contains.
     */
    private String rowLabels() {
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < more.getCount(); i++) {
            View row = more.getAdapter().getView(i, null, more);
            labels.append(((TextView) row.findViewById(R.id.label)).getText()).append('\n');
        }
        return labels.toString();
    }
}
