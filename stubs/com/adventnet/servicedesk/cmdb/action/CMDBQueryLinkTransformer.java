// Stand-in for the help desk platform's CMDB list-view cell renderer: only the members this code calls.
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.client.components.web.TransformerContext;

/** Renders a cell of a CMDB list: its value, linked to the CI's details (the row's CI_CIID). */
public class CMDBQueryLinkTransformer {

    public void renderCell(TransformerContext tableContext) throws Exception {
        String column = tableContext.getPropertyName();
        if (column == null) {
            column = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        tableContext.getRenderedAttributes().put("VALUE", tableContext.getAssociatedPropertyValue(column));
        Object ciId = tableContext.getAssociatedPropertyValue("CI_CIID");
        tableContext.getRenderedAttributes().put("LINK", (ciId == null) ? null : "/CIDetails.do?ciId=" + ciId);
    }
}
