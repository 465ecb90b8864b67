// Stand-in for the help desk platform's V3 API AuthInfo: only the members this code calls.
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/** What the framework read before it changes an entity: the stored bean (oldBean) of an UPDATE. */
public class AuthInfo {
    public EntityBeanObject oldBean;
}
