/*
 * Holds purchases only; the real inventory also holds item details.
 */
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Google Play billing's inventory (stubs/): the purchases that the user owns. */
public class Inventory 
{
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) { return purchases.get(sku); }

	void addPurchase(Purchase purchase) { purchases.put(purchase.getSku(), purchase); }
}
