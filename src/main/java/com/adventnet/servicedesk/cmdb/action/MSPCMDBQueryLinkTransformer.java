/*
 * Renders the relationship-map cell of a configuration-item list. After the parent transformer
 * fills the cell, a column named VIEWRELATIONSHIPS gets its value replaced by an icon and its link
 * cleared; clicking the icon opens the map for the row's item and account.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.HashMap;
import java.util.logging.Logger;

public class MSPCMDBQueryLinkTransformer extends CMDBQueryLinkTransformer
{
    private static Logger logger = Logger.getLogger(MSPCMDBQueryLinkTransformer.class.getName());

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception
    {
        super.renderCell(tableContext);
        SDResourceBundle bnd = new SDResourceBundle(tableContext.getViewContext().getRequest());
        HashMap columnProperties = tableContext.getRenderedAttributes();

        // Columns without a property name are matched by their configured alias instead.
        String propName = tableContext.getPropertyName();
        if (propName == null) {
            propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        if ("VIEWRELATIONSHIPS".equals(propName)) {
            Object ciId = tableContext.getAssociatedPropertyValue("CI_CIID");
            if (ciId != null) {
                Long accId = MSPCMDBUtil.getInstance().getCIAccountId((Long) ciId);
                String style = "style='cursor:pointer'";
                // Without an account, the icon is dimmed and ignores clicks; the URL is still
                // built, with the text null as the account.
                if (accId == null) {
                    style = "style='pointer-events: none;opacity: 0.5;'";
                }
                String linkURL = "javascript:showMap('/RelationshipMapD3.do?ciId=" + ciId + "&WF_ACCOUNTID=" + accId + "','RelationshipMap_WS');";
                columnProperties.put("VALUE", "<img  " + style + " onClick=\"" + linkURL + "\" align='absmiddle' title='" + bnd.getString("ae.cmdb.allrelationships.listview.mapview") + "' src='/images/spacer.gif' class='cspr relationmap icon-md pos-rel top3'>");
                // Clearing LINK stops any link from the parent rendering from wrapping the icon.
                columnProperties.put("LINK", null);
            }
        }
    }

}
