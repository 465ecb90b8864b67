// Stand-in for the help desk platform's ProjectForm: only the members this code calls.
package com.calvodex.servicedesk.project.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/** The form of a project's page: its id and title. */
public class ProjectForm extends ActionForm {
    private Long projectId;
    private String title;

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
