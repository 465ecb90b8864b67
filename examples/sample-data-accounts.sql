-- More sample data, for the accounts, requests, templates and notifications of 013_com and 015_com, after sample-data.sql
-- (psql -h localhost -U postgres -d mspdesk -f examples/sample-data-accounts.sql): the accounts' address, contact and CI,
-- a technician of Acme (login tess), categories, contracts, templates, notification and job-sheet templates, assets,
-- reports. Accounts' organisation rows share their ids.
INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (1, 'MSP Org'), (2, 'Acme'), (3, 'Globex') ON CONFLICT DO NOTHING;
UPDATE AccountDefinition SET DEFAULTSITEID = 11 WHERE ORG_ID = 1;
UPDATE AccountDefinition SET DEFAULTSITEID = 21, LASTWORKORDERID = 0 WHERE ORG_ID = 2;
UPDATE AccountDefinition SET DEFAULTSITEID = 31 WHERE ORG_ID = 3;
INSERT INTO AaaPostalAddress (POSTALADDR_ID, DOOR_NO, STREET, CITY, COUNTRY) VALUES (1, '7', 'Main Street', 'Springfield', 'Germany'), (2, '1', 'Harbour Road', 'Capital City', 'India') ON CONFLICT DO NOTHING;
INSERT INTO SDOrgPostalAddr (ORG_ID, POSTALADDR_ID) VALUES (2, 1), (1, 2) ON CONFLICT DO NOTHING;
INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID, LANDLINE, FAX, WEB_URL) VALUES (2, 'admin@msp.example', NULL, NULL, NULL),
  (6, 'desk@acme.example', '555-0100', '555-0199', 'https://acme.example'), (4, 'tess@msp.example', NULL, NULL, NULL) ON CONFLICT DO NOTHING;
INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (2, 2), (5, 4) ON CONFLICT DO NOTHING;
INSERT INTO SDOrgContactInfo (ORG_ID, CONTACTINFO_ID) VALUES (2, 6) ON CONFLICT DO NOTHING;
INSERT INTO Country (COUNTRYID, NAME) VALUES (1, 'Germany'), (2, 'India') ON CONFLICT DO NOTHING;
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (5, 'Tess') ON CONFLICT DO NOTHING;
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (5, 5, 'tess', '-') ON CONFLICT DO NOTHING;
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (5, 5) ON CONFLICT DO NOTHING;
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (8, 'ViewAccounts'), (9, 'ViewAccountInfo'), (10, 'ViewContract'), (11, 'ViewTechnician') ON CONFLICT DO NOTHING;
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (2, 8), (2, 10), (5, 6), (5, 9) ON CONFLICT DO NOTHING;
INSERT INTO CI (CIID, CITYPEID, CINAME) VALUES (15, 3, 'Tess') ON CONFLICT DO NOTHING;
INSERT INTO SDUser (USERID, TYPEID, STATUS, CIID) VALUES (5, 2, 'ACTIVE', 15) ON CONFLICT DO NOTHING;
INSERT INTO PortalUsers (ID, USERID, HELPDESKID, STATUS) VALUES (5, 5, 1, 'ACTIVE') ON CONFLICT DO NOTHING;
INSERT INTO PortalTechnicians (ID, USERID) VALUES (5, 5) ON CONFLICT DO NOTHING;
INSERT INTO TechnicianAccountMapping (TECHNICIANID, ACCOUNTID) VALUES (5, 2) ON CONFLICT DO NOTHING;
UPDATE PortalAccounts SET CIID = 100 WHERE ACCOUNTID = 2;
INSERT INTO Attributes (ATTRIBUTEID, CITYPEID, ATTRIBUTE, COLUMNNAME, DATATYPEID, TYPEOFFIELD) VALUES (301, 2, 'Contract Tier', 'UDF_CHAR1', 1, 'single-line') ON CONFLICT DO NOTHING;
INSERT INTO CIAttributeValues (CIID, ATTRIBUTEID, VALUE) VALUES (100, 301, 'Gold') ON CONFLICT DO NOTHING;
INSERT INTO AccountFieldsConfig (FIELDNAME, FIELDORDER) VALUES ('name', 1), ('city', 2), ('emailid', 3) ON CONFLICT DO NOTHING;
INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (1, 'Unassigned', 21), (2, 'Unassigned', 22), (3, 'Unassigned', 31) ON CONFLICT DO NOTHING;
INSERT INTO UserDepartment (USERID, DEPTID) VALUES (3, 1) ON CONFLICT DO NOTHING;
INSERT INTO CategoryDefinition (CATEGORYID, CATEGORYNAME) VALUES (1, 'Hardware'), (2, 'Acme Apps'), (3, 'Globex Apps') ON CONFLICT DO NOTHING;
INSERT INTO CategoryAccountMapping (CATEGORYID, ACCOUNTID) VALUES (2, 2), (3, 3) ON CONFLICT DO NOTHING;
INSERT INTO UserGroupDefinition (USERGROUPID, NAME, ISSUPERGROUP) VALUES (1, 'Acme Users', FALSE), (2, 'All Staff', TRUE) ON CONFLICT DO NOTHING;
INSERT INTO UserGroupsAccMapping (USERGROUPID, ACCOUNTID) VALUES (1, 2) ON CONFLICT DO NOTHING;
INSERT INTO SolutionUGMapping (SOLUTIONID, USERGROUPID) VALUES (1, 1), (1, 2) ON CONFLICT DO NOTHING;
INSERT INTO KB_TopicGroup (TOPICGROUPID, NAME, ISDEFAULT) VALUES (1, 'Default group', TRUE) ON CONFLICT DO NOTHING;
INSERT INTO ServicePlan (SERVICEPLANID, SERVICEPLANNAME, PLANTYPE, CONSUMECRITERIA) VALUES (1, 'Gold', 'Fixed Charge', NULL), (2, 'Per Incident', 'Charge Per Incident', 'priority = High') ON CONFLICT DO NOTHING;
INSERT INTO AccountContract (CONTRACTID, ACCOUNTID, SERVICEPLANID, CONTRACTNAME, CONTRACTNO, STARTDATE, EXPIRYDATE, CURRENCY, ISACTIVECONTRACT, ISDEFAULT)
  VALUES (1, 2, 2, 'Acme Support', 'C-1', 0, 4102444800000, 'EUR', TRUE, TRUE) ON CONFLICT DO NOTHING;
INSERT INTO MaintenanceContract (CONTRACTID, CONTRACTNAME, EXPIRYDATE) VALUES (1, 'Printer lease', 4102444800000) ON CONFLICT DO NOTHING;
INSERT INTO ContractAccountMapping (CONTRACTID, ACCOUNTID) VALUES (1, 2) ON CONFLICT DO NOTHING;
INSERT INTO ServiceDefinition (SERVICEID, NAME) VALUES (1, 'Laptops') ON CONFLICT DO NOTHING;
INSERT INTO RequestTemplate_List (TEMPLATEID, TEMPLATENAME, IS_CATALOG_TEMPLATE, PARENT_SERVICE) VALUES (1, 'Default Request', FALSE, NULL), (2, 'Acme Laptop', TRUE, 1), (3, 'Globex Only', FALSE, NULL) ON CONFLICT DO NOTHING;
INSERT INTO ServiceTempAccMapping (TEMPLATEID, ACCOUNTID, ALLSHOULDAPPROVE, ASSIGNTECHIFAPPROVED) SELECT 2, 2, TRUE, TRUE WHERE NOT EXISTS (SELECT 1 FROM ServiceTempAccMapping WHERE TEMPLATEID = 2);
INSERT INTO ReqtempAccountMapping (TEMPLATEID, ACCOUNTID) SELECT 3, 3 WHERE NOT EXISTS (SELECT 1 FROM ReqtempAccountMapping WHERE TEMPLATEID = 3);
UPDATE WorkOrder SET SITEID = 21, TEMPLATEID = 1, CATEGORYID = 1, CREATEDTIME = 1700000000000 WHERE WORKORDERID IN (1, 2);
INSERT INTO WorkOrderStates (WORKORDERID, STATUSID, OWNERID, QUEUEID) VALUES (1, 1, 2, 2), (2, 4, 2, 2) ON CONFLICT DO NOTHING;
INSERT INTO WorkorderToContract (WORKORDERID, CONTRACTID) VALUES (1, 1) ON CONFLICT DO NOTHING;
INSERT INTO WorkLogTypeDefinition (WORKLOGTYPEID, NAME) VALUES (1, 'Repair') ON CONFLICT DO NOTHING;
INSERT INTO ChargesTable (CHARGEID, TECHNICIANID, DESCRIPTION, WORKLOGTYPEID, TIMESPENT, CREATEDTIME, TOTAL_CHARGE, ISBILLABLE) VALUES (1, 2, 'Replaced the toner', 1, 5400000, 1700000000000, 90.0, TRUE) ON CONFLICT DO NOTHING;
INSERT INTO WorkOrderToCharge (CHARGEID, WORKORDERID) VALUES (1, 1) ON CONFLICT DO NOTHING;
INSERT INTO Notes (NOTESID, WORKORDERID, USERID, NOTESTEXT, NOTESDATE) VALUES (1, 1, 2, 'Toner costs $40', 1700000000000) ON CONFLICT DO NOTHING;
INSERT INTO WorkOrderSignoff (WORKORDERID, SIGNATURE, REQUESTERNAME) VALUES (1, '/custom/sign/1.png', 'Jane') ON CONFLICT DO NOTHING;
INSERT INTO JobSheetTemplate (JOBSHEETID, NAME, DESCRIPTION, ISDEFAULT) VALUES (1, 'Job sheet', '<h1>Job sheet $RequestId: $Title</h1><p>$AccountName, $AccountAddress</p><p>By $OrgName</p>$WorkLog $Notes $Signoff $SignedBy', TRUE) ON CONFLICT DO NOTHING;
INSERT INTO NotifyTemplate (TEMPLATEID, NAME, NOTIFYTYPE, MODULE, SUBJECT, DESCRIPTION) VALUES
  (1, 'Reply', 'REQREPLY', 'request', 'Re: [Request $RequestId] $Title', 'Hello $RequesterName,<br>$Description'),
  (2, 'Contract expiry', 'Contract_Expiry', 'contract', 'Contract ${account.name} ends', 'Dear ${account.name}, your contract ends. See $ServerAliasURL'),
  (3, 'Auto association', 'AccountAutoAssociation_Notify', 'user', 'New requester of $AccountName', '$RequesterName ($RequesterEmail) now belongs to $AccountName, $AccountPhone') ON CONFLICT DO NOTHING;
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Email_Separator', 'ISENABLED', 'true'), ('Email_Separator', 'ReqReplySeparator', '<hr>From $RequesterName $RequesterMail to $ToAddress<br>'),
  ('AutoAssignNotification', 'ESCALATETOID', '2') ON CONFLICT DO NOTHING;
INSERT INTO workorder_recipients (WORKORDERID, RECIPIENTTYPE, EMAILID) SELECT 1, 'TO', 'jane@acme.test' WHERE NOT EXISTS (SELECT 1 FROM workorder_recipients WHERE WORKORDERID = 1);
INSERT INTO ResourceType (RESOURCETYPEID, TYPE) VALUES (1, 'Workstation'), (2, 'Consumable') ON CONFLICT DO NOTHING;
INSERT INTO CI (CIID, CINAME) VALUES (1, 'Acme Laptop 1'), (2, 'MSP Printer'), (3, 'Globex Server') ON CONFLICT DO NOTHING;
INSERT INTO Resources (RESOURCEID, RESOURCENAME, RESOURCETYPEID, CIID, SITEID) VALUES (1, 'Acme Laptop 1', 1, 1, 21), (2, 'MSP Printer', 1, 2, 11), (3, 'Globex Server', 1, 3, 31) ON CONFLICT DO NOTHING;
INSERT INTO ResourceLocation (RESOURCEID, SITEID) VALUES (1, 21), (2, 11), (3, 31) ON CONFLICT DO NOTHING;
INSERT INTO ResourceAccountMapping (RESOURCEID, ACCOUNTID) VALUES (1, 2), (2, 1), (3, 3) ON CONFLICT DO NOTHING;
INSERT INTO ResourceOwner (RESOURCEID, USERID) VALUES (1, 3) ON CONFLICT DO NOTHING;
INSERT INTO ShareAssetsToAccountMapping (RESOURCEID, ACCOUNTID) VALUES (2, 2) ON CONFLICT DO NOTHING;
INSERT INTO CustomReports (REPORTID, REPORTNAME, QUERY, MODULE, IS_PUBLIC) VALUES (1, 'Requests of the account', 'SELECT WORKORDERID FROM WorkOrderAccountMapping WHERE ACCOUNTID = ${account_id} ORDER BY WORKORDERID', 'Requests', TRUE) ON CONFLICT DO NOTHING;
SELECT setval(pg_get_serial_sequence('aaapostaladdress', 'postaladdr_id'), GREATEST(100, (SELECT MAX(POSTALADDR_ID) FROM aaapostaladdress))),
       setval(pg_get_serial_sequence('aaacontactinfo', 'contactinfo_id'), GREATEST(100, (SELECT MAX(CONTACTINFO_ID) FROM aaacontactinfo))),
       setval(pg_get_serial_sequence('categorydefinition', 'categoryid'), GREATEST(100, (SELECT MAX(CATEGORYID) FROM categorydefinition))),
       setval(pg_get_serial_sequence('requesttemplate_list', 'templateid'), GREATEST(100, (SELECT MAX(TEMPLATEID) FROM requesttemplate_list))),
       setval(pg_get_serial_sequence('notifytemplate', 'templateid'), GREATEST(100, (SELECT MAX(TEMPLATEID) FROM notifytemplate))),
       setval(pg_get_serial_sequence('resources', 'resourceid'), GREATEST(100, (SELECT MAX(RESOURCEID) FROM resources))),
       setval(pg_get_serial_sequence('ci', 'ciid'), GREATEST(100, (SELECT MAX(CIID) FROM ci))),
       setval(pg_get_serial_sequence('accountcontract', 'contractid'), GREATEST(100, (SELECT MAX(CONTRACTID) FROM accountcontract))),
       setval(pg_get_serial_sequence('chargestable', 'chargeid'), GREATEST(100, (SELECT MAX(CHARGEID) FROM chargestable))),
       setval(pg_get_serial_sequence('notes', 'notesid'), GREATEST(100, (SELECT MAX(NOTESID) FROM notes))),
       setval(pg_get_serial_sequence('customreports', 'reportid'), GREATEST(100, (SELECT MAX(REPORTID) FROM customreports))),
       setval(pg_get_serial_sequence('departmentdefinition', 'deptid'), GREATEST(100, (SELECT MAX(DEPTID) FROM departmentdefinition))),
       setval(pg_get_serial_sequence('usergroupdefinition', 'usergroupid'), GREATEST(100, (SELECT MAX(USERGROUPID) FROM usergroupdefinition))),
       setval(pg_get_serial_sequence('kb_topicgroup', 'topicgroupid'), GREATEST(100, (SELECT MAX(TOPICGROUPID) FROM kb_topicgroup))),
       setval(pg_get_serial_sequence('portalaccounts', 'id'), GREATEST(100, (SELECT MAX(ID) FROM portalaccounts)));
