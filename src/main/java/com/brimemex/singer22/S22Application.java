/*
 * Holds process-wide state in static fields that onCreate fills before any activity starts: the
 * application context, one customer, one shopping cart and one wish list. Lifecycle callbacks also
 * keep a record of live activities. Static getters hand these to the rest of the app, and
 * closeAllActivity uses the record to return to the main screen. Start-up loads from S22API begin
 * here, most of them on a background thread.
 */
package com.brimemex.singer22;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The app: one customer, shopping cart and wish list, the activity in front, and the start loads.
 */
public class S22Application extends Application {

    private static Context sContext;
    private static S22Customer sCustomer;
    private static S22ShoppigCart sShoppigCart;
    private static S22WishList sWishList;
    /**
     * The activity most recently created or resumed; when it is destroyed, this falls back to the
     * newest one still alive, and it is null once none remain.
     */
    private static Activity sActivity;
    /**
     * Live activities in order of creation.
     */
    private static List<Activity> sActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        sCustomer = new S22Customer();
        sShoppigCart = new S22ShoppigCart();
        sWishList = new S22WishList();
        sActivities = new ArrayList<>();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                sActivities.add(activity);
                sActivity = activity;
            }
            @Override
            public void onActivityResumed(Activity activity) {
                sActivity = activity;
            }
            @Override
            public void onActivityDestroyed(Activity activity) {
                sActivities.remove(activity);
                if (sActivity == activity) {
                    // Example: with MainActivity and then a product screen open, destroying the
                    // product screen makes MainActivity current again.
                    sActivity = sActivities.isEmpty() ? null : sActivities.get(sActivities.size() - 1);
                }
            }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        });

        // LoadAppConfig, LoadCatalog and TrackDevice wait for their answers, so they run off the
        // main thread.
        new Thread(new Runnable() {
            public void run() {
                // The calls run one after another in this order, so the W catalog is requested
                // only after the M catalog's call has returned.
                S22API.LoadAppConfig();
                S22API.LoadCatalog("M");
                S22API.LoadCatalog("W");
                S22API.TrackDevice();
            }
        }).start();
        // Runs on the main thread, concurrently with the background calls.
        S22API.LoadDiscountCoupons();
    }

    public static Context getAppContext() {
        return sContext;
    }

    public static S22Customer getCustomer() {
        return sCustomer;
    }

    public static S22ShoppigCart getShoppigCart() {
        return sShoppigCart;
    }

    public static S22WishList getWishList() {
        return sWishList;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    /**
     * Finishes every activity but the main one, which then shows the given tab.
     */
    public static void closeAllActivity(int tab) {
        // Iterating a copy keeps removals made by onActivityDestroyed from disturbing the loop.
        for (Activity activity : new ArrayList<>(sActivities)) {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).showTab(tab);
            } else {
                activity.finish();
            }
        }
    }

    public static boolean isTablet() {
        // Large and extra-large screen sizes both count as tablets.
        return (sContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getDisplayWidth() {
        return sContext.getResources().getDisplayMetrics().widthPixels;
    }
}
