package com.adventnet.mspdesk.util;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mspdesk.persistence.CustomDataHandler;
import com.adventnet.mspdesk.persistence.DataRow;
import com.adventnet.mspdesk.persistence.MultiValueCustomHandler;
import com.adventnet.persistence.DataObject;
import com.zoho.conf.Configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the MSP data handlers that conf/data-handlers.xml of the server home names on a
 * DataObject before its rows are written (DataHandleInterceptor calls it for each add and
 * update), changing it in place. Each table element names a table and a handler class: a
 * CustomDataHandler runs on an add that holds the table; a MultiValueCustomHandler runs on an
 * add ("insert") or update ("update") that holds it, once for each row element (a DataRow: the
 * mapping table and its settings, with value and reference column elements), or once with none.
 * Handlers run in the order of the file, for the tables the DataObject held when it came.
 */
public class DataObjectHandler {

	private static Logger logger = Logger.getLogger(DataObjectHandler.class.getName());
	private static DataObjectHandler instance = null;

	public static synchronized DataObjectHandler getInstance() {
		if (instance == null) {
			instance = new DataObjectHandler();
		}
		return instance;
	}

	public DataObject getUpdatedDOForCreate(DataObject dobj) throws Exception {
		return handle(dobj, "insert");
	}

	public DataObject getUpdatedDOForUpdate(DataObject dobj) throws Exception {
		return handle(dobj, "update");
	}

	private DataObject handle(DataObject dobj, String operation) throws Exception {
		File conf = new File(Configuration.getString("server.home"), "conf" + File.separator + "data-handlers.xml");
		if (!conf.isFile()) {
			return dobj;
		}
		List<String> tables = new ArrayList<String>();
		for (Object table : dobj.getTableNames()) {
			tables.add(table.toString().toLowerCase());
		}
		NodeList handlers = SecurityUtil.getDocumentBuilder().parse(conf).getElementsByTagName("table");
		for (int i = 0; i < handlers.getLength(); i++) {
			Element table = (Element) handlers.item(i);
			String tblName = table.getAttribute("name");
			if (!tables.contains(tblName.toLowerCase())) {
				continue;
			}
			Object handler = Class.forName(table.getAttribute("handler")).getDeclaredConstructor().newInstance();
			logger.log(Level.FINE, "Running {0} on {1} ({2})", new Object[]{handler.getClass().getName(), tblName, operation});
			if (handler instanceof MultiValueCustomHandler) {
				NodeList rows = table.getElementsByTagName("row");
				if (rows.getLength() == 0) {
					((MultiValueCustomHandler) handler).handleDataObject(dobj, null, tblName, operation);
				}
				for (int j = 0; j < rows.getLength(); j++) {
					((MultiValueCustomHandler) handler).handleDataObject(dobj, getDataRow((Element) rows.item(j)), tblName, operation);
				}
			} else if ("insert".equals(operation)) {
				((CustomDataHandler) handler).handleDataObject(dobj);
			}
		}
		return dobj;
	}

	/** A row element: table, forEach, seperator, operation, globalCheckBox, allAccountsColumn; column elements with name and value, or name, refTable and refColumn. */
	private DataRow getDataRow(Element row) {
		DataRow dataRow = new DataRow(row.getAttribute("table"), attribute(row, "forEach"), attribute(row, "seperator"), attribute(row, "operation"),
				attribute(row, "globalCheckBox"), attribute(row, "allAccountsColumn"));
		NodeList columns = row.getElementsByTagName("column");
		for (int k = 0; k < columns.getLength(); k++) {
			Element column = (Element) columns.item(k);
			if (column.hasAttribute("refTable")) {
				dataRow.addColumn(column.getAttribute("name"), column.getAttribute("refTable"), column.getAttribute("refColumn"), attribute(column, "default"));
			} else {
				dataRow.addColumn(column.getAttribute("name"), attribute(column, "value"), attribute(column, "default"));
			}
		}
		return dataRow;
	}

	private static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
}
