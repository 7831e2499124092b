package com.amazon.inapp.purchasing;

/**
 * Stand-in for the purchase receipt of Amazon In-App Purchasing v1, which no registry serves.
 */
public final class Receipt {
	private final String sku;

	public Receipt(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
