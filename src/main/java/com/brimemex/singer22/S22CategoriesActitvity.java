/*
 * Lists the subcategories handed over in the intent and opens a product listing for the one
 * tapped. The "categories" extra is a JSON path of parent entries and "datacategory" is an array
 * of name/id objects. generateData, called from onCreate, stores the first path entry's name and
 * id in mCatName and mCatId. onCreateOptionsMenu, which the framework runs after onCreate, reads
 * those fields to decide whether to keep View all. A tap appends the chosen entry to the path and
 * passes the longer path to S22ProductsActivity.
 */
package com.brimemex.singer22;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class S22CategoriesActitvity extends ActionBarActivity {
    @SuppressWarnings("unused")
    private static final String TAG = S22CategoriesActitvity.class.getSimpleName();

    private ActionBar mActionBar;
    private ListView mListView;
    private Menu mOptionsMenu;

    /**
     * Set by generateData from the head of the category path. Stays null when that entry has no
     * "id", as with the "by_" paths built by the catalog fragment.
     */
    private String mCatId = null;
    private String mCatName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s22categories);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0f0")));
        // The "title" extra is shown small and colored by wrapping it in HTML font tags.
        mActionBar.setTitle(Html.fromHtml("<small><font color=#006655>" + getIntent().getExtras().getString("title") + "</font></small>"));

        final ArrayList<Item> items = generateData();
        final CatalogDataAdapter customAdapter = new CatalogDataAdapter(this, items);
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setAdapter(customAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Item item = items.get(position);
                // Letter header rows have a null detail and spacer rows an empty title, so taps on
                // either are ignored.
                if (item.detail == null || item.title.length() == 0) return;
                // The incoming path is re-parsed and the tapped entry appended. For example,
                // [{"name":"designers a-z"}] plus a tap on "X" with id "abc" gives
                // [{"name":"designers a-z"},{"id":"abc","name":"X"}].
                String categories = getIntent().getExtras().getString("categories");
                try {
                    JSONArray ja = new JSONArray(categories);
                    JSONObject jo = new JSONObject().put("id", item.detail).put("name", item.title);
                    ja.put(jo);
                    Intent intent = new Intent(S22Application.getAppContext(), S22ProductsActivity.class);
                    intent.putExtra("title", item.title.toUpperCase());
                    intent.putExtra("categories", ja.toString());
                    intent.putExtra("aurl", "/" + item.detail + ".html");
                    startActivity(intent);
                }catch(JSONException e){
                        e.printStackTrace();
                    }


            }
         });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_s22categories, menu);
        mOptionsMenu = menu;

        // hide 'View all'
        if(mCatId == null || mCatId.indexOf("by_") == 0){
            mOptionsMenu.removeItem(R.id.viewall_action);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the home button is pressed, take the user to a parent activity
        if (item.getItemId() == android.R.id.home) {
            // Home closes this screen, then the call still falls through to the superclass.
            finish();
        }

        // View all opens products for the parent category itself, built from mCatId and mCatName.
        if (item.getItemId() == R.id.viewall_action) {
            Intent intent = new Intent(S22Application.getAppContext(), S22ProductsActivity.class);
            intent.putExtra("title", mCatName.toUpperCase());
            intent.putExtra("categories", "[{\"id\":\"" + mCatId + "\",\"name\":\"" + mCatName + "\"}]");
            intent.putExtra("aurl", "/" + mCatId + ".html");
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    public class Item {
        private String title;
        private String detail;

        public Item(String title, String detail) {
            this.title = title;
            this.detail = detail;
        }

        public String getTitle() {
            return title;
        }

        public String getDetail() {
            return detail;
        }
    }

    /**
     * Returns the rows to display. As a side effect it sets mCatName and mCatId, which the options
     * menu reads later.
     */
    private ArrayList<Item> generateData() {
        ArrayList<Item> items = new ArrayList<Item>();
        Bundle bundle = getIntent().getExtras();
        String categories = bundle.getString("categories");
        String datacategory = bundle.getString("datacategory");

        // get first category name & id
        try {
            JSONArray ja = new JSONArray(categories);
            // Only the first element of the path is read.
            if(ja != null && ja.length() != 0){
                JSONObject jo = (JSONObject) ja.get(0);
                mCatName = jo.getString("name");
                // If "id" is missing, getString throws after mCatName is already set, so the name
                // is kept and the id stays null.
                mCatId = jo.getString("id");
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

        // new categories
        List<JSONObject> dataCats = null;
        try {
            JSONArray ja = new JSONArray(datacategory);
            if(ja != null){
                dataCats = S22Helper.JSONArray2List(ja);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

        if(dataCats != null){
            // Lists of more than 50 entries get single-letter header rows; smaller lists are shown
            // as given.
            if (dataCats.size() > 50){
                String header = null;
                boolean bAsset = false;
                for (JSONObject jo : dataCats) {
                    try {
                        String name = jo.getString("name");
                        // In this branch, entries with an empty name are skipped entirely.
                        if (name != null && name.length() != 0) {
                            String firstAlpha = jo.getString("name").substring(0, 1);

                            // 'All' handling
                            if((firstAlpha.toLowerCase().indexOf("a") == 0 && name.toLowerCase().indexOf("all") != 0)
                                ||firstAlpha.matches("[A-z]{1}") || bAsset){
                                bAsset = true;
                            } else {
                                bAsset = false;
                            }

                            // A new group starts at the first entry, or when the first letter
                            // differs from the current header (ignoring case) while bAsset is
                            // true. For example, "Apple", "avocado", "Banana" give header A,
                            // Apple, avocado, header B, Banana.
                            if (items.size() == 0 || header == null || !header.toLowerCase().equals(firstAlpha.toLowerCase()) && bAsset) {
                                header = firstAlpha;
                                // Only a letter gets a header row; a group starting with another
                                // character updates header but shows no header row.
                                if (firstAlpha.matches("[A-z]{1}")) {
                                    // Header rows have a null detail, which the adapter and the
                                    // click handler use to tell them from real entries.
                                    items.add(new Item(firstAlpha.toUpperCase(), null));
                                }
                                items.add(new Item(jo.getString("name"), jo.getString("id")));
                            } else {
                                items.add(new Item(jo.getString("name"), jo.getString("id")));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Fifty entries or fewer are listed in the given order with no headers; an entry
                // missing name or id is logged and left out.
                for (JSONObject jo : dataCats) {
                    try {
                        items.add(new Item(jo.getString("name"), jo.getString("id")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return items;
    }

    public class CatalogDataAdapter extends BaseAdapter {
        private final ArrayList<Item> list;
        private final LayoutInflater mInflater;

        public CatalogDataAdapter(Context context, ArrayList<Item> results) {
            list = results;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated each time, so background, size and visibility set for one row
            // kind never leak into another.
            View vi = mInflater.inflate(R.layout.categories_row, null);
            TextView text = (TextView) vi.findViewById(R.id.label);

            String name = list.get(position).getTitle();
            String id = list.get(position).getDetail();

            // Three row kinds: an entry with a title and id, a header with a title and null id
            // (bold, colored, size 15, tinted), and a spacer with an empty title (tinted, 20 px,
            // label hidden).
            if(name.length() != 0 && id != null) {
                text.setText(name);
            } else if(name.length() != 0 && id == null) {
                vi.setBackgroundColor(Color.parseColor("#f0f0f5"));
                text.setTextSize(15);
                text.setText(Html.fromHtml("<font color=#006655><strong>" + name + "</strong></font>"));
            }
            else {
                vi.setBackgroundColor(Color.parseColor("#f0f0f5"));
                vi.setMinimumHeight(20);
                text.setVisibility(View.GONE);
            }

            return vi;
        }
    }
}
