// Stand-in for Google Analytics v2's e-commerce Transaction, which no registry here serves: it only holds
// what its builders are given, for the log line that Tracker.sendTransaction writes.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Transaction
{
	private final String orderId;
	private final long totalCostInMicros;
	private final String affiliation;
	private final List<Item> items = new ArrayList<Item>();

	private Transaction(Builder builder)
	{
		orderId = builder.orderId;
		totalCostInMicros = builder.totalCostInMicros;
		affiliation = builder.affiliation;
	}

	public void addItem(Item item)
	{
		items.add(item);
	}

	@Override
	public String toString()
	{
		return orderId + " " + affiliation + " " + totalCostInMicros + " " + items;
	}

	public static class Builder
	{
		private final String orderId;
		private final long totalCostInMicros;
		private String affiliation;

		public Builder(String orderId, long totalCostInMicros)
		{
			this.orderId = orderId;
			this.totalCostInMicros = totalCostInMicros;
		}

		public Builder setAffiliation(String affiliation)
		{
			this.affiliation = affiliation;
			return this;
		}

		public Transaction build()
		{
			return new Transaction(this);
		}
	}

	public static class Item
	{
		private final String description;

		private Item(String description)
		{
			this.description = description;
		}

		@Override
		public String toString()
		{
			return description;
		}

		public static class Builder
		{
			private final String sku;
			private final String name;
			private final long priceInMicros;
			private final long quantity;
			private String category;

			public Builder(String sku, String name, long priceInMicros, long quantity)
			{
				this.sku = sku;
				this.name = name;
				this.priceInMicros = priceInMicros;
				this.quantity = quantity;
			}

			public Builder setProductCategory(String category)
			{
				this.category = category;
				return this;
			}

			public Item build()
			{
				// Unlike the library's Item, which keeps each field for its getters, this stub
				// keeps only their joined text, used in the transaction's log line.
				return new Item(sku + " " + name + " " + category + " " + quantity + "x" + priceInMicros);
			}
		}
	}
}
