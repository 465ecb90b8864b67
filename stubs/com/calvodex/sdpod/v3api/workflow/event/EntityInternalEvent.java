// Stand-in for the help desk platform's V3 workflow EntityInternalEvent: only the members this code calls.
package com.calvodex.sdpod.v3api.workflow.event;

/** An internal event of an entity that a workflow can wait for: its name and the key of its description. */
public interface EntityInternalEvent {
    String getI18NKeyForOperationDescription();

    String getEntityInternalEventAsString();
}
