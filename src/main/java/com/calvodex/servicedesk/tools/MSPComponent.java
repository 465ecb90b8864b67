/*
 * Gives the MSP edition fixed name, version and description strings by overriding three methods
 * inherited from SDPComponent.
 */
package com.calvodex.servicedesk.tools;

/**
 * The ServiceDesk Plus - MSP ComponentDefinition class.
 */
public class MSPComponent extends SDPComponent {

    @Override
    public String name() {
        return "AdventNet CalvoDex ServiceDesk Plus - MSP";
    }

    @Override
    public String version() {
        // The version is a constant string, so it changes only when this code is edited.
        return "15130";
    }

    @Override
    public String description() {
        return "ServiceDesk Plus MSP";
    }
}
