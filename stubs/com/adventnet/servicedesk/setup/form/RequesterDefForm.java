// Stand-in for the help desk platform's RequesterDefForm: only the members this code calls.
package com.adventnet.servicedesk.setup.form;

/** A requester as the requester form and the CSV import give it: names, login, contact, department (id, or "None"), site. */
public class RequesterDefForm {
    private String fullName;
    private String email;
    private String userPwd;
    private String userName;
    private String userID;
    private String deptName;
    private String employeeID;
    private String userDomain;
    private String phone;
    private String mobile;
    private String jobTitle;
    private String ciTypeId;
    private String site;
    private Boolean moveAssetsAlso;
    private boolean importFromCSV;
    private boolean isLog;
    private final java.util.Map<String, String> additionalFields = new java.util.LinkedHashMap<>();

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(String employeeID) {
        this.employeeID = employeeID;
    }

    public String getUserDomain() {
        return userDomain;
    }

    public void setUserDomain(String userDomain) {
        this.userDomain = userDomain;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getCiTypeId() {
        return ciTypeId;
    }

    public void setCiTypeId(String ciTypeId) {
        this.ciTypeId = ciTypeId;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public Boolean getMoveAssetsAlso() {
        return moveAssetsAlso;
    }

    public void setMoveAssetsAlso(Boolean moveAssetsAlso) {
        this.moveAssetsAlso = moveAssetsAlso;
    }

    public boolean isImportFromCSV() {
        return importFromCSV;
    }

    public void setImportFromCSV(boolean importFromCSV) {
        this.importFromCSV = importFromCSV;
    }

    public boolean isLog() {
        return isLog;
    }

    public void setIsLog(boolean isLog) {
        this.isLog = isLog;
    }

    /** A user-defined field's value (the field by its api or display name). */
    public void setAdditionalField(String field, String value) {
        additionalFields.put(field, value);
    }

    public java.util.Map<String, String> getAdditionalFields() {
        return additionalFields;
    }
}
