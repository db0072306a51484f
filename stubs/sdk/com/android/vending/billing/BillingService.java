/*
 * Stand-in for the Play Store's billing service (a billing service, not rebuilt). It keeps the
 * items that are owned. It answers unpaid: getBuyIntent gives no buy screen (BILLING_UNAVAILABLE)
 * unless a test's own call to setPaying(true) lets it sell; then the item becomes owned and the buy
 * screen's intent carries the purchase data that the real screen returns.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;

public class BillingService extends IInAppBillingService.Stub {
	static final int BILLING_UNAVAILABLE = 3;
	static final int ITEM_NOT_OWNED = 8;

	final Context context;
	final ArrayList<String> skus = new ArrayList<String>();
	final ArrayList<String> tokens = new ArrayList<String>();
	final ArrayList<String> data = new ArrayList<String>();
	boolean paying = false;

	public BillingService(Context context) {
		this.context = context;
	}

	/** Only tests call this. */
	public void setPaying(boolean paying) {
		this.paying = paying;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(this.skus));
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(this.data));
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
		Bundle result = new Bundle();
		if (!this.paying) {
			result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
			return result;
		}
		String token = UUID.randomUUID().toString();
		String purchase;
		try {
			purchase = new JSONObject().put("productId", sku).put("purchaseToken", token).toString();
		}
		catch (JSONException e) {
			throw new RemoteException(e.getMessage());
		}
		// Unlike the Play Store, which answers ITEM_ALREADY_OWNED (7) for an item already owned,
		// this records a second purchase of the same sku. It also marks the item owned before any
		// buy screen is shown.
		this.skus.add(sku);
		this.tokens.add(token);
		this.data.add(purchase);

		Intent screenResult = new Intent().putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "");
		result.putInt("RESPONSE_CODE", 0);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(this.context, 0, screenResult, PendingIntent.FLAG_UPDATE_CURRENT));
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		int i = this.tokens.indexOf(purchaseToken);
		if (i < 0) {
			return ITEM_NOT_OWNED;
		}
		this.skus.remove(i);
		this.tokens.remove(i);
		this.data.remove(i);
		return 0;
	}
}
