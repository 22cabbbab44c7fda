/*
 * Shows the signed-in customer's orders as a tappable list. onCreate styles the action bar, wires
 * the row click listener and then calls loadData. loadData asks S22Order.getList for the
 * customer's email; its handler shows the loading panel while the request runs. On completion, the
 * handler converts the JSONArray into mItems and binds a fresh adapter over that same list. A tap
 * serialises the chosen row's JSON object and hands it to S22OrderDetailsActivity, so the click
 * listener depends on mItems being the list the adapter displays.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class S22OrdersActivity extends ActionBarActivity {

	private static final String TAG = "S22OrdersActivity";

	private ActionBar mActionBar;
	private ListView mListView;
	/**
	 * Null until onComplete runs, and the same list instance the adapter reads, so a clicked
	 * position indexes the row that was shown.
	 */
	private List<JSONObject> mItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_s22orders);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0f0")));
			actionBar.setTitle(Html.fromHtml("<small><font color=#006655>MY ORDERS</font></small>"));
			mActionBar = actionBar;
		}

		mListView = (ListView) findViewById(R.id.listView);
		// Rows appear only after onComplete sets the adapter, so clicks always find mItems already
		// filled.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject jo = mItems.get(position);
				Intent intent = new Intent(S22Application.getAppContext(), S22OrderDetailsActivity.class);
				// The whole order goes across as a JSON string under "orderData", and the details
				// screen has to parse it back.
				intent.putExtra("orderData", jo.toString());
				startActivity(intent);
			}
		});
		loadData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow closes this screen instead of navigating to a parent, and the item is still
		// passed to super.
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Binds each order JSON object to an orders_row view; it holds the caller's list itself, so
	 * the list and the adapter stay in step.
	 */
	public class CatalogDataAdapter extends BaseAdapter
	{
		private final List<JSONObject> _list;
		private final LayoutInflater _layoutInflater;

		public CatalogDataAdapter(Context context, List<JSONObject> results)
		{
			_list = results;
			_layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return _list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return _list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Row ids are just positions, matching the position the click listener uses.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A fresh row is inflated on each call and convertView is ignored, so every label is
			// set again from the JSON.
			View view = _layoutInflater.inflate(R.layout.orders_row, null);

			TextView labelTitle = (TextView) view.findViewById(R.id.labelTitle);
			TextView labelDate = (TextView) view.findViewById(R.id.labelDate);
			TextView labelAmount = (TextView) view.findViewById(R.id.labelAmount);
			TextView labelStatus = (TextView) view.findViewById(R.id.labelStatus);

			JSONObject jo = _list.get(position);

			try
			{
				labelTitle.setText(jo.getString("order_id"));
				labelDate.setText(jo.getString("date"));
				// sub_total arrives as text and is parsed; for example "12.5" shows as "$12.50",
				// and "0" leaves the amount blank.
				float n = Float.parseFloat(jo.getString("sub_total"));
				labelAmount.setText(n != 0 ? String.format("$%.2f", n) : "");
				labelStatus.setText("Status: " + jo.getString("status"));
			}
			catch (JSONException ex)
			{
				// A missing key stops filling at that field; labels set before it keep their text
				// and the rest keep the layout defaults.
				ex.printStackTrace();
			}

			return view;
		}
	}

	private void loadData() {
		S22Order.getList(S22Application.getCustomer().getEmail(), new S22Order.OrderHendler(){
			@Override
			public void onStart() {
				findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
			}
			@Override
			public void onEnd() {
				findViewById(R.id.loadingPanel).setVisibility(View.GONE);
			}
			@Override
			public void onComplete(JSONArray ja) {
				mItems = S22Helper.JSONArray2List(ja);
				// A new adapter is built on every load, so a repeated load replaces the old rows
				// rather than merging them.
				CatalogDataAdapter adapter = new CatalogDataAdapter(
						S22OrdersActivity.this, mItems);
				mListView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		});
	}
}
