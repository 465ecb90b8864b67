/*
 * Holds the string keys, entity names, operation names and role names that the account API code
 * shares, such as the JSON field names that AccountTransformer filters on and the roles it checks.
 * Interface fields are implicitly public, static and final, so entries without the public modifier
 * are public too. Some values repeat, so matching a value is not enough to tell constants apart:
 * ID and FIELD_INDUSTRY_ID are both "id", and ADVISORY and FIELD_ADVISORY are both "advisory".
 */
package com.calvodex.sdpod.v3api.utils.account;

public interface AccountConstants {
    /**
     * AccountTransformer uses this value both as the wrapper key in request input and, ignoring
     * case, as the entity name.
     */
    public String ACCOUNT = "account";
    public String ADVISORY = "advisory";
    String ENTITY_ADVISORY = "account_advisory";
    public String ENTITY_ACCOUNT_PLURAL = "accounts";
    public String ENTITY_SUBACCOUNT = "subaccount";
    public String ENTITY_INDUSTRY = "industry";

    public String ID = "id";
    public String NAME = "name";

    public String FIELD_CITY = "city";
    public String FIELD_COUNTRY = "country";
    public String FIELD_DOOR = "doornumber";
    public String FIELD_EMAIL = "emailid";
    public String FIELD_FAX = "fax";
    public String FIELD_PHONE = "landline";
    public String FIELD_POSTAL_CODE = "postalcode";
    public String FIELD_STATE = "state";
    public String FIELD_STREET = "street";
    public String FIELD_WEB_URL = "weburl";
    public String FIELD_ACCOUNT_MANAGER = "account_manager";
    /**
     * AccountTransformer sets this flag to false when MDH is set up and no attachment rows exist
     * for the account.
     */
    public String FIELD_HAS_ATTACHMENTS = "has_attachments";
    public String FIELD_ATTACHMENTS = "attachments";
    public String FIELD_INDUSTRY_ID = "id";
    public String FIELD_INDUSTRY_NAME = "name";
    public String FIELD_ADVISORY_MESSAGE = "advisory_message";
    public String FIELD_ADVISORY_ENABLED = "advisory_enabled";
    public String FIELD_ADVISORY_SHOW_TO_REQUESTER = "show_to_requester";

    /**
     * Names the nested UDF object, whose inner keys are filtered against the configured fields.
     */
    public String FIELD_ACCOUNT_UDF = "accountudf_fields";
    /**
     * A true value in request input or list info asks for only the configured account fields.
     */
    public String FIELD_CONF_FIELDS = "conf_fields";

    public String COPY_TO_PORTAL="copy_to_portal";

    public String FIELD_INACTIVE = "inactive";

    public String FIELD_ACCOUNT_CI_FIELDS = "ci_accountci_fields";
    
    public String FIELD_HEAD_LOGO = "head_logo";
    public String FIELD_LOGIN_LOGO = "log_logo";

    public String FIELD_CREATED_TIME = "created_time";
    public String FIELD_LAST_UPDATED_TIME = "lastupdatedtime";
    /**
     * Kept alongside the configured fields when a response is limited to them.
     */
    public String FIELD_CIID = "ciid";
    public String FIELD_SITE = "site";
    public String FIELD_LOGIN_URL = "loginurl";
    public String FIELD_LOGIN_WEB_URL = "loginweburl";
    public String FIELD_SENDER_NAME = "sendername";
    public String FIELD_SUPPORT_MAIL_ADDRESS = "supportmailaddress";
    public String FIELD_DEFAULT_SITE = "default_site";
    public String FIELD_POINT_OF_CONTACT = "pointofcontact";
    public String FIELD_DC_MSP = "dcmsp";
    public String FIELD_ADVISORY = "advisory";
    public String FIELD_DOMAIN_NAME = "domain_name";
    public String FIELD_LANDMARK = "landmark";

    public String OPERATION_GET_CONFFIELDS = "get_conffields";
    public String OPERATION_INFO = "info";

    /**
     * Holding ViewAccounts lifts the field limits; holding only ViewAccountInfo limits a response
     * to the configured fields.
     */
    public String ROLE_VIEW_ACCOUNTS = "ViewAccounts";
    public String ROLE_CREATE_ACCOUNTS = "CreateAccounts";
    public String ROLE_MODIFY_ACCOUNTS = "ModifyAccounts";
    public String ROLE_DELETE_ACCOUNTS = "DeleteAccounts";
    public String ROLE_VIEW_ACCOUNT_INFO = "ViewAccountInfo";
}
