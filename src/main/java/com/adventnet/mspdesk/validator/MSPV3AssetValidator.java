/*
 * Builds the custom criterion used to check a bean's asset column, starting from the bean's
 * requester. Assets already linked to the requester or to the requester's department are excluded.
 * The result is then merged with a share-asset criterion built from the first target value.
 */
package com.adventnet.mspdesk.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.validator.util.MSPV3ValidationFWUtil;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

public class MSPV3AssetValidator extends MSPV3DataBaseModelValidator {

	private static Logger logger = Logger.getLogger(MSPV3AssetValidator.class.getName());

	@Override
	protected Criteria getCustomCriteria(Column baseColumn, EntityBeanObject currentBean,	ArrayList<Long> targetColumnValues) throws Exception {
		// The requester field must hold a numeric user id; if it is absent or not numeric,
		// parseLong throws and no criterion is built.
		Long userID = Long.parseLong(MSPV3ValidationFWUtil.getInstance().getFieldValueIfExists(currentBean, "requester"));
		Long deptID  = ServiceDeskUtil.getInstance().getUserDeptID(userID);
		Hashtable userAssetsMap = MSPAssetUtil.getInstance().getAssetsByUser(userID);
		Hashtable deptAssetsMap = MSPAssetUtil.getInstance().getAssetsByDept(deptID);
		// Both NOT_IN criteria use the keys of the asset maps, so a base column value matches only
		// if it is neither a user asset key nor a department asset key.
		Criteria criteria = new Criteria(baseColumn, userAssetsMap.keySet().toArray() , Criteria.NOT_IN);
		criteria = criteria.and(new Criteria(baseColumn, deptAssetsMap.keySet().toArray() , Criteria.NOT_IN));
		criteria = APIFrameworkUtil.mergeCriteria(criteria , getShareAssetCriteria(targetColumnValues) );
		return criteria;
	}

	/**
	 * With no target values, null is passed on to mergeCriteria; otherwise only the first target
	 * value feeds the share-asset criterion.
	 */
	private Criteria getShareAssetCriteria(ArrayList<Long> targetColumnValues) throws Exception{
		if(targetColumnValues.isEmpty()){
			return null;
		}
		return MSPDeskUtil.getInstance().getShareAssetCriteria(targetColumnValues.get(0), "Resources" , 9);
	}
}
