/*
 * Immutable split of worked time in milliseconds; the constructor turns each null part into 0, so
 * no getter ever returns null and sums need no null checks.
 */
package com.adventnet.mspdesk.util;

/** Worked time split into operational, non-operational, weekend and holiday milliseconds (null counts as 0). */
public class DifferentialHours {
	private final Long operational;
	private final Long nonOperational;
	private final Long weekend;
	private final Long holiday;

	/**
	 * Example: (3600000, null, null, 1800000) holds one operational hour and half a holiday hour,
	 * with 0 for the other two parts.
	 */
	public DifferentialHours(Long operational, Long nonOperational, Long weekend, Long holiday) {
		this.operational = (operational == null) ? 0L : operational;
		this.nonOperational = (nonOperational == null) ? 0L : nonOperational;
		this.weekend = (weekend == null) ? 0L : weekend;
		this.holiday = (holiday == null) ? 0L : holiday;
	}

	public Long getOperationalHoursInMilliSeconds() {
		return operational;
	}

	public Long getNonOperationalHoursInMilliSeconds() {
		return nonOperational;
	}

	public Long getWeekendHoursInMilliSeconds() {
		return weekend;
	}

	public Long getHolidayHoursInMilliSeconds() {
		return holiday;
	}
}
