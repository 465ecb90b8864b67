// Stand-in for the persistence framework's XmlChangeNotifyObject: only the members this code calls.
package com.adventnet.persistence.migration;

import com.adventnet.persistence.DataObject;

/** The changes of one conf XML between two versions, handed to the DO-XML change listener. */
public class XmlChangeNotifyObject {
    private DataObject xmlDiffDO;

    public XmlChangeNotifyObject(DataObject xmlDiffDO) {
        this.xmlDiffDO = xmlDiffDO;
    }

    /** The rows that changed, each with its pending insert, update or delete (a WritableDataObject). */
    public DataObject getXMLDiffDO() {
        return xmlDiffDO;
    }

    public void setXMLDiffDO(DataObject xmlDiffDO) {
        this.xmlDiffDO = xmlDiffDO;
    }
}
