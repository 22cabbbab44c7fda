/*
 * Keeps a per-customer wish list of JSON objects stored through S22Data under the identify string,
 * using soft deletion: removed entries stay stored with isDeleted true and are filtered out by
 * getList and getCount. addItem, replaceItem and removeItem all go through manager, which rebuilds
 * and saves the whole list. update sends entries flagged deleted or added to the server's
 * customer/manage-wishlist call and replaces the stored list with the reply.
 */
package com.brimemex.singer22;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basket for wish list items
 */
public class S22WishList {
    public static final String TAG = "S22WishList";
    public static final String WISHLIST_ITEM = "WishListItem";

    /**
     * Raw stored list, soft-deleted entries included; each method below starts from a fresh read
     * of it.
     */
    public List<JSONObject> getListData(String identify) {
        return S22Helper.JSONArray2List(S22Data.WishListWithIdentify(identify));
    }

    public void setList(List<JSONObject> list, String identify){
        S22Data.SaveWishListWithIdentify(S22Helper.List2JSONArray(list), identify);
    }

    public List<JSONObject> getList(String identify) {
        List<JSONObject> list = new ArrayList<>();

        for (JSONObject item : getListData(identify)) {
            try {
                // An entry whose isDeleted is missing or not boolean lands in the catch and is
                // kept; e.g. {"product_option":"A"} appears in the result.
                if (!item.getBoolean("isDeleted"))
                    list.add(item);
            } catch (JSONException ex) {
                ex.printStackTrace();
                list.add(item);
            }
        }

        return list;
    }

    public int getCount(String identify) {
        int val = 0;
        for (JSONObject object : getListData(identify)) {
            try {
                // An entry without a readable isDeleted is not counted here, so getCount can be
                // lower than getList(identify).size().
                if (!object.getBoolean("isDeleted"))
                    val++;
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

        }

        return val;
    }

    public void clearList(String identify) {
        List<JSONObject> list = getListData(identify);
        // Entries are only flagged, never dropped; they stay stored until a completed update
        // replaces the list.
        for (JSONObject item : list) {
            try {
                item.put("isDeleted", true);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        setList(list, identify);
    }

    public List<JSONObject> addItem(JSONObject item, String identify) {

        // A stored entry with the same product_option, deleted or not, gets flagged and item is
        // appended; e.g. stored [A] plus a new A gives [A deleted, new A]. If item has no readable
        // product_option, every check throws and item is appended as new.
        for (JSONObject object : getListData(identify)) {
            try {
                if (object.getString("product_option").equals(item.getString("product_option"))) {
                    return manager(item, item.getString("product_option"), false, identify);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return manager(item, null, false, identify);

    }

    public List<JSONObject> replaceItem(JSONObject item, String productOption,  String identify) {
        return manager(item, productOption, false, identify);
    }

    public List<JSONObject> removeItem(String productOption,  String identify) {
        return manager(null, productOption, true, identify);
    }

    /**
     * A null productOption matches nothing, so item is just appended. With isDeleted, matches are flagged
     * and nothing is added. Otherwise matches are flagged and item, if non-null, is appended. An
     * entry whose product_option cannot be read (productOption non-null) throws before list.add and is
     * left out of the saved list.
     */
    public List<JSONObject> manager(JSONObject item, String productOption, boolean isDeleted,  String identify) {
        // isAdd turns false only when an entry matches with isDeleted set; with isDeleted and no
        // match, a non-null item is still appended.
        boolean isAdd = true;
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject object : getListData(identify)) {
            try {
                if (productOption != null && object.getString("product_option").equals(productOption) && isDeleted) {
                    object.put("isDeleted", true);
                    list.add(object);
                    isAdd = false;
                } else if (productOption != null && object.getString("product_option").equals(productOption)) {
                    object.put("isDeleted", true);
                    list.add(object);
                } else {
                    list.add(object);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        if (isAdd && item != null) {
            list.add(item);
        }

        setList(list, identify);
        return list;
    }

    public void update(String identify) {
        // Nothing is sent for a null or empty identify.
        if (identify != null && identify.length() != 0) {
            // Seconds since the epoch as a string, e.g. 12345678 ms gives "12345"; every entry in
            // this request shares it.
            String ts = Long.toString(System.currentTimeMillis() / 1000);

            JSONArray ja = new JSONArray();
            for (JSONObject item : getListData(identify)) {
                try {
                    // When isDeleted is true, isAdded is not read; when false, a missing isAdded
                    // throws and the entry is skipped, as is one missing any field below, since
                    // ja.put comes last.
                    if (item.getBoolean("isDeleted") || item.getBoolean("isAdded")) {
                        JSONObject jo = new JSONObject();

                        jo.put("product_id", item.getString("product_id"));
                        jo.put("product_option", item.getString("product_option"));
                        jo.put("quantity", item.getInt("quantity"));
                        // 1 for a soft-deleted entry, 0 for one flagged only as added.
                        jo.put("delete", (item.getBoolean("isDeleted") ? 1 : 0));
                        jo.put("timestamp", ts);

                        ja.put(jo);
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }


            JSONObject params = new JSONObject();
            try {
                params.put("cust_email", identify);
                params.put("items", ja);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            S22API.ControllerMethodArgs("customer","manage-wishlist", params, new S22API.APIHendler() {
                public void onComplete(JSONArray data) {
                    // A null reply leaves storage untouched; otherwise each returned object is
                    // tagged as a wish-list item with both flags cleared, and the reply replaces
                    // the whole stored list, local soft-deleted entries included.
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            try {
                                JSONObject j = data.getJSONObject(i);
                                j.put("type", WISHLIST_ITEM);
                                j.put("isDeleted", false);
                                j.put("isAdded", false);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }

                        }

                        setList(S22Helper.JSONArray2List(data),identify);
                    }

                }

            });

        }
    }

}
