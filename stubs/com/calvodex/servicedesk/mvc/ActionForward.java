// Stand-in for the help desk platform's MVC ActionForward: only the members this code calls.
package com.calvodex.servicedesk.mvc;

/** Where an action of the platform's MVC goes next: a Struts forward (path, redirect). */
public class ActionForward extends org.apache.struts.action.ActionForward {

    public ActionForward(String path, boolean redirect) {
        super(path, redirect);
    }
}
