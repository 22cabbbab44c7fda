/*
 * Shows a two-button dialog asking for a rating; only the positive button acts, opening this app's
 * page in the store app by its package name.
 */
package com.brimemex.singer22;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

/**
 * Asks the user to rate the app; rating opens the app's page in the store app.
 */
public class RateThisApp {

    public static void showRateDialog(final Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle("Rate this app");
        alert.setMessage("If you enjoy shopping with this app, please take a moment to rate it. Thanks for your support!");

        // A null listener means the button just closes the dialog.
        alert.setNegativeButton("No, thanks", null);
        alert.setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The market: scheme is handled by the installed store app, and getPackageName
                // puts this app's id in the link.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
            }
        });
        alert.show();
    }
}
