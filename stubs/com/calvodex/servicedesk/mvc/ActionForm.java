// Stand-in for the help desk platform's ActionForm base: the form beans of its Struts actions.
package com.calvodex.servicedesk.mvc;

/** A Struts form bean; Struts fills it from the request by its setters. */
public class ActionForm extends org.apache.struts.action.ActionForm {
}
