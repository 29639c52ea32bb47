-- The project's own entities read by 004_computing (the rule engine). Conventions: see
-- kd.bos.orm.impl.EntityStore in stubs (entity x is table t_x, field f is column ff, comments
-- mark references, flags and multilingual texts).
-- The extension dimension of a model: the fields (members) of its extension data models, in a
-- tree like a dimension's members.
create table if not exists t_bcm_structofextend (
  fid bigint primary key,
  fnumber varchar(100) default '',
  fname varchar(255) default '' comment 'locale',
  flongnumber varchar(1000) default '',
  fparentid bigint default 0 comment 'ref=bcm_structofextend',
  -- the member a shared member copies (none: 0); read with every dimension's members
  fcopyfromid bigint default 0 comment 'ref=bcm_structofextend',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fdimensionid bigint default 0 comment 'ref=bcm_dimension',
  fisleaf char(1) default '1' comment 'bool',
  flevel int default 1,
  fdseq int default 0,
  fstoragetype varchar(2) default '2',
  faggoprt int default 1,
  fgrouptype varchar(10) default '',
  ffieldmapped varchar(50) default '',
  -- the data type of an extension field (DataTypeEnum): 1 amount, 2 number (summed by queries), 3 text, 4 date, 5 enumeration
  fdatatype varchar(2) default '1',
  fisparticipmerge varchar(10) default '',
  fisaccountoffset varchar(10) default '',
  fexchange varchar(10) default ''
);
-- The decimals a scenario keeps per currency (round() of a rule without decimals uses them).
create table if not exists t_bcm_scenemembertree_scaleentry (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fcurrencyid bigint default 0 comment 'ref=bcm_currencymembertree',
  fscale int default 2
);
comment on table t_bcm_scenemembertree_scaleentry is 'entry=bcm_scenemembertree.scaleentry';
-- The dimensions of an extension data model (in sequence), which its scopes may name.
create table if not exists t_bcm_extmodeldim (
  fid bigint primary key,
  fextmodelidid bigint default 0 comment 'ref=bcm_extendsmodel',
  fdimensionid bigint default 0 comment 'ref=bcm_dimension',
  fsequence int default 0,
  fisnecessary char(1) default '0' comment 'bool',
  funiquecheck char(1) default '0' comment 'bool'
);
-- The investment changes of investees (bcm_invchangeentry, read by the inv() of rule scripts): an
-- amount of an elimination account and change type on a date, in the investor's currency
-- (invcompanycurrency, changeamount) and converted into up to five other currencies.
create table if not exists t_bcm_invchangeentry (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  faccountid bigint default 0 comment 'ref=bcm_accountmembertree',
  fchangetypeid bigint default 0 comment 'ref=bcm_changetypemembertree',
  finvesteecompanyid bigint default 0 comment 'ref=bcm_entitymembertree',
  fchangedate timestamp,
  finvcompanycurrencyid bigint default 0 comment 'ref=bcm_currencymembertree',
  fchangeamount decimal(23,10),
  fcvt1currenyidid bigint default 0 comment 'ref=bcm_currencymembertree',
  fchange1amount decimal(23,10),
  fcvt2currenyidid bigint default 0 comment 'ref=bcm_currencymembertree',
  fchange2amount decimal(23,10),
  fcvt3currenyidid bigint default 0 comment 'ref=bcm_currencymembertree',
  fchange3amount decimal(23,10),
  fcvt4currenyidid bigint default 0 comment 'ref=bcm_currencymembertree',
  fchange4amount decimal(23,10),
  fcvt5currenyidid bigint default 0 comment 'ref=bcm_currencymembertree',
  fchange5amount decimal(23,10)
);
-- The consolidation methods of a model (the merge structure's mergemethod; getConAttr('cm')).
create table if not exists t_bcm_mergemethod (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model'
);
