-- Sample data of 004_com, after sample-data.sql and sample-data-accounts.sql (psql -h localhost -U postgres -d mspdesk -f examples/sample-data-004.sql):
-- account groups (Acme; Acme and Globex; Everyone, of all accounts) and a waiting account-group update of admin (for
-- TaskEngineExample AccountGroupUpdateTemplate AGUpdateDetails), templates, a category and a solution shared with groups,
-- change templates and SLA associations shared with accounts, problems, domains, sub-categories, tess on Globex (and an
-- approver of solutions), a licence agreement, report modules, the archive task's schedule, a user group of the MSP
-- organization, and Acme Laptop 1's CI at Acme East;
-- for the custom reports of each module: archived requests, projects, tasks, survey responses and purchase orders of Acme West and Globex Main;
-- admin's project role, which views all projects.
INSERT INTO AccountGroupsDefinition (GROUPID, GROUPNAME, ALL_ACCOUNTS) VALUES (1, 'Acme group', FALSE), (2, 'Everyone', TRUE), (3, 'Acme and Globex', FALSE) ON CONFLICT DO NOTHING;
INSERT INTO AccountGroupsAccountMapping (GROUPID, ACCOUNTID) VALUES (1, 2), (3, 2), (3, 3) ON CONFLICT DO NOTHING;
INSERT INTO AGUpdateDetails (ID, INITIATOR, GROUPID, ISCOMPLETED) VALUES (1, 2, 3, FALSE) ON CONFLICT DO NOTHING;
INSERT INTO UserGroupDefinition (USERGROUPID, NAME, ISSUPERGROUP) VALUES (3, 'MSP Staff', FALSE) ON CONFLICT DO NOTHING;
INSERT INTO UserGroupsAccMapping (USERGROUPID, ACCOUNTID) VALUES (3, 1) ON CONFLICT DO NOTHING;
INSERT INTO ReqTemplateAGMapping (TEMPLATEID, GROUPID) VALUES (3, 3) ON CONFLICT DO NOTHING;
UPDATE RequestTemplate_List SET CATEGORYID = 2, SITEID = 31, QUEUEID = 4 WHERE TEMPLATEID = 3;
INSERT INTO ReqTemplateUGMapping (TEMPLATEID, USERGROUPID) VALUES (3, 1), (3, 3) ON CONFLICT DO NOTHING;
INSERT INTO CategoryAGMapping (CATEGORYID, GROUPID) VALUES (3, 3) ON CONFLICT DO NOTHING;
INSERT INTO SolutionAGMapping (SOLUTIONID, GROUPID) VALUES (2, 2) ON CONFLICT DO NOTHING;
INSERT INTO SolutionAccountMapping (SOLUTIONID, ACCOUNTID) VALUES (1, 2) ON CONFLICT DO NOTHING;
UPDATE Solution SET STATUSID = 1 WHERE SOLUTIONID IN (1, 2);
INSERT INTO ProblemAccountMapping (PROBLEMID, ACCOUNTID) VALUES (1, 2), (2, 3) ON CONFLICT DO NOTHING;
INSERT INTO SolutionToWorkAround (SOLUTIONID, PROBLEMID) VALUES (1, 1), (1, 2) ON CONFLICT DO NOTHING;
INSERT INTO SolutionToResolution (SOLUTIONID, PROBLEMID) VALUES (2, 1) ON CONFLICT DO NOTHING;
INSERT INTO ChangeTemplate (TEMPLATEID, TEMPLATENAME, ALL_ACCOUNTS) VALUES (1, 'Acme change', FALSE), (2, 'Global change', TRUE), (3, 'Orphan change', FALSE) ON CONFLICT DO NOTHING;
INSERT INTO ChangeTempAccMapping (TEMPLATEID, ACCOUNTID) VALUES (1, 2) ON CONFLICT DO NOTHING;
UPDATE RequestTemplate_List SET ALL_ACCOUNTS = TRUE WHERE TEMPLATEID = 1;
INSERT INTO SCTemplateSLAAssociation (ID, TEMPLATE, SLANAME, IS_DEFAULT_SLA, ALL_ACCOUNTS) VALUES (1, 1, 'Gold SLA', TRUE, TRUE), (2, 3, 'Globex SLA', FALSE, FALSE) ON CONFLICT DO NOTHING;
INSERT INTO SCTemplateSLAAccMapping (ID, ACCOUNTID) VALUES (2, 3) ON CONFLICT DO NOTHING;
INSERT INTO DomainInfo (DOMAINID, DOMAINNAME) VALUES (1, 'globex.local'), (2, 'shared.local') ON CONFLICT DO NOTHING;
INSERT INTO DomainAccountMapping (DOMAINID, ACCOUNTID) VALUES (1, 3), (2, 2), (2, 3) ON CONFLICT DO NOTHING;
INSERT INTO SubCategoryDefinition (SUBCATEGORYID, NAME, CATEGORYID) VALUES (1, 'Globex ERP', 3), (2, 'Acme CRM', 2) ON CONFLICT DO NOTHING;
INSERT INTO TechnicianAccountMapping (TECHNICIANID, ACCOUNTID) VALUES (5, 3) ON CONFLICT DO NOTHING;
-- Tess may approve solutions (SolutionsApprove): the approvers of an Acme solution.
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (40, 'SolutionsApprove') ON CONFLICT DO NOTHING;
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (5, 40) ON CONFLICT DO NOTHING;
INSERT INTO LicenseAgreement (AGREEMENTID, AGREEMENTNUMBER, EXPIRYDATE, SITEID) VALUES (1, 'LA-1', 4102444800000, 21) ON CONFLICT DO NOTHING;
INSERT INTO Report_Modules (MODULE_ID, MODULE_NAME) VALUES (1, 'sdp.header.contract'), (2, 'sdp.reports.customReport.billingreports'), (3, 'sdp.archive.arcRequests'),
  (4, 'sdp.reports.projects'), (5, 'sdp.header.requests'), (6, 'sdp.header.survey'), (7, 'projects.tasks'), (8, 'sdp.header.purchase') ON CONFLICT DO NOTHING;
INSERT INTO Arc_WorkOrder (WORKORDERID, TITLE, REQUESTERID, HELPDESKID, SITENAME) VALUES (97, 'Old Acme scanner', 3, 1, 'Acme West'), (98, 'Old Globex fax', 4, 1, 'Globex Main') ON CONFLICT DO NOTHING;
INSERT INTO Arc_WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (97, 2), (98, 3) ON CONFLICT DO NOTHING;
INSERT INTO ProjectDetails (PROJECTID, TITLE, SITEID) VALUES (1, 'Acme West fit-out', 22), (2, 'Globex audit', 31) ON CONFLICT DO NOTHING;
INSERT INTO ProjectAccMapping (PROJECTID, ACCOUNTID) VALUES (1, 2), (2, 3) ON CONFLICT DO NOTHING;
INSERT INTO ProjectRolePermission (ROLEID, PERMISSION) VALUES (1, 'ViewAllProjects') ON CONFLICT DO NOTHING;
INSERT INTO ProjectUserRole (USERID, ROLEID) VALUES (2, 1) ON CONFLICT DO NOTHING;
INSERT INTO TaskDetails (TASKID, TITLE, SITEID) VALUES (2, 'Acme West cabling', 22), (3, 'Globex backup check', 31) ON CONFLICT DO NOTHING;
INSERT INTO SurveyResponseRequestMapping (RESPONSEID, WORKORDERID) VALUES (1, 3), (2, 4) ON CONFLICT DO NOTHING;
INSERT INTO PurchaseOrder (PURCHASEORDERID, SITEID) VALUES (1, 22), (2, 31) ON CONFLICT DO NOTHING;
INSERT INTO POAccMapping (PURCHASEORDERID, ACCOUNTID) VALUES (1, 2), (2, 3) ON CONFLICT DO NOTHING;
INSERT INTO SubReportDisplayItems (SUBREPORT_ID, DISPLAYNAME) VALUES (1, 'Cost'), (2, 'Worklogs') ON CONFLICT DO NOTHING;
INSERT INTO SubReportMapping (SUBREPORT_ID, REPORT_ID, REPORT_TITLE) VALUES (1, 1, 'sdp.admin.technician.addtechnician.costinfo'), (2, 2, 'sdp.reports.worklogs') ON CONFLICT DO NOTHING;
UPDATE CI SET SITEID = 21 WHERE CIID = 1 AND SITEID IS NULL;
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES (40, 'InactiveRequestsArchiveSchedule') ON CONFLICT DO NOTHING;
INSERT INTO Task_Input (INSTANCE_ID, ADMIN_STATUS, SCHEDULE_ID, TASK_NAME) VALUES (40, 4, 40, 'InactiveRequestsArchiveTemplate') ON CONFLICT DO NOTHING;
SELECT setval(pg_get_serial_sequence('accountgroupsdefinition', 'groupid'), GREATEST(100, (SELECT MAX(GROUPID) FROM AccountGroupsDefinition))),
       setval(pg_get_serial_sequence('agupdatedetails', 'id'), GREATEST(100, (SELECT MAX(ID) FROM AGUpdateDetails))),
       setval(pg_get_serial_sequence('changetemplate', 'templateid'), GREATEST(100, (SELECT MAX(TEMPLATEID) FROM ChangeTemplate))),
       setval(pg_get_serial_sequence('sctemplateslaassociation', 'id'), GREATEST(100, (SELECT MAX(ID) FROM SCTemplateSLAAssociation))),
       setval(pg_get_serial_sequence('licenseagreement', 'agreementid'), GREATEST(100, (SELECT MAX(AGREEMENTID) FROM LicenseAgreement))),
       setval(pg_get_serial_sequence('projectdetails', 'projectid'), GREATEST(100, (SELECT MAX(PROJECTID) FROM ProjectDetails))),
       setval(pg_get_serial_sequence('taskdetails', 'taskid'), GREATEST(100, (SELECT MAX(TASKID) FROM TaskDetails))),
       setval(pg_get_serial_sequence('purchaseorder', 'purchaseorderid'), GREATEST(100, (SELECT MAX(PURCHASEORDERID) FROM PurchaseOrder))),
       setval(pg_get_serial_sequence('usergroupdefinition', 'usergroupid'), GREATEST(100, (SELECT MAX(USERGROUPID) FROM UserGroupDefinition))),
       setval(pg_get_serial_sequence('solution', 'solutionid'), GREATEST(100, (SELECT MAX(SOLUTIONID) FROM Solution))),
       setval(pg_get_serial_sequence('domaininfo', 'domainid'), GREATEST(100, (SELECT MAX(DOMAINID) FROM DomainInfo))),
       setval(pg_get_serial_sequence('subcategorydefinition', 'subcategoryid'), GREATEST(100, (SELECT MAX(SUBCATEGORYID) FROM SubCategoryDefinition)));
