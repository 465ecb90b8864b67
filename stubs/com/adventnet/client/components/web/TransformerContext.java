// Stand-in for the client framework's TransformerContext: only the members this code calls.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The cell of a list view being rendered: its view, its column's configuration
 * (ACColumnConfiguration), its property name, the values of the row's columns, and the attributes
 * the renderer sets (VALUE, LINK...).
 */
public class TransformerContext {
    private final ViewContext viewContext;
    private final DataObject columnConfiguration;
    private final String propertyName;
    private final Map<String, Object> rowValues;
    private final HashMap renderedAttributes = new HashMap();

    public TransformerContext(ViewContext viewContext, DataObject columnConfiguration, String propertyName, Map<String, Object> rowValues) {
        this.viewContext = viewContext;
        this.columnConfiguration = columnConfiguration;
        this.propertyName = propertyName;
        this.rowValues = rowValues;
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public HashMap getRenderedAttributes() {
        return renderedAttributes;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public DataObject getColumnConfiguration() {
        return columnConfiguration;
    }

    /** The value of a column of the row. */
    public Object getAssociatedPropertyValue(String columnAlias) {
        return rowValues.get(columnAlias);
    }
}
