/*
 * Holds the current customer's profile and turns it into the checkout form fields. The constructor
 * loads the saved profile from S22Data through set, which either reads id, email, name, gender and
 * login flag from the JSON, or resets to a logged-out state. inputFields builds a default field
 * set once and, while logged in, fills any blank shipping, card and billing sections from the
 * profile. setStripeTokenId and saveInputFields write into that same object, so inputFields must
 * have run first; logOut discards it. Login, registration and password recovery send signed
 * requests through S22API. On success, login and registration store the returned profile and load
 * it into this object.
 */
package com.brimemex.singer22;

import android.widget.Toast;

import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class S22Customer
{
    public static final String TAG = "S22Customer";

    private String mId;
    private String mEmail;
    private String mName;
    private String mSex;
    private boolean mIsLogin;
    /**
     * set maps a gender_name starting with W (any case) to SEX_WOMEN and everything else to
     * SEX_MEN.
     */
    public static final String SEX_MEN = "M";
    public static final String SEX_WOMEN = "W";

    /**
     * Profile as last passed to set; it stays null after a logout even though a logged-out record
     * is stored.
     */
    private JSONObject mJSON;
    /**
     * Checkout fields; created on demand by inputFields and kept between calls until logOut sets
     * it back to null.
     */
    private JSONObject mInputFields;

    /**
     * Returns the same object on every call, so callers share and edit one field set. The prefill
     * below runs on every logged-in call. It fills a section only while its key field is empty, so
     * values already entered, for example a typed sFirstName, are never overwritten.
     */
    public JSONObject inputFields()
    {
        if(mInputFields == null)
        {
            try
            {
                // Defaults: both countries "US", "Ground" shipping, billing same as shipping set
                // to 1, gift wrap off, and an empty code list.
                mInputFields = new JSONObject("{"+
                        "\"emailCopy\":\"\","+

                        "\"sFirstName\":\"\","+
                        "\"sLastName\":\"\","+
                        "\"sCompany\":\"\","+
                        "\"sAddress\":\"\","+
                        "\"sAddress2\":\"\","+
                        "\"sCity\":\"\","+
                        "\"sProvince\":\"\","+
                        "\"sStateValue\":\"\","+
                        "\"sCountyValue\":\"\","+
                        "\"sZip\":\"\","+
                        "\"sPhone\":\"\","+
                        "\"sCountryValue\":\"US\","+

                        "\"shippingMethodValue\":\"Ground\","+
                        "\"isBillingEQShippingAddress\":1,"+

                        "\"bFirstName\":\"\","+
                        "\"bLastName\":\"\","+
                        "\"bCompany\":\"\","+
                        "\"bAddress\":\"\","+
                        "\"bAddress2\":\"\","+
                        "\"bCity\":\"\","+
                        "\"bProvince\":\"\","+
                        "\"bStateValue\":\"\","+
                        "\"bZip\":\"\","+
                        "\"bPhone\":\"\","+
                        "\"bCountryValue\":\"US\","+

                        "\"cCardTypeValue\":\"\","+
                        "\"cCardNumber\":\"\","+
                        "\"cCardCVV\":\"\","+
                        "\"cCardExpirationMonthValue\":\"\","+
                        "\"cCardExpirationYearValue\":\"\","+

                        "\"mCodeList\":[],"+
                        "\"code\":\"\","+
                        "\"pincode\":\"\","+

                        "\"isGiftWrap\":0,"+
                        "\"giftWrap\":\"\""+
                        "}");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        if(isLogin())
        {
            JSONArray address_shipping = null;
            JSONObject credit_card = null;
            JSONArray address_billing = null;

            try
            {
                // emailCopy is overwritten with the profile email on every call, unlike the other
                // fields.
                mInputFields.put("emailCopy", mJSON.getString("email"));

                // The three reads share one try block: a missing address_shipping leaves billing
                // and card null as well, which sends both address sections to the profile
                // fallbacks and skips the card prefill.
                address_shipping = mJSON.getJSONArray("address_shipping");
                address_billing = mJSON.getJSONArray("address_billing");
                credit_card =  mJSON.getJSONObject("credit_card");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // Starting from "" means a failed read counts as empty, so the section is still
            // filled.
            String sFirstName = "";
            String bFirstName = "";
            String cCardNumber = "";
            try
            {
                sFirstName = mInputFields.getString("sFirstName");
                bFirstName = mInputFields.getString("bFirstName");
                cCardNumber = mInputFields.getString("cCardNumber");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // The first saved shipping address wins. Each put sits in one try block, so a missing
            // key such as addr_company stops there: first and last name are already set, and the
            // later fields keep their old values. Because sFirstName is then non-empty, later
            // calls won't try to fill the section again.
            if (sFirstName.length() == 0 && address_shipping != null && address_shipping.length() != 0)
            {
                try
                {
                    JSONObject jo = address_shipping.getJSONObject(0);

                    mInputFields.put("sFirstName", jo.getString("addr_firstname"));
                    mInputFields.put("sLastName",jo.getString("addr_last_name"));
                    mInputFields.put("sCompany",jo.getString("addr_company"));
                    mInputFields.put("sAddress",jo.getString("addr_addr1"));
                    mInputFields.put("sAddress2",jo.getString("addr_addr2"));
                    mInputFields.put("sCity",jo.getString("addr_city"));
                    mInputFields.put("sStateValue",jo.getString("addr_state"));
                    mInputFields.put("sCountyValue",jo.getString("addr_county"));
                    mInputFields.put("sZip",jo.getString("addr_zip"));
                    mInputFields.put("sPhone",jo.getString("addr_phone"));
                    mInputFields.put("sCountryValue",jo.getString("addr_country"));
                    mInputFields.put("shippingMethodValue", "Ground");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else if (sFirstName.isEmpty())
            {
                try
                {
                    mInputFields.put("sFirstName", mJSON.getString("firstname"));
                    mInputFields.put("sLastName", mJSON.getString("lastname"));
                    mInputFields.put("sCompany", mJSON.getString("company"));
                    mInputFields.put("sAddress", mJSON.getString("billingaddress"));
                    mInputFields.put("sAddress2", mJSON.getString("addlbillingaddress"));
                    mInputFields.put("sCity", mJSON.getString("city"));
                    mInputFields.put("sStateValue", mJSON.getString("state_code"));
                    // The profile has no county, so it is cleared rather than left at an earlier
                    // value.
                    mInputFields.put("sCountyValue", "");
                    mInputFields.put("sZip", mJSON.getString("zip"));
                    mInputFields.put("sPhone", mJSON.getString("businessphone"));
                    mInputFields.put("sCountryValue", mJSON.getString("country_code"));
                    mInputFields.put("shippingMethodValue", "Ground");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // Fills the card only while its number is blank; the CVV is always reset to empty and
            // is never taken from the profile.
            if (cCardNumber.length() == 0 && credit_card != null)
            {
                try
                {
                    mInputFields.put("cCardTypeValue", credit_card.getString("card_type"));
                    mInputFields.put("cCardNumber", credit_card.getString("card_number"));
                    mInputFields.put("cCardCVV", "");
                    mInputFields.put("cCardExpirationMonthValue", credit_card.getString("card_expiration_month"));
                    mInputFields.put("cCardExpirationYearValue", credit_card.getString("card_expiration_year"));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // Same pattern as shipping, but the billing address objects use cust_ keys instead of
            // addr_ keys.
            if (bFirstName.length() == 0 && address_billing != null && address_billing.length() != 0)
            {
                try
                {
                    JSONObject jo = address_billing.getJSONObject(0);

                    mInputFields.put("bFirstName", jo.getString("cust_first_name"));
                    mInputFields.put("bLastName", jo.getString("cust_last_name"));
                    mInputFields.put("bCompany", jo.getString("cust_company"));
                    mInputFields.put("bAddress", jo.getString("cust_addr1"));
                    mInputFields.put("bAddress2", jo.getString("cust_addr2"));
                    mInputFields.put("bCity", jo.getString("cust_city"));
                    mInputFields.put("bStateValue", jo.getString("cust_state"));
                    mInputFields.put("bZip", jo.getString("cust_zip"));
                    mInputFields.put("bPhone", jo.getString("cust_phone"));
                    mInputFields.put("bCountryValue", jo.getString("cust_country"));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else if (bFirstName.isEmpty())
            {
                try
                {
                    mInputFields.put("bFirstName", mJSON.getString("firstname"));
                    mInputFields.put("bLastName", mJSON.getString("lastname"));
                    mInputFields.put("bCompany", mJSON.getString("company"));
                    mInputFields.put("bAddress", mJSON.getString("billingaddress"));
                    mInputFields.put("bAddress2", mJSON.getString("addlbillingaddress"));
                    mInputFields.put("bCity", mJSON.getString("city"));
                    mInputFields.put("bStateValue", mJSON.getString("state_code"));
                    mInputFields.put("bZip", mJSON.getString("zip"));
                    mInputFields.put("bPhone", mJSON.getString("businessphone"));
                    mInputFields.put("bCountryValue", mJSON.getString("country_code"));
                 }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return mInputFields;
    }

    /**
     * A null id removes the key, so the next submission carries no token; a non-null id replaces
     * any earlier one.
     */
    public void setStripeTokenId(String id)
    {
        try
        {
            if(id != null)
                mInputFields.put("stripe_transaction", id);
            else
                mInputFields.remove("stripe_transaction");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Copies every key of jo into the field set, overwriting values with the same name and adding
     * new keys; keys missing from jo keep their values.
     */
    public void saveInputFields(JSONObject jo)
    {
        Iterator<String> keys = jo.keys();
        while( keys.hasNext() )
        {
            String key = keys.next();
            try
            {
                mInputFields.put(key, jo.get(key));
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * If no customer is stored, set(null) also writes a logged-out record and clears the API
     * cookies.
     */
    public S22Customer()
    {
        set(S22Data.Customer());
    }

    /**
     * With a profile, the fields are read in order and the first missing key ends the reading. For
     * example, a missing gender_name leaves mSex and mIsLogin at their previous values. The name
     * joins the first and last names and trims them, so a profile with only firstname "Ann" gives
     * "Ann". A gender_name of "woman" gives W, and "Man" or "" gives M.
     */
    public void set(JSONObject jo)
    {
        mJSON = jo;

        if(mJSON != null)
        {
            try
            {
                mId = mJSON.getString("id");
                mEmail = mJSON.getString("email");
                mName = (mJSON.optString("firstname") + " " + mJSON.optString("lastname")).trim();
                mSex = (mJSON.getString("gender_name").toUpperCase().indexOf("W") == 0) ? SEX_WOMEN : SEX_MEN;
                mIsLogin = mJSON.getBoolean("isLogin");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // Without a profile, the logged-out defaults are set in memory and also saved, so the
            // next start loads a logged-out customer.
            mId = "0";
            mEmail = "";
            mName = "";
            mSex = SEX_WOMEN;
            mIsLogin = false;
            try
            {
                JSONObject loggedOut = new JSONObject();
                loggedOut.put("id", "0");
                loggedOut.put("email", "");
                loggedOut.put("gender_name", SEX_WOMEN);
                loggedOut.put("isLogin", false);

                S22Data.SaveCustomer(loggedOut);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            S22API.ClearCookie();
        }
    }

    public String getCurrentId()
    {
        return mId;
    }

    public String getEmail()
    {
        // Never returns null, so it can be concatenated or HTML-encoded directly.
        return mEmail != null ? mEmail : "";
    }

    public String getName()
    {
        return mName != null ? mName : "";
    }

    public JSONObject getJSON()
    {
        return mJSON;
    }

    public String getSex()
    {
        return mSex;
    }

    public boolean isLogin()
    {
        return mIsLogin;
    }

    public void logOut()
    {
        // Clearing the fields makes the next inputFields call rebuild the defaults instead of
        // showing the previous customer's data.
        mInputFields = null;
        set(null);
    }

    public void authorizationWithLoginPassword(String login, String password, final S22CustomerHendler customerHendler)
    {
        // Random.nextInt gives 0 to 66666665; the same number goes out as id and, after the fixed
        // offset is added, as the MD5 hash input. For example, id 5 hashes the string "11223349".
        int id = new Random().nextInt(66666666);


        JSONObject args = null;
        try
        {
            JSONObject jo = new JSONObject();
            jo.put("email", login);
            jo.put("password", password);
            jo.put("cust_id", "");
            jo.put("facebook", 0);
            jo.put("first_name", "");
            jo.put("last_name", "");
            jo.put("gender", "");

            jo.put("id", id);
            jo.put("hash", S22Helper.MD5(Integer.toString(11223344+id)));
            jo.put("device_id", S22Helper.DeviceId());
            jo.put("device", S22Helper.DeviceInfo());

            args = jo;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // args stays null only if building the request threw, and then the request is not sent.
        if (args != null)
            authorization(args, "login", customerHendler);
        else
            Toast.makeText(S22Application.getAppContext(), "Sorry, something went wrong. Please retry later.",Toast.LENGTH_SHORT).show();

    }

    /**
     * Sends a short-form registration with the same id, hash and device fields as login; success
     * goes through authorization, so a new account is logged in at once.
     */
    public void registrationAccount(String email, String password, String repassword, String subscribe, final S22CustomerHendler customerHendler)
    {
        int id = new Random().nextInt(66666666);


        JSONObject args = null;
        try
        {
            JSONObject jo = new JSONObject();
            jo.put("cust_email", email);
            jo.put("cust_password", password);
            jo.put("retype_password", repassword);
            jo.put("cust_subscribe_type", subscribe);
            jo.put("type_register", "short");
            jo.put("cust_gendername", "1");

            jo.put("id", id);
            jo.put("hash", S22Helper.MD5(Integer.toString(11223344+id)));
            jo.put("device_id", S22Helper.DeviceId());
            jo.put("device", S22Helper.DeviceInfo());

            args = jo;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        if (args != null)
            authorization(args, "registration", customerHendler);
        else
            Toast.makeText(S22Application.getAppContext(), "Sorry, something went wrong. Please retry later.",Toast.LENGTH_SHORT).show();
    }

    /**
     * Password recovery leaves the customer state unchanged. Errors are shown as a toast and never
     * reach customerHendler.onError.
     */
    public void recoverPassword(String email, final S22CustomerHendler customerHendler)
    {
        int id = new Random().nextInt(66666666);

        JSONObject args = null;
        try
        {
            JSONObject jo = new JSONObject();
            jo.put("email", email);

            jo.put("id", id);
            jo.put("hash", S22Helper.MD5(Integer.toString(11223344+id)));
            jo.put("device_id", S22Helper.DeviceId());
            jo.put("device", S22Helper.DeviceInfo());

            args = jo;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        if (args != null)
        {
            S22API.ControllerMethodArgs("customer", "forgot-password", args,
                    new S22API.APIHendler()
                    {
                        @Override
                        public void onStart()
                        {
                            customerHendler.onStart();
                        }

                        @Override
                        public void onEnd()
                        {
                            customerHendler.onEnd();
                        }

                        @Override
                        public void onComplete(JSONObject jo)
                        {
                            customerHendler.onComplete();
                        }

                        @Override
                        public void onError(String errorMsg)
                        {
                            Toast.makeText(S22Application.getAppContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
        else
            Toast.makeText(S22Application.getAppContext(), "Sorry, something went wrong. Please retry later.",Toast.LENGTH_SHORT).show();
    }

    private void authorization(JSONObject args, String method, final S22CustomerHendler customerHendler)
    {
        // The method name, "login" or "registration", picks the server action; both reply with a
        // customer profile handled the same way.
        S22API.ControllerMethodArgs("customer", method, args,
                new S22API.APIHendler()
                {
                    @Override
                    public void onStart()
                    {
                        customerHendler.onStart();
                    }

                    @Override
                    public void onEnd()
                    {
                        customerHendler.onEnd();
                    }

                    @Override
                    public void onComplete(JSONObject jo)
                    {
                        try
                        {
                            // The server profile gets the login flag before it is saved, so that
                            // set and later app starts read isLogin true.
                            jo.put("isLogin", true);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(S22Application.getAppContext(), "Sorry, something went wrong. Please retry later.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if(jo != null)
                        {
                            // Saving comes before set, so the stored copy matches memory. set runs
                            // before the handler and toast, so they see the new login state and
                            // getEmail returns the new address.
                            S22Data.SaveCustomer(jo);
                            set(jo);

                            customerHendler.onComplete();
                            Toast.makeText(S22Application.getAppContext(), "Welcome, \n" + getEmail(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(String errorMsg)
                    {
                        Toast.makeText(S22Application.getAppContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Base class with empty methods; callers override only what they need. Here only onStart,
     * onEnd and the no-argument onComplete are called.
     */
    public static class S22CustomerHendler
    {
        public void onStart()
        {
        }
        public void onEnd()
        {
        }
        public void onError(String errorMsg)
        {
        }
        public void onComplete()
        {
        }
        public void onComplete(JSONObject jo)
        {
        }
        public void onComplete(String NewEmailAddress)
        {
        }
        public void onComplete(boolean isExist)
        {
        }
        public void onComplete(String status, String Message)
        {
        }
        public void onComplete(Integer total, JSONArray jdata)
        {
        }
    }
}
