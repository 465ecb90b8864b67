/*
 * Checks that each record id selected in a bean field points to a row whose target column holds
 * one of the allowed values. The ids come from the bean, and the allowed values come from the
 * validation config after placeholders are resolved against the bean. A select query is built over
 * the configured base table, with joins down through any chain of child tables. It filters on base
 * column IN the ids and target column NOT IN the allowed values. Validation passes when there are
 * no ids, no allowed values, or the query finds no rows; subclasses can narrow the query through
 * getCustomCriteria.
 */
package com.adventnet.mspdesk.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.validator.util.MSPV3ValidationFWUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPV3DataBaseModelValidator implements MSPV3ValidatorInterface {
    private static Logger logger = Logger.getLogger(MSPV3DataBaseModelValidator.class.getName());

    /**
     * Accepts either a JSONArray of objects or a single JSONObject, and collects each object's
     * "id" as a long. Java null and JSONObject.NULL both give an empty list, and an element
     * without a numeric "id" makes getLong throw.
     */
    protected ArrayList<Long> getBaseColumnValues(Object baseColumnInputJSON) throws Exception {
        ArrayList<Long> baseColumnValues = new ArrayList<Long>();
        if(baseColumnInputJSON != null && !JSONObject.NULL.equals(baseColumnInputJSON)){
            // The array branch is taken when the value's class accepts a JSONArray instance; any
            // other value is cast to JSONObject.
            if (baseColumnInputJSON.getClass().isInstance(new JSONArray())) {
                int arrayLen = ((JSONArray) baseColumnInputJSON).length();
                for (int itr = 0; itr < arrayLen; itr++) {
                    baseColumnValues.add(((JSONArray) baseColumnInputJSON).getJSONObject(itr).getLong("id"));
                }

            } else {
                baseColumnValues.add(((JSONObject) baseColumnInputJSON).getLong("id"));
            }
        }
        return  baseColumnValues;
    }

    @Override
    public final boolean validate(JSONObject validationJSON, Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        boolean returnValue = false;

        String baseField = validationJSON.optString("field");

        // The bean field to read is named by "field" in the validation config.
        ArrayList<Long> baseColumnValues = getBaseColumnValues(currentBean.opt(baseField));
        logger.log(Level.FINE,"baseColumnValues = "+baseColumnValues.toString());


        // With no selected ids there is nothing to check, so the bean passes.
        if (baseColumnValues.isEmpty()) {
            return true;
        }

        JSONArray targetColumnJsonArrValues = MSPV3ValidationFWUtil.getInstance().getTargetColumnValues(validationJSON);
        logger.log(Level.FINE,"targetColumnJsonArrValues = "+targetColumnJsonArrValues);


        // Each configured target value is cast to String and resolved against the current bean;
        // values that resolve to null are dropped.
        Iterator iterator = targetColumnJsonArrValues.iterator();
        ArrayList<Long> targetColumnValues = new ArrayList<Long>();
        while (iterator.hasNext()) {
            String targetColumnValueStr = (String) iterator.next();
            Long targetColumnValue = MSPV3ValidationFWUtil.getInstance().getTargetValueWithPlaceholder(targetColumnValueStr, currentBean);

            if (targetColumnValue != null) {
                targetColumnValues.add(targetColumnValue);
            }
        }

        logger.log(Level.FINE,"targetColumnValues = "+targetColumnValues.toString());

        // If no allowed value resolves, no NOT IN filter can be built, so the bean passes.
        if (targetColumnValues.isEmpty()) {
            return true;
        }


        JSONObject validatorJSON = validationJSON.getJSONObject("validator");
        JSONObject baseTableJSON = validatorJSON.optJSONObject("base_table");

        String baseTable = baseTableJSON.getString("name");
        // Every table's alias defaults to its name when "alias" is absent.
        String baseTableAlias = baseTableJSON.optString("alias", baseTable);

        // framing select query
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(baseTable, baseTableAlias));
        sql.addSelectColumn(Column.getColumn(baseTableAlias, "*"));

        String baseColumnName = baseTableJSON.getString("field_column");
        Column baseColumn = Column.getColumn(baseTableAlias, baseColumnName);

        // framing criteria for main table (IN)
        Criteria cri1 = new Criteria(baseColumn, baseColumnValues.toArray(), Criteria.IN);

        // adding join for next level tables if present
        JSONObject childTableJSON = baseTableJSON;
        // Each level joins the previous table to its "child" on the "base" and "child" join
        // columns. For base A with child B and grandchild C, the joins are A-B and B-C. After the
        // loop childTableJSON is the deepest table.
        while (childTableJSON.optJSONObject("child") != null) {
            // get existing parent alias and table name here
            String tempBaseTableName = childTableJSON.getString("name");
            String tempBaseTableAlias = childTableJSON.optString("alias", tempBaseTableName);

            // attributes for next level join
            childTableJSON = childTableJSON.getJSONObject("child");
            String childTableName = childTableJSON.getString("name");
            String childTableAlias = childTableJSON.optString("alias", childTableName);


            JSONObject joinColumns = childTableJSON.getJSONObject("join_columns");
            // "join_type" is required; any value other than LEFT_JOIN, compared without regard to
            // case, gives an inner join.
            String joinTypeStr = childTableJSON.getString("join_type");
            // 1 = left join, 2 = inner join
            int joinType = "LEFT_JOIN".equalsIgnoreCase(joinTypeStr) ? 1 : 2;

            sql.addJoin(new Join(tempBaseTableName, childTableName, new String[]{joinColumns.getString("base")}, new String[]{joinColumns.getString("child")}, tempBaseTableAlias, childTableAlias, joinType));
            sql.addSelectColumn(Column.getColumn(childTableAlias, "*"));


        }

        // When base_table has no child, the target column is read from base_table itself through
        // its "criteria_column".
        String targetTableAlias = childTableJSON.optString("alias", childTableJSON.getString("name"));
        String targetColumnName = childTableJSON.getString("criteria_column");
        Column targetColumn = Column.getColumn(targetTableAlias, targetColumnName);

        // NOT IN criteria on the target column
        Criteria cri2 = new Criteria(targetColumn, targetColumnValues.toArray(), Criteria.NOT_IN);

        // Extra criteria from subclasses are ANDed with the NOT IN filter.
        Criteria custCrit = getCustomCriteria(baseColumn, currentBean, targetColumnValues);
        if(custCrit!=null){
            cri2 = custCrit.and(cri2);
        }

        // A returned row is a selected record whose target value is outside the allowed set. For
        // example, with ids [5,7] and allowed [1], a row for id 7 with target 3 is found, and
        // validation fails.
        sql.setCriteria(cri1.and(cri2));

        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINE, "dataObject = \n" + dataObject);


        if (dataObject.isEmpty()) {
            return true;
        }


        // Reached only when rows were found, so this is false.
        return returnValue;
    }

    /**
     * Default hook that adds nothing; overrides may return criteria built from the base column,
     * the bean or the allowed values.
     */
    protected Criteria getCustomCriteria(Column baseColumn, EntityBeanObject currentBean, ArrayList<Long> targetColumnValues) throws Exception {
        return null;
    }
}
