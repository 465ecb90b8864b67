-- Sample data of worklog billing, after sample-data.sql and sample-data-accounts.sql: hourly service plans with their
-- bill rules, contracts of Acme (billing unclosed requests) and Globex (rounded to half hours), a request of each under
-- its contract, worklog types, the default hours of operation (Mon-Fri 9-17; Globex Main round the clock), an Acme
-- holiday, a configured cost item, the admin's cost per hour, sites referring to Acme East, report folders and columns,
-- and a login for Gus, Globex's requester.
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (4, 4, 'gus', '-') ON CONFLICT DO NOTHING;
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (4, 4) ON CONFLICT DO NOTHING;
INSERT INTO ServicePlan (SERVICEPLANID, SERVICEPLANNAME, PLANTYPE, ALLOWTECHOVERWRITETIME, ALLOWTECHADDCHARGES) VALUES
  (3, 'Hourly', 'Charge Per Hour', FALSE, TRUE), (4, 'Hourly Flex', 'Charge Per Hour', TRUE, FALSE) ON CONFLICT DO NOTHING;
INSERT INTO SPBillRule (SPBRID, SERVICEPLANID, NAME, TECHNICIANID, WORKLOGTYPEID, SORTORDER, OPERATIONALHOURCOST, NONOPERATIONALHOURCOST, WEEKENDHOURCOST, HOLIDAYHOURCOST, FIXEDCOSTPERHOUR) VALUES
  (1, 3, 'Admin rate', 2, NULL, 1, 100, 150, 200, 250, 100), (2, 3, 'Standard', NULL, NULL, 2, 60, 90, 120, 150, 60), (3, 4, 'Flat', NULL, NULL, 1, 40, 40, 40, 40, 40) ON CONFLICT DO NOTHING;
INSERT INTO AccountContract (CONTRACTID, ACCOUNTID, SERVICEPLANID, CONTRACTNAME, CONTRACTNO, STARTDATE, EXPIRYDATE, CURRENCY, ISACTIVECONTRACT, ISDEFAULT, BILLUNCLOSED, ROUNDOFFVALUE) VALUES
  (2, 2, 3, 'Acme Hourly', 'C-2', 0, 4102444800000, 'EUR', TRUE, FALSE, TRUE, NULL), (3, 3, 4, 'Globex Flex', 'C-3', 0, 4102444800000, 'EUR', TRUE, TRUE, TRUE, 1800000) ON CONFLICT DO NOTHING;
INSERT INTO WorkOrder (WORKORDERID, REQUESTERID, TITLE, HELPDESKID, SITEID) VALUES (3, 3, 'Server rack', 1, 21), (4, 4, 'Globex backup', 1, 31) ON CONFLICT DO NOTHING;
INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (3, 2), (4, 3) ON CONFLICT DO NOTHING;
INSERT INTO WorkOrderStates (WORKORDERID, STATUSID, OWNERID, QUEUEID) VALUES (3, 1, 2, 2), (4, 1, 2, 4) ON CONFLICT DO NOTHING;
INSERT INTO WorkorderToContract (WORKORDERID, CONTRACTID) VALUES (3, 2), (4, 3) ON CONFLICT DO NOTHING;
INSERT INTO WorkLogTypeDefinition (WORKLOGTYPEID, NAME) VALUES (2, 'Travel') ON CONFLICT DO NOTHING;
INSERT INTO NoBillRequestCharges (REQUESTCHARGEID, ISBILLABLEWORKLOG) VALUES (1, TRUE) ON CONFLICT DO NOTHING;
INSERT INTO HoursOfOperation (ID, SITEID, STARTTIME, ENDTIME) VALUES (1, NULL, '09:00:00', '17:00:00'), (2, 31, '00:00:00', '23:59:00') ON CONFLICT DO NOTHING;
INSERT INTO DaysOfOperation (ID, SITEID, DAYOFWEEK, ISWORKING) VALUES (1, NULL, 1, FALSE), (2, NULL, 2, TRUE), (3, NULL, 3, TRUE), (4, NULL, 4, TRUE),
  (5, NULL, 5, TRUE), (6, NULL, 6, TRUE), (7, NULL, 7, FALSE), (11, 31, 1, TRUE), (12, 31, 2, TRUE), (13, 31, 3, TRUE), (14, 31, 4, TRUE),
  (15, 31, 5, TRUE), (16, 31, 6, TRUE), (17, 31, 7, TRUE) ON CONFLICT DO NOTHING;
INSERT INTO SiteHolidays (ID, SITEID, HOLIDAYDATE) VALUES (1, 21, '2024-12-25') ON CONFLICT DO NOTHING;
INSERT INTO WLAdditionalCostItemConfig (ITEMID, NAME, PRICE) VALUES (1, 'Cable', 12.0) ON CONFLICT DO NOTHING;
UPDATE SDUser SET COSTPERHOUR = 45 WHERE USERID = 2;
INSERT INTO TaskDetails (TASKID, TITLE) VALUES (1, 'Replace toner') ON CONFLICT DO NOTHING;
INSERT INTO RequestTemplate_List (TEMPLATEID, TEMPLATENAME, IS_CATALOG_TEMPLATE, SHOWTOREQUESTER) VALUES (4, 'Internal only', FALSE, FALSE) ON CONFLICT DO NOTHING;
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SSP', 'DISABLE_DEFAULT_REQUEST_TEMPLATE', 'false'), ('WorkLog', 'DefaultNonBillable', 'false') ON CONFLICT DO NOTHING;
INSERT INTO SiteConfigSettings (SITEID, CONFIGID, SETTINGDETAIL, REFER_TO_SITE_ID) VALUES (22, 5, 'refer', 21), (31, 5, 'refer', 21) ON CONFLICT DO NOTHING;
INSERT INTO CustomReport_Folder (FOLDER_ID, FOLDER_NAME) VALUES (1, 'sdp.folder.requests'), (2, 'sdp.folder.task'), (3, 'ola.reports.folder') ON CONFLICT DO NOTHING;
INSERT INTO ReportSubModules (SUBMODULE_ID, MODULE_ID) VALUES (1, 10) ON CONFLICT DO NOTHING;
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID) VALUES (100, 1), (101, NULL) ON CONFLICT DO NOTHING;
SELECT setval(pg_get_serial_sequence('serviceplan', 'serviceplanid'), GREATEST(100, (SELECT MAX(SERVICEPLANID) FROM ServicePlan))),
       setval(pg_get_serial_sequence('spbillrule', 'spbrid'), GREATEST(100, (SELECT MAX(SPBRID) FROM SPBillRule))),
       setval(pg_get_serial_sequence('accountcontract', 'contractid'), GREATEST(100, (SELECT MAX(CONTRACTID) FROM AccountContract))),
       setval(pg_get_serial_sequence('worklogtypedefinition', 'worklogtypeid'), GREATEST(100, (SELECT MAX(WORKLOGTYPEID) FROM WorkLogTypeDefinition))),
       setval(pg_get_serial_sequence('hoursofoperation', 'id'), GREATEST(100, (SELECT MAX(ID) FROM HoursOfOperation))),
       setval(pg_get_serial_sequence('daysofoperation', 'id'), GREATEST(100, (SELECT MAX(ID) FROM DaysOfOperation))),
       setval(pg_get_serial_sequence('siteholidays', 'id'), GREATEST(100, (SELECT MAX(ID) FROM SiteHolidays))),
       setval(pg_get_serial_sequence('wladditionalcostitemconfig', 'itemid'), GREATEST(100, (SELECT MAX(ITEMID) FROM WLAdditionalCostItemConfig))),
       setval(pg_get_serial_sequence('taskdetails', 'taskid'), GREATEST(100, (SELECT MAX(TASKID) FROM TaskDetails))),
       setval(pg_get_serial_sequence('customreport_folder', 'folder_id'), GREATEST(100, (SELECT MAX(FOLDER_ID) FROM CustomReport_Folder))),
       setval(pg_get_serial_sequence('reportcolumndetails', 'column_id'), GREATEST(101, (SELECT MAX(COLUMN_ID) FROM ReportColumnDetails))),
       setval(pg_get_serial_sequence('requesttemplate_list', 'templateid'), GREATEST(100, (SELECT MAX(TEMPLATEID) FROM RequestTemplate_List)));
