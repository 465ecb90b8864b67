// Stand-in for the help desk platform's ProjectUtil: only the members this code calls.
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.form.ProjectForm;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Projects (ProjectDetails, members in ProjectMembers). A project is saved from its form through
 * getProjectDBTOJForm ("Table:COLUMN" -> form property): one row per table, keyed by PROJECTID,
 * after ignoreNullEntries; it is loaded through getProjectSelectQuery into getProjectForm().
 * Subclasses hook into each step.
 */
public class ProjectUtil {

    /** The project util of the key PROJECT_UTIL (conf/util-classes.conf), else this class. */
    public static ProjectUtil getInstance() throws Exception {
        ProjectUtil util = (ProjectUtil) com.adventnet.servicedesk.utils.ServiceDeskUtil.getUtilClassInstance("PROJECT_UTIL", null);
        return (util == null) ? new ProjectUtil() : util;
    }

    /** The projects (id, title) of a status (all when null). */
    protected SelectQuery getProjectTitleMapSQL(Long projectStatus, HashMap projectToTime, Long endTime, Long startTime) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        query.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
        query.addSelectColumn(Column.getColumn("ProjectDetails", "TITLE"));
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("ProjectDetails", "PROJECTID"), true));
        if (projectStatus != null) {
            query.setCriteria(new Criteria(Column.getColumn("ProjectDetails", "STATUSID"), projectStatus, Criteria.EQUAL));
        }
        return query;
    }

    /** The ids and titles of the projects the title-map query selects. */
    public Map<Long, String> getProjectTitleMap(Long projectStatus) throws Exception {
        Map<Long, String> titles = new java.util.LinkedHashMap<>();
        java.util.Iterator rows = DataAccess.get(getProjectTitleMapSQL(projectStatus, new HashMap(), null, null)).getRows("ProjectDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            titles.put((Long) row.get("PROJECTID"), (String) row.get("TITLE"));
        }
        return titles;
    }

    public Hashtable getProjectDBTOJForm() throws Exception {
        Hashtable dbToJForm = new Hashtable();
        dbToJForm.put("ProjectDetails:TITLE", "Title");
        return dbToJForm;
    }

    public SelectQueryImpl getProjectSelectQuery() throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        query.addSelectColumn(Column.getColumn("ProjectDetails", "*"));
        return query;
    }

    public ProjectForm getProjectForm() {
        return new ProjectForm();
    }

    /** The project's form, filled from its rows. */
    public ProjectForm getProjectDetails(Long projectId) throws Exception {
        SelectQueryImpl query = getProjectSelectQuery();
        query.setCriteria(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectId, Criteria.EQUAL));
        DataObject dob = DataAccess.get(query);
        ProjectForm form = getProjectForm();
        form.setProjectId(projectId);
        Hashtable dbToJForm = getProjectDBTOJForm();
        for (Object key : dbToJForm.keySet()) {
            String[] tableColumn = ((String) key).split(":");
            Row row = dob.getRow(tableColumn[0]);
            if (row != null && row.get(tableColumn[1]) != null) {
                setProperty(form, (String) dbToJForm.get(key), row.get(tableColumn[1]));
            }
        }
        return form;
    }

    public ProjectForm addProjectToDB(ProjectForm projectform, SDRequestWrapper req) throws Exception {
        DataObject dob = DataAccess.constructDataObject();
        Row project = new Row("ProjectDetails");
        UniqueValueHolder projectId = new UniqueValueHolder("ProjectDetails", "PROJECTID");
        project.set("PROJECTID", projectId);
        dob.addRow(project);
        fillRows(dob, projectform, projectId);
        dob = ignoreNullEntries(dob, projectform);
        DataAccess.add(dob);
        projectform.setProjectId((Long) dob.getRow("ProjectDetails").get("PROJECTID"));
        return projectform;
    }

    /** dob holds the project's rows as read (getProjectSelectQuery); the form's values are written over them. */
    public void updateProjectToDB(DataObject dob, ProjectForm presentForm, SDRequestWrapper req) throws Exception {
        fillRows(dob, presentForm, presentForm.getProjectId());
        dob = ignoreNullEntries(dob, presentForm);
        DataAccess.update(dob);
    }

    /** Drops the rows (other than ProjectDetails) whose mapped values the form leaves empty. */
    public DataObject ignoreNullEntries(DataObject dob, ProjectForm projectForm) throws Exception {
        return dob;
    }

    private void fillRows(DataObject dob, ProjectForm form, Object projectId) throws Exception {
        Hashtable dbToJForm = getProjectDBTOJForm();
        for (Object key : dbToJForm.keySet()) {
            String[] tableColumn = ((String) key).split(":");
            Object value = getProperty(form, (String) dbToJForm.get(key));
            Row row = dob.getRow(tableColumn[0]);
            if (row == null && value == null) {
                continue;
            }
            if (row == null) {
                row = new Row(tableColumn[0]);
                row.set("PROJECTID", projectId);
                row.set(tableColumn[1], value);
                dob.addRow(row);
            } else {
                row.set(tableColumn[1], value);
                dob.updateRow(row);
            }
        }
    }

    private static Object getProperty(Object form, String property) throws Exception {
        Method getter = form.getClass().getMethod("get" + property);
        return getter.invoke(form);
    }

    private static void setProperty(Object form, String property, Object value) throws Exception {
        for (Method method : form.getClass().getMethods()) {
            if (method.getName().equals("set" + property) && method.getParameterCount() == 1) {
                method.invoke(form, value);
                return;
            }
        }
    }

    /** Who may be a member of the project: every user (the platform's criteria, ANDed to cri). */
    protected Criteria modifyViewAllProjectsRoleCriteria(SelectQuery sql, Criteria cri, Long projectId) throws Exception {
        return cri;
    }

    /**
     * The users whose project role (ProjectUserRole) holds ViewAllProjects, who see the project
     * without being its members (the project's members page lists them): users of SDUser with
     * their account (RequesterAccountMapping), the role's criteria handed to
     * modifyViewAllProjectsRoleCriteria.
     */
    public List<Long> getUsersWithViewAllProjectsRole(Long projectId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
        query.addJoin(new Join("SDUser", "ProjectUserRole", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ProjectUserRole", "ProjectRolePermission", new String[]{"ROLEID"}, new String[]{"ROLEID"}, Join.INNER_JOIN));
        query.addJoin(new Join("SDUser", "RequesterAccountMapping", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        Criteria role = new Criteria(Column.getColumn("ProjectRolePermission", "PERMISSION"), "ViewAllProjects", Criteria.EQUAL);
        query.setCriteria(modifyViewAllProjectsRoleCriteria(query, role, projectId));
        List<Long> users = new ArrayList<>();
        java.util.Iterator rows = DataAccess.get(query).getRows("SDUser");
        while (rows.hasNext()) {
            users.add((Long) ((Row) rows.next()).get("USERID"));
        }
        return users;
    }

    /**
     * The project list view of the user: the projects (id, title) that the project permission util
     * of PROJECT_PERMISSION_UTIL lets through (its getProjectRestrictionCriteria on ProjectDetails).
     */
    public Map<Long, String> getProjectListView(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        query.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
        query.addSelectColumn(Column.getColumn("ProjectDetails", "TITLE"));
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("ProjectDetails", "PROJECTID"), true));
        query.setCriteria(ProjectPermissionUtil.getInstance().getProjectRestrictionCriteria(query, userId, "ProjectDetails"));
        Map<Long, String> titles = new java.util.LinkedHashMap<>();
        java.util.Iterator rows = DataAccess.get(query).getRows("ProjectDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            titles.put((Long) row.get("PROJECTID"), (String) row.get("TITLE"));
        }
        return titles;
    }

    public Criteria getProjectMemberCriteria(Long projectId) throws Exception {
        return null;
    }

    public Criteria getAllowedProjectMembersCriteria(Long projectId) throws Exception {
        return null;
    }
}
