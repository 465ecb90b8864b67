// Stand-in for the persistence framework's default DO-XML change listener: only the members this code calls.
package com.adventnet.persistence.migration;

import com.adventnet.persistence.DataObject;

/** Applies every conf XML's diff as it is. */
public class DefaultDOXMLChangeListener implements DOXMLChangeListener {
    public boolean skipXML(String fileName) throws Exception {
        return false;
    }

    public boolean preInvoke(String fileName, XmlChangeNotifyObject notifyObject) throws Exception {
        return true;
    }

    public void postInvoke(String fileName, DataObject diffDO) throws Exception {
    }
}
