// Stand-in for the persistence framework's DO-XML change listener: only the members this code calls.
package com.adventnet.persistence.migration;

import com.adventnet.persistence.DataObject;

/**
 * Hears each conf XML that a patch changes: skipXML keeps a file out, preInvoke may change its
 * diff (false keeps the diff from being applied), postInvoke follows the applied diff.
 */
public interface DOXMLChangeListener {
    boolean skipXML(String fileName) throws Exception;

    boolean preInvoke(String fileName, XmlChangeNotifyObject notifyObject) throws Exception;

    void postInvoke(String fileName, DataObject diffDO) throws Exception;
}
