-- The fields of the project's own forms that have no entity of their own, read by 001_bcm's form
-- plug-ins: a form whose id names a table here gets that table's fields (references as
-- references). Conventions: see kd.bos.orm.impl.EntityStore in stubs.
-- The context of the data-integration execution detail (its filter page di_executefilter).
create table if not exists t_di_executefilter (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  fcurrencyid bigint default 0 comment 'ref=bcm_currencymembertree',
  fcslschemeid bigint default 0 comment 'ref=bcm_cslscheme',
  fentityid bigint default 0 comment 'ref=bcm_entitymembertree',
  fschemeid bigint default 0 comment 'ref=bcm_isscheme',
  fmulcombofield varchar(1000) default ''
);
-- The data-collection filter plans dialog: one entry row per plan with its name, orgs, template
-- catalogs, templates and execution states.
create table if not exists t_bcm_datascreenplan (
  fid bigint primary key
);
create table if not exists t_bcm_datascreenplan_entryentity (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fplanname varchar(100) default '' comment 'locale',
  fexecstatus varchar(255) default ''
);
comment on table t_bcm_datascreenplan_entryentity is 'entry=bcm_datascreenplan.entryentity';
create table if not exists t_bcm_datascreenplan_entity (
  fpkid bigint primary key,
  fid bigint,
  fbasedataid bigint default 0 comment 'ref=bcm_entitymembertree;field=fbasedataid'
);
comment on table t_bcm_datascreenplan_entity is 'mul=bcm_datascreenplan.entryentity.entity';
create table if not exists t_bcm_datascreenplan_catalog (
  fpkid bigint primary key,
  fid bigint,
  fbasedataid bigint default 0 comment 'ref=bcm_templatecatalog;field=fbasedataid'
);
comment on table t_bcm_datascreenplan_catalog is 'mul=bcm_datascreenplan.entryentity.catalog';
create table if not exists t_bcm_datascreenplan_template (
  fpkid bigint primary key,
  fid bigint,
  fbasedataid bigint default 0 comment 'ref=bcm_templateentity;field=fbasedataid'
);
comment on table t_bcm_datascreenplan_template is 'mul=bcm_datascreenplan.entryentity.template';
-- The investment dialogs: picking a shareholder, an investee and a relation type for a work paper
-- (bcm_invsheetrelationadd), and the layout of a work-paper template (bcm_invsheetrank: how it
-- spreads, its equity extension model, its relation types and its float fields in their order,
-- a row per field: the field's name and code).
create table if not exists t_bcm_invsheetrelationadd (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  funitorgid bigint default 0 comment 'ref=bcm_entitymembertree',
  fsharecompanyid bigint default 0 comment 'ref=bcm_icmembertree',
  finvestcompanyid bigint default 0 comment 'ref=bcm_entitymembertree',
  frelationtypeid bigint default 0 comment 'ref=bcm_invrelatype'
);
create table if not exists t_bcm_invsheetrank (
  fid bigint primary key,
  fspreadtype varchar(2),
  fextendsmodel varchar(20)
);
create table if not exists t_bcm_invsheetrank_invrelationtype (
  fpkid bigint primary key,
  fid bigint,
  fbasedataid bigint default 0 comment 'ref=bcm_invrelatype'
);
comment on table t_bcm_invsheetrank_invrelationtype is 'mul=bcm_invsheetrank.invrelationtype';
create table if not exists t_bcm_invsheetrank_orderlist (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  -- whether the field floats (the row is checked)
  fselect char(1) default '0' comment 'bool',
  ffield varchar(100) default '',
  ffield1 varchar(10) default ''
);
comment on table t_bcm_invsheetrank_orderlist is 'entry=bcm_invsheetrank.orderList';
