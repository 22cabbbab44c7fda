/*
 * Builds the main screen: a ViewPager of five fragments kept in step with five action bar tabs,
 * plus a search box that opens a product list. Selecting a tab moves the pager, and selecting a
 * page selects the tab, so either input drives both. The adapter records each fragment it creates
 * in mFragments, which lets onTabSelected reach the bag and wish list screens to reload them. The
 * intent's data URI is read first and left in a public field for other code.
 */
package com.brimemex.singer22;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.Menu;

/**
 * Launcher: action bar tabs over a pager that keeps the shop, catalog, bag, wish list and more
 * screens. A deep link is kept in intentfilterData for the shop screen to route.
 */
public class MainActivity extends ActionBarActivity implements ActionBar.TabListener {

    /**
     * Tab titles in pager order; their count also sets the page count, the fragment array size and
     * the offscreen limit.
     */
    private static final String[] TABS = { "SHOP", "CATALOG", "BAG", "WISH LIST", "MORE" };

    public Uri intentfilterData;

    private ViewPager mViewPager;
    /**
     * Filled by instantiateItem; an entry stays null until its page is created, and an instanceof
     * check on a null entry is false.
     */
    private final Fragment[] mFragments = new Fragment[TABS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent.getData is null when the app is opened without a URI, for example from the
        // launcher.
        intentfilterData = getIntent().getData();
        setContentView(R.layout.activity_main);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0f0")));
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0f0")));
        actionBar.setTitle(Html.fromHtml("<small><font color=#006655>" + getString(R.string.app_name) + "</font></small>"));
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        // A limit of one less than the page count (4) keeps all five fragments alive, so their
        // views and the references in mFragments are not dropped when paging away.
        mViewPager.setOffscreenPageLimit(TABS.length - 1);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return S22ShopFragment.newInstance(1);
                    case 1: return new S22CatalogFragment();
                    case 2: return new S22ShoppingCartFragment();
                    case 3: return new S22WishListFragment();
                    default: return new S22MoreFragment();
                }
            }

            @Override
            public Object instantiateItem(android.view.ViewGroup container, int position) {
                // The superclass reuses a fragment the fragment manager already holds, for example
                // after the activity is recreated, and otherwise falls back to getItem; recording
                // the result here covers both cases.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                mFragments[position] = fragment;
                return fragment;
            }

            @Override
            public int getCount() {
                return TABS.length;
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the tab bar on the page the user swiped to; this calls back into
                // onTabSelected.
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // Tabs are added after the pager has its adapter because adding the first tab selects it,
        // which runs onTabSelected and uses mViewPager.
        for (String title : TABS) {
            actionBar.addTab(actionBar.newTab().setText(title).setTabListener(this));
        }
    }

    /** Shows the given tab: 0 shop, 1 catalog, 2 bag, 3 wish list, 4 more. */
    public void showTab(int tab) {
        getSupportActionBar().setSelectedNavigationItem(tab);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // When the selection comes from a swipe, the pager is already on that page, so this call
        // does not select it again and the two listeners do not loop.
        mViewPager.setCurrentItem(tab.getPosition());
        Fragment fragment = mFragments[tab.getPosition()];
        // The bag and wish list reload when shown, as other screens may have changed them.
        if (fragment instanceof S22ShoppingCartFragment && fragment.getView() != null) {
            ((S22ShoppingCartFragment) fragment).reloadContent();
        } else if (fragment instanceof S22WishListFragment && fragment.getView() != null) {
            ((S22WishListFragment) fragment).reloadContent();
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search_action));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A blank query is swallowed, and returning true keeps the SearchView from
                // handling the submit itself. For "  red dress " the list opens titled "RED DRESS"
                // and searches "red dress" at /search.html.
                if (query.trim().length() == 0) return true;
                Intent intent = new Intent(S22Application.getAppContext(), S22ProductsActivity.class);
                intent.putExtra("title", query.trim().toUpperCase());
                intent.putExtra("search", query.trim());
                intent.putExtra("aurl", "/search.html");
                startActivity(intent);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return true;
    }
}
