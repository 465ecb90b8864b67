-- Sample data of 009_com's Struts actions, after sample-data.sql, sample-data-accounts.sql and sample-data-billing.sql:
-- a Windows domain of Acme (acme.local) to import users from, the permission CreateRequests that the portal settings give
-- to sales representatives (SCPSalesRep).
INSERT INTO DomainInfo (DOMAINID, DOMAINNAME) VALUES (901, 'acme.local') ON CONFLICT DO NOTHING;
INSERT INTO DomainAccountMapping (DOMAINID, ACCOUNTID) VALUES (901, 2) ON CONFLICT DO NOTHING;
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (90, 'CreateRequests') ON CONFLICT DO NOTHING;
