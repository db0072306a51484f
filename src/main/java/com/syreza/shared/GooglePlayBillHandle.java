/*
 * Drives in-app purchases through the Play Store billing service, using one shared handle for the
 * whole process. bind must run first: it marks the handle ready, and the service arrives later
 * through onServiceConnected. Calls made before that point throw inside their try blocks and are
 * reported as not available. purchase first consumes any owned copy of the item, then launches the
 * buy flow with request code 1400. notifyActivityResult hands results that were not cancelled to a
 * worker thread, which parses the purchase JSON, consumes the item and posts the outcome to Plugin
 * on the UI thread.
 */
package com.syreza.shared;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.syreza.dependent.BaseActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class GooglePlayBillHandle implements ServiceConnection{
	/**
	 * Created lazily by instance() and kept for the life of the process.
	 */
	static GooglePlayBillHandle inst = null;
	
	private GooglePlayBillHandle(){
	}
	
	public static GooglePlayBillHandle instance() {
		if(inst == null) {
			inst = new GooglePlayBillHandle();
		}
		return inst;
	}
	
	BaseActivity activity = null;
	/**
	 * Set by bind and cleared by unbind; purchase and restore treat false as billing unavailable.
	 * It says nothing about whether service is connected yet.
	 */
	boolean init = false;
	/**
	 * Assigned in onServiceConnected and reset to null when the service disconnects.
	 */
	IInAppBillingService service = null;
	/**
	 * The activity is kept for the package name, for UI-thread posting and for launching the buy
	 * flow. Binding is asynchronous, so service stays null until onServiceConnected runs.
	 */
	public void bind(BaseActivity activity) {
		this.activity = activity;
		this.init = true;
		// setPackage makes the intent explicit, which bindService needs for service intents.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		
		this.activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
	}
	
	public void unbind() {
		this.init = false;
		// Uses the same connection object that was passed to bindService; without an earlier bind,
		// activity is null and this throws.
		this.activity.unbindService(this);
	}
	
	boolean isVolatileItem(String pid) {
		// every item is treated as consumable
		return true;
	}
	
	/**
	 * Uses billing API version 3. Failures, including a null service, are only printed, so the
	 * item stays owned and the next purchase call tries to consume it again.
	 */
	void consumePurchasedItem(String token) {
		try
		{
			this.service.consumePurchase(3, this.activity.getPackageName(), token);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	boolean verityPurchaseResult(String data, String signature) {
		// no signature check is performed; every result is accepted
		return true;
	}
	
	/**
	 * Plugin callbacks are moved to the UI thread because processPurchasePost calls this from a
	 * worker thread.
	 */
	void schedulePurchaseResult(final int code, final String pid) {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Plugin.notifyPurchaseResult(code, pid);
			}
		});
	}
	
	/**
	 * Runs on a new thread because consumePurchase is a blocking service call.
	 */
	void processPurchasePost(final Intent data) {
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				if(!GooglePlayBillHandle.this.verityPurchaseResult(purchaseData, dataSignature)) {
					Log.d("cocos2d-x plugin", "GooglePlayBillHandle::notifyActivityResult(): iap verification failed.");
					schedulePurchaseResult(1002, "");
					return ;
				}
				
				try {
					// A missing productId or purchaseToken throws into the catch below, which
					// reports failure with an empty id.
					JSONObject jo = new JSONObject(purchaseData);
					String pid = jo.getString("productId");
					String token = jo.getString("purchaseToken");
					// The item is consumed before success is reported, so it can be bought again.
					// Since isVolatileItem returns true, every purchase is consumed.
					if(GooglePlayBillHandle.this.isVolatileItem(pid)) {
						GooglePlayBillHandle.this.consumePurchasedItem(token);
					}
					Log.d("cocos2d-x plugin", "GooglePlayBillHandle::notifyActivityResult(): iap succeed.");
					schedulePurchaseResult(Plugin.PLUGIN_RETURN_IAP_SUCCEED, pid);
				}
				catch(Exception ex) {
					Log.d("cocos2d-x plugin", "GooglePlayBillHandle::notifyActivityResult(): iap error occured.");
					ex.printStackTrace();
					schedulePurchaseResult(Plugin.PLUGIN_RETURN_IAP_FAILED, "");
				}
			}
		});
		th.start();
	}
	
	/**
	 * Needs bind to have been called. The purchase result is not returned here; it arrives later
	 * through notifyActivityResult with code 1400.
	 */
	public void purchase(String pid) {
		if(!this.init) {
			Plugin.notifyPurchaseResult(Plugin.PLUGIN_RETURN_IAP_NOT_AVAILABLE, pid);
		}
		else {
			Log.d("cocos2d-x plugin", "GooglePlayBillHandle::purchase(): " + pid);
			try {
				// A null continuation token is passed, so only the first page of owned items is
				// read.
				Bundle owned = this.service.getPurchases(3, this.activity.getPackageName(), "inapp", null);
				int response = owned.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList<String> ownedSkus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					
					// The item list and the data list run in parallel, so index i links a SKU to
					// its JSON. Example: owned [a, b] and pid b gives i = 1, so the token from
					// data[1] is consumed, the loop breaks, and the buy flow starts.
					for(int i = 0; i < ownedSkus.size(); i++) {
						String sku = ownedSkus.get(i);
						if(pid.equals(sku)) {
							// Because isVolatileItem always returns true, the early return for an
							// owned item is never taken.
							if(!this.isVolatileItem(sku)) {
								Log.d("cocos2d-x plugin", "GooglePlayBillHandle::purchase(): owned item");
								Plugin.notifyPurchaseResult(Plugin.PLUGIN_RETURN_IAP_SUCCEED, pid);
								return;
							}
							else {
								Log.d("cocos2d-x plugin", "GooglePlayBillHandle::purchase(): trying to consume");
								String purchaseData = purchaseDataList.get(i);
								JSONObject jo = new JSONObject(purchaseData);
								jo.getString("productId");
								String token = jo.getString("purchaseToken");
								this.consumePurchasedItem(token);
								
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				// ignored; the purchase flow below still runs
			}
			
			try {
				// The developer payload is set to pid. On a non-zero response BUY_INTENT is
				// absent, so intent is null and getIntentSender throws, which is reported as not
				// available.
				Bundle buyBundle = this.service.getBuyIntent(3, this.activity.getPackageName(), pid, "inapp", pid);
				PendingIntent intent = (PendingIntent)buyBundle.getParcelable("BUY_INTENT");
				// The request code 1400 must match the case in notifyActivityResult, which handles
				// no other code.
				this.activity.startIntentSenderForResult(intent.getIntentSender(), 1400, new Intent(), 0, 0, 0);
			} catch (Exception e) {
				e.printStackTrace();
				Plugin.notifyPurchaseResult(Plugin.PLUGIN_RETURN_IAP_NOT_AVAILABLE, pid);
			}
		}
	}
	
	/**
	 * On success it reports the first page of owned SKUs. A non-zero response code sends no
	 * notification at all.
	 */
	public void restore() {
		if(!this.init) {
			Plugin.notifyRestoreResult(Plugin.PLUGIN_RETURN_IAP_NOT_AVAILABLE, null);
		}
		else {
			try {
				Bundle owned = this.service.getPurchases(3, this.activity.getPackageName(), "inapp", null);
				int response = owned.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList<String> ownedSkus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					
					Plugin.notifyRestoreResult(Plugin.PLUGIN_RETURN_IAP_SUCCEED, ownedSkus);
				}
			} catch (Exception e) {
				Plugin.notifyRestoreResult(Plugin.PLUGIN_RETURN_IAP_NOT_AVAILABLE, null);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Any request code other than 1400 is ignored. A cancel reports failure with an empty id;
	 * every other result code goes to processPurchasePost.
	 */
	public void notifyActivityResult(int requestCode, int resultCode, final Intent data) {
		Log.d("cocos2d-x plugin", "GooglePlayBillHandle::notifyActivityResult(): " + requestCode);
		switch(requestCode)
		{
		case 1400:
			if(resultCode == Activity.RESULT_CANCELED) {
				Log.d("cocos2d-x plugin", "GooglePlayBillHandle::notifyActivityResult(): iap canceled");
				Plugin.notifyPurchaseResult(Plugin.PLUGIN_RETURN_IAP_FAILED, "");
			}
			else {
				processPurchasePost(data);
			}
			break;
		}
		
		
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Wraps the binder as the billing interface. Until this runs, purchase and restore fall
		// into their catch paths.
		this.service = IInAppBillingService.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		this.service = null;
	}
}
