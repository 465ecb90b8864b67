-- CMDB data for trying the CMDB post-migration task (TaskEngineExample), after the first start has created the tables:
-- psql -h localhost -U postgres -d mspdesk -f examples/cmdb-sample-data.sql
-- Two configurations wait: the CI type Workstation becomes the product type Workstation (its field Serial Tag is the
-- asset field of that name), and the CI types under Server are copied under the product type Server (the CI type Blade
-- with its pick list Warranty Plan); the blade CIs' assets then move to the new product type.
ALTER TABLE CI ADD COLUMN IF NOT EXISTS UDF_SLINE_1 VARCHAR(2500);
ALTER TABLE CI ADD COLUMN IF NOT EXISTS UDF_PICK_1 VARCHAR(2500);
ALTER TABLE Resources ADD COLUMN IF NOT EXISTS UDF_SLINE_7 VARCHAR(2500);
INSERT INTO HelpDeskDetails (ID, NAME) VALUES (1, 'Service Desk') ON CONFLICT DO NOTHING;
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'System'), (2, 'Admin') ON CONFLICT DO NOTHING;
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (1, 1, 'system'), (2, 2, 'admin') ON CONFLICT DO NOTHING;
INSERT INTO EntityCategories (CATEGORY_ID, NAME) VALUES (901, 'cmdb'), (902, 'asset'), (903, 'user') ON CONFLICT DO NOTHING;
INSERT INTO EntityDefinition (ENTITY_ID, PARENT_ID, NAME, CATEGORY_NAME, DISPLAY_NAME, DISPLAY_PLURAL_NAME, API_PLURAL_NAME) VALUES
  (100, NULL, 'cmdb', 'cmdb', 'CI', 'CIs', 'cmdb'), (101, 100, 'cmdb_workstation', 'cmdb', 'Workstation', 'Workstations', 'cmdb_workstations'),
  (103, 100, 'cmdb_people', 'cmdb', 'People', 'People', 'cmdb_people'), (104, NULL, 'association_ci_relationship', 'cmdb', 'Relationship', 'Relationships', 'association_ci_relationships'),
  (105, 100, 'cmdb_server', 'cmdb', 'Server', 'Servers', 'cmdb_servers'), (106, 105, 'cmdb_blade', 'cmdb', 'Blade', 'Blades', 'cmdb_blades'),
  (200, NULL, 'asset_asset', 'asset', 'Asset', 'Assets', 'assets'), (201, 200, 'asset_workstation', 'asset', 'Workstation', 'Workstations', 'asset_workstations'),
  (202, 200, 'asset_server', 'asset', 'Server', 'Servers', 'asset_servers') ON CONFLICT DO NOTHING;
INSERT INTO ComponentType (COMPONENTTYPEID, RESOURCECATEGORYID, RESOURCETYPEID) VALUES (201, 10, 20), (202, 10, 21) ON CONFLICT DO NOTHING;
INSERT INTO ColumnAliases (COLUMNALIASESID, ALIASNAME, API_NAME, FIELD_TYPE, CATEGORY_ID, TABLENAME, COLUMNNAME)
  SELECT a.ID, a.ALIAS, a.API, a.TYPE, c.CATEGORY_ID, a.TNAME, a.CNAME FROM (VALUES
  (501, 'Product', 'product', 'Pick List', 'cmdb', NULL, NULL), (502, 'Site', 'site', 'Pick List', 'cmdb', NULL, NULL),
  (503, 'Serial Tag', 'udf_sline_1', 'Single Line', 'cmdb', 'CI', 'UDF_SLINE_1'), (504, 'Warranty Plan', 'udf_pick_1', 'Pick List', 'cmdb', 'CI', 'UDF_PICK_1'),
  (505, 'Serial Tag', 'udf_sline_7', 'Single Line', 'asset', 'Resources', 'UDF_SLINE_7')) AS a (ID, ALIAS, API, TYPE, CATEGORY, TNAME, CNAME)
  JOIN EntityCategories c ON c.NAME = a.CATEGORY ON CONFLICT DO NOTHING;
INSERT INTO EntityFieldMapping (ENTITY_ID, FIELD_ID) VALUES (100, 501), (100, 502), (101, 503), (106, 504) ON CONFLICT DO NOTHING;
INSERT INTO UDF_PickListValues (PickListID, FIELD_ID, VALUE) VALUES (501, 504, 'Gold'), (502, 504, 'Silver') ON CONFLICT DO NOTHING;
INSERT INTO AliasChanges (ID, COLUMNALIASESID, COMMENT) VALUES (501, 501, 'CMDB_PRODUCT_FIELD') ON CONFLICT DO NOTHING;
INSERT INTO AssociationType (ASSOCIATION_TYPEID, TYPE_NAME, INVERSE_TYPE_NAME) VALUES (1, 'Uses', 'Used by') ON CONFLICT DO NOTHING;
INSERT INTO CMDBMigrationConfig (CONFIG_ID, SOURCE_CITYPE_ID, TARGET_PRODUCT_TYPE, COPY_WHOLE_HIERARCHY, STATUS, CONFIGED_BY) VALUES
  (1, 101, 201, FALSE, FALSE, 2), (2, 105, 202, TRUE, FALSE, 2) ON CONFLICT DO NOTHING;
INSERT INTO CMDBConfigAttributes (ID, CONFIG_ID, FIELD_NAME) VALUES (1, 1, 'udf_sline_1') ON CONFLICT DO NOTHING;
INSERT INTO Resources (RESOURCEID, RESOURCENAME, COMPONENTID, ENTITY_ID) VALUES (301, 'WS-01', 900, 201), (302, 'BL-01', 901, 202), (303, 'BL-02', 901, 202) ON CONFLICT DO NOTHING;
INSERT INTO CI (CIID, CINAME, CITYPEID) VALUES (401, 'WS-01', 101), (402, 'BL-01', 106), (403, 'BL-02', 106) ON CONFLICT DO NOTHING;
INSERT INTO EntityInstanceAssociation (ID, ENTITY_ID, INSTANCE_ID, ASSOCIATED_ENTITY_ID, ASSOCIATED_INSTANCE_ID) VALUES
  (1, 101, 401, 201, 301), (2, 106, 402, 202, 302), (3, 106, 403, 202, 303) ON CONFLICT DO NOTHING;
-- Explicit ids above: move the sequences past them.
SELECT setval(pg_get_serial_sequence('entitydefinition', 'entity_id'), GREATEST(1000, (SELECT MAX(ENTITY_ID) FROM EntityDefinition))),
       setval(pg_get_serial_sequence('columnaliases', 'columnaliasesid'), GREATEST(1000, (SELECT MAX(COLUMNALIASESID) FROM ColumnAliases))),
       setval(pg_get_serial_sequence('udf_picklistvalues', 'picklistid'), GREATEST(1000, (SELECT MAX(PickListID) FROM UDF_PickListValues))),
       setval(pg_get_serial_sequence('aliaschanges', 'id'), GREATEST(1000, (SELECT MAX(ID) FROM AliasChanges))),
       setval(pg_get_serial_sequence('associationtype', 'association_typeid'), GREATEST(1000, (SELECT MAX(ASSOCIATION_TYPEID) FROM AssociationType))),
       setval(pg_get_serial_sequence('cmdbmigrationconfig', 'config_id'), GREATEST(1000, (SELECT MAX(CONFIG_ID) FROM CMDBMigrationConfig))),
       setval(pg_get_serial_sequence('cmdbconfigattributes', 'id'), GREATEST(1000, (SELECT MAX(ID) FROM CMDBConfigAttributes))),
       setval(pg_get_serial_sequence('ci', 'ciid'), GREATEST(1000, (SELECT MAX(CIID) FROM CI))),
       setval(pg_get_serial_sequence('entityinstanceassociation', 'id'), GREATEST(1000, (SELECT MAX(ID) FROM EntityInstanceAssociation))),
       setval(pg_get_serial_sequence('aaauser', 'user_id'), GREATEST(100, (SELECT MAX(USER_ID) FROM AaaUser))),
       setval(pg_get_serial_sequence('aaalogin', 'login_id'), GREATEST(100, (SELECT MAX(LOGIN_ID) FROM AaaLogin)));
