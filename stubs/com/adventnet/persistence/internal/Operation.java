// Stand-in for the persistence framework's Operation: only the members this code calls.
package com.adventnet.persistence.internal;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The write operation the current thread runs: the DataObject being written (the one listeners
 * are told of) and the operation's message properties. DataAccess starts one for each add or
 * update and clears it afterwards.
 */
public class Operation {
    private static final ThreadLocal<Operation> CURRENT = new ThreadLocal<>();
    private WritableDataObject dataObject;
    private final Map<String, Object> messageProperties = new HashMap<>();

    public static void start() {
        CURRENT.set(new Operation());
    }

    public static void clear() {
        CURRENT.remove();
    }

    public static DataObject getDataObject() {
        Operation operation = CURRENT.get();
        return (operation == null) ? null : operation.dataObject;
    }

    public static void setDataObject(WritableDataObject dataObject) {
        if (CURRENT.get() == null) {
            start();
        }
        CURRENT.get().dataObject = dataObject;
    }

    /** The message properties of the running operation, or null when none runs. */
    public static Map getMessageProperties() {
        Operation operation = CURRENT.get();
        return (operation == null) ? null : operation.messageProperties;
    }

    public static void addMessageProperty(String name, Object value) {
        if (CURRENT.get() == null) {
            start();
        }
        CURRENT.get().messageProperties.put(name, value);
    }
}
