// Stand-in for the help desk platform's form of a service template: only the members this code calls.
package com.calvodex.servicedesk.template.request_templates;

/** The form of a service-template call. */
public class ServiceTemplateForm extends RequestTemplateForm {

    public ServiceTemplateForm(Long userId) {
        super(userId);
    }
}
