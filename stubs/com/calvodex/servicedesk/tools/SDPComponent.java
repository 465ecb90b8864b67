// Stand-in for the help desk platform's SDPComponent (product ComponentDefinition): only the members this code calls.
package com.calvodex.servicedesk.tools;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/** A product component as the component registry sees it: the installed product and build. */
public class SDPComponent {
    public String name() {
        return SDDataManager.getInstance().getProductName();
    }

    public String version() {
        return SDDataManager.getInstance().getBuildNumber();
    }

    public String description() {
        return SDDataManager.getInstance().getProductDisplayName();
    }
}
