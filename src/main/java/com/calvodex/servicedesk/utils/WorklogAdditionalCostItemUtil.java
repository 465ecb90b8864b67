package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The catalogue of additional cost items a worklog may charge (WLAdditionalCostItemConfig: NAME, PRICE). */
public class WorklogAdditionalCostItemUtil {

	private static WorklogAdditionalCostItemUtil worklogAdditionalCostItemUtil = null;

	public static synchronized WorklogAdditionalCostItemUtil getInstance() {
		if (worklogAdditionalCostItemUtil == null) {
			worklogAdditionalCostItemUtil = new WorklogAdditionalCostItemUtil();
		}
		return worklogAdditionalCostItemUtil;
	}

	/** The catalogue's price of each of the names it holds. */
	public Hashtable<String, Double> getMatchingWorklogAdnlCostItemNameAndCostAsHT(List<String> names) throws Exception {
		Hashtable<String, Double> prices = new Hashtable<String, Double>();
		if (names.isEmpty()) {
			return prices;
		}
		Iterator rows = DataAccess.get("WLAdditionalCostItemConfig", new Criteria(Column.getColumn("WLAdditionalCostItemConfig", "NAME"), names.toArray(), Criteria.IN)).getRows("WLAdditionalCostItemConfig");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			prices.put((String) row.get("NAME"), ((Number) row.get("PRICE")).doubleValue());
		}
		return prices;
	}

	/** Adds each item (name to price as text) to the catalogue; one it holds already gets the new price where updateExisting. */
	public void addOrUpdateInConfiguredWLAdnlCostItems(Hashtable<String, String> items, boolean updateExisting) throws Exception {
		DataObject rows = DataAccess.get("WLAdditionalCostItemConfig", new Criteria(Column.getColumn("WLAdditionalCostItemConfig", "NAME"), items.keySet().toArray(), Criteria.IN));
		for (Map.Entry<String, String> item : items.entrySet()) {
			Row row = rows.getRow("WLAdditionalCostItemConfig", new Criteria(Column.getColumn("WLAdditionalCostItemConfig", "NAME"), item.getKey(), Criteria.EQUAL));
			if (row == null) {
				row = new Row("WLAdditionalCostItemConfig");
				row.set("NAME", item.getKey());
				row.set("PRICE", Double.valueOf(item.getValue()));
				rows.addRow(row);
			} else if (updateExisting) {
				row.set("PRICE", Double.valueOf(item.getValue()));
			}
		}
		DataAccess.update(rows);
	}

	/** The configured cost items whose name starts with the text, as an ul list of "name (unit price)". */
	public String getMatchingWorklogAdnlCostItems(String text, String costUnit) throws Exception {
		StringBuilder items = new StringBuilder("<ul>");
		Iterator rows = DataAccess.get("WLAdditionalCostItemConfig", new Criteria(Column.getColumn("WLAdditionalCostItemConfig", "NAME"), ((text == null) ? "" : text) + "*", Criteria.LIKE, false)).getRows("WLAdditionalCostItemConfig");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			items.append("<li>").append(com.calvodex.servicedesk.security.XSSEncoder.getInstance().encodeHTML((String) row.get("NAME")))
					.append(" (").append((costUnit == null) ? "" : costUnit).append(row.get("PRICE")).append(")</li>");
		}
		return items.append("</ul>").toString();
	}
}
