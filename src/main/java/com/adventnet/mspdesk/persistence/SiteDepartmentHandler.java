/*
 * Gives a site being created a default department named General. From the first SiteDefinition row
 * it builds a CI of the Department CI type, plus its DepartmentCI and BaseElement rows. It also
 * adds a DepartmentDefinition row and a PortalDepartments row that links the CI to the department.
 * All of these rows are added to the same DataObject and carry the new site's SITEID where they
 * have one.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;

public class SiteDepartmentHandler implements CustomDataHandler
{
	public void handleDataObject(DataObject dObj) throws Exception 
	{
		Row siteRow = dObj.getRow("SiteDefinition");
                UniqueValueHolder siteId = (UniqueValueHolder)siteRow.get("SITEID");
		// The CI type id is looked up from the edited Department CI type name, so the new CI takes
		// whatever type that name resolves to.
		Long ciTypeId = CMDBUtil.getInstance().getCITypeId( (CMDBUtil.getInstance().getEditedCIType("Department")) );

		String deptName = "General";
		String deptDescription = "Default department for new requesters who send requests by EMail but have not been added to the requesters list";

		Row ciRow = new Row("CI");
		ciRow.set("CITYPEID", ciTypeId);
		ciRow.set("CINAME", deptName);
		ciRow.set("DESCRIPTION", deptDescription);
		ciRow.set("SITEID", siteId);
		dObj.addRow(ciRow);

		Row departmentCIRow= new Row("DepartmentCI");
		// The child rows take CIID from the CI row, so they carry whatever key that row holds when
		// dObj is saved. The portal row takes DEPTID from the department row in the same way.
		departmentCIRow.set("CIID", ciRow.get("CIID"));
		dObj.addRow(departmentCIRow);

		Row baseElementRow = new Row("BaseElement");
		baseElementRow.set("CIID", ciRow.get("CIID"));
		dObj.addRow(baseElementRow);

		Row deptRow = new Row("DepartmentDefinition");
		deptRow.set("DEPTNAME", deptName);
		deptRow.set("DEPTDESC", deptDescription);
		deptRow.set("SITEID", siteId);
		dObj.addRow(deptRow);

		Row portalRow = new Row("PortalDepartments");
		portalRow.set("CIID", ciRow.get("CIID"));
		portalRow.set("DEPTID", deptRow.get("DEPTID"));
		dObj.addRow(portalRow);
	}
}
