/*
 * Lists the two remote assistance types, WORKORDER and WORKSTATION.
 */
package com.adventnet.mspdesk.util;

public enum RemoteAssistanceType {
		WORKORDER,
		WORKSTATION
	}
