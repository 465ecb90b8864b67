package com.adventnet.servicedesk.kbase.form;

/**
 * The solution form of the MSP build: the solution's details with the names of the accounts it is
 * shared with.
 */
public class MSPSolutionForm extends SolutionForm {
    private String accounts;

    public String getAccounts() {
        return accounts;
    }

    public void setAccounts(String accounts) {
        this.accounts = accounts;
    }
}
