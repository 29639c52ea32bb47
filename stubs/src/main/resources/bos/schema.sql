-- Stand-in: the host's own entities that the project refers to. Conventions: see
-- kd.bos.orm.impl.EntityStore (entity x is table t_x, field f is column ff, comments mark
-- references, flags and multilingual texts).
create table if not exists t_bos_user (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fissuperuser char(1) default '0' comment 'bool',
  -- the login of the user: phone, and password kept encrypted with the host's AES key
  fphone varchar(50) default '',
  fpassword varchar(255) default ''
);
create table if not exists t_bos_org (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fparentid bigint default 0 comment 'ref=bos_org'
);
-- the host's currencies (base data): an org's currency and its currency change records name one
create table if not exists t_bd_currency (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale'
);
-- the administrator, the current user of the stand-in unless a setting names another
merge into t_bos_user (fid, fnumber, fname, fissuperuser) key (fid) values (1, 'administrator', 'administrator', '1');
-- The host's permission service (kd.bos.servicehelper.permission.PermissionServiceHelper): the
-- applications deployed, the entities and permission items permissions name, user groups, roles
-- with their permissions, and each user's roles and direct permissions on dimension objects
-- (models, orgs; the dimension type says which). A super user (bos_user.issuperuser) has every
-- permission.
create table if not exists t_bos_devportal_bizapp (
  fid varchar(36) primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale'
);
merge into t_bos_devportal_bizapp (fid, fnumber, fname) key (fid) values ('1BCMAPP0CM01', 'bcm', '合并报表');
merge into t_bos_devportal_bizapp (fid, fnumber, fname) key (fid) values ('1BCMAPP0RPT1', 'rpt', '个别报表');
merge into t_bos_devportal_bizapp (fid, fnumber, fname) key (fid) values ('1BCMAPP00EB1', 'eb', '预算');
merge into t_bos_devportal_bizapp (fid, fnumber, fname) key (fid) values ('2IFNVZ0SS0W4', 'fidm', '财务数据');
merge into t_bos_devportal_bizapp (fid, fnumber, fname) key (fid) values ('2K++OWYYMS5J', 'far', '财务分析');
merge into t_bos_devportal_bizapp (fid, fnumber, fname) key (fid) values ('1BCMAPPBGMD1', 'bgmd', '预算模型');
merge into t_bos_devportal_bizapp (fid, fnumber, fname) key (fid) values ('1BCMAPP0BGM1', 'bgm', '预算管理');
merge into t_bos_devportal_bizapp (fid, fnumber, fname) key (fid) values ('1BCMAPPBGBD1', 'bgbd', '预算编制');
merge into t_bos_devportal_bizapp (fid, fnumber, fname) key (fid) values ('1BCMAPP00DI1', 'di', '数据集成');
create table if not exists t_bos_entityobject (
  fid varchar(80) primary key,
  fnumber varchar(80) default '',
  fname varchar(100) default '' comment 'locale'
);
create table if not exists t_perm_permitem (
  fid varchar(36) primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale'
);
-- the dimension types of permissions: a type's code and the entity of its dimension objects
create table if not exists t_perm_dimtype (
  fid varchar(50) primary key,
  fentity varchar(80) default ''
);
merge into t_perm_dimtype (fid, fentity) key (fid) values ('DIM_ORG', 'bos_org');
merge into t_perm_dimtype (fid, fentity) key (fid) values ('DIM_BCM_MODEL', 'bcm_model');
merge into t_perm_dimtype (fid, fentity) key (fid) values ('DIM_DM_MODEL', 'fidm_model');
create table if not exists t_bos_usergroup (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fparentid bigint default 0 comment 'ref=bos_usergroup'
);
create table if not exists t_bos_usergroupstaff (
  fid bigint primary key,
  fuserid bigint default 0 comment 'ref=bos_user',
  fusergroupid bigint default 0 comment 'ref=bos_usergroup'
);
-- a role belongs to an application (bizdomain: the application's id)
create table if not exists t_perm_role (
  fid varchar(36) primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fbizdomain varchar(36) default ''
);
create table if not exists t_perm_roleperm (
  fentryid bigint primary key,
  fid varchar(36),
  fseq int default 0,
  fentitytypeid varchar(80) default '' comment 'ref=bos_entityobject',
  fpermitemid varchar(36) default '' comment 'ref=perm_permitem'
);
comment on table t_perm_roleperm is 'entry=perm_role.entryentity';
-- a user's role on a dimension object (org: its id; dimtype: the entity of the dimension objects)
create table if not exists t_perm_userrole (
  fid bigint primary key,
  fuserid bigint default 0 comment 'ref=bos_user',
  froleid varchar(36) default '' comment 'ref=perm_role',
  forgid bigint default 0 comment 'ref=bos_org',
  fdimtype varchar(80) default '',
  fincludesub char(1) default '0' comment 'bool'
);
-- a user's direct permissions on a dimension object (dimtype: the dimension type's code)
create table if not exists t_perm_userperm (
  fid bigint primary key,
  fuserid bigint default 0 comment 'ref=bos_user',
  forgid bigint default 0 comment 'ref=bos_org',
  fdimtype varchar(50) default ''
);
create table if not exists t_perm_userpermdetail (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fbizappid varchar(36) default '' comment 'ref=bos_devportal_bizapp',
  fentitytypeid varchar(80) default '' comment 'ref=bos_entityobject',
  fpermitemid varchar(36) default '' comment 'ref=perm_permitem',
  fcontrolmode varchar(10) default ''
);
comment on table t_perm_userpermdetail is 'entry=perm_userperm.entryentity';
-- The host's application log (kd.bos.log.api.ILogService): one row per logged operation.
create table if not exists t_bos_applog (
  fid bigint primary key,
  fuserid bigint default 0 comment 'ref=bos_user',
  fopname varchar(100) default '',
  fopdescription varchar(2000) default '',
  fbizappid varchar(36) default '',
  fbizobjid varchar(80) default '',
  forgid bigint default 0,
  foptime timestamp
);
-- the import and export templates of entities (bizobject): the columns (field keys, with their
-- display names) a sheet of the entity holds, in order; templatetype IMPT (or none) for the
-- default one
create table if not exists t_bos_importtemplate (
  fid bigint primary key,
  fnumber varchar(80) default '',
  fname varchar(100) default '' comment 'locale',
  fbizobjectid varchar(80) default '' comment 'ref=bos_entityobject',
  ftemplatetype varchar(20)
);
create table if not exists t_bos_importtemplate_entry (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  ffieldkey varchar(100) default '',
  ffieldname varchar(100) default '' comment 'locale'
);
comment on table t_bos_importtemplate_entry is 'entry=bos_importtemplate.entryentity';
-- The general ledger's account balances, from which the stand-in of the finance cloud's formula
-- service (kd.bos.ext.fi.formula.FormulaCalculateService) computes the external formulas: per org
-- number, fiscal year, month, account number and currency number, the opening balance, the debit
-- and credit amounts and the closing balance of the month.
create table if not exists t_gl_acctbalance (
  fid bigint primary key,
  forg varchar(50) default '',
  ffy int default 0,
  fperiod int default 0,
  faccount varchar(50) default '',
  fcurrency varchar(20) default '',
  fbeginbalance decimal(23,4) default 0,
  fdebit decimal(23,4) default 0,
  fcredit decimal(23,4) default 0,
  fendbalance decimal(23,4) default 0
);
