/*
 * Parses an item-details JSON string in the constructor into fields read through getters, keeping
 * the raw text for toString. Malformed JSON throws JSONException.
 */
package com.zalleria.powwow.android.util.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details as the billing service reports them (DETAILS_LIST entry).
 */
public class SkuDetails {
	String mItemType;
	String mSku;
	String mType;
	String mPrice;
	String mTitle;
	String mDescription;
	String mJson;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		mItemType = itemType;
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(mJson);
		// A missing key becomes an empty string rather than null, so getSku, getPrice and getTitle
		// never return null.
		mSku = o.optString("productId");
		mType = o.optString("type");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
