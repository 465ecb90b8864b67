package com.calvodex.mspdesk.mspapi.util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Formats the answers of the MSP servlet API: a table is a list of records, one per row, each value under the column of its slot. */
public class MSPAPIFormatUtil {

	/** Puts the rows under the name into out (a JSONObject), as records whose keys are the columns in slot order. */
	public Object appendTable(Object out, String[] columns, ArrayList rows, String name) {
		JSONArray records = new JSONArray();
		for (Object row : rows) {
			Object[] values = (Object[]) row;
			JSONObject record = new JSONObject();
			for (int i = 0; i < columns.length && i < values.length; i++) {
				record.put(columns[i], (values[i] == null) ? "" : values[i]);
			}
			records.put(record);
		}
		((JSONObject) out).put(name, records);
		return out;
	}
}
