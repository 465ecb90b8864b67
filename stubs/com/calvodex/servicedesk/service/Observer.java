// Stand-in for the help desk platform's persistence Observer: only the members this code calls.
package com.calvodex.servicedesk.service;

import com.adventnet.persistence.OperationInfo;

import java.util.HashSet;
import java.util.LinkedHashSet;

/** Told of each written DataObject, for the modules it watches (conf/persistence.conf, observer.<class>). */
public interface Observer {
    void publish(OperationInfo operationInfo, LinkedHashSet<String> modulesToCheck, boolean isModuleCreateDeleteOperation) throws Exception;

    HashSet<String> getModules();
}
