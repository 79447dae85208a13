/*
 * Unlike the real helper, the constructor ignores its context and key, and calls made before
 * startSetup don't throw.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Google Play's in-app billing helper (stubs/, no store behind it). It answers
 * unpaid: setup succeeds, the inventory holds no purchase and a purchase flow fails. Only a
 * test's own call to setOwned marks an item bought; then the inventory holds it and buying it
 * succeeds. Answers come through the main thread's message queue after the call returns, as
 * the real service's do.
 */
public class IabHelper 
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private static final Set<String> owned = new HashSet<String>();
	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private boolean debugLogging;

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }

	public IabHelper(Context context, String base64PublicKey) 
	{
	}

	/** For tests only: marks the item bought, or not bought, for every helper. */
	public static void setOwned(String sku, boolean bought) 
	{
		if (bought)
			owned.add(sku);
		else
			owned.remove(sku);
	}

	public void enableDebugLogging(boolean enable) { debugLogging = enable; }

	public boolean subscriptionsSupported() { return true; }

	public void startSetup(OnIabSetupFinishedListener listener) 
	{
		IabResult result = answer(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
		mainThread.post(() -> listener.onIabSetupFinished(result));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) 
	{
		Inventory inventory = new Inventory();
		for (String sku : owned)
			inventory.addPurchase(new Purchase(sku, 0));
		IabResult result = answer(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		mainThread.post(() -> listener.onQueryInventoryFinished(result, inventory));
	}

	/**
	 * The real flow opens the store's purchase screen; here the answer is posted at once, ignoring
	 * the activity, request code and extra data.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, 
			OnIabPurchaseFinishedListener listener, String extraData) 
	{
		boolean bought = owned.contains(sku);
		IabResult result = bought ? answer(BILLING_RESPONSE_RESULT_OK, "Success.") 
				: answer(BILLING_RESPONSE_RESULT_USER_CANCELED, "Payment not completed.");
		Purchase purchase = bought ? new Purchase(sku, 0) : null;
		mainThread.post(() -> listener.onIabPurchaseFinished(result, purchase));
	}

	private IabResult answer(int response, String message) 
	{
		IabResult result = new IabResult(response, message);
		if (debugLogging)
			Log.d("IabHelper", result.toString());
		return result;
	}
}
