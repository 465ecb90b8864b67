package com.adventnet.asset;

/**
 * TEMPLATEDEFINITION table- Stores the details of the template which can be predefined and reused for 
 * creating Assets(Cis).
 **/
public final class TEMPLATEDEFINITION 
{
	/**
	 * Holds only constants for the TemplateDefinition table, so the private constructor keeps it
	 * from being instantiated.
	 */
	private TEMPLATEDEFINITION(){}
	/**
	 * Table name
	 */
	public static final String TABLE = "TemplateDefinition";

	/**
	 * Field 'Template ID'- This holds the unique ID for the template.
	 */
	public static final String TEMPLATE_ID = "TEMPLATE_ID";
	/**
	 * The _IDX values run 1 to 15 without gaps, in the order the fields are declared here. A new
	 * column should take the next number, not reuse one.
	 */
	public static final int TEMPLATE_ID_IDX = 1;

	/**
	 * Field 'Entity ID'- This holds the identifier for the Module this template belongs to; like Assets, Contacts.
	 */
	public static final String ENTITY_ID = "ENTITY_ID";
	public static final int ENTITY_ID_IDX = 2;

	/**
	 * Field 'NAME'- Holds the name of the template. This value will be displayed to the end users. 
	 */
	public static final String NAME = "NAME";
	public static final int NAME_IDX = 3;

	/**
	 * Field 'DESCRIPTION'- Stores the description of the template. 
	 */
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final int DESCRIPTION_IDX = 4;

	/**
	 * Field 'IS_DEFAULT'- Pre-defined templates won't have this field set. Any newly created ones will have this set to true.
	 */
	public static final String IS_DEFAULT = "IS_DEFAULT";
	public static final int IS_DEFAULT_IDX = 5;

	/**
	 * Field 'IS_DELETED'- For deleting templates, this field is set as true. The template will be absent from UI.
	 */
	public static final String IS_DELETED = "IS_DELETED";
	public static final int IS_DELETED_IDX = 6;

	/**
	 * Field 'CREATEDBY'- This refers to the 'UserId' of the user from USERDETAILS table who created the template. This is logged.
	 */
	public static final String CREATEDBY = "CREATEDBY";
	public static final int CREATEDBY_IDX = 7;

	/**
	 * Field 'CREATEDTIME'- This refers the time at which the template is created. This is logged.
	 */
	public static final String CREATEDTIME = "CREATEDTIME";
	public static final int CREATEDTIME_IDX = 8;

	/**
	 * Field 'UPDATEDBY'- This refers to the 'UserId' of the user from USERDETAILS table who updated the template. This is logged.
	 */
	public static final String UPDATEDBY = "UPDATEDBY";
	public static final int UPDATEDBY_IDX = 9;

	/**
	 * Field 'UPDATEDTIME'- This refers the time at which the template is updated. This is logged.
	 */
	public static final String UPDATEDTIME = "UPDATEDTIME";
	public static final int UPDATEDTIME_IDX = 10;

	/**
	 * Field 'STYLE'- Color code for the individual templates displayed under each tile. 
	 */
	public static final String STYLE = "STYLE";
	public static final int STYLE_IDX = 11;
	
	/**
	 * Field 'DRAFT'- This field holds the string form of the JSONObject that has all the realtime configurations done for the template. This is used to retain changes done on the UI even if the user hasn't saved the changes. 
	 */
	public static final String DRAFT = "DRAFT";
	/**
	 * Unsaved UI edits go here, not into NAME, DESCRIPTION or STYLE, so a draft can be dropped
	 * without touching the saved template.
	 */
	public static final int DRAFT_IDX = 12;
	/**
	 * Field 'ICON_NAME'- Field for storing the name of the icon used for the templates
	 */
	public static final String ICON_NAME = "ICON_NAME";
	public static final int ICON_NAME_IDX = 13;
	/**
	 * Field 'HELPDESKID'- Field to check which helpdesk the template is associated with
	 */
	public static final String HELPDESKID = "HELPDESKID";

	/**
	 * Index 14 here, but HELPDESKID is 31 in AccountContract. The same column name sits at a
	 * different position in each table.
	 */
	public static final int HELPDESKID_IDX = 14;
	/**
	 * Field 'ALL_ACCOUNTS'- Field to check whether a template is applicable for all accounts
	 */
	public static final String ALL_ACCOUNTS = "ALL_ACCOUNTS";

	/**
	 * Last index in this table. A new column would take 16.
	 */
	public static final int ALL_ACCOUNTS_IDX = 15;
}
