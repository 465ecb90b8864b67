/*
 * Adds account checks to site validation. Before the inherited site validation runs, the account
 * in the old and new beans is checked through AccountAPIUtil against the current request. A site
 * name only needs to be unique among the sites of its own account, and that check replaces the
 * inherited unique check for the name field alone.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.sdpod.v3api.utils.site.MSPSiteValidationUtil;

import java.util.Map;

public class MSPSiteEntityValidator extends SiteEntityValidator 
{
    
    public MSPSiteEntityValidator(Entity entity)
    {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
    {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // The account check runs before super.validateAndPreProcess, so the inherited validation
        // only sees beans that have passed it.
        AccountAPIUtil.getInstance().validateAccountInBean(oldBean, newBean,apiRequest);
        super.validateAndPreProcess(oldBean, newBean);
    }

    @Override
    protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws DataAccessException, Exception 
    {
        if("name".equalsIgnoreCase(field.getName()))
        {
            // The operation is read from the request in APIContext, not from the oper argument.
            APIRequest apiRequest = APIContext.getAPIRequest();
            // For any operation other than UPDATE, siteId is passed as the empty string. For
            // UPDATE it is the id of the site being edited.
            String siteId = "";
      	    if(apiRequest.operation == EntityOperation.UPDATE) {
      	      	siteId = apiRequest.entityId.toString();
      	    }
      	    String siteName = currentBean.getString("name");
      	    // The account id from the bean sets the scope of the name check, so two sites of
      	    // different accounts may share a name.
      	    Long accId = currentBean.getJSONObject("account").getLong("id");
      	    if(MSPSiteValidationUtil.getInstance().isDuplicateSiteName(siteId,siteName,accId))
      	    {
      	        throw new SDPAPIException(4008,field.getName());
      	    }
      	    // Returning here skips the parent's unique check for the name field. Every other field
      	    // goes to super.
      	    return true;
        }
        return super.doIndividualUniqueCheck(field, oper, diff, currentBean);
    }
    
    public boolean removeAccountFromBean() throws Exception
    {
        return true;
    }
}
