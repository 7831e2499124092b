/*
 * Values sit in public fields here, where the library keeps them private behind getters; build()
 * returns the builder's one object on every call, where the library builds a new Transaction or
 * Item each time.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the e-commerce Transaction of Google Analytics for Android v2, which no registry
 * serves: the values the app builds, kept as they were set. Each builder fills the object that
 * build() returns.
 */
public final class Transaction {
	public String transactionId;
	public long totalCostInMicros;
	public String affiliation;
	public long totalTaxInMicros;
	public long shippingCostInMicros;
	public String currencyCode;
	public final List<Item> items = new ArrayList<Item>();

	private Transaction() {}

	public void addItem(Item item) {
		items.add(item);
	}

	public static final class Builder {
		private final Transaction transaction = new Transaction();

		public Builder(String transactionId, long totalCostInMicros) {
			transaction.transactionId = transactionId;
			transaction.totalCostInMicros = totalCostInMicros;
		}

		public Builder setAffiliation(String affiliation) {
			transaction.affiliation = affiliation;
			return this;
		}

		public Builder setTotalTaxInMicros(long totalTaxInMicros) {
			transaction.totalTaxInMicros = totalTaxInMicros;
			return this;
		}

		public Builder setShippingCostInMicros(long shippingCostInMicros) {
			transaction.shippingCostInMicros = shippingCostInMicros;
			return this;
		}

		public Builder setCurrencyCode(String currencyCode) {
			transaction.currencyCode = currencyCode;
			return this;
		}

		public Transaction build() {
			return transaction;
		}
	}

	public static final class Item {
		public String sku;
		public String name;
		public long priceInMicros;
		public long quantity;
		public String productCategory;

		private Item() {}

		public static final class Builder {
			private final Item item = new Item();

			public Builder(String sku, String name, long priceInMicros, long quantity) {
				item.sku = sku;
				item.name = name;
				item.priceInMicros = priceInMicros;
				item.quantity = quantity;
			}

			public Builder setProductCategory(String productCategory) {
				item.productCategory = productCategory;
				return this;
			}

			public Item build() {
				return item;
			}
		}
	}
}
