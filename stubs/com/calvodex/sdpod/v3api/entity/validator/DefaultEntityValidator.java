// Stand-in for the help desk platform's V3 API DefaultEntityValidator: only the members this code calls.
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Map;

import org.json.JSONObject;

/**
 * Checks the input of an add or update (conf "validator"): validateAndPreProcess (nothing in the
 * base), checkAndFillRefEntityIDs (a reference given by name gets the id of the row of that
 * name; a referred id must exist, else 4001, unless isCheckedElsewhere), doIndividualUniqueCheck (a unique field's value
 * may stand in no other row, else 4008), doFieldValidation (the fields; nothing in the base).
 */
public class DefaultEntityValidator {
    protected final Entity entity;

    public DefaultEntityValidator(Entity entity) {
        this.entity = entity;
    }

    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
    }

    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        for (Field field : entity.getFields().values()) {
            Entity referred = field.getRefEntity();
            JSONObject ref = (referred == null || field.isCollection()) ? null : newBean.optJSONObject(field.getName());
            if (ref == null || referred.getTableName() == null) {
                continue;
            }
            Field name = referred.getField("name");
            if ((!ref.has("id") || ref.isNull("id")) && ref.has("name") && name != null && name.getTableName() != null) {
                Row row = DataAccess.get(name.getTableName(), new Criteria(Column.getColumn(name.getTableName(), name.getColumnName()), ref.get("name"), Criteria.EQUAL, false)).getRow(name.getTableName());
                if (row == null) {
                    throw new SDPAPIException(4001, "No " + referred.getName() + " named " + ref.get("name"));
                }
                ref.put("id", String.valueOf(row.get(name.getTableName().equals(referred.getTableName()) ? referred.getIdColumn() : referred.getOtherTables().get(name.getTableName()))));
            }
            if (ref.has("id") && !ref.isNull("id") && !isCheckedElsewhere(field)
                    && DataAccess.get(referred.getTableName(), new Criteria(Column.getColumn(referred.getTableName(), referred.getIdColumn()), Long.valueOf(ref.get("id").toString()), Criteria.EQUAL)).isEmpty()) {
                throw new SDPAPIException(4001, "No " + referred.getName() + " with id " + ref.get("id"));
            }
        }
    }

    /** Checks the fields of the bean (diff: the changed fields of an update, null on an add); nothing more in the base. */
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        return true;
    }

    /** Whether a reference is checked by the build itself: none in the base. */
    protected boolean isCheckedElsewhere(Field field) throws Exception {
        return false;
    }

    /** The unique check of each unique field the bean gives (on an update, those that changed). */
    public void checkUniqueFields(EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        for (Field field : entity.getFields().values()) {
            if (field.isUnique() && currentBean.has(field.getName()) && (oper == EntityOperation.ADD || diff.containsKey(field.getName()))) {
                doIndividualUniqueCheck(field, oper, diff, currentBean);
            }
        }
    }

    protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws DataAccessException, Exception {
        Criteria criteria = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), currentBean.get(field.getName()), Criteria.EQUAL);
        if (oper == EntityOperation.UPDATE && field.getTableName().equals(entity.getTableName())) {
            criteria = criteria.and(new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), currentBean.getId(), Criteria.NOT_EQUAL));
        }
        if (!DataAccess.get(field.getTableName(), criteria).isEmpty()) {
            throw new SDPAPIException(4008, field.getName());
        }
        return true;
    }
}
