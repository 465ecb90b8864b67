-- 010_com's sample data, loaded after sample-data.sql and sample-data-accounts.sql: contracts of the
-- accounts, asset states and categories, an IT asset of Acme owned by Jane's department, Tess on
-- Acme's site, a remote-desktop method, list-view filters, a network, a shared domain and its OUs (one deleted in the directory),
-- Acme linked to the endpoint manager's customer 501 and the workstations of two assets.
TRUNCATE AzureDomain, AzureDomainAccountMapping, AccountHistory, AccountHistoryDiff, UserAudit, DCAssociation, TopicGroupAccountMapping,
  NotificationAccountMapping, CustomFilter, ResourceState, ComponentDefinition, RdsMethods, SWLicenseAccountMapping, SoftwareLicenses,
  DiscoveryConfigMapping, SharedDomainOUMapping;
INSERT INTO MaintenanceContract (CONTRACTID, CONTRACTNAME, PARENTCONTRACTID) VALUES (2, 'Globex support', NULL), (3, 'Acme printer add-on', 1) ON CONFLICT DO NOTHING;
INSERT INTO ContractAccountMapping (CONTRACTID, ACCOUNTID) VALUES (2, 3), (3, 2) ON CONFLICT DO NOTHING;
INSERT INTO ResourceState (RESOURCESTATEID, DISPLAYSTATE, ISOWNERSHIPENABLED) VALUES (1, 'In Use', TRUE), (2, 'In Store', FALSE);
INSERT INTO ResourceCategory (RESOURCECATEGORYID, CATEGORY) VALUES (1, 'IT'), (2, 'Non-IT') ON CONFLICT (RESOURCECATEGORYID) DO UPDATE SET CATEGORY = EXCLUDED.CATEGORY;
INSERT INTO ComponentType (COMPONENTTYPEID, RESOURCECATEGORYID) VALUES (1, 1), (2, 2) ON CONFLICT (COMPONENTTYPEID) DO UPDATE SET RESOURCECATEGORYID = EXCLUDED.RESOURCECATEGORYID;
INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME, COMPONENTTYPEID) VALUES (1, 'Laptop', 1), (2, 'Desk', 2);
UPDATE Resources SET COMPONENTID = 1, RESOURCESTATEID = 1 WHERE RESOURCEID IN (1, 2);
INSERT INTO Resources (RESOURCEID, RESOURCENAME, RESOURCETYPEID, SITEID, COMPONENTID, RESOURCESTATEID) VALUES (4, 'Acme Desk', 1, 21, 2, 1) ON CONFLICT DO NOTHING;
INSERT INTO ResourceLocation (RESOURCEID, SITEID) VALUES (4, 21) ON CONFLICT DO NOTHING;
INSERT INTO ResourceAccountMapping (RESOURCEID, ACCOUNTID) VALUES (4, 2) ON CONFLICT DO NOTHING;
INSERT INTO ResourceOwner (RESOURCEID, DEPTID) VALUES (4, 1) ON CONFLICT DO NOTHING;
INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (5, 21) ON CONFLICT DO NOTHING;
INSERT INTO RdsMethods (RDSID, NAME, DISPLAYNAME, OSTYPE) VALUES (1, 'RDP', 'Remote Desktop', 'Windows');
INSERT INTO CustomFilter (FILTERID, MODULE, NAME) VALUES (1, 'request', 'All_Pending'), (2, 'change', 'open_changes');
INSERT INTO SWLicenseAccountMapping (RESOURCEID, ACCOUNTID) VALUES (3, 3);
INSERT INTO DiscoveryConfigMapping (NETWORKID, ACCOUNTID) VALUES (7, 3);
INSERT INTO DomainInfo (DOMAINID, DOMAINNAME) VALUES (40, 'SHARED') ON CONFLICT DO NOTHING;
INSERT INTO SharedDomainAccMapping (DOMAINID, ACCOUNTID) VALUES (40, 2), (40, 3) ON CONFLICT DO NOTHING;
INSERT INTO ADOrganizationalUnits (OUID, DOMAINID, OUNAME, DISTINGUISHED_NAME, ISUSERSIMPORTED) VALUES (60, 40, 'Acme', 'OU=Acme,DC=shared,DC=test', TRUE) ON CONFLICT DO NOTHING;
INSERT INTO ADOrganizationalUnits (OUID, DOMAINID, OUNAME, DISTINGUISHED_NAME, ISUSERSIMPORTED, IS_DELETED) VALUES (65, 40, 'Acme Old', 'OU=Acme Old,DC=shared,DC=test', TRUE, 1) ON CONFLICT DO NOTHING;
INSERT INTO SharedDomainOUMapping (OUMAPPINGID, OUID, ISUSERIMPORTED) SELECT m.MAPPINGID, o.OUID, TRUE FROM SharedDomainAccMapping m JOIN ADOrganizationalUnits o ON o.DOMAINID = m.DOMAINID WHERE m.DOMAINID = 40 AND m.ACCOUNTID = 2 AND o.OUID IN (60, 65);
INSERT INTO LDAPAdapter (LDAP_ID, DOMAINNAME, ISIMPORTED) VALUES (5, 'acme.test', TRUE), (6, 'globex.test', TRUE) ON CONFLICT DO NOTHING;
INSERT INTO LDAPAccountMapping (LDAPID, ACCOUNTID) SELECT 5, 2 WHERE NOT EXISTS (SELECT 1 FROM LDAPAccountMapping WHERE LDAPID = 5);
INSERT INTO DCAssociation (ACCOUNTID, DCCUSTOMERID) VALUES (2, 501);
INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (1, 'ACME-LT1'), (3, 'GLOBEX-SRV') ON CONFLICT DO NOTHING;
