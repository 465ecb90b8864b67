// Stand-in for the framework's VersionHandler: only the members this code calls.
package com.adventnet.mfw;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.conf.Configuration;

import java.io.File;

import org.w3c.dom.Element;

/** The build number of the installed product: the BUILD number of conf/buildInfo.xml. */
public class VersionHandler {
    public String getCurrentBuildNumber() throws Exception {
        Element build = (Element) SecurityUtil.getDocumentBuilder()
                .parse(new File(Configuration.getString("server.home"), "conf" + File.separator + "buildInfo.xml"))
                .getElementsByTagName("BUILD").item(0);
        return build.getAttribute("number");
    }
}
