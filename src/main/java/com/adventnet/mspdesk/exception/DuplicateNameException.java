package com.adventnet.mspdesk.exception;

/** A data handler refuses an add whose name is taken; DataHandleInterceptor stops the write. */
public class DuplicateNameException extends Exception {
	public DuplicateNameException(String message) {
		super(message);
	}
}
