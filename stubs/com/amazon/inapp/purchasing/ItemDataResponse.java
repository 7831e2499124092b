package com.amazon.inapp.purchasing;

/**
 * Stand-in for the item data answer of Amazon In-App Purchasing v1, which no registry serves. The
 * app only hands it on, so it carries nothing.
 */
public final class ItemDataResponse {
}
