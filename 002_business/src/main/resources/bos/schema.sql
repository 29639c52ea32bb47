-- The project's own entities read and written by 002_business (dimension and member services).
-- Conventions: see kd.bos.orm.impl.EntityStore in stubs (entity x is table t_x, field f is
-- column ff, comments mark references, flags and multilingual texts).
-- Parameters of a model: one row per model and parameter code, the value as text.
create table if not exists t_bcm_configsetting (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fnumber varchar(50) default '',
  fvalue varchar(255) default ''
);
-- The managers of an application (apptype: the application's index, see ApplicationTypeEnum).
create table if not exists t_bcm_appmanager (
  fid bigint primary key,
  fapptype varchar(10) default '',
  fuserid bigint default 0 comment 'ref=bos_user'
);
-- The data sources models keep their cubes on; a used one is quoted.
create table if not exists t_bcm_datasource (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fisquote char(1) default '0' comment 'bool'
);
-- Period settings of a model (open/closed by org, scenario, year and period).
create table if not exists t_bcm_periodsetting (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  fentityid bigint default 0 comment 'ref=bcm_entitymembertree',
  fstatus varchar(10) default ''
);
-- The log of member saves.
create table if not exists t_bcm_dimmemberlog (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fdimensionid bigint default 0 comment 'ref=bcm_dimension',
  fmembertype varchar(50) default '',
  fmemberid bigint default 0,
  fnumber varchar(100) default '',
  fname varchar(255) default '',
  foptype varchar(10) default '',
  foperatorid bigint default 0 comment 'ref=bos_user',
  foptime timestamp
);
-- Member permissions (a user's or role's permission on a member, with its range).
create table if not exists t_bcm_memberperm (
  fid bigint primary key,
  fusertype varchar(20) default '',
  fusername varchar(255) default '' comment 'locale',
  fusersid bigint default 0 comment 'ref=bos_user',
  fmembername varchar(255) default '' comment 'locale',
  frange varchar(20) default '',
  fpermission varchar(20) default '',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fmembertype varchar(50) default '',
  fmember bigint default 0,
  fiscustomprop int default 0,
  fdimensionid bigint default 0 comment 'ref=bcm_dimension'
);
-- Shield rules: the distinct sets of dimensions a dimension's members shield, and the members
-- pointing at them.
create table if not exists t_bcm_shieldrule (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fdimensionid bigint default 0 comment 'ref=bcm_dimension',
  fshielddim varchar(255) default ''
);
create table if not exists t_bcm_shieldrulemember (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fdimensionid bigint default 0 comment 'ref=bcm_dimension',
  fmember bigint default 0,
  fshieldruleid bigint default 0 comment 'ref=bcm_shieldrule'
);
-- The preorder sequence of a dimension's members (per consolidation scheme for the entity
-- dimension), rebuilt when the dimension changed after the last rebuild.
create table if not exists t_bcm_memberorder (
  fid bigint primary key,
  fmemberid bigint default 0 comment 'ref=bcm_allmembertree;field=memberid',
  fnumber varchar(100) default '',
  fdseq int default 0,
  fmembertype varchar(50) default '',
  fdimid bigint default 0,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fcslschemeid bigint default 0
);
create table if not exists t_bcm_dimchangeschedule (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fdimid bigint default 0,
  fcslschemeid bigint default 0,
  fchangetime timestamp,
  frefreshtime timestamp
);
-- Orgs (their nodes in the entity tree, i.e. the org under one parent) not merged in a
-- scenario, year and period.
create table if not exists t_bcm_cancelmergeorg (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  forgid bigint default 0 comment 'ref=bcm_entitymembertree'
);
