package com.adventnet.servicedesk.utils;

/** The kinds of billing work on a request. */
public class MSPBillingUtilStub {

	/** What is done to a request whose contract units are counted. */
	public enum ActionOnWorkOrder {
		ADD, UPDATE, DELETE
	}
}
