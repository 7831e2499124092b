package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Stand-in for the observer of Amazon In-App Purchasing v1, which no registry serves. A billing
 * service is not rebuilt: nothing here ever calls these callbacks, so no purchase is ever made;
 * only a test's own call hands one in.
 */
public abstract class BasePurchasingObserver {
	public BasePurchasingObserver(Context context) {}

	public void onItemDataResponse(ItemDataResponse itemDataResponse) {}

	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {}
}
