package com.calvodex.servicedesk.utils;

/** Technician auto-assignment of the MSP build. */
public class MSPTechAutoAssignUtil {
    /** The rule pop-up's criterion code (selVal) of the request's account. */
    public static int accountOption = 55;
}
