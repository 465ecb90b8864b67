// Stand-in for the help desk platform's V3 API EventType: only the members this code calls.
package com.calvodex.sdpod.v3api.listener;

/** The kinds of entity events. */
public enum EventType {
    ADD, UPDATE, DELETE
}
