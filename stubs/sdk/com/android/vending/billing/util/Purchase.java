/*
 * Built from an SKU and a state, not from the JSON and signature that the real purchase parses.
 */
package com.android.vending.billing.util;

/** Stand-in for Google Play billing's purchase (stubs/): the item bought and its state, 0 for purchased. */
public class Purchase 
{
	private final String sku;
	private final int purchaseState;

	public Purchase(String sku, int purchaseState) 
	{
		this.sku = sku;
		this.purchaseState = purchaseState;
	}

	public String getSku() { return sku; }
	public int getPurchaseState() { return purchaseState; }

	@Override
	public String toString() { return "Purchase(" + sku + ", state " + purchaseState + ")"; }
}
