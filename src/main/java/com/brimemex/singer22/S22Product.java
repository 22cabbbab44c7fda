/*
 * Turns a shop product JSON object into an S22Product and builds cart and wish-list entries from
 * products or from each other's entries. newInstance copies fields with per-field defaults,
 * rewrites image URLs to https, and computes the current and old price. Instance lookups scan
 * prodVariations by option id or colour. Static helpers price raw JSON directly.
 * CreateShoppingCartItem and CreateWishListItem use the "type" field to tell a raw product (no
 * type) from an existing entry of the other kind. Any other input yields null.
 */
package com.brimemex.singer22;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class S22Product
{
    private static final String TAG = "S22Product";

    /**
     * The source object, kept so that shoppingBagItem and wishListItem can rebuild entries from
     * the full product data.
     */
    public JSONObject JSON;

    public Uri prodURI;
    public URL prodURL;
    public String prodId;
    public String prodName;
    public String description;
    public boolean isForsale;
    public boolean isSoldout;
    public boolean isVip;
    /**
     * Set from PriceNow and PriceOld rather than from saleprice and retailprice; 0 means no price
     * to display.
     */
    public float pricenow;
    public float oldprice;
    public S22ImageItem prodImage;
    /**
     * When "image" exists, the main image comes first, followed by the insets in the order the
     * JSON lists them.
     */
    public List<S22ImageItem> prodImages;
    /**
     * Each variation object is read through its "proc_id", "color", "size" and "price" keys.
     */
    public JSONArray prodVariations;
    public JSONArray prodCoupons;

    public String brandId;
    public String brandName;
    public String celebrity;
    public String seo;
    public String sex;
    public String mainColor;
    public float saleprice;
    public float retailprice;
    public float pricediscount;

    public static S22Product newInstance(JSONObject jo)
    {
        S22Product obj = new S22Product();

        obj.JSON = jo;
        obj.prodImages = new ArrayList<S22ImageItem>();

        // Id as string;
        try {
            // "id" is the only required key: without it the method returns null, and the create
            // methods then treat the input as not a product.
            obj.prodId = jo.getString("id");
        } catch (JSONException ex) {
            return null;
        }

        try {
            obj.prodName = jo.getString("name");
        } catch (JSONException ex) {
            obj.prodName = "";
        }

        try {
            obj.description = jo.getString("description");
        } catch (JSONException ex) {
            obj.description = "";
        }

        try {
            obj.brandName = jo.getString("brand_name");
        } catch (JSONException ex) {
            obj.brandName = "";
        }

        try {
            obj.brandId = jo.getString("brand");
        } catch (JSONException ex) {
            obj.brandId = "";
        }

        try {
            obj.celebrity = jo.getString("celebrity");
        } catch (JSONException ex) {
            obj.celebrity = "";
        }

        try {
            obj.sex = jo.getString("sex");
        } catch (JSONException ex) {
            // A missing sex defaults to "W", unlike the other text fields, which default to empty.
            obj.sex = "W";
        }

        try {
            // org.json's getDouble also accepts numeric strings, so "19.99" and 19.99 both work; a
            // missing or non-numeric value gives 0.
            obj.saleprice = (float)jo.getDouble("saleprice");
        } catch (JSONException ex) {
            obj.saleprice = 0;
        }

        try {
            obj.retailprice = (float)jo.getDouble("retailprice");
        } catch (JSONException ex) {
            obj.retailprice = 0;
        }

        try {
            obj.pricediscount = (float)jo.getDouble("discount_price");
        } catch (JSONException ex) {
            obj.pricediscount = 0;
        }

        // flags
        try {
            obj.isForsale = jo.getBoolean("forsale");
        } catch (JSONException ex) {
            obj.isForsale = false;
        }
        try {
            obj.isSoldout = jo.getBoolean("soldout");
        } catch (JSONException ex) {
            obj.isSoldout = false;
        }
        try {
            obj.isVip = jo.getBoolean("vip_product");
        } catch (JSONException ex) {
            obj.isVip = false;
        }

        // main image
        try {
            String url = jo.getString("image");
            if(url.indexOf("https") != 0){
                if(url.indexOf("http") == 0)
                    url = url.replaceFirst("http", "https");
                else
                    url = "https://www.shop.example" + url;
            }
            S22ImageItem img = new S22ImageItem("",url);
            obj.prodImage = img;
            obj.prodImages.add(img);

        } catch (JSONException ex) {
            // Without "image", prodImage is null and nothing is added, so prodImages may be empty
            // or hold only insets.
            obj.prodImage = null;
        }

        // insets
        try {
            // A JSON error on any inset ends the loop: earlier insets stay and later ones are
            // dropped.
            JSONArray ja = jo.getJSONArray("insets");
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo2 = ja.getJSONObject(i);
                String title = jo2.getString("title");
                String url2 = jo2.getString("url");
                if(url2.indexOf("https") != 0){
                    if(url2.indexOf("http") == 0)
                        url2 = url2.replaceFirst("http", "https");
                    else
                        url2 = "https://www.shop.example" +url2;
                }
                obj.prodImages.add(new S22ImageItem(title, url2));
            }
        } catch (JSONException ex) {
        }
        // variations

        try {
            obj.prodVariations = jo.getJSONArray("variations");
        } catch (JSONException ex) {
            // An empty array rather than null lets the variation lookups run zero iterations and
            // fall back to their defaults.
            obj.prodVariations = new JSONArray();
        }

        // coupons
        try {
            obj.prodCoupons = jo.getJSONArray("coupons");
        } catch (JSONException ex) {
            obj.prodCoupons = new JSONArray();
        }

        try {
            // If the URL constructor throws, prodURI is skipped too, so both stay null.
            obj.prodURL = new URL("https://www.shop.example/" + obj.prodId + ".html");
            obj.prodURI = Uri.parse("https://www.shop.example/" + obj.prodId + ".html");
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }

        // PriceNow and PriceOld read the raw JSON again and return 0 if saleprice is missing, even
        // when retailprice exists.
        obj.pricenow = PriceNow(jo);
        obj.oldprice = PriceOld(jo);

        return obj;
    }

    public String getPriceOldString() {
        // almost duplicate of static PriceOldString,
        // but uses the instance's stored old price
        return (this.oldprice != 0 ? String.format("$%.2f", this.oldprice) : "");
    }

    public String getPriceNowString(){
        // For example, 19.5 renders as "$19.50"; 0 renders as an empty string.
        return (this.pricenow != 0 ? String.format("$%.2f", this.pricenow) : "");
    }

    /**
     * Uses the first variation with this colour, or pricenow when none matches.
     */
    public String getPriceNowString(String colorName) {
        float n = getPriceWithColor(colorName);
        return (n != 0 ? String.format("$%.2f", n) : "");
    }

    // return color name (e.g. "Black")
    public String getColorWithOption(String proc_id)
    {
        try {
            for (int i = 0; i < prodVariations.length(); i++) {
                JSONObject jo2 = prodVariations.getJSONObject(i);
                if (jo2.getString("proc_id").equals(proc_id))
                    return jo2.getString("color");
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    // return size name of the given option
    public String getSizeWithOption(String proc_id)
    {
        try {
            for (int i = 0; i < prodVariations.length(); i++) {
                JSONObject jo2 = prodVariations.getJSONObject(i);
                if (jo2.getString("proc_id").equals(proc_id))
                    return jo2.getString("size");
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * The first variation with a matching colour wins, so same-colour variations with different
     * prices report the first one's price.
     */
    public float getPriceWithColor(String colorName)
    {
        try {
            for (int i = 0; i < prodVariations.length(); i++) {
                JSONObject jo2 = prodVariations.getJSONObject(i);
                if (jo2.getString("color").equals(colorName))
                    return (float)jo2.getDouble("price");
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return this.pricenow;
    }

    public JSONObject shoppingBagItem(String proc_id, int quantity)
    {
        // Rebuilds from the stored JSON, so the entry reflects the product as it was parsed, not
        // any later field changes.
        return CreateShoppingCartItem(this.JSON, proc_id, quantity);
    }

    public JSONObject wishListItem(String proc_id, int quantity)
    {
        return CreateWishListItem(this.JSON, proc_id, quantity);
    }



    /**
     * Chooses saleprice when nonzero, else retailprice, else 0; for example sale 0 and retail 40
     * gives 40. A missing saleprice key throws before retailprice is checked, so the result is 0.
     */
    public static float PriceNow(JSONObject jo)
    {
        float n = 0;
        try {
            double d = 0.0;
            if (jo.getDouble("saleprice") != 0)
                d = jo.getDouble("saleprice");
            else if (jo.getDouble("retailprice") != 0)
                d = jo.getDouble("retailprice");
            n = (float) d;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return n;
    }

    public static String PriceNowString(JSONObject jo)
    {
        float n = PriceNow(jo);
        return (n != 0 ? String.format("$%.2f", n) : "");
    }

    /**
     * Reports retailprice only when both prices are nonzero; for example sale 30 and retail 40
     * gives an old price of 40 beside a current price of 30, while sale 0 gives 0.
     */
    public static float PriceOld(JSONObject jo)
    {
        float n = 0;
        try {
            double d = 0.0;
            if (jo.getDouble("saleprice") != 0 && jo.getDouble("retailprice") != 0)
                d = jo.getDouble("retailprice");
            n = (float) d;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return n;
    }

    public static String PriceOldString(JSONObject jo)
    {
        float n = PriceOld(jo);
        return (n != 0 ? String.format("$%.2f", n) : "");
    }

    /**
     * With a nonzero minprice, formats "min-current"; for example minprice 25, sale 0 and retail
     * 40 gives "$25.00-$40.00", and without a minprice it gives "$40.00". A missing key leaves the
     * values read so far, so the result can be "$0.00".
     */
    public static String PriceRangeString(JSONObject jo)
    {
        float p1 = 0;
        float p2 = 0;
        try {
            p1 = jo.getDouble("saleprice") != 0 ? (float)jo.getDouble("saleprice") : (float)jo.getDouble("retailprice");
            p2 = (float)jo.getDouble("minprice");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return (p2 != 0 ? String.format("$%.2f-$%.2f", p2, p1) : String.format("$%.2f", p1));
    }

    public static float PriceDiscount(JSONObject jo) {
        float n = 0;
        try {
            n = (float)jo.getDouble("discount_price");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return n;
    }

    public static JSONObject CreateShoppingCartItem(JSONObject obj) {
        // A null option and quantity 0 mean a raw product becomes an entry with an empty colour
        // and size, a zero subtotal and the fallback price; a wish-list entry keeps its own stored
        // quantity.
        return CreateShoppingCartItem(obj, null, 0);
    }

    public static JSONObject CreateShoppingCartItem(JSONObject obj, String proc_id, int quantity)
    {
        JSONObject jo2 = null;
        String newtype = null;
        try {
            // Raw products carry no "type", so null here selects the raw-product branch, and the
            // printed stack trace is expected in that case.
            newtype = obj.getString("type");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Entries carry "product_id" rather than "id", so product is null for them; only raw
        // products need it.
        S22Product product = newInstance(obj);

        if (newtype == null && product != null) {

            try {
                String color = product.getColorWithOption(proc_id);
                String size = product.getSizeWithOption(proc_id);
                // The colour comes from the option, so an unknown proc_id gives colour "" and
                // normally falls back to pricenow.
                double price = product.getPriceWithColor(color);

                double total = price * quantity;
						double taxrate = 0.0f; // actual tax rate
						// With a zero rate, grandtotal equals total; for example price 20 and
						// quantity 3 give a subtotal and grandtotal of 60.
						double grandtotal = total * (1.0f + taxrate / 100.0f);

                // jo2 is created before the puts, so a missing key further down returns a partly
                // filled object, not null.
                jo2 = new JSONObject();
                jo2.put("type", S22ShoppigCart.SHOPPINGCART_ITEM);
                jo2.put("product_id", obj.getString("id"));
                jo2.put("product_option", proc_id);
                jo2.put("quantity", quantity);
                jo2.put("price", price);
                jo2.put("subtotal", total);
                jo2.put("grandtotal", grandtotal);
                jo2.put("tax",0);
                jo2.put("discount", 0);
                jo2.put("sale_price", obj.getDouble("saleprice"));
                jo2.put("retail_price", obj.getDouble("retailprice"));
                jo2.put("product_title", obj.getString("name"));
                jo2.put("brand_name", obj.getString("brand_name"));
                jo2.put("brand_id", obj.getString("brand"));
                jo2.put("color", color);
                jo2.put("size", size);
                jo2.put("sex", obj.getString("sex"));
                jo2.put("image", obj.getString("image"));
                jo2.put("isAdded", true);
                jo2.put("isDeleted", false);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

        } else if (newtype != null && newtype.equals(S22WishList.WISHLIST_ITEM)) {

            try {
                double total = obj.getDouble("price") * obj.getInt("quantity");
						double taxrate = 0.0f; // actual tax rate
						double grandtotal = total * (1.0f + taxrate / 100.0f);

                jo2 = new JSONObject();
                jo2.put("type", S22ShoppigCart.SHOPPINGCART_ITEM);
                jo2.put("product_id", obj.getString("product_id"));
                jo2.put("product_option", obj.getString("product_option"));
                jo2.put("quantity", obj.getInt("quantity"));
                jo2.put("price", obj.getDouble("price"));
                jo2.put("subtotal", total);
                jo2.put("tax",0);
                jo2.put("discount", 0);
                jo2.put("grandtotal", grandtotal);
                jo2.put("sale_price", obj.getDouble("sale_price"));
                jo2.put("retail_price", obj.getDouble("retail_price"));
                jo2.put("product_title", obj.getString("product_title"));
                jo2.put("brand_name", obj.getString("brand_name"));
                jo2.put("brand_id", obj.getString("brand_id"));
                jo2.put("color", obj.getString("color"));
                jo2.put("size", obj.getString("size"));
                jo2.put("sex", obj.getString("sex"));
                jo2.put("image", obj.getString("image"));
                jo2.put("isAdded", true);
                jo2.put("isDeleted", false);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return jo2;
    }

    public static JSONObject CreateWishListItem(JSONObject obj) {
        return CreateWishListItem(obj, null, 0);
    }

    /**
     * Mirrors CreateShoppingCartItem, but builds wish-list entries, which carry timestamps instead
     * of the subtotal, tax, discount and grandtotal fields.
     */
    public static JSONObject CreateWishListItem(JSONObject obj, String proc_id, int quantity)
    {
        JSONObject jo2 = null;
        String newtype = null;
        try {
            newtype = obj.getString("type");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        S22Product product = newInstance(obj);

        // Whole seconds since the epoch as a string, with one value used for both the added and
        // modified timestamps.
        String ts = Long.toString(System.currentTimeMillis() / 1000);

        if (newtype == null && product != null) {

            try {
                String color = product.getColorWithOption(proc_id);
                String size = product.getSizeWithOption(proc_id);
                double price = product.getPriceWithColor(color);

                jo2 = new JSONObject();
                jo2.put("type", S22WishList.WISHLIST_ITEM);
                jo2.put("product_id", obj.getString("id"));
                jo2.put("product_option", proc_id);
                jo2.put("quantity", quantity);
                jo2.put("price", price);
                jo2.put("date_added_timestamp", ts);
                jo2.put("date_modified_timestamp", ts);
                jo2.put("sale_price", obj.getDouble("saleprice"));
                jo2.put("retail_price", obj.getDouble("retailprice"));
                jo2.put("product_title", obj.getString("name"));
                jo2.put("brand_name", obj.getString("brand_name"));
                jo2.put("brand_id", obj.getString("brand"));
                jo2.put("color", color);
                jo2.put("size", size);
                jo2.put("sex", obj.getString("sex"));
                jo2.put("image", obj.getString("image"));
                jo2.put("isAdded", true);
                jo2.put("isDeleted", false);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

        } else if (newtype != null && newtype.equals(S22ShoppigCart.SHOPPINGCART_ITEM)) {

            try {
                jo2 = new JSONObject();
                jo2.put("type", S22WishList.WISHLIST_ITEM);
                jo2.put("product_id", obj.getString("product_id"));
                jo2.put("product_option", obj.getString("product_option"));
                jo2.put("quantity", obj.getInt("quantity"));
                jo2.put("price", obj.getDouble("price"));
                jo2.put("date_added_timestamp", ts);
                jo2.put("date_modified_timestamp", ts);
                jo2.put("sale_price", obj.getDouble("sale_price"));
                jo2.put("retail_price", obj.getDouble("retail_price"));
                jo2.put("product_title", obj.getString("product_title"));
                jo2.put("brand_name", obj.getString("brand_name"));
                jo2.put("brand_id", obj.getString("brand_id"));
                jo2.put("color", obj.getString("color"));
                jo2.put("size", obj.getString("size"));
                jo2.put("sex", obj.getString("sex"));
                jo2.put("image", obj.getString("image"));
                jo2.put("isAdded", true);
                jo2.put("isDeleted", false);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return jo2;
    }

}
