/*
 * Shows a fixed menu of catalog entries in a single-choice list and, on a tap, opens either a
 * subcategory screen or a product listing. generateData builds title/detail pairs, and
 * CatalogDataAdapter draws the pairs with blank values as short tinted spacer rows. On a tap, the
 * entry's detail string and the value of S22Data.ShopSex() are passed to S22API to get a category
 * object and a subcategory array. A non-empty array, for any entry but celebrity picks, sends the
 * user to S22CategoriesActitvity with a JSON category path. Otherwise S22ProductsActivity gets a
 * one-entry path and a "/<detail>.html" path in "aurl".
 */
package com.brimemex.singer22;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class S22CatalogFragment extends Fragment {
    @SuppressWarnings("unused")
    private static final String TAG = S22CatalogFragment.class.getSimpleName();

    private View mRootView;
    private ListView mListView;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment returns this view and the framework attaches
        // it to the container.
        mRootView = inflater.inflate(R.layout.fragment_s22catalog, container, false);

        mListView = (ListView) mRootView.findViewById(R.id.listView);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The listener and the adapter share this one list, so a click position always indexes the
        // same entry the row was drawn from.
        final ArrayList<Item> items = generateData();
        final CatalogDataAdapter customAdapter = new CatalogDataAdapter(getActivity(), items);
        mListView.setAdapter(customAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Item item = items.get(position);
                // Spacer rows carry an empty detail, so taps on them do nothing.
                if (item.detail.length() == 0) return;
                // Both lookups are keyed by the same detail and ShopSex() value; either may come
                // back null.
                JSONObject cat = S22API.CategoryWithName(item.detail, S22Data.ShopSex());
                JSONArray datacategory = S22API.CategoryDataWithName(item.detail, S22Data.ShopSex());

                // For example, "by_designer" with a non-empty array opens the subcategory screen,
                // while "celebritypicks" never takes this branch, even when the array has data.
                if (item.detail.indexOf("celebritypicks") == -1
                        && datacategory != null && datacategory.length() != 0) {
                    Intent intent = new Intent(S22Application.getAppContext(), S22CategoriesActitvity.class);
                    intent.putExtra("title", item.title.toUpperCase());
                    // A detail starting with "by_" gives a path entry with a name but no "id". The
                    // categories screen then fails to read an id, leaves its mCatId null and hides
                    // its View all action. Other details give an entry holding both id and name.
                    intent.putExtra("categories", item.detail.indexOf("by_") == 0 // remove parent category ID if any
                            ? "[{\"name\":\"" + item.title + "\"}]"
                            : "[{\"id\":\"" + item.detail + "\",\"name\":\"" + item.title + "\"}]");
                    intent.putExtra("datacategory", datacategory.toString());
                    startActivity(intent);
                } else if (cat != null) {
                    Intent intent = new Intent(S22Application.getAppContext(), S22ProductsActivity.class);
                    intent.putExtra("title", item.title.toUpperCase());
                    intent.putExtra("categories", "[" + cat.toString() + "]");
                    // For example, "whatsnew" gives "/whatsnew.html".
                    intent.putExtra("aurl", "/" + item.detail + ".html");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(S22Application.getAppContext(), S22ProductsActivity.class);
                    intent.putExtra("title", item.title.toUpperCase());
                    intent.putExtra("categories", "[{\"id\":\"" + item.detail + "\",\"name\":\"" + item.title + "\"}]");
                    intent.putExtra("aurl", "/" + item.detail + ".html");
                    startActivity(intent);
                }
            }
        });

        return mRootView;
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
     * List order is the on-screen row order, and each ("", "") pair is a spacer between groups.
     */
    private ArrayList<Item> generateData() {
        ArrayList<Item> items = new ArrayList<Item>();

        items.add(new Item("featured designers", "by_featureddesigners"));
        items.add(new Item("designers a-z", "by_designer"));
        items.add(new Item("", ""));

        items.add(new Item("celebrity ★ picks", "celebritypicks"));
        items.add(new Item("celebrity a-z", "by_celebrity"));
        items.add(new Item("", ""));

        items.add(new Item("categories", "by_category"));
        items.add(new Item("", ""));

        items.add(new Item("what's new", "whatsnew"));
        items.add(new Item("pre-order", "pre-order"));
        items.add(new Item("back in stock", "backinstock"));
        items.add(new Item("top sellers", "top100"));
        items.add(new Item("", ""));

        items.add(new Item("features", "by_trend"));
        items.add(new Item("sale", "by_sale"));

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
            // A fresh row is inflated on every call rather than reusing convertView, so spacer
            // styling is never carried into a titled row.
            View vi = mInflater.inflate(R.layout.catalog_row, null);
            TextView text = (TextView) vi.findViewById(R.id.label);

            // Titles are shown uppercased, e.g. "what's new" becomes "WHAT'S NEW".
            String name = list.get(position).getTitle().toUpperCase();

            if (text != null) {
                // An empty title marks a spacer: tinted background, arrow icon and label hidden,
                // minimum height 20 px.
                if (name == null || name.length() == 0) {
                    vi.setBackgroundColor(Color.parseColor("#f0f0f5"));
                    vi.findViewById(R.id.righticon).setVisibility(View.GONE);
                    vi.setMinimumHeight(20);
                    text.setVisibility(View.GONE);
                } else {
                    text.setText(name);
                }
            }

            return vi;
        }
    }

    static class ViewHolder {
        TextView txtname;
        TextView txtphone;
    }
}
