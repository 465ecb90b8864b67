package com.adventnet.mspdesk.persistence;

import com.adventnet.persistence.DataObject;

/**
 * A hook run on the DataObject of an add ("insert") or update ("update") that holds tblName,
 * before its rows are written, once for each mapping table (DataRow) configured for it, or once
 * with none; it adds or changes rows in place.
 */
public interface MultiValueCustomHandler {
	void handleDataObject(DataObject dObj, DataRow dataRow, String tblName, String operation) throws Exception;
}
