/*
 * Drives the in-app purchase observer with hand-built Amazon purchase responses and checks what
 * each outcome does to the game's coins, purchase flags, ad-free setting, Google Analytics
 * transactions and the store listener. Each response goes through onPurchaseResponse on an
 * observer built around the running application. A listener records each callback as a word in
 * told, so the tests can check both which callbacks fired and in what order.
 */
package com.zallavio.nailthatquestion.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.Receipt;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Transaction;
import com.zallavio.nailthatquestion.application.NailThatQuestion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchasingObserverTest {
	private NailThatQuestion app;
	private AmazonPurchasingObserver observer;
	/**
	 * JUnit makes a new instance for every test, so this list starts empty each time and holds
	 * only the callbacks from that test.
	 */
	private final List<String> told = new ArrayList<String>();

	@Before
	public void setUp() {
		app = (NailThatQuestion) RuntimeEnvironment.getApplication();
		observer = new AmazonPurchasingObserver(app);
		observer.setEventListener(new AmazonPurchasingObserver.AmazonStoreEventListener() {
			public void amazonItemsReceived(ItemDataResponse itemDataResponse) { told.add("items"); }
			public void amazonPurchaseCompleted() { told.add("completed"); }
			public void amazonPurchaseCancelled() { told.add("cancelled"); }
		});
	}

	/**
	 * Every response uses the same request id and user id, so the transaction id checked below is
	 * fixed. Only the status and the receipt's SKU change from call to call.
	 */
	private void respond(PurchaseRequestStatus status, String sku) {
		observer.onPurchaseResponse(new PurchaseResponse("req-1", "user-1", status, new Receipt(sku)));
	}

	@Test
	public void successfulCoinPurchaseAddsCoinsAndRecordsTheTransaction() {
		int coins = app.getCoins();
		// The count is taken before the purchase, so the new transaction is read at this index
		// even if transactions were recorded earlier.
		int transactions = EasyTracker.getTracker().sentTransactions.size();
		respond(PurchaseRequestStatus.SUCCESSFUL, "nailthatquestion_350coins");
		assertEquals(coins + 350, app.getCoins());
		assertTrue(app.hasPurchased());
		assertFalse(app.hasAdFreeVersion());
		Transaction transaction = EasyTracker.getTracker().sentTransactions.get(transactions);
		// The transaction id is the request id and the user id joined by an underscore.
		assertEquals("req-1_user-1", transaction.transactionId);
		// The 350-coin SKU is recorded at 990000 micros. It is one item, whose SKU is the
		// receipt's.
		assertEquals(990000, transaction.totalCostInMicros);
		assertEquals("nailthatquestion_350coins", transaction.items.get(0).sku);
		assertEquals(List.of("completed"), told);
	}

	@Test
	public void adFreeAndAlreadyEntitledTurnAdFreeOn() {
		respond(PurchaseRequestStatus.SUCCESSFUL, "nailthatquestion_adfree");
		assertTrue(app.hasAdFreeVersion());

		// Wiping the settings file clears the ad-free flag set by the purchase above, so the
		// assertions that follow can only pass through the ALREADY_ENTITLED branch.
		app.getSharedPreferences("WordsInAPicSettingsFile", 0).edit().clear().commit();
		// ALREADY_ENTITLED turns ad-free on and marks the player as a buyer whatever the receipt's
		// SKU is, and the listener hears a completed purchase.
		respond(PurchaseRequestStatus.ALREADY_ENTITLED, "anything");
		assertTrue(app.hasAdFreeVersion());
		assertTrue(app.hasPurchased());
		assertEquals(List.of("completed", "completed"), told);
	}

	@Test
	public void failedAndInvalidSkuAreCancelledWithoutCoins() {
		// FAILED and INVALID_SKU both leave the balance as it was, set no purchase flag, and
		// report a cancellation once per response.
		int coins = app.getCoins();
		respond(PurchaseRequestStatus.FAILED, "nailthatquestion_350coins");
		respond(PurchaseRequestStatus.INVALID_SKU, "nailthatquestion_350coins");
		assertEquals(coins, app.getCoins());
		assertFalse(app.hasPurchased());
		assertEquals(List.of("cancelled", "cancelled"), told);
	}
}
