// Stand-in for the help desk platform's SolutionForm: only the members this code calls.
package com.adventnet.servicedesk.kbase.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/** The form of a solution's page: its id, title and content. */
public class SolutionForm extends ActionForm {
    private Long solutionID;
    private String title;
    private String description;

    public Long getSolutionID() {
        return solutionID;
    }

    public void setSolutionID(Long solutionID) {
        this.solutionID = solutionID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
