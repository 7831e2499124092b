package com.amazon.inapp.purchasing;

/**
 * Stand-in for the purchase answer of Amazon In-App Purchasing v1, which no registry serves.
 * Nothing in the stand-in builds one: the store is unpaid unless a test's own call makes one.
 */
public final class PurchaseResponse {
	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	private final String requestId;
	private final String userId;
	private final PurchaseRequestStatus purchaseRequestStatus;
	private final Receipt receipt;

	public PurchaseResponse(String requestId, String userId, PurchaseRequestStatus purchaseRequestStatus, Receipt receipt) {
		this.requestId = requestId;
		this.userId = userId;
		this.purchaseRequestStatus = purchaseRequestStatus;
		this.receipt = receipt;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getUserId() {
		return userId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return purchaseRequestStatus;
	}

	public Receipt getReceipt() {
		return receipt;
	}
}
