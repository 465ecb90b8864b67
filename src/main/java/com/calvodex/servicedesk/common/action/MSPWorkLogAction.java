package com.calvodex.servicedesk.common.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.common.form.MSPWorkLogForm;
import com.calvodex.servicedesk.common.form.WorkLogForm;

import java.util.Iterator;

/**
 * The worklog pages of the MSP build (WorkLog.do); setDOtoForm fills the form of a worklog billed
 * under a contract from its rows: the contract (WorklogToContract), the split time, costs and
 * bill rule (DiffRequestCharges), the worklog's cost and billable time (WorkLogCharges), whether
 * it is billable (NoBillRequestCharges) and its additional cost items (AddRequestCharges; the
 * description read as "Desc"), joined by "#----#".
 */
public class MSPWorkLogAction extends WorkLogAction {

	private static final String SEP = "#----#";

	public void setDOtoForm(DataObject dob, WorkLogForm workLogForm) throws Exception {
		MSPWorkLogForm form = (MSPWorkLogForm) workLogForm;
		Row contract = dob.getRow("WorklogToContract");
		if (contract != null) {
			form.setContractId((Long) contract.get("CONTRACTID"));
		}
		Row diff = dob.getRow("DiffRequestCharges");
		if (diff != null) {
			form.setOperationalEnable(Boolean.TRUE.equals(diff.get("OPERATIONALENABLE")));
			form.setNonOperationalEnable(Boolean.TRUE.equals(diff.get("NONOPERATIONALENABLE")));
			form.setWeekendEnable(Boolean.TRUE.equals(diff.get("WEEKENDENABLE")));
			form.setHolidayEnable(Boolean.TRUE.equals(diff.get("HOLIDAYENABLE")));
			form.setOperationalMillis((Long) diff.get("OPERATIONALHOURS"));
			form.setNonOperationalMillis((Long) diff.get("NONOPERATIONALHOURS"));
			form.setWeekendMillis((Long) diff.get("WEEKENDHOURS"));
			form.setHolidayMillis((Long) diff.get("HOLIDAYHOURS"));
			form.setOperationalCost(cost(diff.get("OPERATIONALHOURCOST")));
			form.setNonOperationalCost(cost(diff.get("NONOPERATIONALHOURCOST")));
			form.setWeekendCost(cost(diff.get("WEEKENDHOURCOST")));
			form.setHolidayCost(cost(diff.get("HOLIDAYHOURCOST")));
			form.setSpBrId((Long) diff.get("SPBRID"));
		}
		Row charges = dob.getRow("WorkLogCharges");
		if (charges != null) {
			form.setTotalCost(cost(charges.get("WORKLOGCOST")));
			form.setBillableTimeSpent((Long) charges.get("TIMESPENT"));
		}
		Row billability = dob.getRow("NoBillRequestCharges");
		form.setNonBillable(billability != null && Boolean.FALSE.equals(billability.get("ISBILLABLEWORKLOG")));
		StringBuilder descriptions = new StringBuilder();
		StringBuilder quantities = new StringBuilder();
		StringBuilder prices = new StringBuilder();
		Iterator items = dob.getRows("AddRequestCharges");
		while (items.hasNext()) {
			Row item = (Row) items.next();
			String sep = (descriptions.length() == 0 && quantities.length() == 0) ? "" : SEP;
			descriptions.append(sep).append(item.get("Desc"));
			quantities.append(sep).append(item.get("QUANTITY"));
			prices.append(sep).append(item.get("PRICE"));
		}
		form.setAdditionalCostDescription(descriptions.toString());
		form.setAdditionalCostQuantity(quantities.toString());
		form.setAdditionalCostPrice(prices.toString());
	}

	private static Double cost(Object value) {
		return (value == null) ? null : ((Number) value).doubleValue();
	}
}
