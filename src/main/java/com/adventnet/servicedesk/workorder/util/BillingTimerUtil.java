package com.adventnet.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Splits worked time by the hours of the request's site: holiday time (a date of SiteHolidays),
 * weekend time (a day that DaysOfOperation does not mark working), operational time (within
 * HoursOfOperation's STARTTIME to ENDTIME; an end of 23:59 closes the day) and non-operational time. A site without hours of
 * its own has the default ones (no site); without any, every day and hour is operational.
 */
public class BillingTimerUtil {

	private static BillingTimerUtil billingTimerUtil = null;

	public static synchronized BillingTimerUtil getInstance() {
		if (billingTimerUtil == null) {
			billingTimerUtil = new BillingTimerUtil();
		}
		return billingTimerUtil;
	}

	/**
	 * operHours, nonOperHours, weekendHours, holidayHours: the milliseconds of each between start
	 * and end (no end: 0 each); no start is the end of the request's latest worklog other than
	 * chargeId (getLastWorkLogTime), where a new worklog starts.
	 */
	public HashMap getHours(Long woId, Long start, Long end, Long chargeId) throws Exception {
		long oper = 0, nonOper = 0, weekend = 0, holiday = 0;
		if (start == null && end != null) {
			start = getLastWorkLogTime(woId, chargeId);
		}
		if (start != null && end != null && end > start) {
			Long siteId = MSPDeskUtil.getInstance().getSiteForWorkOrder(woId);
			DataObject hours = ServiceDeskUtil.getInstance().getOperationalHoursDO(siteId);
			DataObject days = ServiceDeskUtil.getInstance().getOperationalDaysDO(siteId);
			if (!hours.containsTable("HoursOfOperation") && !days.containsTable("DaysOfOperation")) {
				hours = ServiceDeskUtil.getInstance().getOperationalHoursDO(null);
				days = ServiceDeskUtil.getInstance().getOperationalDaysDO(null);
			}
			Row hoursRow = hours.getRow("HoursOfOperation");
			int from = (hoursRow == null) ? 0 : minuteOfDay((String) hoursRow.get("STARTTIME"));
			int to = (hoursRow == null) ? 24 * 60 : minuteOfDay((String) hoursRow.get("ENDTIME"));
			to = (to == 24 * 60 - 1) ? 24 * 60 : to;
			List<Integer> workingDays = new ArrayList<>();
			Iterator dayRows = days.getRows("DaysOfOperation");
			boolean anyDay = false;
			while (dayRows.hasNext()) {
				Row day = (Row) dayRows.next();
				anyDay = true;
				if (Boolean.TRUE.equals(day.get("ISWORKING"))) {
					workingDays.add(((Number) day.get("DAYOFWEEK")).intValue());
				}
			}
			List<String> holidays = holidays(siteId);
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
			Calendar cal = Calendar.getInstance();
			for (long t = start; t < end; t += 60000L) {
				long part = Math.min(60000L, end - t);
				cal.setTimeInMillis(t);
				int minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
				if (holidays.contains(date.format(cal.getTime()))) {
					holiday += part;
				} else if (anyDay && !workingDays.contains(cal.get(Calendar.DAY_OF_WEEK))) {
					weekend += part;
				} else if (minute >= from && minute < to) {
					oper += part;
				} else {
					nonOper += part;
				}
			}
		}
		HashMap<String, Long> split = new HashMap<>();
		split.put("operHours", oper);
		split.put("nonOperHours", nonOper);
		split.put("weekendHours", weekend);
		split.put("holidayHours", holiday);
		return split;
	}

	private static int minuteOfDay(String time) {
		String[] parts = time.split(":");
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	private static List<String> holidays(Long siteId) throws Exception {
		List<String> dates = new ArrayList<>();
		Iterator rows = DataAccess.get("SiteHolidays", new Criteria(Column.getColumn("SiteHolidays", "SITEID"), siteId, Criteria.EQUAL)).getRows("SiteHolidays");
		while (rows.hasNext()) {
			dates.add((String) ((Row) rows.next()).get("HOLIDAYDATE"));
		}
		return dates;
	}

	/** Where a new worklog of the request starts: the end (TS_ENDTIME) of its latest worklog other than chargeId, else now. */
	public Long getLastWorkLogTime(Long woId, Long chargeId) throws Exception {
		com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("ChargesTable"));
		query.addJoin(new com.adventnet.ds.query.Join("ChargesTable", "WorkOrderToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, com.adventnet.ds.query.Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ChargesTable", "*"));
		query.setCriteria(new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), woId, Criteria.EQUAL));
		Long last = null;
		Iterator rows = DataAccess.get(query).getRows("ChargesTable");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Long end = (Long) row.get("TS_ENDTIME");
			if (!row.get("CHARGEID").equals(chargeId) && end != null && (last == null || end > last)) {
				last = end;
			}
		}
		return (last == null) ? System.currentTimeMillis() : last;
	}
}
