// Stand-in for the help desk platform's v2 API util: only the members this code calls.
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

/** The executor of a v2 module: the V3 entity whose plural name it is (none for an unknown module). */
public class SDPAPIV2Util {
    private static SDPAPIV2Util instance = null;

    public static synchronized SDPAPIV2Util getInstance() {
        if (instance == null) {
            instance = new SDPAPIV2Util();
        }
        return instance;
    }

    public SDPAPIV2ModuleExecutor getV2APIModuleExecutor(String module, SDPAPIForm form) {
        Entity entity = (module == null || !module.endsWith("s")) ? null : Entity.getByName(module.substring(0, module.length() - 1));
        return (entity == null || !module.equals(entity.getPluralName())) ? null : new SDPAPIV2ModuleExecutor(form, entity);
    }
}
