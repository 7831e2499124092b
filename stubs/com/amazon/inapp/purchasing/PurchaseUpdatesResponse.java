package com.amazon.inapp.purchasing;

/**
 * Stand-in for the purchase updates answer of Amazon In-App Purchasing v1, which no registry
 * serves. The app ignores it, so it carries nothing.
 */
public final class PurchaseUpdatesResponse {
}
