/*
 * Trims the JSON of an account returned by the v3 API to what the caller's roles allow. After the
 * base transform, it runs only when an API request is present. For SCP licenses it first removes
 * fields through the account API utility. Outside list requests, a user with neither account role
 * keeps only id and name. A user with only the account info role, or a request whose input or list
 * info sets conf_fields to true, keeps only the configured account fields, including the matching
 * keys inside the nested UDF object. When MDH is set up, a true has_attachments flag is cleared if
 * the account has no stored attachments.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONObject;

import static com.calvodex.sdpod.v3api.utils.account.AccountConstants.ACCOUNT;
import static com.calvodex.sdpod.v3api.utils.account.AccountConstants.FIELD_ACCOUNT_UDF;
import static com.calvodex.sdpod.v3api.utils.account.AccountConstants.FIELD_CIID;
import static com.calvodex.sdpod.v3api.utils.account.AccountConstants.FIELD_CONF_FIELDS;
import static com.calvodex.sdpod.v3api.utils.account.AccountConstants.FIELD_HAS_ATTACHMENTS;
import static com.calvodex.sdpod.v3api.utils.account.AccountConstants.ROLE_VIEW_ACCOUNTS;
import static com.calvodex.sdpod.v3api.utils.account.AccountConstants.ROLE_VIEW_ACCOUNT_INFO;

public class
AccountTransformer extends EntityTransformer
{
	private static Logger logger = Logger.getLogger(AccountTransformer.class.getName());
	public AccountTransformer(Entity entity)
    {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
    {
        // The base transform fills entityJson first, so the filtering below works on the complete
        // JSON.
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);

        APIRequest apiRequest = APIContext.getAPIRequest();

        if(apiRequest == null){
            return;
        }

        if(ServiceDeskUtil.isSCPLicense()){
            AccountAPIUtil.getInstance().removeUnwantedFieldsForSCP(entityJson, apiRequest);
        }

        if(apiRequest != null && (apiRequest.authInfo ==null || !apiRequest.authInfo.isGetList))
        {
            JSONObject inputData = apiRequest.inputData.getInputJSON() == null ? new JSONObject() : apiRequest.inputData.getInputJSON();
            // Users with ViewAccounts see every field unless conf_fields is asked for. Users with
            // only ViewAccountInfo are held to the configured fields. Users with neither role are
            // held to id and name.
            boolean showOnlyConfFields = !apiRequest.isUserInRole(ROLE_VIEW_ACCOUNTS) && apiRequest.isUserInRole(ROLE_VIEW_ACCOUNT_INFO);
            boolean showOnlyIdAndName = !apiRequest.isUserInRole(ROLE_VIEW_ACCOUNTS) && !apiRequest.isUserInRole(ROLE_VIEW_ACCOUNT_INFO);

            LinkedHashSet confFields = new LinkedHashSet();
            if(!showOnlyIdAndName){
                // Input may wrap the fields in an "account" object; when it does, conf_fields is
                // read from inside that object.
                inputData=inputData.optJSONObject(ACCOUNT)!= null ? inputData.optJSONObject(ACCOUNT) :inputData;
                if(showOnlyConfFields || (inputData != null && inputData.has(FIELD_CONF_FIELDS) && inputData.getBoolean(FIELD_CONF_FIELDS)) ||
                        (listInfo != null && listInfo.getListInfo().has(FIELD_CONF_FIELDS) && listInfo.getListInfo().getBoolean(FIELD_CONF_FIELDS))){
                    confFields = AccountUtil.getInstance().getConfiguredAccFieldsForAPI();
                }
            }

            // With empty confFields and without the id-and-name mode, nothing is filtered, so a
            // ViewAccounts user who did not ask for conf_fields gets the full JSON.
            if(!confFields.isEmpty() || showOnlyIdAndName)
            {
                boolean isUDFFieldsPresent=false;
                Set<String> jsonKeys = entityJson.keySet();
                // The keys to remove are worked out on a new HashSet, so entityJson changes only
                // through the remove calls below. Example: keys id, name, city, fax, with
                // confFields holding city; only fax is left to remove.
                Set<String> jsonKeysCopy = new HashSet<String>(jsonKeys);
                jsonKeysCopy.removeAll(confFields);
                jsonKeysCopy.remove("id");
                jsonKeysCopy.remove("name");
                if(!showOnlyIdAndName){
                    // In the configured-fields mode, ciid and the UDF container are kept, and the
                    // container is trimmed on its own below.
                    jsonKeysCopy.remove(FIELD_CIID);
                    if(entityJson.has(FIELD_ACCOUNT_UDF))
                    {
                        isUDFFieldsPresent=true;
                        jsonKeysCopy.remove(FIELD_ACCOUNT_UDF);
                    }

                }
                Iterator keysIter = jsonKeysCopy.iterator();
                while(keysIter.hasNext())
                {
                    entityJson.remove(keysIter.next().toString());
                }
                if(isUDFFieldsPresent)
                {
                    JSONObject udfFields=entityJson.getJSONObject(FIELD_ACCOUNT_UDF);
                    Set<String> udfKeys= udfFields.keySet();
                    Set<String> udfKeysCopy = new HashSet<String>(udfKeys);
                    // Only UDF keys named in confFields are kept inside the nested object.
                    udfKeysCopy.removeAll(confFields);
                    keysIter= udfKeysCopy.iterator();
                    while(keysIter.hasNext())
                    {
                        entityJson.getJSONObject(FIELD_ACCOUNT_UDF).remove(keysIter.next().toString());
                    }
                    udfKeysCopy = entityJson.getJSONObject(FIELD_ACCOUNT_UDF).keySet();
                    // If no UDF key is left, the whole container is dropped; this literal is the
                    // same key as FIELD_ACCOUNT_UDF.
                    if(udfKeysCopy.size()==0){
                        entityJson.remove("accountudf_fields");
                    }
                }
            }
        }
        // apiRequest is known to be non-null here because of the early return above.
        if (MDHSettings.getInstance().isMDHSetup() && ACCOUNT.equalsIgnoreCase(apiRequest.entity.getName())) {
            boolean hasAttachments = entityJson.has(FIELD_HAS_ATTACHMENTS) && !entityJson.isNull(FIELD_HAS_ATTACHMENTS) && entityJson.getBoolean(FIELD_HAS_ATTACHMENTS);
        	if (hasAttachments) {
        		DataObject attDob = DataAccessUtil.getInstance().get("AccountAttachments", new Criteria(Column.getColumn("AccountAttachments", "ACCOUNTID"), entityJson.getId(), QueryConstants.EQUAL));
        		// No AccountAttachments row for this account id means the true flag does not hold,
        		// so it is set to false.
        		if(attDob.isEmpty()){
        			entityJson.put(FIELD_HAS_ATTACHMENTS, false);
        		}
        	}
        }
    }
}
