/*
 * Builds JSON request bodies for the shop API's order calls and passes each call's progress and
 * results to a caller-supplied OrderHendler. createOrder turns the flat checkout form in joiFields
 * into nested params, shipping, payment and gift-wrap objects. testMultiCardCode sends a reduced
 * order carrying one cart code and reads the error text to decide whether that code was rejected.
 * getList asks for the orders of one customer email. Each method finishes building its body before
 * calling S22API.ControllerMethodArgs, so a JSONException while building shows a toast and returns
 * before any callback fires.
 */
package com.brimemex.singer22;

import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class S22Order {

	/**
	 * Callback base whose methods all have empty bodies, so callers override only the events they
	 * need. The methods in this class call onStart, onEnd, onError, onComplete(JSONObject) and
	 * onComplete(JSONArray); the other onComplete overloads are not invoked here.
	 */
	public static class OrderHendler {
		public void onStart() {}
		public void onEnd() {}
		
		public void onError(String error) {}
		
		public void onComplete() {}
		public void onComplete(boolean bvalue) {}
		public void onComplete(String value) {}
		public void onComplete(JSONObject value) {}
		public void onComplete(JSONArray value) {}
		public void onComplete(String id, String message) {}
		public void onComplete(Integer total_count, JSONArray items) {}
		
		
	}
	
	/**
	 * joiFields must hold every key read below in a form getString or getInt accepts, or the whole
	 * build aborts with a toast and no callback. With first true, the billing copy and card list
	 * are skipped and payments carries only cart_codes. save and fast are sent as "1" or "0"
	 * strings. customerId goes through String.valueOf, so a null id is sent as the text null.
	 */
	public static void createOrder(final JSONArray joitems, final JSONObject joiFields, String customerId, boolean save, final boolean fast, boolean first, final OrderHendler orderHendler) {
		
		// An empty item list returns at once with no callback at all, not even onStart or onError.
		if (joitems.length()==0) {
			return;
		}
		
		JSONObject jo = new JSONObject();
		try {
    		JSONObject shipping = new  JSONObject();
    		shipping.put("country_code", joiFields.getString("sCountryValue"));
    		shipping.put("shipping_method", joiFields.getString("shippingMethodValue"));
    		// The state depends on the country: with sCountryValue "US" it is sStateValue, and for
    		// any other code such as "CA" it is sProvince. The ternary reads only the chosen key,
    		// so the other one may be absent here.
    		shipping.put("state", (joiFields.getString("sCountryValue").equals("US")?(joiFields.getString("sStateValue")):(joiFields.getString("sProvince"))));
    		shipping.put("first_name", joiFields.getString("sFirstName"));
    		shipping.put("last_name", joiFields.getString("sLastName"));
    		shipping.put("company", joiFields.getString("sCompany"));
    		shipping.put("address1", joiFields.getString("sAddress"));
    		shipping.put("address2", joiFields.getString("sAddress2"));
    		shipping.put("city", joiFields.getString("sCity"));
    		shipping.put("county", joiFields.getString("sCountyValue"));
    		shipping.put("zip", joiFields.getString("sZip"));
    		shipping.put("phone", joiFields.getString("sPhone")); 
    		
    		JSONObject payments = new  JSONObject();
    		// getJSONArray throws if mCodeList is missing or is not an array, which aborts the
    		// order like any other missing field.
    		payments.put("cart_codes", joiFields.getJSONArray("mCodeList"));
    		
    		if (!first) {
	    		// This writes the shipping values into the caller's joiFields, so the copied b*
	    		// keys stay in that object after the call.
	    		if (joiFields.getInt("isBillingEQShippingAddress")==1) {
	    			joiFields.put("bFirstName", joiFields.getString("sFirstName"));
	    			joiFields.put("bLastName", joiFields.getString("sLastName"));
	    			joiFields.put("bCompany", joiFields.getString("sCompany"));
	    			joiFields.put("bAddress", joiFields.getString("sAddress"));
	    			joiFields.put("bAddress2", joiFields.getString("sAddress2"));
	    			joiFields.put("bCity", joiFields.getString("sCity"));
	    			// Both state and province are copied, so with this flag set sStateValue and
	    			// sProvince must both exist, unlike the shipping block, which reads only one
	    			// of them.
	    			joiFields.put("bStateValue", joiFields.getString("sStateValue"));
	    			joiFields.put("bProvince", joiFields.getString("sProvince"));
	    			joiFields.put("bZip", joiFields.getString("sZip"));
	    			joiFields.put("bPhone", joiFields.getString("sPhone"));
	    			joiFields.put("bCountryValue", joiFields.getString("sCountryValue"));
	    		}
	    		
	    		JSONArray cards = new JSONArray();
	    		// pay_with_cards sets how many card objects go into credit_card: "1" gives one
	    		// card without an amount, "2" gives two and "3" gives three, each with its own
	    		// amount. Any other string leaves the array empty.
	    		if (joiFields.getString("pay_with_cards").equals("1")) {
	    			JSONObject josCard = new  JSONObject();
	        		josCard.put("first_name", joiFields.getString("bFirstName"));
	        		josCard.put("last_name", joiFields.getString("bLastName"));
	        		josCard.put("company", joiFields.getString("bCompany"));
	        		josCard.put("address1", joiFields.getString("bAddress"));
	        		josCard.put("address2", joiFields.getString("bAddress2"));
	        		josCard.put("city", joiFields.getString("bCity"));
	        		josCard.put("state", (joiFields.getString("bCountryValue").equals("US")?(joiFields.getString("bStateValue")):(joiFields.getString("bProvince"))));
	        		josCard.put("zip", joiFields.getString("bZip"));
	        		josCard.put("phone", joiFields.getString("bPhone"));
	        		josCard.put("country_code", joiFields.getString("bCountryValue"));
	        		josCard.put("card_type", joiFields.getString("cCardTypeValue"));
	        		josCard.put("card_number", joiFields.getString("cCardNumber"));
	        		josCard.put("card_expiration_month", joiFields.getString("cCardExpirationMonthValue"));
	        		josCard.put("card_expiration_year", joiFields.getString("cCardExpirationYearValue"));
	        		josCard.put("card_cvv2", joiFields.getString("cCardCVV"));
	        		cards.put(josCard);
	    		} else if (joiFields.getString("pay_with_cards").equals("2")) {
	    			JSONObject josCard21 = new  JSONObject();
	    			josCard21.put("first_name", joiFields.getString("bFirstName"));
	    			josCard21.put("last_name", joiFields.getString("bLastName"));
	    			josCard21.put("company", joiFields.getString("bCompany"));
	    			josCard21.put("address1", joiFields.getString("bAddress"));
	    			josCard21.put("address2", joiFields.getString("bAddress2"));
	    			josCard21.put("city", joiFields.getString("bCity"));
	    			josCard21.put("state", (joiFields.getString("bCountryValue").equals("US")?(joiFields.getString("bStateValue")):(joiFields.getString("bProvince"))));
	    			josCard21.put("zip", joiFields.getString("bZip"));
	    			josCard21.put("phone", joiFields.getString("bPhone"));
	    			josCard21.put("country_code", joiFields.getString("bCountryValue"));
	    			josCard21.put("card_type", joiFields.getString("c21CardTypeValue"));
	    			josCard21.put("card_number", joiFields.getString("c21CardNumber"));
	    			josCard21.put("card_expiration_month", joiFields.getString("c21CardExpirationMonthValue"));
	    			josCard21.put("card_expiration_year", joiFields.getString("c21CardExpirationYearValue"));
	    			josCard21.put("card_cvv2", joiFields.getString("c21CardCVV"));
	    			josCard21.put("amount", joiFields.getString("c21CardAmount"));
	    			cards.put(josCard21);

	    			JSONObject josCard22 = new  JSONObject();
	    			josCard22.put("first_name", joiFields.getString("bFirstName"));
	    			josCard22.put("last_name", joiFields.getString("bLastName"));
	    			josCard22.put("company", joiFields.getString("bCompany"));
	    			josCard22.put("address1", joiFields.getString("bAddress"));
	    			josCard22.put("address2", joiFields.getString("bAddress2"));
	    			josCard22.put("city", joiFields.getString("bCity"));
	    			josCard22.put("state", (joiFields.getString("bCountryValue").equals("US")?(joiFields.getString("bStateValue")):(joiFields.getString("bProvince"))));
	    			josCard22.put("zip", joiFields.getString("bZip"));
	    			josCard22.put("phone", joiFields.getString("bPhone"));
	    			josCard22.put("country_code", joiFields.getString("bCountryValue"));
	    			josCard22.put("card_type", joiFields.getString("c22CardTypeValue"));
	    			josCard22.put("card_number", joiFields.getString("c22CardNumber"));
	    			josCard22.put("card_expiration_month", joiFields.getString("c22CardExpirationMonthValue"));
	    			josCard22.put("card_expiration_year", joiFields.getString("c22CardExpirationYearValue"));
	    			josCard22.put("card_cvv2", joiFields.getString("c22CardCVV"));
	    			josCard22.put("amount", joiFields.getString("c22CardAmount"));
	    			cards.put(josCard22);
	    		} else if (joiFields.getString("pay_with_cards").equals("3")) {
	    			JSONObject josCard31 = new  JSONObject();
	    			josCard31.put("first_name", joiFields.getString("bFirstName"));
	    			josCard31.put("last_name", joiFields.getString("bLastName"));
	    			josCard31.put("company", joiFields.getString("bCompany"));
	    			josCard31.put("address1", joiFields.getString("bAddress"));
	    			josCard31.put("address2", joiFields.getString("bAddress2"));
	    			josCard31.put("city", joiFields.getString("bCity"));
	    			josCard31.put("state", (joiFields.getString("bCountryValue").equals("US")?(joiFields.getString("bStateValue")):(joiFields.getString("bProvince"))));
	    			josCard31.put("zip", joiFields.getString("bZip"));
	    			josCard31.put("phone", joiFields.getString("bPhone"));
	    			josCard31.put("country_code", joiFields.getString("bCountryValue"));
	    			josCard31.put("card_type", joiFields.getString("c31CardTypeValue"));
	    			josCard31.put("card_number", joiFields.getString("c31CardNumber"));
	    			josCard31.put("card_expiration_month", joiFields.getString("c31CardExpirationMonthValue"));
	    			josCard31.put("card_expiration_year", joiFields.getString("c31CardExpirationYearValue"));
	    			josCard31.put("card_cvv2", joiFields.getString("c31CardCVV"));
	    			josCard31.put("amount", joiFields.getString("c31CardAmount"));
	    			cards.put(josCard31);

	    			JSONObject josCard32 = new  JSONObject();
	    			josCard32.put("first_name", joiFields.getString("bFirstName"));
	    			josCard32.put("last_name", joiFields.getString("bLastName"));
	    			josCard32.put("company", joiFields.getString("bCompany"));
	    			josCard32.put("address1", joiFields.getString("bAddress"));
	    			josCard32.put("address2", joiFields.getString("bAddress2"));
	    			josCard32.put("city", joiFields.getString("bCity"));
	    			josCard32.put("state", (joiFields.getString("bCountryValue").equals("US")?(joiFields.getString("bStateValue")):(joiFields.getString("bProvince"))));
	    			josCard32.put("zip", joiFields.getString("bZip"));
	    			josCard32.put("phone", joiFields.getString("bPhone"));
	    			josCard32.put("country_code", joiFields.getString("bCountryValue"));
	    			josCard32.put("card_type", joiFields.getString("c32CardTypeValue"));
	    			josCard32.put("card_number", joiFields.getString("c32CardNumber"));
	    			josCard32.put("card_expiration_month", joiFields.getString("c32CardExpirationMonthValue"));
	    			josCard32.put("card_expiration_year", joiFields.getString("c32CardExpirationYearValue"));
	    			josCard32.put("card_cvv2", joiFields.getString("c32CardCVV"));
	    			josCard32.put("amount", joiFields.getString("c32CardAmount"));
	    			cards.put(josCard32);
	    			
	    			JSONObject josCard33 = new  JSONObject();
	    			josCard33.put("first_name", joiFields.getString("bFirstName"));
	    			josCard33.put("last_name", joiFields.getString("bLastName"));
	    			josCard33.put("company", joiFields.getString("bCompany"));
	    			josCard33.put("address1", joiFields.getString("bAddress"));
	    			josCard33.put("address2", joiFields.getString("bAddress2"));
	    			josCard33.put("city", joiFields.getString("bCity"));
	    			josCard33.put("state", (joiFields.getString("bCountryValue").equals("US")?(joiFields.getString("bStateValue")):(joiFields.getString("bProvince"))));
	    			josCard33.put("zip", joiFields.getString("bZip"));
	    			josCard33.put("phone", joiFields.getString("bPhone"));
	    			josCard33.put("country_code", joiFields.getString("bCountryValue"));
	    			josCard33.put("card_type", joiFields.getString("c33CardTypeValue"));
	    			josCard33.put("card_number", joiFields.getString("c33CardNumber"));
	    			josCard33.put("card_expiration_month", joiFields.getString("c33CardExpirationMonthValue"));
	    			josCard33.put("card_expiration_year", joiFields.getString("c33CardExpirationYearValue"));
	    			josCard33.put("card_cvv2", joiFields.getString("c33CardCVV"));
	    			josCard33.put("amount", joiFields.getString("c33CardAmount"));
	    			cards.put(josCard33);
	    		}
	    		// credit_card is set only when first is false; with first true the payments object
	    		// has no credit_card key at all.
	    		payments.put("credit_card", cards);
    		}
    		
    		JSONObject giftWrap = new JSONObject();
    		// isGiftWrap is read with getInt, so it must be integer-like, and it is sent as a
    		// number rather than a string.
    		giftWrap.put("giftwrap_selected", joiFields.getInt("isGiftWrap"));
    		giftWrap.put("message", joiFields.getString("giftWrap"));
    		
    		String emailCopy = joiFields.getString("emailCopy");
    		
    		jo.put("save", (save ? "1" : "0"));
			// customer_id is passed through JSONObject.quote so its text cannot break the literal.
			// shop is always MOB, and session_id, comments and the remaining param are fixed empty
			// strings.
			jo.put("params", new JSONObject("{\"shop\":\"MOB\",\"session_id\":\"\",\"customer_id\":" + JSONObject.quote(String.valueOf(customerId)) + ",\"comments\":\"\",\"sailthru_bid\" : \"\"}"));
			jo.put("items", joitems);
			// shipping and giftWrap are serialised and parsed again inside this literal. emailCopy is
			// quoted so the email text cannot change the JSON structure.
			jo.put("services", new JSONObject("{\"shipping\":" + shipping.toString() + ",\"order_copy\":{\"copy_confirm\":\"1\",\"copy_email\":" + JSONObject.quote(emailCopy) + "},\"gift_wrap\":" + giftWrap.toString() + "}"));
			jo.put("payments", payments);
			jo.put("view_order_without_shipping", (fast ? "1" : "0"));
			// Each order body carries the device description returned by S22Helper.DeviceInfo.
			jo.put("device", S22Helper.DeviceInfo());
			// Inner try: a missing stripe_transaction key only prints a trace, and the order is
			// still sent without that key. Every other field read above aborts the whole build
			// instead.
			try {
				jo.put("stripe_transaction", joiFields.getString("stripe_transaction"));
			} catch (JSONException eee) {
				eee.printStackTrace();
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
			Toast.makeText(S22Application.getAppContext(), "Sorry, something went wrong. Please retry later.", Toast.LENGTH_SHORT).show();
			return;
		}
    	
    	// The API callbacks are passed straight through. Only the JSONObject form of onComplete is
    	// overridden, so the caller's onComplete(JSONObject) receives the response.
    	S22API.ControllerMethodArgs("shop", "create-order", jo, new S22API.APIHendler() {
        	
    		@Override
    		public void onStart() {
    			orderHendler.onStart();
    		}
    		
    		@Override
    		public void onEnd() {
    			orderHendler.onEnd();
    		}
    		
    		@Override
    		public void onComplete(JSONObject jo) {
    			orderHendler.onComplete(jo);
    		}
        	
			@Override
			public void onError(String error) {
				orderHendler.onError(error);
			}
			
    	});

	}
		
	/**
	 * Checks one cart code by sending a create-order request with save "0",
	 * view_order_without_shipping "1", only the country_code, shipping_method and state shipping
	 * keys, and cart_codes holding joCode alone. joCode must have a "value" string; if any read
	 * key is missing, a toast is shown and no callback is made.
	 */
	public static void testMultiCardCode(final JSONObject joCode, JSONArray joitems, JSONObject joiFields, String customerId, final OrderHendler orderHendler) {
		
		JSONObject jo = new JSONObject();
    	JSONObject shipping = new JSONObject();
    	// Final and assigned inside the try. The catch returns, so the error callback below can
    	// only run after mcode has been set.
    	final String mcode;
    	
		try {
    		shipping.put("country_code", joiFields.getString("sCountryValue"));
    		shipping.put("shipping_method", joiFields.getString("shippingMethodValue"));
    		shipping.put("state", (joiFields.getString("sCountryValue").equals("US")?(joiFields.getString("sStateValue")):(joiFields.getString("sProvince"))));
    		
    		mcode = joCode.getString("value");
    		
    		jo.put("save", "0");
			jo.put("view_order_without_shipping", "1");
			jo.put("params", new JSONObject("{\"shop\":\"MOB\",\"session_id\":\"\",\"customer_id\":" + JSONObject.quote(String.valueOf(customerId)) + ",\"comments\":\"\",\"sailthru_bid\" : \"\"}"));
			jo.put("items", joitems);
			jo.put("services", new JSONObject("{\"shipping\":" + shipping.toString() + ",\"order_copy\":{\"copy_confirm\":\"1\"}}"));
			// joCode's serialised text becomes the single element of cart_codes, so any other keys
			// it holds are sent too.
			jo.put("payments", new JSONObject("{\"cart_codes\":[" + joCode.toString() + "]}"));
			jo.put("device", S22Helper.DeviceInfo());
		} catch (JSONException ex) {
			ex.printStackTrace();
			Toast.makeText(S22Application.getAppContext(), "Sorry, something went wrong. Please retry later.", Toast.LENGTH_SHORT).show();
			return;
		}
    	
    	S22API.ControllerMethodArgs("shop", "create-order", jo, new S22API.APIHendler() {
        	
    		@Override
    		public void onStart() {
    			orderHendler.onStart();
    		}
    		
    		@Override
    		public void onEnd() {
    			orderHendler.onEnd();
    		}
    		
    		@Override
    		public void onComplete(JSONObject jo) {
    			orderHendler.onComplete(jo);
    		}
        	
			@Override
			public void onError(String error) {
				// The error text is checked line by line, and the first line that mentions the
				// code, ignoring case, is reported. Example: error "Code AB12 expired\nZip
				// missing" with value "ab12" gives onError("Code AB12 expired"). An empty value
				// matches the first line.
				String[] messages = error.split("\n");
				for(String msg : messages) {
					if (msg.toLowerCase().contains(mcode.toLowerCase())) {
						orderHendler.onError(msg);
						return;
					}
				}
				// no error about this code: treat it as valid
				orderHendler.onComplete(new JSONObject());
				
			}
			
    	});
    	
		
	}
	
	/**
	 * Fetches the order list for one email across the fixed shop codes 101, 102 and MOB; the
	 * results arrive through onComplete(JSONArray).
	 */
	public static void getList(String customerEmail, final OrderHendler orderHendler) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("cust_email", customerEmail);
			jo.put("shops", new JSONArray("[\"101\", \"102\", \"MOB\"]"));
		} catch (JSONException ex) {
			ex.printStackTrace();
			Toast.makeText(S22Application.getAppContext(), "Sorry, something went wrong. Please retry later.", Toast.LENGTH_SHORT).show();
			return;
		}
    	
    	S22API.ControllerMethodArgs("customer", "get-orders", jo, new S22API.APIHendler() {
        	
    		@Override
    		public void onStart() {
    			orderHendler.onStart();
    		}
    		
    		@Override
    		public void onEnd() {
    			orderHendler.onEnd();
    		}
    		
    		@Override
    		public void onComplete(JSONArray jo) {
    			orderHendler.onComplete(jo);
    		}
        	
			@Override
			public void onError(String error) {
				// Errors appear only as a toast. orderHendler.onError is not called, so callers of
				// getList get no error callback.
				Toast.makeText(S22Application.getAppContext(), error, Toast.LENGTH_SHORT).show();
			}
			
    	});
    	
	}
	
}
