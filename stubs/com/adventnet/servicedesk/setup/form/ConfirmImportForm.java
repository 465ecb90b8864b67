// Stand-in for the help desk platform's ConfirmImportForm: only the members this code calls.
package com.adventnet.servicedesk.setup.form;

/** The columns of a CSV import mapped to requester fields: each a column index as text, "-1" when the field is not mapped. */
public class ConfirmImportForm {
    private String siteId;
    private String account;
    private String office;
    private String firstName;
    private String lastName;
    private String empId;
    private String emailId;
    private String phone;
    private String mobile;
    private String department;
    private String jobTitle;
    private String userName;
    private String password;
    private String userDomain;
    private String dateFormat;
    private Boolean moveAssetsAlso;

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getOffice() {
        return office;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmpId() {
        return empId;
    }

    public void setEmpId(String empId) {
        this.empId = empId;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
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

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserDomain() {
        return userDomain;
    }

    public void setUserDomain(String userDomain) {
        this.userDomain = userDomain;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public Boolean getMoveAssetsAlso() {
        return moveAssetsAlso;
    }

    public void setMoveAssetsAlso(Boolean moveAssetsAlso) {
        this.moveAssetsAlso = moveAssetsAlso;
    }
}
