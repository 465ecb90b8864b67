// Stand-in for the help desk platform's CurrencyUtil: only the members this code calls.
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

/** Vendors' currencies: VendorDefinition.CURRENCYSYMBOL. */
public class CurrencyUtil {

    /** The vendor's currency symbol, or null. */
    public String getVendorCurrencySymbol(Long vendorId) throws Exception {
        Row row = DataAccess.get("VendorDefinition", new Criteria(Column.getColumn("VendorDefinition", "VENDORID"), vendorId, Criteria.EQUAL)).getRow("VendorDefinition");
        return (row == null) ? null : (String) row.get("CURRENCYSYMBOL");
    }
}
