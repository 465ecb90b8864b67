// Stand-in for the help desk platform's UserGroupBean: only the members this code calls.
package com.calvodex.servicedesk.utils;

/** A user group with the account it belongs to. */
public class UserGroupBean {
    private final String userGroupName;
    private final Object accountId;
    private final String accountName;

    public UserGroupBean(String userGroupName, Object accountId, String accountName) {
        this.userGroupName = userGroupName;
        this.accountId = accountId;
        this.accountName = accountName;
    }

    public String getUserGroupName() {
        return userGroupName;
    }

    public Object getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }
}
