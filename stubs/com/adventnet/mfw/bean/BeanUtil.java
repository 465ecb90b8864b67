// Stand-in for the framework's bean registry (BeanUtil): only the members this code calls.
package com.adventnet.mfw.bean;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.taskengine.Scheduler;

import java.util.HashMap;
import java.util.Map;

/** The framework's named beans: the custom view manager and the task scheduler. */
public class BeanUtil {
    private static final Map<String, Object> BEANS = new HashMap<>();

    static {
        BEANS.put("TableViewManager", new CustomViewManager());
        BEANS.put("Scheduler", new Scheduler());
    }

    public static Object lookup(String name) throws Exception {
        Object bean = BEANS.get(name);
        if (bean == null) {
            throw new Exception("No bean named " + name);
        }
        return bean;
    }
}
