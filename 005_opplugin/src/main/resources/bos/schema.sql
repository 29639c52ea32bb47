-- The project's own entities read by 005_opplugin. Conventions: see kd.bos.orm.impl.EntityStore in
-- stubs.
-- the reports kept for a model (a model with reports can not be deleted)
create table if not exists t_bcm_reportentity (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model'
);

-- task management: a catalog of tasks per model, its task tree (tasktype 0 root, 1 the parameter
-- hint, 2 the task description) and the explanations of its tasks
create table if not exists t_bcm_taskcatalog (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  -- whether the catalog carries the system's task description node
  fissystaskexplain char(1) default '0' comment 'bool'
);
create table if not exists t_bcm_taskconfig (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fparentid bigint default 0 comment 'ref=bcm_taskconfig',
  flongnumber varchar(255) default '',
  flevel int default 0,
  fisleaf char(1) default '0' comment 'bool',
  fkseq int default 0,
  ftaskcatalogid bigint default 0 comment 'ref=bcm_taskcatalog',
  ftasktype int default 0,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fcreatorid bigint default 0 comment 'ref=bos_user',
  fcreatetime timestamp,
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifytime timestamp
);
create table if not exists t_bcm_taskexplain (
  fid bigint primary key,
  ftaskcatalogid bigint default 0 comment 'ref=bcm_taskcatalog',
  fexplain varchar(2000) default ''
);


-- report templates: the member settings of a template, confirmed by TemplateMembSettingValidator: a
-- row (rowdimentry) and a column (coldimentry) take one member of each of their dimensions
create table if not exists t_bcm_template_membsetting (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  ftemplateid bigint default 0 comment 'ref=bcm_templateentity'
);
create table if not exists t_bcm_template_membsetting_row (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fmember1id bigint default 0 comment 'ref=bcm_entitymembertree',
  fmember2id bigint default 0 comment 'ref=bcm_accountmembertree'
);
comment on table t_bcm_template_membsetting_row is 'entry=bcm_template_membsetting.rowdimentry';
create table if not exists t_bcm_template_membsetting_col (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fmember1id bigint default 0 comment 'ref=bcm_fymembertree',
  fmember2id bigint default 0 comment 'ref=bcm_periodmembertree'
);
comment on table t_bcm_template_membsetting_col is 'entry=bcm_template_membsetting.coldimentry';
