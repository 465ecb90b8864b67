// Stand-in for the help desk platform's V3 API EntityOperation: only the members this code calls.
package com.calvodex.sdpod.v3api;

/** The operations of the V3 API: GET (one entity or a list), ADD, UPDATE, DELETE. */
public enum EntityOperation {
    GET, ADD, UPDATE, DELETE
}
