package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Tracker of Google Analytics for Android v2, which no registry serves. It sends
 * nothing; it keeps each screen view and transaction it is given, in order.
 */
public final class Tracker {
	public final List<String> sentViews = Collections.synchronizedList(new ArrayList<String>());
	public final List<Transaction> sentTransactions = Collections.synchronizedList(new ArrayList<Transaction>());

	Tracker() {}

	public void sendView(String screenName) {
		sentViews.add(screenName);
	}

	public void sendTransaction(Transaction transaction) {
		sentTransactions.add(transaction);
	}
}
