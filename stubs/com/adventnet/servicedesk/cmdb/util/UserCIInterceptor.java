// Stand-in for the help desk platform's CI of a user: the platform gives each user it adds a CI.
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.interceptor.CreatePersistenceRequest;
import com.adventnet.persistence.interceptor.PersistenceInterceptor;
import com.adventnet.persistence.interceptor.PersistenceRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * A link of the persistence chain (conf/persistence.conf): a user added without a CI (an SDUser
 * row of an add with no CIID, as the requester add of UserAdminUtil and the V3 user add write it)
 * gets a CI of the CI type User, named as the user (AaaUser.FIRST_NAME of the same add).
 */
public class UserCIInterceptor implements PersistenceInterceptor {
    private PersistenceInterceptor next;

    public Object process(PersistenceRequest request) throws DataAccessException {
        if (request.getOperationType() == PersistenceRequest.CREATE) {
            DataObject dataObject = ((CreatePersistenceRequest) request).getDataObject();
            try {
                List<Row> users = new ArrayList<>();
                for (Iterator rows = dataObject.getRows("SDUser"); rows.hasNext(); ) {
                    Row user = (Row) rows.next();
                    if (user.get("CIID") == null) {
                        users.add(user);
                    }
                }
                CMDBUtil cmdb = CMDBUtil.getInstance();
                for (Row user : users) {
                    Row ci = new Row("CI");
                    ci.set("CITYPEID", cmdb.getCITypeId(cmdb.getEditedCIType("User")));
                    for (Iterator names = dataObject.getRows("AaaUser"); names.hasNext(); ) {
                        Row name = (Row) names.next();
                        if (Objects.equals(name.get("USER_ID"), user.get("USERID"))) {
                            ci.set("CINAME", name.get("FIRST_NAME"));
                        }
                    }
                    dataObject.addRow(ci);
                    user.set("CIID", ci.get("CIID"));
                    dataObject.updateRow(user);
                }
            } catch (DataAccessException e) {
                throw e;
            } catch (Exception e) {
                throw new DataAccessException("Cannot give the users added a CI: " + e.getMessage(), e);
            }
        }
        return next.process(request);
    }

    public void setNextInterceptor(PersistenceInterceptor next) {
        this.next = next;
    }

    public String getInterceptorName() {
        return "UserCIInterceptor";
    }

    public void setBeanConfiguration(DataObject beanDO) {
    }

    public void cleanup() {
    }
}
