package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the e-commerce Transaction of Google Analytics for Android v2, which no registry
 * serves: the values the app builds, kept as they were set.
 */
public final class Transaction {
	public final String transactionId;
	public final long totalCostInMicros;
	public final String affiliation;
	public final long totalTaxInMicros;
	public final long shippingCostInMicros;
	public final String currencyCode;
	public final List<Item> items = new ArrayList<Item>();

	private Transaction(Builder builder) {
		transactionId = builder.transactionId;
		totalCostInMicros = builder.totalCostInMicros;
		affiliation = builder.affiliation;
		totalTaxInMicros = builder.totalTaxInMicros;
		shippingCostInMicros = builder.shippingCostInMicros;
		currencyCode = builder.currencyCode;
	}

	public void addItem(Item item) {
		items.add(item);
	}

	public static final class Builder {
		private final String transactionId;
		private final long totalCostInMicros;
		private String affiliation;
		private long totalTaxInMicros;
		private long shippingCostInMicros;
		private String currencyCode;

		public Builder(String transactionId, long totalCostInMicros) {
			this.transactionId = transactionId;
			this.totalCostInMicros = totalCostInMicros;
		}

		public Builder setAffiliation(String affiliation) {
			this.affiliation = affiliation;
			return this;
		}

		public Builder setTotalTaxInMicros(long totalTaxInMicros) {
			this.totalTaxInMicros = totalTaxInMicros;
			return this;
		}

		public Builder setShippingCostInMicros(long shippingCostInMicros) {
			this.shippingCostInMicros = shippingCostInMicros;
			return this;
		}

		public Builder setCurrencyCode(String currencyCode) {
			this.currencyCode = currencyCode;
			return this;
		}

		public Transaction build() {
			return new Transaction(this);
		}
	}

	public static final class Item {
		public final String sku;
		public final String name;
		public final long priceInMicros;
		public final long quantity;
		public final String productCategory;

		private Item(Builder builder) {
			sku = builder.sku;
			name = builder.name;
			priceInMicros = builder.priceInMicros;
			quantity = builder.quantity;
			productCategory = builder.productCategory;
		}

		public static final class Builder {
			private final String sku;
			private final String name;
			private final long priceInMicros;
			private final long quantity;
			private String productCategory;

			public Builder(String sku, String name, long priceInMicros, long quantity) {
				this.sku = sku;
				this.name = name;
				this.priceInMicros = priceInMicros;
				this.quantity = quantity;
			}

			public Builder setProductCategory(String productCategory) {
				this.productCategory = productCategory;
				return this;
			}

			public Item build() {
				return new Item(this);
			}
		}
	}
}
