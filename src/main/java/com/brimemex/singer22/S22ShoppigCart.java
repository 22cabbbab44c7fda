/*
 * Keeps per-cart line items as JSON objects stored through S22Data under a cart identifier, and
 * marks removals with an isDeleted flag instead of dropping entries. Every method reads the stored
 * array afresh through getListData, and every write goes through setList, which replaces the whole
 * stored array. getList, getSubTotal, getCount and the checkout and shipping views skip deleted
 * entries. update sends entries flagged isDeleted or isAdded to the customer manage-cart call,
 * then overwrites the local list with the server's reply.
 */
package com.brimemex.singer22;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class S22ShoppigCart {

    public final static String TAG = "S22ShoppigCart";
    public final static String SHOPPINGCART_ITEM = "ShoppingCartItem";


    /**
     * Returns every stored entry, deleted ones included; the other readers filter.
     */
    public List<JSONObject> getListData(String cartID){
        return S22Helper.JSONArray2List(S22Data.ShoppingCartWithIdentify(cartID));
    }

    public void setList(List<JSONObject> list, String cartID){
        S22Data.SaveShoppingCartWithIdentify(S22Helper.List2JSONArray(list), cartID);
    }

    public List<JSONObject> getList(String cartID){

        List<JSONObject> listData = getListData(cartID);
        List<JSONObject> list = new ArrayList<>();

        for(JSONObject object : listData){

            try {
                // An entry whose isDeleted flag cannot be read is still kept, because the
                // exception path adds it too.
                if(!object.getBoolean("isDeleted"))
                    list.add(object);
            } catch (JSONException e) {
                e.printStackTrace();
                list.add(object);
            }
        }
        return list;
    }

    public JSONArray getListForShippigMethods(String cartID){

        JSONArray ja = new JSONArray();

        for(JSONObject object : getListData(cartID)){

            try {
                // An entry missing any of the fields read below is skipped whole, since the
                // exception is thrown before ja.put.
                if(!object.getBoolean("isDeleted")) {

                    JSONObject jo = new JSONObject();

                    jo.put("item_price", object.getDouble("price"));
                    jo.put("item_subtotal", object.getDouble("subtotal"));
                    jo.put("item_img", object.getString("image"));
                    jo.put("item_name", object.getString("product_title"));
                    jo.put("item_qty", object.getInt("quantity"));
                    jo.put("item_discount", object.getDouble("discount"));
                    jo.put("item_grandtotal", object.getDouble("grandtotal"));
                    jo.put("item_id", object.getString("product_id"));
                    jo.put("item_variationId", object.getString("product_option"));

                    ja.put(jo);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ja;
    }

    public JSONArray getListForCheckout(String cartID){

        return S22Helper.List2JSONArray(getList(cartID));
    }

    public float getSubTotal(String cartID){

        float val = 0;

        for(JSONObject object : getListData(cartID)){
            try {
                // Unlike getList, an entry missing isDeleted or subtotal is left out; for example,
                // live subtotals of 10.5 and 4.5 plus a deleted one of 3.0 give 15.0.
                if(!object.getBoolean("isDeleted"))
                    val += object.getDouble("subtotal");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return val;
    }

    public int getCount(String cartID){

        int val = 0;

        for(JSONObject object : getListData(cartID)){
            try {
                // Counts entries, not quantities: one entry with quantity 3 adds 1.
                if(!object.getBoolean("isDeleted"))
                    val += 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return val;
    }

    public void clearList(String identify){

        List<JSONObject> listData = getListData(identify);
        for(JSONObject object : listData){

            try {
                // Entries are flagged rather than removed, so update can still send each of them
                // as a delete.
                object.put("isDeleted", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setList(listData, identify);
    }

    public List<JSONObject> addItem(JSONObject obj, String cartID){

        for(JSONObject object : getListData(cartID)){

            try {
                // A stored entry with the same product_option, deleted or not, makes manager flag
                // the old entries and append obj, leaving one live entry for that option; with no
                // match, obj is simply appended.
                if (object.getString("product_option").equals(obj.getString("product_option"))) {

                    return manager(obj, obj.getString("product_option"), false, cartID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return manager(obj, null, false, cartID);
    }

    public List<JSONObject> replaceItem(JSONObject obj, String productOption, String cartID){

            return manager(obj, productOption, false, cartID);
    }

    public List<JSONObject> removeItem(String productOption, String cartID){

            return manager(null, productOption, true, cartID);
    }

    /**
     * Rebuilds the whole list and saves it. Entries matching productOption are flagged deleted in
     * both modes; obj is appended unless remove matched an entry. A null productOption matches
     * nothing, so obj is just appended. An entry whose product_option cannot be read is left out
     * of the saved list, because the exception skips list.add.
     */
    public List<JSONObject> manager(JSONObject obj, String productOption, boolean remove, String cartID){

        boolean isAdd = true;

        List<JSONObject> list = new ArrayList<>();

        for(JSONObject object : getListData(cartID)){

            try {
                if(productOption != null && object.getString("product_option").equals(productOption) && remove){
                        object.put("isDeleted", true);
                        list.add(object);
                        Log.i(TAG, object.toString());
                    // This is the only place isAdd is cleared, so a removal that matches nothing
                    // saves the list unchanged.
                    isAdd = false;

                }else if(productOption != null && object.getString("product_option").equals(productOption)) {
                    object.put("isDeleted", true);
                    list.add(object);
                }else{
                    list.add(object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(isAdd && obj != null){
            list.add(obj);
        }

        setList(list, cartID);

        return list;
    }

    public void update(String identify){

        // A null or empty identifier does nothing, since it doubles as the customer email sent to
        // the server.
        if(identify != null && identify.length() != 0) {

            JSONArray ja = new JSONArray();

            for (JSONObject object : getListData(identify)) {
                try {
                    // The || short-circuits, so a deleted entry is sent even without an isAdded
                    // field. An entry that is not deleted and lacks isAdded throws, and it is
                    // skipped.
                    if (object.getBoolean("isDeleted") || object.getBoolean("isAdded")) {
                        JSONObject jo = new JSONObject();
                        jo.put("product_id", object.getString("product_id"));
                        jo.put("product_option", object.getString("product_option"));
                        jo.put("quantity", object.getInt("quantity"));
                        // The server gets delete as 1 or 0, not as a boolean.
                        jo.put("delete", object.getBoolean("isDeleted") ? 1 : 0);
                        ja.put(jo);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JSONObject params = new JSONObject();
            try {
                params.put("cust_email", identify);
                params.put("items", ja);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The reply arrives in a callback; a null reply leaves the local list as it was.
            S22API.ControllerMethodArgs("customer", "manage-cart", params, new S22API.APIHendler() {
                @Override
                public void onComplete(JSONArray jsonArray) {
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object;
                            try {
                                object = jsonArray.getJSONObject(i);
                                // Server items are tagged as cart items and given both flags as
                                // false, so they count as live and unchanged until edited again.
                                object.put("type", SHOPPINGCART_ITEM);
                                object.put("isDeleted", false);
                                object.put("isAdded", false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Saving the reply replaces the local list, flagged-deleted entries
                        // included.
                        setList(S22Helper.JSONArray2List(jsonArray), identify);
                    }
                }
            });
        }
    }
}
