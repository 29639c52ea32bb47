-- Stand-in: the host's own entities that the project refers to. Conventions: see
-- kd.bos.orm.impl.EntityStore (entity x is table t_x, field f is column ff, comments mark
-- references, flags and multilingual texts).
create table if not exists t_bos_user (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale'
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
merge into t_bos_user (fid, fnumber, fname) key (fid) values (1, 'administrator', 'administrator');
