package com.adventnet.mspdesk.billing.datasource;

/**
 * The summary of a computed bill, cached under a timestamp key until the bill is made the main
 * one: the bill total with taxes (its BILLAMOUNT), the free units left (its CLOSINGBALANCE), the
 * units consumed and the top-up units, both totals as Double-parsable text.
 */
public class BillValues {
	private final String netAmount;
	private final String closingBalance;
	private final long consumedUnits;
	private final Long topUpUnits;

	public BillValues(String netAmount, String closingBalance, long consumedUnits, Long topUpUnits) {
		this.netAmount = netAmount;
		this.closingBalance = closingBalance;
		this.consumedUnits = consumedUnits;
		this.topUpUnits = topUpUnits;
	}

	public String getNetAmount() {
		return netAmount;
	}

	public String getClosingBalance() {
		return closingBalance;
	}

	public long getConsumedUnits() {
		return consumedUnits;
	}

	public Long getTopUpUnits() {
		return topUpUnits;
	}
}
