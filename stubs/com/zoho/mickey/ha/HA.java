// Stand-in for the HA framework's HA module interface: only the members this code calls.
package com.zoho.mickey.ha;

/** The HA module the module-startstop-processors conf names: its type is "HA" or "DataBaseHA". */
public interface HA {
    String getType();
}
