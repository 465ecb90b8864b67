// Stand-in for the help desk platform's SetUpCommonForm: only the members this code calls.
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/** The admin forms' save button (addButton) and the id of the item edited (itemID; empty for a new one). */
public class SetUpCommonForm extends ActionForm {
    private String addButton;
    private String itemID;

    public String getAddButton() {
        return addButton;
    }

    public void setAddButton(String addButton) {
        this.addButton = addButton;
    }

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }
}
