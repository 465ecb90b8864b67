-- Sample data for 007_com (after examples/sample-data.sql): technician tom (login tom, user 57) of Acme only; a domain
-- and an LDAP configuration of Globex; categories, subcategories, items and CIs per account; a Globex change template.
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (57, 'Tom') ON CONFLICT DO NOTHING;
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (57, 57, 'tom', '-') ON CONFLICT DO NOTHING;
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (57, 57) ON CONFLICT DO NOTHING;
INSERT INTO CI (CIID, CITYPEID, CINAME) VALUES (67, 3, 'Tom') ON CONFLICT DO NOTHING;
INSERT INTO SDUser (USERID, TYPEID, STATUS, CIID) VALUES (57, 2, 'ACTIVE', 67) ON CONFLICT DO NOTHING;
INSERT INTO PortalUsers (ID, USERID, HELPDESKID, STATUS) VALUES (57, 57, 1, 'ACTIVE') ON CONFLICT DO NOTHING;
INSERT INTO PortalTechnicians (ID, USERID) VALUES (57, 57) ON CONFLICT DO NOTHING;
INSERT INTO TechnicianAccountMapping (TECHNICIANID, ACCOUNTID) VALUES (57, 2) ON CONFLICT DO NOTHING;
INSERT INTO DomainInfo (DOMAINID, DOMAINNAME) VALUES (1, 'GLOBEX'), (2, 'ACME') ON CONFLICT DO NOTHING;
INSERT INTO SharedDomainAccMapping (DOMAINID, ACCOUNTID) VALUES (1, 3) ON CONFLICT DO NOTHING;
INSERT INTO DomainAccountMapping (DOMAINID, ACCOUNTID) VALUES (2, 2) ON CONFLICT DO NOTHING;
INSERT INTO AllDomainInfo (ID, AD_ID, DOMAIN_NAME) VALUES (1, 1, 'GLOBEX'), (2, 2, 'ACME') ON CONFLICT DO NOTHING;
INSERT INTO LDAPAdapter (LDAP_ID, DOMAINNAME) VALUES (1, 'globex.test'), (2, 'acme.test') ON CONFLICT DO NOTHING;
INSERT INTO LDAPAccountMapping (LDAPID, ACCOUNTID) VALUES (1, 3), (2, 2);
INSERT INTO CategoryDefinition (CATEGORYID, CATEGORYNAME) VALUES (1, 'Hardware'), (2, 'Acme Apps'), (3, 'Globex Apps') ON CONFLICT DO NOTHING;
INSERT INTO CategoryAccountMapping (CATEGORYID, ACCOUNTID) VALUES (2, 2), (3, 3) ON CONFLICT DO NOTHING;
INSERT INTO SubCategoryDefinition (SUBCATEGORYID, NAME, CATEGORYID) VALUES (1, 'Printer', 1), (2, 'CRM', 2), (3, 'ERP', 3) ON CONFLICT DO NOTHING;
INSERT INTO ItemDefinition (ITEMID, NAME, SUBCATEGORYID) VALUES (1, 'Toner', 1), (2, 'Login', 2), (3, 'Ledger', 3) ON CONFLICT DO NOTHING;
INSERT INTO CI (CIID, CINAME, SITEID) VALUES (1, 'acme-srv1', 21), (2, 'globex-srv1', 31) ON CONFLICT DO NOTHING;
INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (1, 'Acme Sales', 21), (2, 'Globex Ops', 31) ON CONFLICT DO NOTHING;
INSERT INTO ChangeTemplate (TEMPLATEID, TEMPLATENAME, NAME) VALUES (1, 'Globex patch', 'Globex patch') ON CONFLICT DO NOTHING;
INSERT INTO ChangeTempAccMapping (TEMPLATEID, ACCOUNTID) VALUES (1, 3) ON CONFLICT DO NOTHING;
SELECT setval(pg_get_serial_sequence('domaininfo', 'domainid'), GREATEST(100, (SELECT MAX(DOMAINID) FROM DomainInfo))),
       setval(pg_get_serial_sequence('alldomaininfo', 'id'), GREATEST(100, (SELECT MAX(ID) FROM AllDomainInfo))),
       setval(pg_get_serial_sequence('aaauser', 'user_id'), GREATEST(100, (SELECT MAX(USER_ID) FROM AaaUser))),
       setval(pg_get_serial_sequence('ldapadapter', 'ldap_id'), GREATEST(100, (SELECT MAX(LDAP_ID) FROM LDAPAdapter))),
       setval(pg_get_serial_sequence('categorydefinition', 'categoryid'), GREATEST(100, (SELECT MAX(CATEGORYID) FROM CategoryDefinition))),
       setval(pg_get_serial_sequence('subcategorydefinition', 'subcategoryid'), GREATEST(100, (SELECT MAX(SUBCATEGORYID) FROM SubCategoryDefinition))),
       setval(pg_get_serial_sequence('itemdefinition', 'itemid'), GREATEST(100, (SELECT MAX(ITEMID) FROM ItemDefinition))),
       setval(pg_get_serial_sequence('ci', 'ciid'), GREATEST(100, (SELECT MAX(CIID) FROM CI))),
       setval(pg_get_serial_sequence('departmentdefinition', 'deptid'), GREATEST(100, (SELECT MAX(DEPTID) FROM DepartmentDefinition))),
       setval(pg_get_serial_sequence('changetemplate', 'templateid'), GREATEST(100, (SELECT MAX(TEMPLATEID) FROM ChangeTemplate)));
