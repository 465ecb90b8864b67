// Stand-in for the HA framework's database HA module: only what the module conf needs.
package com.zoho.mickey.ha.db;

import com.zoho.mickey.ha.HAImpl;

/** The HA module of a pair that replicates its PostgreSQL database: type "DataBaseHA". */
public class DataBaseHA extends HAImpl {
    public String getType() {
        return "DataBaseHA";
    }
}
