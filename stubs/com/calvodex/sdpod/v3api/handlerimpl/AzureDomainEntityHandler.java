// Stand-in for the help desk platform's V3 handler of Entra ID (Azure) domains: only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.zoho.framework.utils.crypto.CryptoUtil;

import org.json.JSONObject;

/** Entra ID domains (AzureDomain): the framework's work; a client secret given is stored encrypted, as ApiInterfaceUtil reads it. */
public class AzureDomainEntityHandler extends DefaultEntityHandler {

    public AzureDomainEntityHandler(Entity entity) {
        super(entity);
    }

    protected void beforeDBAddOperations(DataObject dataObject, APIRequest request) throws Exception {
        encryptSecret(dataObject, request);
    }

    protected void beforeDBUpdateOperations(DataObject dataObject, APIRequest request) throws Exception {
        encryptSecret(dataObject, request);
    }

    private static void encryptSecret(DataObject dataObject, APIRequest request) throws Exception {
        JSONObject input = request.inputData.getInputJSON().optJSONObject("azure_domain");
        Row row = dataObject.getRow("AzureDomain");
        if (input != null && input.has("client_secret") && row != null && row.get("CLIENT_SECRET") != null) {
            row.set("CLIENT_SECRET", CryptoUtil.encrypt(row.getString("CLIENT_SECRET")));
            dataObject.updateRow(row);
        }
    }
}
