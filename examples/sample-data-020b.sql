-- Sample data of MSPAjaxServlet's billing and admin actions (020_servlet), after sample-data.sql,
-- sample-data-accounts.sql and sample-data-billing.sql: the bill cycle of the hourly plans, top-up plans (Ten hours
-- allowed for Hourly), a plan allowance, job sheets, account and contact attachments, blocked requesters, a topic group
-- of Acme, vendors and purchase requests of Acme, the default currency, the mail OTP login settings, SMS settings, a
-- recent item of admin, a server node, a software installation and the tables the dropCache action resolves.
UPDATE ServicePlan SET TIMEPERIOD = 'Monthly', ALLOWEDUNITS = 36000000 WHERE SERVICEPLANID = 3;
UPDATE ServicePlan SET TIMEPERIOD = 'Quarterly' WHERE SERVICEPLANID = 4;
INSERT INTO TopUpPlan (TOPUPPLANID, NAME, UNITS) VALUES (1, 'Ten hours', 36000000), (2, 'One hour', 3600000) ON CONFLICT DO NOTHING;
INSERT INTO TopUpPlanServicePlanMapping (TOPUPPLANID, SERVICEPLANID) VALUES (1, 3) ON CONFLICT DO NOTHING;
INSERT INTO JobSheet (JOBSHEETID, JOBSHEET_NAME, ISDEFAULT, ISENABLED) VALUES (1, 'Onsite visit', TRUE, TRUE), (2, 'Remote session', FALSE, TRUE),
  (3, 'Old form', FALSE, FALSE) ON CONFLICT DO NOTHING;
INSERT INTO SDeskAttachment (ATTACHMENTID, FILENAME, MODULE, MODULEID, HELPDESKID, DISPLAYINPORTAL) VALUES (1, 'acme-sla.pdf', 'Account', 2, NULL, FALSE),
  (2, 'acme-rates.pdf', 'Account', 2, NULL, FALSE), (3, 'acme-portal.png', 'Account', 2, 1, FALSE), (4, 'globex.pdf', 'Account', 3, NULL, FALSE),
  (5, 'jane-card.png', 'AccContDetail', 3, NULL, FALSE) ON CONFLICT DO NOTHING;
INSERT INTO AccountAttachments (ATTACHMENTID, ACCOUNTID) VALUES (1, 2), (2, 2), (3, 2), (4, 3) ON CONFLICT DO NOTHING;
INSERT INTO BlockedRequester (USERID) VALUES (3), (4) ON CONFLICT DO NOTHING;
INSERT INTO TopicGroupAccountMapping (TOPICGROUPID, ACCOUNTID) VALUES (1, 2) ON CONFLICT DO NOTHING;
INSERT INTO TopicGroupTopicMapping (TOPICGROUPID, TOPICID) VALUES (1, 1) ON CONFLICT DO NOTHING;
INSERT INTO VendorDefinition (VENDORID, NAME, CURRENCYSYMBOL) VALUES (1, 'Euro Parts', 'EUR'), (2, 'Local Shop', NULL) ON CONFLICT DO NOTHING;
INSERT INTO PurchaseRequest (PURCHASEREQUESTID, SITEID, VENDORID, ITEMNAME) VALUES (1, 21, 1, 'Toner'), (2, 22, 2, 'Cable'), (3, 31, 2, 'Router') ON CONFLICT DO NOTHING;
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Currency', 'DEFAULT', '$'), ('OTPBasedLogin', 'isOTPLoginEnabled', 'true'),
  ('OTPBasedLogin', 'ModeToSend', 'e-mail'), ('SMSConfig', 'provider', 'sms.example') ON CONFLICT DO NOTHING;
INSERT INTO RecentItems (ITEMID, USERID) VALUES (7, 2) ON CONFLICT DO NOTHING;
INSERT INTO FOSNodeDetails (IP, BUILD_NUMBER, SERVING_TIME) VALUES ('localhost', 14900, 0) ON CONFLICT DO NOTHING;
INSERT INTO SoftwareInstallation (INSTALLATIONID, SOFTWAREID, RESOURCEID, USERID) VALUES (1, 1, 1, 3) ON CONFLICT DO NOTHING;
INSERT INTO TableDetails (TABLE_ID, TABLE_NAME) VALUES (2001, 'TableDetails'), (2002, 'Attributes') ON CONFLICT DO NOTHING;
SELECT setval(pg_get_serial_sequence('topupplan', 'topupplanid'), GREATEST(100, (SELECT MAX(TOPUPPLANID) FROM TopUpPlan))),
       setval(pg_get_serial_sequence('jobsheet', 'jobsheetid'), GREATEST(100, (SELECT MAX(JOBSHEETID) FROM JobSheet))),
       setval(pg_get_serial_sequence('sdeskattachment', 'attachmentid'), GREATEST(100, (SELECT MAX(ATTACHMENTID) FROM SDeskAttachment))),
       setval(pg_get_serial_sequence('accountattachments', 'attachmentid'), GREATEST(100, (SELECT MAX(ATTACHMENTID) FROM AccountAttachments))),
       setval(pg_get_serial_sequence('vendordefinition', 'vendorid'), GREATEST(100, (SELECT MAX(VENDORID) FROM VendorDefinition))),
       setval(pg_get_serial_sequence('purchaserequest', 'purchaserequestid'), GREATEST(100, (SELECT MAX(PURCHASEREQUESTID) FROM PurchaseRequest))),
       setval(pg_get_serial_sequence('softwareinstallation', 'installationid'), GREATEST(100, (SELECT MAX(INSTALLATIONID) FROM SoftwareInstallation)));
