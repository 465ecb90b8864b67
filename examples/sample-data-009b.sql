-- Sample data of 009_com's Struts actions, after sample-data.sql, sample-data-accounts.sql, sample-data-billing.sql and
-- sample-data-009.sql: a Windows domain of Acme (acme.local) to import users from, the permission CreateRequests that the
-- portal settings give to sales representatives (SCPSalesRep), the support address of Globex.
INSERT INTO DomainInfo (DOMAINID, DOMAINNAME) VALUES (901, 'acme.local') ON CONFLICT DO NOTHING;
INSERT INTO DomainAccountMapping (DOMAINID, ACCOUNTID) VALUES (901, 2) ON CONFLICT DO NOTHING;
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (90, 'CreateRequests') ON CONFLICT DO NOTHING;
UPDATE AccountDefinition SET SUPPORT_EMAIL = 'support@globex.test' WHERE ORG_ID = 3;
-- The columns the contract form writes, for the contracts of the other sample files; the default currency; a top-up plan of Hourly.
UPDATE AccountContract SET BILLINGDATE = 0, CLOSEDDATE = EXPIRYDATE, OVERRIDESPCOST = FALSE, CREATEDDATE = 0 WHERE CONTRACTID IN (1, 2, 3, 4) AND CLOSEDDATE IS NULL;
INSERT INTO DefaultConfigValue (CURRENCY) SELECT 'EUR' WHERE NOT EXISTS (SELECT 1 FROM DefaultConfigValue);
INSERT INTO TopUpPlan (TOPUPPLANID, NAME, UNITS) VALUES (901, 'Ten hours', 36000000) ON CONFLICT DO NOTHING;
INSERT INTO TopUpPlanServicePlanMapping (TOPUPPLANID, SERVICEPLANID) VALUES (901, 3) ON CONFLICT DO NOTHING;
-- The mail of a contract that has ended (sent when a contract is terminated), and that of a contract about to end.
INSERT INTO NotifyTemplate (TEMPLATEID, NAME, NOTIFYTYPE, MODULE, SUBJECT, DESCRIPTION) VALUES
  (901, 'Contract ended', 'Acc_Cont_Post_Notify', 'AccountContract', 'Your contract $ContractName has ended', 'The contract has ended.'),
  (902, 'Contract ending', 'Acc_Cont_Pre_Notify', 'AccountContract', 'Your contract $ContractName ends soon', 'The contract ends soon.') ON CONFLICT DO NOTHING;
