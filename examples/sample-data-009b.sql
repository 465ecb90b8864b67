-- Sample data of 009_com's Struts actions, after sample-data.sql, sample-data-accounts.sql, sample-data-billing.sql and
-- sample-data-009.sql: a Windows domain of Acme (acme.local) to import users from, the permission CreateRequests that the
-- portal settings give to sales representatives (SCPSalesRep), the support address of Globex.
INSERT INTO DomainInfo (DOMAINID, DOMAINNAME) VALUES (901, 'acme.local') ON CONFLICT DO NOTHING;
INSERT INTO DomainAccountMapping (DOMAINID, ACCOUNTID) VALUES (901, 2) ON CONFLICT DO NOTHING;
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (90, 'CreateRequests') ON CONFLICT DO NOTHING;
UPDATE AccountDefinition SET SUPPORT_EMAIL = 'support@globex.test' WHERE ORG_ID = 3;
