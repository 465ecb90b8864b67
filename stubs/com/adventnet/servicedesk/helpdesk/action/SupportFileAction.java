// Stand-in for the help desk platform's Struts action of the support file: only the members this code calls.
package com.adventnet.servicedesk.helpdesk.action;

import org.apache.struts.action.Action;

/** The support-file page's action; its MSP subclass builds the file (DetailedMSPSupportFileAction). */
public class SupportFileAction extends Action {
}
