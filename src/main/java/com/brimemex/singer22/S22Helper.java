/*
 * Static helpers for an MD5 hex digest, a JSON description of the app and device, conversions
 * between JSONArray and List, reading an asset as text and checking whether text is JSON.
 * DeviceInfo builds its object by calling the other device methods here plus
 * S22Data.DeviceTokenId. Each helper catches its checked exceptions and returns a fallback (null,
 * empty string or empty list) instead of throwing.
 */
package com.brimemex.singer22;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class S22Helper {
    public static String MD5(String in) {
        String s = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            // getBytes uses the platform default charset, and a null argument throws
            // NullPointerException since only NoSuchAlgorithmException is caught.
            digest.update(in.getBytes());
            byte[] a = digest.digest();
            int len = a.length;
            // Each byte becomes two hex characters, so the 16-byte MD5 digest yields a
            // 32-character string.
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                // High nibble then low nibble, in lowercase because forDigit returns lowercase
                // letters; e.g. byte 0x3A gives "3" then "a".
                sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(a[i] & 0x0f, 16));
            }
            s = sb.toString();
        }
        catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return s;
    }

    public static JSONObject DeviceInfo() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("app_name", ApplicationName());
            jo.put("app_version", ApplicationVersion());
            jo.put("dev_name", PhoneName());
            jo.put("dev_model", DeviceModel());
            jo.put("dev_osversion", DeviceSoftwareVersion());
            jo.put("dev_osname", "ANDROID");
            // DeviceId may return null, and org.json put with a null value removes the key, so
            // "dev_identefer" can be absent from the result.
            jo.put("dev_identefer", S22Helper.DeviceId());
            jo.put("dev_tokenid", S22Data.DeviceTokenId());
        }
        catch (JSONException ex) { ex.printStackTrace(); }
        return jo;
    }
    public static String ApplicationVersion() {
        String versionname = "";
        try {
            PackageInfo pInfo = S22Application.getAppContext().getPackageManager().getPackageInfo(S22Application.getAppContext().getPackageName(), 0);
            versionname = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return versionname;
    }
    public static String ApplicationName() {
        int stringId = S22Application.getAppContext().getApplicationInfo().labelRes;
        return S22Application.getAppContext().getString(stringId);
    }
    public static String DeviceId() {
        TelephonyManager tm = (TelephonyManager) S22Application.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        String deviceid = null;
        // Null when there is no telephony service or the phone-state permission is missing.
        try { deviceid = (tm != null) ? tm.getDeviceId() : null; } catch (SecurityException ex) { ex.printStackTrace(); }
        return deviceid;
    }
    public static String DeviceSoftwareVersion() {
        TelephonyManager tm = (TelephonyManager) S22Application.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Returns an empty string for the same missing-service or missing-permission cases.
        try { return (tm != null) ? tm.getDeviceSoftwareVersion() : ""; } catch (SecurityException ex) { ex.printStackTrace(); return ""; }
    }
    /** Returns the consumer friendly device name */
    public static String DeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker, e.g. MANUFACTURER "samsung" and MODEL "SM-G950F" give
        // "Samsung SM-G950F"; the prefix check is case-sensitive.
        if (model.startsWith(manufacturer)) { return capitalize(model); }
        else { return capitalize(manufacturer) + " " + model; }
    }
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) { return ""; }
        char first = s.charAt(0);
        // Only the first character changes; the rest of the string is kept as is.
        if (Character.isUpperCase(first)) { return s; }
        else { return Character.toUpperCase(first) + s.substring(1); }
    }
    public static String PhoneName() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Empty string on devices without a Bluetooth adapter.
        return (btAdapter != null) ? btAdapter.getName() : "";
    }
    public static List<JSONObject> JSONArray2List(JSONArray ja) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        try {
            if (ja != null) {
                // An element that is not an object throws, ending the loop, so the list holds only
                // the elements before it.
                for (int i = 0; i < ja.length(); i++) { list.add(ja.getJSONObject(i)); }
            }
        } catch (JSONException ex) { ex.printStackTrace(); }
        return list;
    }
    public static JSONArray List2JSONArray(List<JSONObject> array) {
        JSONArray ja = new JSONArray();
        // A null list throws NullPointerException, unlike JSONArray2List, which accepts null.
        for (JSONObject jo : array) { ja.put(jo); }
        return ja;
    }

    public static String ReadAssetContent(String path, Context context) {
        String tempPath = path.replace("file:///android_asset/", "");
        try {
            InputStream is = context.getAssets().open(tempPath);
            // The buffer is sized from available() and filled by one read call, then decoded with
            // the default charset; returns null on IOException.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static boolean isJSONValid(String test) {
        // Tries an object first and then an array, so text that parses as either counts as valid.
        try { new JSONObject(test); }
        catch (JSONException ex) {
            try { new JSONArray(test); }
            catch (JSONException ex1) { return false; }
        }
        return true;
    }
}
