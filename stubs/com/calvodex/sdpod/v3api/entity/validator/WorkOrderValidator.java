// Stand-in for the help desk platform's V3 validator of requests: only the members this code calls.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

/**
 * Requests: before the rows are made, the request validation util pre-processes the bean and
 * checks the input (invokePreDBInputValidations, not while the thread skips validation:
 * MDHThreadLocal.skipUserValidation), then the request util handles the bean
 * (invokePreDBHandlingsInBean); each is the class registered for it.
 */
public class WorkOrderValidator extends DefaultEntityValidator {

    public WorkOrderValidator(Entity entity) {
        super(entity);
    }

    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest request = APIContext.getAPIRequest();
        WorkOrderValidationUtil validation = WorkOrderValidationUtil.getInstance();
        validation.validateAndPreProcess(oldBean, newBean);
        if (!Boolean.TRUE.equals(MDHThreadLocal.skipUserValidation())) {
            validation.invokePreDBInputValidations(request, (WorkOrder) oldBean, (WorkOrder) newBean, EntityBeanUtil.getDiff(oldBean, newBean));
        }
        EntityOperation operation = (oldBean == null) ? EntityOperation.ADD : EntityOperation.UPDATE;
        WorkOrderAPIUtil.getInstance().invokePreDBHandlingsInBean(new EntityEvent(entity, operation, request, newBean, oldBean));
    }
}
