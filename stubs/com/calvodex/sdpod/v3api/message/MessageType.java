// Stand-in for the help desk platform's V3 API MessageType: only the members this code calls.
package com.calvodex.sdpod.v3api.message;

/** The final status of a V3 call. */
public enum MessageType {
    SUCCESS, FAILED, INFO
}
