// Stand-in for the help desk platform's V3 API AuthInfo: only the members this code calls.
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * What the framework knows when it asks a handler whether a call is allowed: the stored bean
 * (oldBean) of a read, update or delete, the sub-operation (operationName), the field through
 * which the call reaches the entity (referringField: a nested list or allowed values), and
 * whether the call lists (isGetList).
 */
public class AuthInfo {
    public EntityBeanObject oldBean;
    public String operationName;
    public Field referringField;
    public boolean isGetList;
    /** The operation and entity the caller asked for (of a nested call: those of the call itself). */
    public EntityOperation originalEntityOperation;
    public com.calvodex.sdpod.v3api.entity.Entity originalEntity;
}
