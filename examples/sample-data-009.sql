-- Sample data of 009_com, after sample-data.sql, sample-data-accounts.sql and sample-data-billing.sql: a per-incident
-- contract of Acme (4: 2 requests allowed, 25 a request beyond, base charge 100, 10% discount, 5% VAT, usage mail at 50%)
-- with three closed requests of June 2024 (one with an additional charge) and its bill cycle; an hour of allowance on
-- Acme Hourly (2) and a closed request with two worklogs under it; the notification template of the usage mail;
-- changes, problems and releases with their templates' accounts and history rows; a request's history; an archived
-- request with a worklog; the default outgoing mail server and one of Acme; the history of a solution; the bill's
-- description of a request; Mia, a requester of the MSP organization, and Ted, a technician without roles.
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (91, 'Mia'), (92, 'Ted') ON CONFLICT DO NOTHING;
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (91, 91, 'mia', '-'), (92, 92, 'ted', '-') ON CONFLICT DO NOTHING;
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (91, 91), (92, 92) ON CONFLICT DO NOTHING;
INSERT INTO CI (CIID, CITYPEID, CINAME) VALUES (101, 3, 'Mia'), (102, 3, 'Ted') ON CONFLICT DO NOTHING;
INSERT INTO SDUser (USERID, TYPEID, STATUS, CIID) VALUES (91, 1, 'ACTIVE', 101), (92, 2, 'ACTIVE', 102) ON CONFLICT DO NOTHING;
INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (91, 1) ON CONFLICT DO NOTHING;
INSERT INTO PortalUsers (ID, USERID, HELPDESKID, STATUS) VALUES (91, 91, 1, 'ACTIVE'), (92, 92, 1, 'ACTIVE') ON CONFLICT DO NOTHING;
INSERT INTO PortalTechnicians (ID, USERID) VALUES (92, 92) ON CONFLICT DO NOTHING;
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ContractBill', 'Description', '$RequestId: $Subject') ON CONFLICT DO NOTHING;
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, ISPENDING) VALUES (1, 'Open', TRUE), (4, 'Closed', FALSE) ON CONFLICT DO NOTHING;
INSERT INTO ServicePlan (SERVICEPLANID, SERVICEPLANNAME, PLANTYPE, ALLOWEDUNITS) VALUES (5, 'Incident Pack', 'Charge Per Incident', 2) ON CONFLICT DO NOTHING;
UPDATE ServicePlan SET ALLOWEDUNITS = 3600000 WHERE SERVICEPLANID = 3;
INSERT INTO AccountContract (CONTRACTID, ACCOUNTID, SERVICEPLANID, CONTRACTNAME, CONTRACTNO, STARTDATE, EXPIRYDATE, CURRENCY, ISACTIVECONTRACT, BILLUNCLOSED,
  USAGENOTIFYLIMIT, USAGENOTIFYEMAIL, ISNOTIFIED, DISCOUNTRATE, BASECHARGE, PAYBEFORE, FIXEDCOSTPERREQ) VALUES
  (4, 2, 5, 'Acme Incidents', 'C-4', 0, 4102444800000, 'EUR', TRUE, FALSE, 50, 'billing@acme.test', FALSE, 10, 100, 15, 25) ON CONFLICT DO NOTHING;
INSERT INTO BillCycle (BILLCYCLEID, CONTRACTID, CONSUMEDUNITS, OPERATIONALCONSUMEDUNITS) VALUES (1, 4, 3, 3), (2, 2, 0, 0) ON CONFLICT DO NOTHING;
INSERT INTO TaxType (TAXID, TAXNAME, TAXRATE) VALUES (1, 'VAT', 5) ON CONFLICT DO NOTHING;
INSERT INTO ContractTax (CONTRACTID, TAXID) VALUES (4, 1) ON CONFLICT DO NOTHING;
INSERT INTO WorkOrder (WORKORDERID, REQUESTERID, TITLE, HELPDESKID, SITEID, ISBILLABLE, ISPARENT, COMPLETEDTIME) VALUES
  (91, 3, 'Printer jam', 1, 21, TRUE, TRUE, 1717840800000), (92, 3, 'Mail quota', 1, 21, TRUE, TRUE, 1718013600000),
  (93, 3, 'New laptop', 1, 21, TRUE, TRUE, 1718532000000), (94, 3, 'Network outage', 1, 21, TRUE, TRUE, 1718618400000) ON CONFLICT DO NOTHING;
INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (91, 2), (92, 2), (93, 2), (94, 2) ON CONFLICT DO NOTHING;
INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (91, 4), (92, 4), (93, 4), (94, 4) ON CONFLICT DO NOTHING;
INSERT INTO WorkorderToContract (WORKORDERID, CONTRACTID, BILLINGSTATUS) VALUES (91, 4, 1), (92, 4, 1), (93, 4, 1), (94, 2, 1) ON CONFLICT DO NOTHING;
INSERT INTO ChargesTable (CHARGEID, DESCRIPTION, TIMESPENT, CREATEDTIME) VALUES (91, 'Toner and cable', 600000, 1717840000000),
  (94, 'Switch reset', 5400000, 1718610000000), (95, 'Cabling', 1800000, 1718612000000) ON CONFLICT DO NOTHING;
INSERT INTO WorkOrderToCharge (CHARGEID, WORKORDERID) VALUES (91, 93), (94, 94), (95, 94) ON CONFLICT DO NOTHING;
INSERT INTO WorklogToContract (CHARGEID, CONTRACTID) VALUES (91, 4), (94, 2), (95, 2) ON CONFLICT DO NOTHING;
INSERT INTO WorklogBillingStatus (CHARGEID, BILLINGSTATUS) VALUES (91, 1), (94, 1), (95, 1) ON CONFLICT DO NOTHING;
INSERT INTO WorkLogCharges (REQUESTCHARGEID, TIMESPENT, WORKLOGCOST, ADDITIONALCOST) VALUES (91, 600000, 0, 12), (94, 5400000, 90, 0), (95, 1800000, 30, 0) ON CONFLICT DO NOTHING;
INSERT INTO DiffRequestCharges (REQUESTCHARGEID, OPERATIONALHOURS, OPERATIONALHOURCOST, NONOPERATIONALHOURS, NONOPERATIONALHOURCOST, WEEKENDHOURS, WEEKENDHOURCOST,
  HOLIDAYHOURS, HOLIDAYHOURCOST, OPERATIONALENABLE, NONOPERATIONALENABLE, WEEKENDENABLE, HOLIDAYENABLE) VALUES
  (94, 5400000, 90, 0, 0, 0, 0, 0, 0, TRUE, TRUE, TRUE, TRUE), (95, 1800000, 30, 0, 0, 0, 0, 0, 0, TRUE, TRUE, TRUE, TRUE) ON CONFLICT DO NOTHING;
INSERT INTO AddRequestCharges (ADDREQUESTCHARGEID, REQUESTCHARGEID, DESCRIPTION, PRICE, QUANTITY) VALUES (91, 91, 'Cable', 12.0, 1) ON CONFLICT DO NOTHING;
INSERT INTO NotifyTemplate (TEMPLATEID, NAME, NOTIFYTYPE, MODULE, SUBJECT, DESCRIPTION) VALUES
  (91, 'Usage limit', 'Usage_Limit_Notify', 'AccountContract', 'Usage limit of your contract reached', 'The usage limit of your contract is reached.') ON CONFLICT DO NOTHING;
INSERT INTO ChangeTemplate (TEMPLATEID, TEMPLATENAME) VALUES (91, 'Acme changes') ON CONFLICT DO NOTHING;
INSERT INTO ChangeTempAccMapping (TEMPLATEID, ACCOUNTID) VALUES (91, 2) ON CONFLICT DO NOTHING;
INSERT INTO ProblemTempAccMapping (TEMPLATEID, ACCOUNTID) VALUES (92, 3) ON CONFLICT DO NOTHING;
INSERT INTO ReleaseTempAccMapping (TEMPLATEID, ACCOUNTID) VALUES (93, 2), (93, 3) ON CONFLICT DO NOTHING;
INSERT INTO ChangeDetails (CHANGEID, TITLE, TEMPLATEID, SITEID) VALUES (1, 'Upgrade firewall', 91, 21), (2, 'Move servers', NULL, 31) ON CONFLICT DO NOTHING;
INSERT INTO ChangeAccountMapping (CHANGEID, ACCOUNTID) VALUES (1, 2), (2, 3) ON CONFLICT DO NOTHING;
INSERT INTO ChangeHistory (HISTORYID, CHANGEID, OPERATION, COLUMNNAME, PREV_VALUE, CURRENT_VALUE) VALUES
  (1, 1, 'UPDATE', 'TITLE', 'Firewall', 'Upgrade firewall'), (2, 1, 'UPDATE', 'CONTRACTID', NULL, '4') ON CONFLICT DO NOTHING;
INSERT INTO Problem (PROBLEMID, TITLE, TEMPLATEID, SITEID) VALUES (1, 'Recurring outages', 92, 31) ON CONFLICT DO NOTHING;
INSERT INTO ProblemAccountMapping (PROBLEMID, ACCOUNTID) VALUES (1, 3) ON CONFLICT DO NOTHING;
INSERT INTO ChangeToProblem (CHANGEID, PROBLEMID) VALUES (2, 1) ON CONFLICT DO NOTHING;
INSERT INTO ProblemHistory (HISTORYID, PROBLEMID, OPERATION, COLUMNNAME, PREV_VALUE, CURRENT_VALUE) VALUES
  (1, 1, 'UPDATE', 'Total_charge', '10', '20'), (2, 1, 'UPDATE', 'TITLE', 'Outages', 'Recurring outages') ON CONFLICT DO NOTHING;
INSERT INTO ReleaseDetails (RELEASEID, TITLE, TEMPLATEID, SITEID) VALUES (1, 'Office 2024 rollout', 93, 22) ON CONFLICT DO NOTHING;
INSERT INTO ReleaseAccountMapping (RELEASEID, ACCOUNTID) VALUES (1, 2) ON CONFLICT DO NOTHING;
INSERT INTO ReleaseHistory (HISTORYID, RELEASEID, OPERATION, COLUMNNAME, PREV_VALUE, CURRENT_VALUE) VALUES
  (1, 1, 'UPDATE', 'billable_time', '0', '3600000'), (2, 1, 'UPDATE', 'TITLE', 'Rollout', 'Office 2024 rollout') ON CONFLICT DO NOTHING;
INSERT INTO WorkOrderHistory (HISTORYID, WORKORDERID, OPERATIONOWNERID, OPERATIONTIME, OPERATION, DESCRIPTION) VALUES
  (91, 94, 2, 1718600000000, 'CREATE', NULL), (92, 94, 2, 1718610000000, 'REQBILL', NULL), (93, 94, 2, 1718611000000, 'BillRuleHistory', NULL),
  (94, 94, 2, 1718612000000, 'ConsumeAllowance', NULL), (95, 94, 2, 1718613000000, 'NOTIFICATION', NULL), (96, 94, 2, 1718614000000, 'JOBSHEET', 'Job sheet to jane@acme.test') ON CONFLICT DO NOTHING;
INSERT INTO WorkOrderHistoryDiff (HISTORYID, COLUMNNAME, PREV_VALUE, CURRENT_VALUE) VALUES
  (91, 'TITLE', NULL, 'Network outage'), (92, 'ISBILLABLE', 'false', 'true'), (93, 'BILLRULEID', '1', '2'), (94, 'CONSUMEDUNITS', '0', '5400000'),
  (95, 'FROM_ADDRESS_REASON', NULL, '{&quot;from_address_reason&quot;:&quot;ACC_OGMS_MAIL&quot;,&quot;account_name&quot;:&quot;Acme&quot;}'), (96, 'TOADDRESS', NULL, 'jane@acme.test') ON CONFLICT DO NOTHING;
INSERT INTO Arc_WorkOrder (WORKORDERID, TITLE, REQUESTERID, HELPDESKID) VALUES (95, 'Old <b>printer</b>', 3, 1) ON CONFLICT DO NOTHING;
INSERT INTO Arc_WorkOrderAccountMapping (WORKORDERID, ACCOUNTID, SUBACCOUNTID) VALUES (95, 2, NULL) ON CONFLICT DO NOTHING;
INSERT INTO Arc_ChargesTable (CHARGEID, DESCRIPTION, TIMESPENT) VALUES (96, 'Replaced drum', 1200000) ON CONFLICT DO NOTHING;
INSERT INTO Arc_WorkOrderToCharge (CHARGEID, WORKORDERID) VALUES (96, 95) ON CONFLICT DO NOTHING;
INSERT INTO Arc_WorklogToContract (CHARGEID, CONTRACTID) VALUES (96, 2) ON CONFLICT DO NOTHING;
INSERT INTO Arc_WorklogBillingStatus (CHARGEID, BILLINGSTATUS, BILLEDTHROUGH) VALUES (96, 2, 1) ON CONFLICT DO NOTHING;
INSERT INTO OutgoingMailServer (SERVERID, HOSTNAME, PORTID, ISENABLED) VALUES (91, 'smtp.msp.test', NULL, TRUE), (92, 'smtp.acme.test', NULL, TRUE) ON CONFLICT DO NOTHING;
INSERT INTO OutgoingMailAliases (SERVERID, SENDERNAME, FROMEMAILID) VALUES (91, 'MSP Support', 'support@msp.test'), (92, 'Acme Support', 'support@acme.test') ON CONFLICT DO NOTHING;
INSERT INTO OutgoingMailAccountMapping (SERVERID, ACCOUNTID) VALUES (92, 2) ON CONFLICT DO NOTHING;
INSERT INTO MailPortDetails (PORTID, PORT, EMAILTYPE, AUTHTYPEID, TLSENABLED, ACCOUNTID) VALUES (91, 25, 'smtp', 1, FALSE, NULL), (92, 465, 'smtps', 1, TRUE, NULL) ON CONFLICT DO NOTHING;
INSERT INTO SolutionHistory (HISTORYID, SOLUTIONID, OPERATION, COLUMNNAME, PREV_VALUE, CURRENT_VALUE) VALUES (1, 1, 'UPDATE', 'TITLE', 'Spooler', 'Restart the spooler') ON CONFLICT DO NOTHING;
SELECT setval(pg_get_serial_sequence('serviceplan', 'serviceplanid'), GREATEST(100, (SELECT MAX(SERVICEPLANID) FROM ServicePlan))),
       setval(pg_get_serial_sequence('accountcontract', 'contractid'), GREATEST(100, (SELECT MAX(CONTRACTID) FROM AccountContract))),
       setval(pg_get_serial_sequence('billcycle', 'billcycleid'), GREATEST(100, (SELECT MAX(BILLCYCLEID) FROM BillCycle))),
       setval(pg_get_serial_sequence('taxtype', 'taxid'), GREATEST(100, (SELECT MAX(TAXID) FROM TaxType))),
       setval(pg_get_serial_sequence('workorder', 'workorderid'), GREATEST(100, (SELECT MAX(WORKORDERID) FROM WorkOrder))),
       setval(pg_get_serial_sequence('chargestable', 'chargeid'), GREATEST(100, (SELECT MAX(CHARGEID) FROM ChargesTable))),
       setval(pg_get_serial_sequence('addrequestcharges', 'addrequestchargeid'), GREATEST(100, (SELECT MAX(ADDREQUESTCHARGEID) FROM AddRequestCharges))),
       setval(pg_get_serial_sequence('notifytemplate', 'templateid'), GREATEST(100, (SELECT MAX(TEMPLATEID) FROM NotifyTemplate))),
       setval(pg_get_serial_sequence('changetemplate', 'templateid'), GREATEST(100, (SELECT MAX(TEMPLATEID) FROM ChangeTemplate))),
       setval(pg_get_serial_sequence('changedetails', 'changeid'), GREATEST(100, (SELECT MAX(CHANGEID) FROM ChangeDetails))),
       setval(pg_get_serial_sequence('changehistory', 'historyid'), GREATEST(100, (SELECT MAX(HISTORYID) FROM ChangeHistory))),
       setval(pg_get_serial_sequence('problem', 'problemid'), GREATEST(100, (SELECT MAX(PROBLEMID) FROM Problem))),
       setval(pg_get_serial_sequence('problemhistory', 'historyid'), GREATEST(100, (SELECT MAX(HISTORYID) FROM ProblemHistory))),
       setval(pg_get_serial_sequence('releasedetails', 'releaseid'), GREATEST(100, (SELECT MAX(RELEASEID) FROM ReleaseDetails))),
       setval(pg_get_serial_sequence('releasehistory', 'historyid'), GREATEST(100, (SELECT MAX(HISTORYID) FROM ReleaseHistory))),
       setval(pg_get_serial_sequence('workorderhistory', 'historyid'), GREATEST(100, (SELECT MAX(HISTORYID) FROM WorkOrderHistory))),
       setval(pg_get_serial_sequence('outgoingmailserver', 'serverid'), GREATEST(100, (SELECT MAX(SERVERID) FROM OutgoingMailServer))),
       setval(pg_get_serial_sequence('mailportdetails', 'portid'), GREATEST(100, (SELECT MAX(PORTID) FROM MailPortDetails))),
       setval(pg_get_serial_sequence('solutionhistory', 'historyid'), GREATEST(100, (SELECT MAX(HISTORYID) FROM SolutionHistory))),
       setval(pg_get_serial_sequence('solution', 'solutionid'), GREATEST(100, (SELECT MAX(SOLUTIONID) FROM Solution))),
       setval(pg_get_serial_sequence('ci', 'ciid'), GREATEST(100, (SELECT MAX(CIID) FROM CI)));
