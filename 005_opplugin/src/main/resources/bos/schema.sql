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

-- the dimension settings of a report template, confirmed by TemplateDimSettingConfirmValidator:
-- view dimensions with a member, page dimensions with their members, and areas of row and column
-- dimensions with their range ("A1:D9") and the cell the data starts at
create table if not exists t_bcm_template_dimsetting (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  ftemplateid bigint default 0 comment 'ref=bcm_templateentity'
);
create table if not exists t_bcm_template_dimsetting_view (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fviewdimensionid bigint default 0 comment 'ref=bcm_dimension;field=viewdimension',
  fviewmembid bigint default 0 comment 'ref=bcm_entitymembertree;field=viewmemb'
);
comment on table t_bcm_template_dimsetting_view is 'entry=bcm_template_dimsetting.viewentry';
create table if not exists t_bcm_template_dimsetting_page (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fpagedimensionid bigint default 0 comment 'ref=bcm_dimension;field=pagedimension'
);
comment on table t_bcm_template_dimsetting_page is 'entry=bcm_template_dimsetting.pageentry';
create table if not exists t_bcm_template_dimsetting_pagememb (
  fpkid bigint primary key,
  fid bigint,
  fbasedataid bigint default 0 comment 'ref=bcm_entitymembertree;field=fbasedataid'
);
comment on table t_bcm_template_dimsetting_pagememb is 'mul=bcm_template_dimsetting.pageentry.pagememb';
create table if not exists t_bcm_template_dimsetting_area (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  farearange varchar(50) default '',
  fstartpoint varchar(20) default ''
);
comment on table t_bcm_template_dimsetting_area is 'entry=bcm_template_dimsetting.areaentry';
create table if not exists t_bcm_template_dimsetting_rowdim (
  fpkid bigint primary key,
  fid bigint,
  fbasedataid bigint default 0 comment 'ref=bcm_dimension;field=fbasedataid'
);
comment on table t_bcm_template_dimsetting_rowdim is 'mul=bcm_template_dimsetting.areaentry.rowdim';
create table if not exists t_bcm_template_dimsetting_coldim (
  fpkid bigint primary key,
  fid bigint,
  fbasedataid bigint default 0 comment 'ref=bcm_dimension;field=fbasedataid'
);
comment on table t_bcm_template_dimsetting_coldim is 'mul=bcm_template_dimsetting.areaentry.coldim';
