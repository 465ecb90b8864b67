package com.adventnet.mspdesk.persistence;

import com.adventnet.persistence.DataObject;

/**
 * A hook run on the DataObject of an add that holds the hook's table, before its rows are
 * written (DataObjectHandler names the hooks of each table); it adds or changes rows in place.
 */
public interface CustomDataHandler {
	void handleDataObject(DataObject dObj) throws Exception;
}
