/*
 * Receives Amazon in-app purchasing callbacks and turns them into game state. Item data goes
 * straight to the listener, and a successful purchase grants coins or the ad-free unlock by SKU
 * and is reported to Google Analytics as a transaction. An already-entitled response grants the
 * ad-free unlock, and failed or invalid-SKU purchases are reported as cancelled. The listener is
 * optional and set after construction, and each callback checks it for null. The context's
 * application context must be NailThatQuestion.
 */
package com.zallavio.nailthatquestion.amazon;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;
import com.zallavio.nailthatquestion.application.NailThatQuestion;

public class AmazonPurchasingObserver extends BasePurchasingObserver {
	
	private AmazonStoreEventListener eventListener;
	
	/**
	 * Lets the caller list store items and react to how a purchase ended.
	 */
	public interface AmazonStoreEventListener {
		public void amazonItemsReceived(ItemDataResponse itemDataResponse);
		public void amazonPurchaseCompleted();
		public void amazonPurchaseCancelled();
	}
	
	private Context context;

	public AmazonPurchasingObserver(Context context) {
		super(context);
		this.context = context;
	}

	public void setEventListener(AmazonStoreEventListener eventListener) {
		this.eventListener = eventListener;
	}

	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
		if (eventListener != null)
			eventListener.amazonItemsReceived(itemDataResponse);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		// Got valid message from Amazon Store Server - process it
		
		// check to make sure the status of the transaction was successful
		if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
			// IF the transaction went through assign the product to the user and create the
			// purchase receipt information using the purchased item information
			String sku = purchaseResponse.getReceipt().getSku();
			
			// Stays 0 for a SKU not matched below. In that case no coins or unlock are granted,
			// but the transaction is still sent with zero value.
			float price = 0.0f;
			
			NailThatQuestion wordsInAPic = ((NailThatQuestion)context.getApplicationContext());
			
			if (sku.equals("nailthatquestion_350coins")) {
				price = 0.99f;
				wordsInAPic.increaseCoins(350);
			}
			else if (sku.equals("nailthatquestion_750coins")) {
				price = 1.99f;
				wordsInAPic.increaseCoins(750);
			}
			else if (sku.equals("nailthatquestion_2000coins")) {
				price = 4.99f;
				wordsInAPic.increaseCoins(2000);
			}
			else if (sku.equals("nailthatquestion_4500coins")) {
				price = 9.99f;
				wordsInAPic.increaseCoins(4500);
			}
			else if (sku.equals("nailthatquestion_10000coins")) {
				price = 14.99f;
				wordsInAPic.increaseCoins(10000);
			}
			else if (sku.equals("nailthatquestion_adfree")) {
				price = 0.99f;
				wordsInAPic.setPurchased("nailthatquestion_adfree");
			}
			
			// Prices go to Analytics in millionths of a dollar, so 0.99 becomes 990000 micros. The
			// transaction id joins the request and user ids with an underscore.
			Transaction myTrans = new Transaction.Builder(purchaseResponse.getRequestId() + "_" + purchaseResponse.getUserId(), (long)(price*1000000))
			.setAffiliation("Amazon App Store - Android")
			.setTotalTaxInMicros(0)
			.setShippingCostInMicros(0)
			.setCurrencyCode("USD")
			.build();

			myTrans.addItem(
					new Transaction.Item.Builder(sku, sku, (long)(price*1000000), 1)
					.setProductCategory("Game products")
					.build()
					);

			Tracker myTracker = EasyTracker.getTracker();
			myTracker.sendTransaction(myTrans);
			
			// Marks that the user has bought something, whatever the SKU, before the listener is
			// told.
			wordsInAPic.setHasPurchased();
			
			if (eventListener != null)
				eventListener.amazonPurchaseCompleted();
		} 
		else if(purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED) {
			((NailThatQuestion)context.getApplicationContext()).setPurchased("nailthatquestion_adfree");
			((NailThatQuestion)context.getApplicationContext()).setHasPurchased();
			// For an already-entitled response, the ad-free unlock and the purchase flag have been
			// set without looking at the SKU, and the listener is told the purchase completed.
			if (eventListener != null)
				eventListener.amazonPurchaseCompleted();
		}
		else if(purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.FAILED ||
				purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.INVALID_SKU) {
			// Failed and invalid-SKU responses are both reported as cancelled; any other status
			// reaches no listener.
			if (eventListener != null)
				eventListener.amazonPurchaseCancelled();
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		
	}
}
