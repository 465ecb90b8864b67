-- Sample data for trying the program by hand (psql -h localhost -U postgres -d mspdesk -f examples/sample-data.sql),
-- after the first start has created the tables. Logins: admin (technician, SDAdmin and SDOrgAdmin, creates, modifies and deletes accounts,
-- is given each new account and site: ViewAssociatedAccountData), jane (contact of Acme).
INSERT INTO HelpDeskDetails (ID, NAME) VALUES (1, 'Service Desk') ON CONFLICT DO NOTHING;
INSERT INTO AccountDefinition (ORG_ID, ORG_NAME, IS_MSP_ORG) VALUES (1, 'MSP Org', TRUE), (2, 'Acme', FALSE), (3, 'Globex', FALSE) ON CONFLICT DO NOTHING;
INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (11, 'Head Office'), (21, 'Acme East'), (22, 'Acme West'), (31, 'Globex Main') ON CONFLICT DO NOTHING;
INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (11, 1), (21, 2), (22, 2), (31, 3) ON CONFLICT DO NOTHING;
INSERT INTO QueueDefinition (QUEUEID, QUEUENAME, SITEID) VALUES (1, 'MSP Network', 11), (2, 'Acme Desk', 21), (3, 'Acme Field', 22), (4, 'Globex Desk', 31) ON CONFLICT DO NOTHING;
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'System'), (2, 'Admin'), (3, 'Jane'), (4, 'Gus') ON CONFLICT DO NOTHING;
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (1, 1, 'system'), (2, 2, 'admin'), (3, 3, 'jane') ON CONFLICT DO NOTHING;
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (1, 1), (2, 2), (3, 3) ON CONFLICT DO NOTHING;
-- Logins of no domain hold the domain '-', as the user import and the user util look them up.
UPDATE AaaLogin SET DOMAINNAME = '-' WHERE DOMAINNAME IS NULL AND LOGIN_ID IN (1, 2, 3);
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'SDAdmin'), (2, 'SDOrgAdmin'), (3, 'DeleteRequester'), (4, 'SCPSalesRep'),
  (5, 'CreateAccounts'), (6, 'ModifyAccounts'), (7, 'DeleteAccounts'), (19, 'ViewAssociatedAccountData') ON CONFLICT DO NOTHING;
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (2, 1), (2, 2), (2, 5), (2, 6), (2, 7), (2, 19) ON CONFLICT DO NOTHING;
INSERT INTO SDUser (USERID, TYPEID, STATUS) VALUES (1, 2, 'ACTIVE'), (2, 2, 'ACTIVE'), (3, 1, 'ACTIVE'), (4, 1, 'ACTIVE') ON CONFLICT DO NOTHING;
-- Each user added gets a CI of the type User (the persistence's UserCIInterceptor): admin's, jane's and gus's (each
-- sample file's users have theirs; system, whom no import or page looks up, none).
INSERT INTO CI (CIID, CITYPEID, CINAME) VALUES (12, 3, 'Admin'), (13, 3, 'Jane'), (14, 3, 'Gus') ON CONFLICT DO NOTHING;
UPDATE SDUser SET CIID = USERID + 10 WHERE USERID IN (2, 3, 4) AND CIID IS NULL;
INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (2, 1), (3, 2), (4, 3) ON CONFLICT DO NOTHING;
INSERT INTO RequesterEMailIDs (USERID, EMAILID) VALUES (3, 'jane@acme.test'), (4, 'gus@globex.test') ON CONFLICT DO NOTHING;
INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID, MOBILE) VALUES (3, 'jane@acme.test', '555-0103') ON CONFLICT DO NOTHING;
INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (3, 3) ON CONFLICT DO NOTHING;
INSERT INTO PortalUsers (ID, USERID, HELPDESKID, STATUS) VALUES (1, 1, 1, 'ACTIVE'), (2, 2, 1, 'ACTIVE'), (3, 3, 1, 'ACTIVE') ON CONFLICT DO NOTHING;
INSERT INTO PortalTechnicians (ID, USERID) VALUES (1, 1), (2, 2) ON CONFLICT DO NOTHING;
INSERT INTO PortalAccounts (ID, ACCOUNTID, HELPDESKID) VALUES (1, 2, 1), (2, 3, 1) ON CONFLICT DO NOTHING;
INSERT INTO WorkOrder (WORKORDERID, REQUESTERID, TITLE, HELPDESKID) VALUES (1, 3, 'Printer down', 1), (2, 3, 'VPN access', 1) ON CONFLICT DO NOTHING;
INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (1, 2), (2, 2) ON CONFLICT DO NOTHING;
INSERT INTO CustomerPortal (ID, HELPDESKID, NAME, WELCOME_TEXT) VALUES (1, 1, 'Customer Portal', 'Welcome') ON CONFLICT DO NOTHING;
INSERT INTO TopicDefinition (TOPICID, NAME, HELPDESKID) VALUES (1, 'Printers', 1) ON CONFLICT DO NOTHING;
INSERT INTO Solution (SOLUTIONID, TITLE, DESCRIPTION, TOPICID, IS_PUBLIC, HELPDESKID) VALUES (1, 'Restart the spooler', '<p>Restart it.</p><img src="/inline/1.png">', 1, TRUE, 1), (2, 'Internal notes', 'x', 1, FALSE, 1) ON CONFLICT DO NOTHING;
INSERT INTO Announcement (ANNOUNCEID, TITLE, DESCRIPTION, SHOW_TO_REQUESTER, SHOWFROM, SHOWTO, HELPDESKID) VALUES (1, 'Maintenance tonight', 'Down 22:00-23:00', TRUE, NULL, NULL, 1), (2, 'Old news', 'Gone', TRUE, 0, 1, 1) ON CONFLICT DO NOTHING;
INSERT INTO Task_Input (INSTANCE_ID, ADMIN_STATUS) VALUES (1, 1), (2, 1), (3, 1) ON CONFLICT DO NOTHING;
INSERT INTO SReqTask_Input (INSTANCE_ID) VALUES (1), (2) ON CONFLICT DO NOTHING;
-- What a product database holds for its tools: the build it is of (conf/buildInfo.xml) and the modules whose tables the DB migration checks.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('BuildNumber', 'NEW_BUILD_NO', '15130') ON CONFLICT DO NOTHING;
INSERT INTO SB_Applications (APPL_ID, APPL_NAME) VALUES (1, 'MetaPersistence'), (2, 'Persistence'), (3, 'I18n'), (4, 'Audit'), (5, 'Authentication'),
  (6, 'Authorization'), (7, 'CustomView'), (8, 'ClientFramework'), (9, 'TaskEngine'), (10, 'ClientComponents'), (11, 'Asset'), (12, 'CMDB'),
  (13, 'Helpdesk'), (14, 'HelpDeskDynamic'), (15, 'ServiceDesk_Client') ON CONFLICT DO NOTHING;
-- Explicit ids above: move the sequences past them.
SELECT setval(pg_get_serial_sequence('aaauser', 'user_id'), GREATEST(100, (SELECT MAX(USER_ID) FROM AaaUser))),
       setval(pg_get_serial_sequence('accountdefinition', 'org_id'), GREATEST(100, (SELECT MAX(ORG_ID) FROM AccountDefinition))),
       setval(pg_get_serial_sequence('portalusers', 'id'), GREATEST(100, (SELECT MAX(ID) FROM PortalUsers))),
       setval(pg_get_serial_sequence('portalaccounts', 'id'), GREATEST(100, (SELECT MAX(ID) FROM PortalAccounts))),
       setval(pg_get_serial_sequence('aaacontactinfo', 'contactinfo_id'), GREATEST(100, (SELECT MAX(CONTACTINFO_ID) FROM AaaContactInfo))),
       setval(pg_get_serial_sequence('workorder', 'workorderid'), GREATEST(100, (SELECT MAX(WORKORDERID) FROM WorkOrder))),
       setval(pg_get_serial_sequence('sdorganization', 'org_id'), GREATEST(100, (SELECT MAX(ORG_ID) FROM SDOrganization))),
       setval(pg_get_serial_sequence('task_input', 'instance_id'), GREATEST(100, (SELECT MAX(INSTANCE_ID) FROM Task_Input))),
       setval(pg_get_serial_sequence('aaalogin', 'login_id'), GREATEST(100, (SELECT MAX(LOGIN_ID) FROM AaaLogin))),
       setval(pg_get_serial_sequence('aaaaccount', 'account_id'), GREATEST(100, (SELECT MAX(ACCOUNT_ID) FROM AaaAccount))),
       setval(pg_get_serial_sequence('ci', 'ciid'), GREATEST(100, (SELECT MAX(CIID) FROM CI)));
