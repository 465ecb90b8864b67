-- Sample data for 020_servlet's lookups (after examples/sample-data.sql): technician tina (login tina) of Acme,
-- change manager and account admin, at Acme East; requesters ann (login ann, Acme) and bob (login bob, Globex); the
-- departments of the sites; account Acme Labs of no portal; default sites; templates, services, fields and rules;
-- categories, change templates, user groups, notification templates, an SLA, software installations, AD and LDAP
-- domains with OUs, the login-page settings.
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (2001, 'Tina'), (2002, 'Ann'), (2003, 'Bob') ON CONFLICT DO NOTHING;
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (2001, 2001, 'tina', '-'), (2002, 2002, 'ann', 'ACMEAD'), (2003, 2003, 'bob', 'globex.local') ON CONFLICT DO NOTHING;
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (2001, 2001), (2002, 2002), (2003, 2003) ON CONFLICT DO NOTHING;
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (2001, 'SDAccountAdmin'), (2002, 'SDChangeManager'), (2003, 'IncidentRequestConfig'), (2004, 'HelpdeskConfig'),
  (2005, 'CreateRequests'), (2006, 'CreateRequester'), (2007, 'EditSolution'), (2008, 'SDAccountManager') ON CONFLICT DO NOTHING;
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (2001, 2001), (2001, 2002), (2001, 2005), (2001, 2007), (2, 2003), (2, 2004), (2, 2005), (2, 2006) ON CONFLICT DO NOTHING;
INSERT INTO CI (CIID, CITYPEID, CINAME) VALUES (2011, 3, 'Tina'), (2012, 3, 'Ann'), (2013, 3, 'Bob') ON CONFLICT DO NOTHING;
INSERT INTO SDUser (USERID, TYPEID, STATUS, DOMAIN_ID, CIID) VALUES (2001, 2, 'ACTIVE', NULL, 2011), (2002, 1, 'ACTIVE', 2001, 2012), (2003, 1, 'ACTIVE', NULL, 2013) ON CONFLICT DO NOTHING;
UPDATE SDUser SET LDAP_ID = 2002 WHERE USERID = 2003;
INSERT INTO PortalUsers (ID, USERID, HELPDESKID, STATUS) VALUES (2001, 2001, 1, 'ACTIVE'), (2002, 2002, 1, 'ACTIVE'), (2003, 2003, 1, 'ACTIVE') ON CONFLICT DO NOTHING;
INSERT INTO PortalTechnicians (ID, USERID) VALUES (2001, 2001) ON CONFLICT DO NOTHING;
INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (2002, 2), (2003, 3) ON CONFLICT DO NOTHING;
INSERT INTO TechnicianAccountMapping (TECHNICIANID, ACCOUNTID) VALUES (2001, 2), (2, 2), (2, 3) ON CONFLICT DO NOTHING;
INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (2001, 21), (2, 21), (2, 31) ON CONFLICT DO NOTHING;
INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (2002, 'ann@acme.test'), (2003, 'bob@globex.test') ON CONFLICT DO NOTHING;
INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (2002, 2002), (2003, 2003) ON CONFLICT DO NOTHING;
INSERT INTO RequesterEMailIDs (USERID, EMAILID) VALUES (2002, 'ann@acme.test'), (3, 'jane.doe@acme.test') ON CONFLICT DO NOTHING;
INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (2001, 'Sales', 21), (2002, 'Field Ops', 22), (2003, 'Operations', 31), (2004, 'IT', 11) ON CONFLICT DO NOTHING;
INSERT INTO UserDepartment (USERID, DEPTID) VALUES (3, 2001), (2002, 2001), (2003, 2003), (4, 2003) ON CONFLICT DO NOTHING;
INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (2005, 'Acme Labs') ON CONFLICT DO NOTHING;
UPDATE AccountDefinition SET DEFAULTSITEID = 21 WHERE ORG_ID = 2;
UPDATE AccountDefinition SET DEFAULTSITEID = 31 WHERE ORG_ID = 3;
-- Site settings: Acme West refers to Acme East for its support groups (4) and to Globex Main for its site settings (5).
INSERT INTO SiteConfigSettings (SITEID, CONFIGID, SETTINGDETAIL, REFER_TO_SITE_ID) VALUES (22, 4, 'refer', 21), (22, 5, 'refer', 31) ON CONFLICT DO NOTHING;
INSERT INTO ServiceDefinition (SERVICEID, NAME) VALUES (2001, 'Hardware Services'), (2002, 'Software Services') ON CONFLICT DO NOTHING;
INSERT INTO RequestTemplate_List (TEMPLATEID, TEMPLATENAME, IS_CATALOG_TEMPLATE, PARENT_SERVICE, SITEID, QUEUEID, DELIVERYDAYS, DELIVERYHOURS) VALUES
  (2001, 'Acme Onboarding', FALSE, NULL, NULL, NULL, NULL, NULL), (2002, 'Laptop Request', TRUE, 2001, NULL, NULL, 2, 4),
  (2003, 'General Issue', FALSE, NULL, 21, 2, NULL, NULL), (2004, 'Office Licence', TRUE, 2002, NULL, NULL, NULL, NULL),
  (2005, 'Printer Issue', FALSE, NULL, NULL, NULL, NULL, NULL) ON CONFLICT DO NOTHING;
INSERT INTO ReqtempAccountMapping (TEMPLATEID, ACCOUNTID) VALUES (2001, 2);
INSERT INTO ServiceTempAccMapping (TEMPLATEID, ACCOUNTID) VALUES (2002, 3), (2004, 2);
INSERT INTO TempAccToApproveMapping (ID, TEMPLATEID, ACCOUNTID, STAGEID, STAGENAME, APPROVERS) VALUES (2001, 2002, 3, 1, 'Stage 1', '2003,2'), (2002, 2002, NULL, 1, 'Stage 1', '2') ON CONFLICT DO NOTHING;
INSERT INTO RequestTemplateFields (TEMPLATEID, FIELDNAME, COLUMNNAME) VALUES (2001, 'site', 'SITEID'), (2001, 'group', 'QUEUEID'), (2001, 'subject', 'TITLE') ON CONFLICT DO NOTHING;
INSERT INTO TemplateRules (RULEID, TEMPLATEID, RULENAME, USERTYPE, OPERATION, ACCOUNTID) VALUES (2001, 2001, 'Acme VIP', NULL, NULL, 2),
  (2002, 2001, 'Technicians only', 'Technician', NULL, NULL), (2003, 2001, 'Globex escalation', NULL, NULL, 3) ON CONFLICT DO NOTHING;
INSERT INTO CategoryDefinition (CATEGORYID, CATEGORYNAME) VALUES (2001, 'Network'), (2002, 'Acme ERP'), (2003, 'Globex CRM') ON CONFLICT DO NOTHING;
INSERT INTO CategoryAccountMapping (CATEGORYID, ACCOUNTID) VALUES (2002, 2), (2003, 3) ON CONFLICT DO NOTHING;
INSERT INTO ChangeTemplate (TEMPLATEID, TEMPLATENAME, NAME, ALL_ACCOUNTS) VALUES (2001, 'Acme patch', 'Acme patch', FALSE), (2002, 'Standard change', 'Standard change', TRUE) ON CONFLICT DO NOTHING;
INSERT INTO ChangeTempAccMapping (TEMPLATEID, ACCOUNTID) VALUES (2001, 2) ON CONFLICT DO NOTHING;
INSERT INTO ProjectTemplateAccMapping (TEMPLATEID, ACCOUNTID) VALUES (2001, 2), (2001, 3) ON CONFLICT DO NOTHING;
INSERT INTO UserGroupDefinition (USERGROUPID, NAME) VALUES (2001, 'Acme VIPs'), (2002, 'Globex Staff'), (2003, 'Everyone') ON CONFLICT DO NOTHING;
INSERT INTO UserGroupsAccMapping (USERGROUPID, ACCOUNTID) VALUES (2001, 2), (2002, 3) ON CONFLICT DO NOTHING;
INSERT INTO NotifyTemplate (TEMPLATEID, NAME, NOTIFYTYPE, SUBJECT, DESCRIPTION) VALUES (2001, 'Reply', 'REQREPLY', 'Re: $Subject', 'Reply to your request'),
  (2002, 'Acme reply', 'REQREPLY', 'Acme: Re: $Subject', 'Acme replies to your request') ON CONFLICT DO NOTHING;
INSERT INTO NotifyRulesAccountMapping (TEMPLATEID, ACCOUNTID) VALUES (2002, 2) ON CONFLICT DO NOTHING;
INSERT INTO NotificationAccountMapping (NOTIFYNAME, ACCOUNTID) VALUES ('RequesterLogin_E-Mail', 2), ('REQREPLY', 2) ON CONFLICT DO NOTHING;
-- An SLA with a rule and two escalations, the first to tina, the second to nobody.
INSERT INTO SLADefinition (SLAID, SLANAME) VALUES (2001, 'Gold') ON CONFLICT DO NOTHING;
INSERT INTO SLA_SelectQuery (SLASQID, SLAID, CRITERIA) VALUES (2001, 2001, 'priority=High') ON CONFLICT DO NOTHING;
INSERT INTO EscalateToMediator (ESCALATETOID) VALUES (2001), (2002) ON CONFLICT DO NOTHING;
INSERT INTO SLAEscalation (ESCALATIONID, ESCALATETOID, SLAID, ESCTOTICKETOWNER, STATUS) VALUES (2001, 2001, 2001, FALSE, TRUE), (2002, 2002, 2001, FALSE, TRUE) ON CONFLICT DO NOTHING;
INSERT INTO EscalateToN (ESCALATETONID, ESCALATETOID, USERID) VALUES (2001, 2001, 2001) ON CONFLICT DO NOTHING;
-- Workstations of the sites with Office installed; Jane's installation is licensed.
INSERT INTO Resources (RESOURCEID, RESOURCENAME, SITEID) VALUES (2001, 'acme-ws1', 21), (2002, 'acme-ws2', 22), (2003, 'globex-ws1', 31) ON CONFLICT DO NOTHING;
INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME) VALUES (2001, 'Office'), (2002, 'SQL Server') ON CONFLICT DO NOTHING;
INSERT INTO SoftwareList (SOFTWAREID, COMPONENTID, ISSERVER) VALUES (2001, 2001, FALSE), (2002, 2002, TRUE) ON CONFLICT DO NOTHING;
INSERT INTO SoftwareInstallation (INSTALLATIONID, SOFTWAREID, RESOURCEID, USERID) VALUES (2001, 2001, 2001, 3), (2002, 2001, 2002, 2002), (2003, 2001, 2003, 4) ON CONFLICT DO NOTHING;
INSERT INTO SoftwareLicenses (LICENSEID) VALUES (2001) ON CONFLICT DO NOTHING;
INSERT INTO SWLicenseInstallation (LICENSEID, INSTALLATIONID) VALUES (2001, 2001) ON CONFLICT DO NOTHING;
INSERT INTO LicenseOption (LICENSEOPTIONID, OPTIONNAME) VALUES (1, 'Per Seat - User'), (2, 'Per Installation') ON CONFLICT DO NOTHING;
INSERT INTO SWComplianceType (SWCOMPLIANCETYPEID, COMPLIANCETYPE) VALUES (1, 'Under Licensed'), (2, 'Compliant') ON CONFLICT DO NOTHING;
-- AD domains: ACMEAD of Acme, GLOBEXAD of Globex shared with Acme, its OU Sales imported by Globex; LDAP domains of each.
INSERT INTO DomainInfo (DOMAINID, DOMAINNAME) VALUES (2001, 'ACMEAD'), (2002, 'GLOBEXAD') ON CONFLICT DO NOTHING;
INSERT INTO DomainAccountMapping (DOMAINID, ACCOUNTID) VALUES (2001, 2), (2002, 3) ON CONFLICT DO NOTHING;
INSERT INTO SharedDomainAccMapping (DOMAINID, ACCOUNTID, MAPPINGID) VALUES (2002, 3, 2001), (2002, 2, 2002) ON CONFLICT DO NOTHING;
INSERT INTO ADOrganizationalUnits (OUID, DOMAINID, OUNAME) VALUES (2001, 2002, 'Sales'), (2002, 2002, 'Finance') ON CONFLICT DO NOTHING;
INSERT INTO SharedDomainOUMapping (OUMAPPINGID, OUID) VALUES (2001, 2001) ON CONFLICT DO NOTHING;
INSERT INTO LDAPAdapter (LDAP_ID, DOMAINNAME, ISIMPORTED) VALUES (2001, 'acme.local', TRUE), (2002, 'globex.local', TRUE) ON CONFLICT DO NOTHING;
INSERT INTO LDAPAccountMapping (LDAPID, ACCOUNTID) VALUES (2001, 2), (2002, 3);
-- The login page lists the domains of a login name (ShowFilteredDomainList), of all accounts; OTP login is on; mails go out.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('LoginInfo', 'ShowFilteredDomainList', 'true'), ('LOGINPAGE', 'SHOWDOMAIN', 'All_Accounts'),
  ('OTPBasedLogin', 'isOTPLoginEnabled', 'true'), ('ResetPasswordLink', 'ExpirationMinutes', '30'), ('SiteSettings', 'DefaultSiteSettings', 'referAccountsDefaultSite') ON CONFLICT DO NOTHING;
INSERT INTO OutgoingMailServer (SERVERID, HOSTNAME) VALUES (2001, 'localhost') ON CONFLICT DO NOTHING;
SELECT setval(pg_get_serial_sequence('aaauser', 'user_id'), GREATEST(100, (SELECT MAX(USER_ID) FROM AaaUser))),
       setval(pg_get_serial_sequence('ci', 'ciid'), GREATEST(100, (SELECT MAX(CIID) FROM CI))),
       setval(pg_get_serial_sequence('aaalogin', 'login_id'), GREATEST(100, (SELECT MAX(LOGIN_ID) FROM AaaLogin))),
       setval(pg_get_serial_sequence('aaaaccount', 'account_id'), GREATEST(100, (SELECT MAX(ACCOUNT_ID) FROM AaaAccount))),
       setval(pg_get_serial_sequence('aaarole', 'role_id'), GREATEST(100, (SELECT MAX(ROLE_ID) FROM AaaRole))),
       setval(pg_get_serial_sequence('accountdefinition', 'org_id'), GREATEST(100, (SELECT MAX(ORG_ID) FROM AccountDefinition))),
       setval(pg_get_serial_sequence('departmentdefinition', 'deptid'), GREATEST(100, (SELECT MAX(DEPTID) FROM DepartmentDefinition))),
       setval(pg_get_serial_sequence('requesttemplate_list', 'templateid'), GREATEST(100, (SELECT MAX(TEMPLATEID) FROM RequestTemplate_List))),
       setval(pg_get_serial_sequence('sladefinition', 'slaid'), GREATEST(100, (SELECT MAX(SLAID) FROM SLADefinition))),
       setval(pg_get_serial_sequence('sla_selectquery', 'slasqid'), GREATEST(100, (SELECT MAX(SLASQID) FROM SLA_SelectQuery))),
       setval(pg_get_serial_sequence('escalatetomediator', 'escalatetoid'), GREATEST(100, (SELECT MAX(ESCALATETOID) FROM EscalateToMediator))),
       setval(pg_get_serial_sequence('slaescalation', 'escalationid'), GREATEST(100, (SELECT MAX(ESCALATIONID) FROM SLAEscalation))),
       setval(pg_get_serial_sequence('escalateton', 'escalatetonid'), GREATEST(100, (SELECT MAX(ESCALATETONID) FROM EscalateToN))),
       setval(pg_get_serial_sequence('softwareinstallation', 'installationid'), GREATEST(100, (SELECT MAX(INSTALLATIONID) FROM SoftwareInstallation))),
       setval(pg_get_serial_sequence('domaininfo', 'domainid'), GREATEST(100, (SELECT MAX(DOMAINID) FROM DomainInfo))),
       setval(pg_get_serial_sequence('ldapadapter', 'ldap_id'), GREATEST(100, (SELECT MAX(LDAP_ID) FROM LDAPAdapter)));
