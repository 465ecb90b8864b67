// Stand-in for the help desk platform's CommonListForm: only the members this code calls.
package com.adventnet.servicedesk.helpdesk;

/** One option of a pick list: its id and name. */
public class CommonListForm {
    private final String id;
    private final String name;

    public CommonListForm(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
