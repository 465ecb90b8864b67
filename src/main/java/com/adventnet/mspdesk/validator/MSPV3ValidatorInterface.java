package com.adventnet.mspdesk.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

import org.json.JSONObject;

/**
 * A configurable validation rule of the MSP's V3 validation framework: true when the bean passes
 * the rule (validationJSON).
 */
public interface MSPV3ValidatorInterface {

	boolean validate(JSONObject validationJSON, Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception;
}
