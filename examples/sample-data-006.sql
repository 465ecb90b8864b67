-- Sample data of the servlet API's request util (006_com's MSPAPIRequestUtil, examples/APIRequestUtilExample.java), after
-- sample-data.sql, sample-data-accounts.sql and sample-data-billing.sql: the conversations, notifications, attachments,
-- history, SLA, groups and custom views of Acme's request 1; worklogs under Acme's hourly contract (request 3) and under
-- none (request 2); a Globex request under a fixed-charge contract (request 5); approvals; and Tess as a technician who
-- views the requests of her site and the total cost of contract worklogs.
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, ISPENDING) VALUES (1, 'Open', TRUE), (2, 'On Hold', TRUE), (3, 'Resolved', FALSE), (4, 'Closed', FALSE) ON CONFLICT DO NOTHING;
INSERT INTO PriorityDefinition (PRIORITYID, PRIORITYNAME) VALUES (1, 'Low'), (2, 'High') ON CONFLICT DO NOTHING;
INSERT INTO SLADefinition (SLAID, SLANAME, OVERRIDEOH, OVERRIDEWEEKENDS, OVERRIDEHOLIDAYS) VALUES (1, 'Acme Gold SLA', TRUE, FALSE, TRUE) ON CONFLICT DO NOTHING;
INSERT INTO SubCategoryDefinition (SUBCATEGORYID, NAME, CATEGORYID) VALUES (61, 'Laser printers', 1), (62, 'Scanners', 1) ON CONFLICT DO NOTHING;
INSERT INTO ItemDefinition (ITEMID, NAME, SUBCATEGORYID) VALUES (61, 'Toner', 61), (62, 'Drum', 61) ON CONFLICT DO NOTHING;
UPDATE WorkOrder SET CIID = 1, SLAID = 1, CREATEDBYID = 2, DUEBYTIME = 1700086400000 WHERE WORKORDERID = 1;
UPDATE WorkOrderStates SET CATEGORYID = 1, SUBCATEGORYID = 61, ITEMID = 61, PRIORITYID = 2, ISOVERDUE = TRUE WHERE WORKORDERID = 1;
UPDATE WorkOrderStates SET PRIORITYID = 1 WHERE WORKORDERID IN (2, 3);
UPDATE SDUser SET JOBTITLE = 'Office manager' WHERE USERID = 3;
UPDATE AaaContactInfo SET LANDLINE = '555-0101' WHERE CONTACTINFO_ID = 3;
INSERT INTO WorkOrderToDescription (WORKORDERID, FULLDESCRIPTION) VALUES (1, 'The printer on floor 2 shows error 49.') ON CONFLICT DO NOTHING;
INSERT INTO WorkOrder_Queue (WORKORDERID, QUEUEID) VALUES (1, 2) ON CONFLICT DO NOTHING;
INSERT INTO Queue_Technician (QUEUEID, TECHNICIANID) VALUES (2, 2), (2, 5) ON CONFLICT DO NOTHING;
-- Conversations (RequestNotification) and a notification (Notification) of request 1, linked by Notify_WorkOrder.
INSERT INTO RequestNotification (NOTIFICATIONID, NOTIFICATIONDATE, NOTIFICATIONTYPE, NOTIFICATIONTITLE, SENDERID) VALUES
  (1, 1700001000000, 'REQ_CONVERSATION', 'Printer still down', 3), (2, 1700002000000, 'REQ_REPLY', 'Re: Printer down', 2) ON CONFLICT DO NOTHING;
INSERT INTO Notify_WorkOrder (NOTIFICATIONID, WORKORDERID) VALUES (1, 1), (2, 1), (11, 1) ON CONFLICT (NOTIFICATIONID) DO UPDATE SET WORKORDERID = EXCLUDED.WORKORDERID;
INSERT INTO RequestNotificationToDesc (NOTIFICATIONID, DESCRIPTION) VALUES (1, 'It blinks red again.'), (2, 'A technician is on the way.') ON CONFLICT DO NOTHING;
INSERT INTO RequestNotification_Recipients (NOTIFICATIONID, RECIPIENT_EMAIL, TO_CC_BCC) SELECT * FROM (VALUES (1, 'desk@msp.example', 'TO'), (1, 'tess@msp.example', 'CC'),
  (1, 'audit@msp.example', 'BCC'), (2, 'jane@acme.test', 'TO')) AS r WHERE NOT EXISTS (SELECT 1 FROM RequestNotification_Recipients);
INSERT INTO Notification (NOTIFICATIONID, NOTIFICATIONDATE, SENDERID, RECIPIENTID, NOTIFICATIONTITLE, SUBJECT) VALUES (11, 1700003000000, 2, 5, 'Request 1 assigned to you', 'Request 1 assigned to you') ON CONFLICT DO NOTHING;
INSERT INTO NotificationToDesc (NOTIFICATIONID, DESCRIPTION) VALUES (11, 'Please look at the printer of Acme.') ON CONFLICT DO NOTHING;
INSERT INTO notification_recipients (NOTIFICATIONID, RECIPIENTTYPE, EMAILID, RECIPIENT_EMAIL, TO_CC_BCC) SELECT 11, 'TO', 'tess@msp.example', 'tess@msp.example', 'TO'
  WHERE NOT EXISTS (SELECT 1 FROM notification_recipients WHERE NOTIFICATIONID = 11);
-- Attachments: a photo of the conversation, a log file of the request, a report of the notification, and Jane's signature on request 3.
INSERT INTO SDeskAttachment (ATTACHMENTID, ATTACHMENTNAME, FILENAME, ATTACHMENTSIZE, ATTACHMENTPATH) VALUES (61, 'photo.jpg', 'photo.jpg', 2048, '/attachments/61/photo.jpg'),
  (62, 'spooler.log', 'spooler.log', 1536000, '/attachments/62/spooler.log'), (63, 'report.pdf', 'report.pdf', 500, '/attachments/63/report.pdf'),
  (64, 'signature.png', 'signature.png', 4096, '/attachments/64/signature.png') ON CONFLICT DO NOTHING;
INSERT INTO RequestNotify_Attachments (NOTIFICATIONID, ATTACHMENTID) VALUES (1, 61) ON CONFLICT DO NOTHING;
INSERT INTO WorkOrderAttachment (WORKORDERID, ATTACHMENTID) VALUES (1, 62), (3, 64) ON CONFLICT DO NOTHING;
INSERT INTO Notify_Attachments (NOTIFICATIONID, ATTACHMENTID) VALUES (11, 63) ON CONFLICT DO NOTHING;
-- Views: Admin works in the group Acme Desk; a public and a private custom view; Jane manages her account's requests.
INSERT INTO CustomFilter_Details (FILTERID, FILTER_NAME, IS_PUBLIC, OWNERID) VALUES (61, 'Printers', TRUE, 5), (62, 'My VIPs', FALSE, 2), (63, 'Tess only', FALSE, 5) ON CONFLICT DO NOTHING;
INSERT INTO CustomFilter_SQL (FILTERID) VALUES (61), (62), (63) ON CONFLICT DO NOTHING;
INSERT INTO UserManager (USERID, MANAGERROLE) VALUES (3, 3) ON CONFLICT DO NOTHING;
-- Tess views the requests of her site (Acme East) and the total cost of worklogs under a contract.
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (61, 'ViewRequests'), (62, 'ViewAssociatedSiteData'), (63, 'ViewTotalCost') ON CONFLICT DO NOTHING;
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT 5, ROLE_ID FROM AaaRole WHERE NAME IN ('ViewRequests', 'ViewAssociatedSiteData', 'ViewTotalCost') ON CONFLICT DO NOTHING;
INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (5, 21) ON CONFLICT DO NOTHING;
-- History of request 1: created by Jane, its status changed by Admin, a user-defined field named.
INSERT INTO WorkOrderHistory (HISTORYID, WORKORDERID, OPERATIONOWNERID, OPERATIONTIME, OPERATION, DESCRIPTION) VALUES (61, 1, 3, 1700000000000, 'CREATE', NULL),
  (62, 1, 2, 1700004000000, 'EDIT', NULL) ON CONFLICT DO NOTHING;
INSERT INTO WorkOrderHistoryDiff (HISTORYID, COLUMNNAME, PREV_VALUE, CURRENT_VALUE) SELECT 62, 'STATUSID', '1', '2' WHERE NOT EXISTS (SELECT 1 FROM WorkOrderHistoryDiff WHERE HISTORYID = 62);
INSERT INTO ColumnAliases (COLUMNALIASESID, TABLENAME, COLUMNNAME, ALIASNAME, FIELDTYPE) VALUES (601, 'WorkOrder_Fields', 'UDF_CHAR1', 'Asset Tag', 'Pick List') ON CONFLICT DO NOTHING;
INSERT INTO UDF_PickListValues (PickListID, FIELD_ID, VALUE) VALUES (601, 601, 'A-100'), (602, 601, 'A-200') ON CONFLICT DO NOTHING;
INSERT INTO WorkOrder_Fields (WORKORDERID, UDF_CHAR1) VALUES (1, 'A-200') ON CONFLICT DO NOTHING;
UPDATE Notes SET CREATEDTIME = 1700005000000 WHERE NOTESID = 1;
-- Worklogs: Tess's weekend work on request 3 (Acme Hourly, differential hours, a cable as additional cost), Admin's on request 2 (no contract).
UPDATE AccountContract SET ROUNDOFFVALUE = 900000 WHERE CONTRACTID = 2;
INSERT INTO ChargesTable (CHARGEID, TECHNICIANID, DESCRIPTION, WORKLOGTYPEID, TIMESPENT, CREATEDTIME, TOTAL_CHARGE, ISBILLABLE, TS_STARTTIME, TS_ENDTIME) VALUES
  (2, 5, 'Mounted the rack', 1, 7200000, 1700308800000, 240.0, TRUE, 1700301600000, 1700308800000),
  (3, 2, 'Reset the VPN token', 1, 1800000, 1700000000000, 22.5, TRUE, 1699998200000, 1700000000000) ON CONFLICT DO NOTHING;
INSERT INTO WorkOrderToCharge (CHARGEID, WORKORDERID) VALUES (2, 3), (3, 2) ON CONFLICT DO NOTHING;
INSERT INTO NoBillRequestCharges (REQUESTCHARGEID, ISBILLABLEWORKLOG) VALUES (2, TRUE), (3, TRUE) ON CONFLICT DO NOTHING;
INSERT INTO WorklogToContract (CHARGEID, CONTRACTID) VALUES (1, 1), (2, 2) ON CONFLICT DO NOTHING;
INSERT INTO DiffRequestCharges (REQUESTCHARGEID, OPERATIONALHOURS, NONOPERATIONALHOURS, WEEKENDHOURS, HOLIDAYHOURS, OPERATIONALENABLE, NONOPERATIONALENABLE, WEEKENDENABLE, HOLIDAYENABLE) VALUES
  (2, 0, 0, 7200000, 0, TRUE, TRUE, TRUE, FALSE) ON CONFLICT DO NOTHING;
INSERT INTO WorkLogCharges (REQUESTCHARGEID, TIMESPENT) VALUES (2, 8100000) ON CONFLICT DO NOTHING;
INSERT INTO AddRequestCharges (ADDREQUESTCHARGEID, REQUESTCHARGEID, DESCRIPTION, PRICE, QUANTITY) VALUES (61, 2, 'Cable', 12.0, 3) ON CONFLICT DO NOTHING;
-- Globex's fixed-charge contract and a request under it; Globex's requests are billed from the first.
UPDATE AccountDefinition SET LASTWORKORDERID = 0 WHERE ORG_ID = 3;
INSERT INTO AccountContract (CONTRACTID, ACCOUNTID, SERVICEPLANID, CONTRACTNAME, CONTRACTNO, STARTDATE, EXPIRYDATE, CURRENCY, ISACTIVECONTRACT, ISDEFAULT) VALUES
  (4, 3, 1, 'Globex Gold', 'C-4', 0, 4102444800000, 'USD', TRUE, FALSE) ON CONFLICT DO NOTHING;
INSERT INTO WorkOrder (WORKORDERID, REQUESTERID, TITLE, HELPDESKID, SITEID) VALUES (5, 4, 'Globex printer', 1, 31) ON CONFLICT DO NOTHING;
INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (5, 3) ON CONFLICT DO NOTHING;
INSERT INTO WorkOrderStates (WORKORDERID, STATUSID, OWNERID, QUEUEID) VALUES (5, 1, 2, 4) ON CONFLICT DO NOTHING;
INSERT INTO WorkorderToContract (WORKORDERID, CONTRACTID) VALUES (5, 4) ON CONFLICT DO NOTHING;
INSERT INTO DefaultConfigValue (CURRENCY) SELECT 'USD' WHERE NOT EXISTS (SELECT 1 FROM DefaultConfigValue);
INSERT INTO JobSheetConfirmation (WORKORDERID) VALUES (3) ON CONFLICT DO NOTHING;
-- Approvals of request 1: Jane approved, an address of nobody known still pending.
INSERT INTO ApprovalStatusDefinition (STATUSID, STATUSNAME) VALUES (1, 'Pending Approval'), (2, 'Approved') ON CONFLICT DO NOTHING;
INSERT INTO ApprovalStageDefinition (STAGEID, STAGENAME) VALUES (1, 'Stage 1') ON CONFLICT DO NOTHING;
INSERT INTO ApprovalStage (APPROVAL_STAGEID, SENT_DATE) VALUES (61, 1700006000000) ON CONFLICT DO NOTHING;
INSERT INTO ApprovalStageMapping (APPROVAL_STAGEID, WORKORDERID) VALUES (61, 1) ON CONFLICT DO NOTHING;
INSERT INTO ApprovalDetails (APPROVALID, APPROVAL_STAGEID, STAGEID, STATUSID, APPROVERID, EMAIL, COMMENTS, ACTION_DATE, ISDELETED) VALUES
  (61, 61, 1, 2, NULL, 'jane@acme.test', 'Go ahead', 1700007000000, FALSE), (62, 61, 1, 1, NULL, 'boss@acme.test', NULL, NULL, FALSE) ON CONFLICT DO NOTHING;
INSERT INTO NotifyTemplate (TEMPLATEID, NAME, NOTIFYTYPE, MODULE, SUBJECT, DESCRIPTION) VALUES (61, 'Approval', 'Approval_Request', 'request', 'Approve request $RequestId: $Title', 'Please approve $Title of $AccountName.') ON CONFLICT DO NOTHING;
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('MailSendOption', 'SendType', 'HTML'), ('SDPAPI', 'FETCH_SERVICE_REQUEST', 'true'),
  ('AssociateContract', 'MarkExistingWorklogsNonBillable', 'false'), ('AssociateContract', 'ConvertAllWorklogs', 'true'), ('AssociateContract', 'MarkRequestNonBillable', 'false') ON CONFLICT DO NOTHING;
SELECT setval(pg_get_serial_sequence('requestnotification', 'notificationid'), GREATEST(100, (SELECT MAX(NOTIFICATIONID) FROM RequestNotification))),
       setval(pg_get_serial_sequence('notification', 'notificationid'), GREATEST(100, (SELECT MAX(NOTIFICATIONID) FROM Notification))),
       setval(pg_get_serial_sequence('sdeskattachment', 'attachmentid'), GREATEST(100, (SELECT MAX(ATTACHMENTID) FROM SDeskAttachment))),
       setval(pg_get_serial_sequence('customfilter_details', 'filterid'), GREATEST(100, (SELECT MAX(FILTERID) FROM CustomFilter_Details))),
       setval(pg_get_serial_sequence('workorderhistory', 'historyid'), GREATEST(100, (SELECT MAX(HISTORYID) FROM WorkOrderHistory))),
       setval(pg_get_serial_sequence('columnaliases', 'columnaliasesid'), GREATEST(1000, (SELECT MAX(COLUMNALIASESID) FROM ColumnAliases))),
       setval(pg_get_serial_sequence('udf_picklistvalues', 'picklistid'), GREATEST(1000, (SELECT MAX(PickListID) FROM UDF_PickListValues))),
       setval(pg_get_serial_sequence('addrequestcharges', 'addrequestchargeid'), GREATEST(100, (SELECT MAX(ADDREQUESTCHARGEID) FROM AddRequestCharges))),
       setval(pg_get_serial_sequence('approvalstage', 'approval_stageid'), GREATEST(100, (SELECT MAX(APPROVAL_STAGEID) FROM ApprovalStage))),
       setval(pg_get_serial_sequence('approvaldetails', 'approvalid'), GREATEST(100, (SELECT MAX(APPROVALID) FROM ApprovalDetails))),
       setval(pg_get_serial_sequence('accountcontract', 'contractid'), GREATEST(100, (SELECT MAX(CONTRACTID) FROM AccountContract))),
       setval(pg_get_serial_sequence('workorder', 'workorderid'), GREATEST(100, (SELECT MAX(WORKORDERID) FROM WorkOrder))),
       setval(pg_get_serial_sequence('chargestable', 'chargeid'), GREATEST(100, (SELECT MAX(CHARGEID) FROM ChargesTable)));
