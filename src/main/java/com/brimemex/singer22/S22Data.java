/*
 * Stores a few app values (first-start flag, per-identifier wish lists and shopping carts,
 * customer, device token, shop sex) as one JSON object in a single file in the app's internal
 * files directory. Every getter calls get(), which reads and parses the whole file. Every saver
 * reads the object the same way, changes one key and rewrites the whole file through set(). Values
 * therefore share one document, and each save is an unsynchronized read-modify-write. When the
 * file is missing, unreadable or unparseable, or a key is absent, getters print the stack trace
 * and fall back to a default.
 */
package com.brimemex.singer22;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class S22Data {
    public static final String TAG = "S22Data";
    /**
     * Resolved against getFilesDir() by both writeData and readData; renaming it leaves previously
     * saved data behind in the old file.
     */
    private static String _datafilename = "s22data.dat";
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // True only for a fully mounted, writable state.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Unlike the writable check, a read-only mount also counts as readable.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    private static void writeData(String data) {
        // FileOutputStream is opened without the append flag, so each call replaces the whole
        // file; exceptions are printed and swallowed, so callers cannot tell a write failed.
        File file = new File(S22Application.getAppContext().getFilesDir(), _datafilename);
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter osw = new OutputStreamWriter(fOut);
            osw.write(data);
            osw.flush();
            osw.close();
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }
    private static String readData() {
        File file = new File(S22Application.getAppContext().getFilesDir(), _datafilename);
        // Lines are appended without their line breaks, which is harmless for what set() writes
        // because JSONObject.toString escapes newlines inside values.
        StringBuffer content = new StringBuffer("");
        try {
            FileInputStream fIn = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fIn);
            BufferedReader buffreader = new BufferedReader(isr);
            // A missing file raises FileNotFoundException, an IOException, which is caught here,
            // so readData returns whatever was read so far.
            String readString = buffreader.readLine();
            while (readString != null) {
                content.append(readString);
                readString = buffreader.readLine();
            }
            isr.close();
        }
        catch (IOException ex) { ex.printStackTrace(); }
        return content.toString();
    }
    public static JSONObject get() {
        String source = readData();

        JSONObject data;
        try {
            // Content that does not parse, such as a never-written file, becomes a fresh empty
            // object, so later saves start from an empty document.
            data = new JSONObject(source);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            data = new JSONObject();
        }
        return data;
    }
    /**
     * Serializes the entire object, so anything not in data is dropped from the file.
     */
    private static void set( JSONObject data) { writeData(data.toString());     }
    public static boolean IsFirstStart() {
        // Defaults to true so a missing key, as on first launch, reports a first start.
        boolean value = true;
        JSONObject data = get();
        try {value = data.getBoolean("IsFirstStart");} catch (JSONException ex) { ex.printStackTrace(); }
        // Reading the flag as true immediately stores false, so only the first call ever returns
        // true and a second check in the same session already sees false.
        if (value) {
            try {
                data.put("IsFirstStart", false);
                set(data);
            }
            catch (JSONException ex) { ex.printStackTrace(); }
        }
        return value;
    }

    public static JSONArray WishListWithIdentify(String identify) {
        JSONArray ja = null;
        JSONObject data = get();
        // The key is the prefix plus the identifier, e.g. identify "42" gives "WishList42" and
        // null gives "WishList"; returns null when that key is absent or not an array.
        try { ja = data.getJSONArray("WishList" + (identify == null ? "" : identify)); } catch (JSONException ex) { ex.printStackTrace(); }

        return ja;
    }
    public static void SaveWishListWithIdentify(JSONArray ja, String identify) {
        JSONObject data = get();
        try {
            // Passing null deletes the key instead of storing an empty entry.
            if (ja != null) { data.put("WishList" + (identify == null ? "" : identify), ja); }
            else { data.remove("WishList" + (identify == null ? "" : identify)); }
            set(data);
        }
        catch (JSONException ex) { ex.printStackTrace(); }
    }

    public static JSONArray ShoppingCartWithIdentify(String identify) {
        JSONArray ja = null;
        JSONObject data = get();
        // Uses the same prefix-plus-identifier key scheme as the wish list, so each identifier has
        // its own cart.
        try { ja = data.getJSONArray("ShoppingCart" + (identify == null ? "" : identify)); } catch (JSONException ex) { ex.printStackTrace(); }

        return ja;
    }
    public static void SaveShoppingCartWithIdentify(JSONArray ja, String identify) {
        JSONObject data = get();
        try {
            if (ja != null) { data.put("ShoppingCart" + (identify == null ? "" : identify), ja); }
            else { data.remove("ShoppingCart" + (identify == null ? "" : identify)); }
            set(data);
        }
        catch (JSONException ex) { ex.printStackTrace(); }
    }

    public static JSONObject Customer() {
        JSONObject jo = null;
        JSONObject object = get();
        // Null when no customer has been saved.
        try { jo = object.getJSONObject("Customer"); }
        catch (JSONException ex) { ex.printStackTrace(); }
        return jo;
    }
    public static void SaveCustomer(JSONObject jo) {
        JSONObject data = get();
        try {
            if (jo != null) { data.put("Customer", jo); }
            else { data.remove("Customer"); }
            set(data);
        }
        catch (JSONException ex) { ex.printStackTrace(); }
    }

    public static String DeviceTokenId() {
        // Returns an empty string, not null, when no token is stored.
        String num = "";
        JSONObject object = get();
        try { num = object.getString("DeviceTokenId");  }
        catch (JSONException ex) { ex.printStackTrace(); }
        return num;
    }
    public static void SaveDeviceTokenId(String value) {
        JSONObject data = get();
        try {
            // A null token removes the stored one, so DeviceTokenId falls back to the empty
            // string.
            if (value != null) { data.put("DeviceTokenId", value); }
            else { data.remove("DeviceTokenId"); }
            set(data);
        }
        catch (JSONException ex) { ex.printStackTrace(); }
    }


    public static String ShopSex() {
        // "W" is returned when nothing was saved or the stored value is not a string.
        String s = "W";
        JSONObject object = get();
        try { s = object.getString("ShopSex");  }
        catch (JSONException ex) { ex.printStackTrace(); }
        return s;
    }
    public static void SaveShopSex(String value) {
        JSONObject data = get();
        try {
            // Null clears the key, restoring the "W" default on the next read.
            if (value != null) { data.put("ShopSex", value); }
            else { data.remove("ShopSex"); }
            set(data);
        }
        catch (JSONException ex) { ex.printStackTrace(); }
    }
}
