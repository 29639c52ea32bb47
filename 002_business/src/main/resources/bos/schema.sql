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
-- Period settings of a model (open/closed by org, scenario, year and period); datastatus '1':
-- the org's data of the period may be entered (the period is open).
create table if not exists t_bcm_periodsetting (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  fentityid bigint default 0 comment 'ref=bcm_entitymembertree',
  fstatus varchar(10) default '',
  fdatastatus varchar(10) default '0',
  -- "1" while adjustments of the org may be written (CM012)
  fentrystatus varchar(10) default '0'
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
-- Model administrators: a model's (or a financial data model's) users who administer it, and
-- their names joined for the list.
create table if not exists t_bcm_modelperm (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  ffidmmodelid bigint default 0 comment 'ref=fidm_model',
  fusername varchar(255) default '' comment 'locale',
  fapp varchar(20) default '',
  fcreatorid bigint default 0 comment 'ref=bos_user',
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fcreatetime timestamp,
  fmodifytime timestamp
);
create table if not exists t_bcm_modelpermentry (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  feusersid bigint default 0 comment 'ref=bos_user',
  fetype varchar(20) default 'user'
);
comment on table t_bcm_modelpermentry is 'entry=bcm_modelperm.modelpermentry';
-- The models of the financial data applications (status C: enabled). A model is built on a
-- source model (model: a bcm_model, or an epm_model for the budget type) of its type (modeltype:
-- 1 consolidation, 2 report, 3 budget; modelsourcetype the source's entity); apptype: 1 disclosure,
-- 2 analysis, 3 both.
create table if not exists t_fidm_model (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fstatus varchar(10) default 'C',
  fmodeltype varchar(2) default '1',
  fmodelsourcetype varchar(50) default 'bcm_model',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fapptype varchar(2) default '1',
  fcreatorid bigint default 0 comment 'ref=bos_user',
  fcreatetime timestamp
);
-- The permission items of the project's pages: the item a button (opkey) of a page (entity)
-- needs, named as permentity@permitem; query items are those a public model's users view with.
create table if not exists t_bcm_permitemconfig (
  fid bigint primary key,
  fentity varchar(80) default '',
  fopkey varchar(80) default '',
  fpermentity varchar(80) default '',
  fpermitemid varchar(36) default '',
  fisquery char(1) default '0' comment 'bool'
);
-- Permission classes: objects of an entity (entityname, entityid) put in a class of a model, and
-- the users (or user groups) with their permission on a class (1 none, 2 read-only, 3 read-write).
create table if not exists t_bcm_permclass (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  ffidmmodelid bigint default 0 comment 'ref=fidm_model'
);
create table if not exists t_bcm_permclass_entity (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  ffidmmodelid bigint default 0 comment 'ref=fidm_model',
  fentityname varchar(80) default '',
  fentityid bigint default 0,
  fpermclassid bigint default 0 comment 'ref=bcm_permclass'
);
create table if not exists t_bcm_permclass_user (
  fid bigint primary key,
  fpermclassid bigint default 0 comment 'ref=bcm_permclass',
  fusersid bigint default 0 comment 'ref=bos_user',
  fpermission varchar(2) default '1'
);
-- What the application's own messages record: audit summaries, data collection states, where data
-- came from, integration runs and DI execution records.
create table if not exists t_bcm_auditsummarylog (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fopname varchar(100) default '',
  fsummary varchar(2000) default '',
  fuserid bigint default 0 comment 'ref=bos_user',
  foptime timestamp
);
create table if not exists t_bcm_datacollect (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  ffyid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  forgid bigint default 0 comment 'ref=bcm_entitymembertree',
  ftemplateid bigint default 0 comment 'ref=bcm_templateentity',
  fcollectstatus varchar(2) default '',
  fgroup bigint default 0,
  fstarttime timestamp,
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifydate timestamp
);
-- The default member of a template's page dimension, for one org or for every org (org 0); the
-- member is the id of a member of the dimension's own member tree (none: null).
create table if not exists t_bcm_pagedimsetting (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  ftemplateid bigint default 0 comment 'ref=bcm_templateentity',
  forgid bigint default 0 comment 'ref=bcm_entitymembertree',
  fdimensionid bigint default 0 comment 'ref=bcm_dimension',
  fmember bigint
);
-- The mapping of a model's members to the members of another system (an external formula's org
-- or period as that system names it): the dimension, the member's number here and there.
create table if not exists t_bcm_membermapentity (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fbcmdimid bigint default 0 comment 'ref=bcm_dimension',
  fbcmmember varchar(100) default '',
  fassttype varchar(50) default '',
  fasstmember varchar(100) default ''
);
create table if not exists t_bcm_datatracefrom (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fcellkey varchar(1000) default '',
  fsource varchar(1000) default '',
  fuserid bigint default 0 comment 'ref=bos_user',
  ftracetime timestamp
);
create table if not exists t_bcm_integrationlog (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fschemeid bigint default 0,
  fstatus varchar(20) default '',
  fmessage varchar(2000) default '',
  fuserid bigint default 0 comment 'ref=bos_user',
  flogtime timestamp
);
create table if not exists t_bcm_isschemeexecuterec (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fschemeid bigint default 0 comment 'ref=bcm_isscheme',
  fexecutestatus varchar(20) default '',
  fmsg varchar(2000) default '',
  fendtime timestamp,
  forgid bigint default 0 comment 'ref=bcm_entitymembertree',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  ffyid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  fcurrencyid bigint default 0 comment 'ref=bcm_currencymembertree',
  fcheckstatus varchar(10) default '0',
  fcollectstatus varchar(10) default '0',
  fparamjson varchar(2000) default '',
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifydate timestamp
);
-- Data integration (DI). The systems data comes from or goes to (products), the catalogs and the
-- schemes (with the orgs a scheme is assigned to), a scheme's import mode, the source dimensions
-- of a scheme (base entity list), its dimension mappings (a target dimension fed by source
-- dimensions) and member mappings (a source member combination to a target member; one with no
-- source is the default of its target dimension), the collection log of executions, the column
-- labels of the plan tables, the scenes scheduled integration runs in and its plan rows, the
-- extension models, and the error log of the services.
create table if not exists t_bcm_isproduct (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale'
);
create table if not exists t_bcm_schemecatalog (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  ftype varchar(10) default ''
);
create table if not exists t_bcm_schemeentity (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fsourcedatasys varchar(50) default '',
  ftargetdatasys varchar(50) default ''
);
create table if not exists t_bcm_extendsmodel (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fenable char(1) default '1' comment 'bool',
  fextendsgroupid bigint default 0 comment 'ref=bcm_extendsgroup'
);
create table if not exists t_bcm_extendsmodel_dimentry (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fdimensionid bigint default 0 comment 'ref=bcm_dimension'
);
comment on table t_bcm_extendsmodel_dimentry is 'entry=bcm_extendsmodel.dimentry';
create table if not exists t_bcm_isscheme (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fissrcid bigint default 0 comment 'ref=bcm_isproduct',
  fistargid bigint default 0 comment 'ref=bcm_isproduct',
  fextendsmodelid bigint default 0 comment 'ref=bcm_extendsmodel',
  fextendstable varchar(100) default '',
  fsinglemetric varchar(50) default '',
  ftextfield varchar(50) default '',
  fstatus char(1) default '1',
  ftemplatecatalogid bigint default 0 comment 'ref=bcm_schemecatalog',
  fimportmodeid bigint default 0 comment 'ref=bcm_isimportmode',
  fspecialmapping char(1) default '0' comment 'bool',
  feffectivedate timestamp,
  fexpiringdate timestamp,
  fversionnumber decimal(10,1) default 1
);
create table if not exists t_bcm_isscheme_orgentry (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  forgid bigint default 0 comment 'ref=bcm_entitymembertree'
);
comment on table t_bcm_isscheme_orgentry is 'entry=bcm_isscheme.orgentry';
create table if not exists t_bcm_isimportmode (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fschemeid bigint default 0 comment 'ref=bcm_isscheme',
  fimportmode varchar(10) default '',
  fcreatorid bigint default 0 comment 'ref=bos_user',
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fcreatedate timestamp,
  fmodifydate timestamp
);
create table if not exists t_bcm_isbaseentlist (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fschemeid bigint default 0 comment 'ref=bcm_isscheme'
);
create table if not exists t_bcm_isdimmap (
  fid bigint primary key,
  fnumber varchar(255) default '',
  fname varchar(100) default '' comment 'locale',
  fschemeid bigint default 0 comment 'ref=bcm_isscheme',
  fmappedtype varchar(10) default ''
);
create table if not exists t_bcm_isdimmap_isdimmaptargentry (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  ftagdimensionid bigint default 0 comment 'ref=bcm_dimension'
);
comment on table t_bcm_isdimmap_isdimmaptargentry is 'entry=bcm_isdimmap.isdimmaptargentry';
create table if not exists t_bcm_isdimmap_isdimmapsrcentry (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fsrcdimensionid bigint default 0 comment 'ref=bcm_isbaseentlist'
);
comment on table t_bcm_isdimmap_isdimmapsrcentry is 'entry=bcm_isdimmap.isdimmapsrcentry';
create table if not exists t_bcm_ismembermap (
  fid bigint primary key,
  fschemeid bigint default 0 comment 'ref=bcm_isscheme',
  fdimmapid bigint default 0 comment 'ref=bcm_isdimmap',
  ftargetdimid bigint default 0 comment 'ref=bcm_dimension',
  ftargetnumber varchar(100) default '',
  fsrcnumber varchar(255) default '',
  fcomputeoprt varchar(10) default '',
  fweight decimal(19,6) default 1
);
create table if not exists t_di_isschemecollectlog (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  ffyid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fcurrencyid bigint default 0 comment 'ref=bcm_currencymembertree',
  forgid bigint default 0 comment 'ref=bcm_entitymembertree',
  fschemeid bigint default 0 comment 'ref=bcm_isscheme',
  fimportmode varchar(10) default '',
  ferror varchar(2000) default '',
  fresult varchar(255) default '',
  fcollectorid bigint default 0 comment 'ref=bos_user',
  fcollectorstate int default 0,
  fcollecttime timestamp,
  fexecuterecid bigint default 0 comment 'ref=bcm_isschemeexecuterec',
  fstep varchar(10) default '',
  fspend varchar(100) default ''
);
create table if not exists t_di_tablelabel (
  fid bigint primary key,
  ftablename varchar(100) default '',
  fattrname varchar(100) default '',
  fattrlabel varchar(200) default '',
  fschemeid bigint default 0 comment 'ref=bcm_isscheme',
  fcreatorid bigint default 0 comment 'ref=bos_user',
  fcreatetime timestamp,
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifytime timestamp
);
create table if not exists t_bcm_schemescene (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model'
);
create table if not exists t_bcm_schemescene_entryentity (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fschemeid bigint default 0 comment 'ref=bcm_isscheme',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree'
);
comment on table t_bcm_schemescene_entryentity is 'entry=bcm_schemescene.entryentity';
create table if not exists t_bcm_isscheduleplan (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fschemeid bigint default 0 comment 'ref=bcm_isscheme',
  fentityid bigint default 0 comment 'ref=bcm_entitymembertree',
  fpropertyid bigint default 0 comment 'ref=bcm_definedproperty',
  fpropertyvalueid bigint default 0 comment 'ref=bcm_definedpropertyvalue',
  frange int default 10
);
-- A user's last selection on the pages of an application (formid ' ': the pages that share it):
-- the model and the members chosen in it, and page settings as JSON (config, e.g. the scheme).
create table if not exists t_bcm_userselect (
  fid bigint primary key,
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifydate timestamp,
  fapplication varchar(10) default '',
  fformid varchar(80) default ' ',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fonlymodel char(1) default '0' comment 'bool',
  fissummury char(1) default '0' comment 'bool',
  fisadjustlisttype char(1) default '0' comment 'bool',
  fentityid bigint default 0 comment 'ref=bcm_entitymembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fcurrencyid bigint default 0 comment 'ref=bcm_currencymembertree',
  fcslschemeid bigint default 0 comment 'ref=bcm_cslscheme',
  fversion bigint default 0,
  fdmmodel bigint default 0,
  fspconfig char(1) default '0' comment 'bool',
  fconfig varchar(2000) default ''
);
create table if not exists t_bcm_errorlog (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fopname varchar(100) default '',
  fmessage varchar(2000) default '',
  fuserid bigint default 0 comment 'ref=bos_user',
  flogtime timestamp
);
-- The data-collection filter plans users keep per model (org, catalog and template ids as JSON
-- arrays; execution states as a JSON array of codes), and the template catalogs and templates
-- they name.
create table if not exists t_bcm_datacollectplan (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fplanname varchar(100) default '' comment 'locale',
  fmulentity varchar(2000) default '',
  fmultemplate varchar(2000) default '',
  fmulcatalog varchar(2000) default '',
  fexecstatus varchar(255) default '',
  fcreatorid bigint default 0 comment 'ref=bos_user'
);
create table if not exists t_bcm_templatecatalog (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fcatalogtype varchar(10) default '',
  fparentid bigint default 0 comment 'ref=bcm_templatecatalog',
  flongnumber varchar(255) default ''
);
-- The cycle tables of a model: report sets filled per cycle, in a tree under a root (parent 0),
-- for a scenario (0: any), in a sequence; the task they belong to.
create table if not exists t_bcm_cycletable (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fparentid bigint default 0 comment 'ref=bcm_cycletable',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fsequence int default 0,
  fbelongtask varchar(50) default ''
);
create table if not exists t_bcm_templateentity (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  ftemplatecatalogid bigint default 0 comment 'ref=bcm_templatecatalog',
  ftemplatetype varchar(10) default '',
  fsequence int default 0,
  -- the versions of one template share a group; a versioned template takes, for a year and
  -- period, its version in effect then (effyear/effperiod, the latest that began by then), other
  -- templates their latest version
  fgroup bigint default 0,
  fversionnumber decimal(10,2) default 1,
  fisversioned char(1) default '0' comment 'bool',
  feffyearid bigint default 0 comment 'ref=bcm_fymembertree;field=effyear',
  feffperiodid bigint default 0 comment 'ref=bcm_periodmembertree;field=effperiod'
);
-- Investment (shareholding): the relation types of a model (categorized 0: the static share-ratio
-- types, numbered by their type value; 1: the dynamic ones, one per change type), the change
-- types, the static relations of a scenario, year and period (bcm_invrelation, logically deleted
-- with isdelete '1') and their dynamic ratios, the marks of changed periods, the share cases with
-- their relations, reports and structure tables.
create table if not exists t_bcm_invrelatype (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fstatus char(1) default '1',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fcategorized char(1) default '0',
  fseqfield int default 0
);
create table if not exists t_bcm_invchangetype (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model'
);
create table if not exists t_bcm_invrelation (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  forgunitid bigint default 0 comment 'ref=bcm_entitymembertree',
  fshareholderid bigint default 0 comment 'ref=bcm_icmembertree',
  finvesteecompanyid bigint default 0 comment 'ref=bcm_entitymembertree',
  finvrelatype varchar(10) default '',
  fconfirmscale decimal(23,15),
  fminconfirmscale decimal(23,15),
  fequvscale decimal(23,15),
  frelaseq int default 0,
  fisdelete char(1) default '0',
  fisusedinvrule char(1) default '0' comment 'bool',
  fisconfirmed char(1) default '0' comment 'bool',
  fcreatorid bigint default 0 comment 'ref=bos_user',
  fcreatetime timestamp,
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifytime timestamp
);
create table if not exists t_bcm_invrelation_invelimtemplate (
  fpkid bigint primary key,
  fid bigint,
  fbasedataid bigint default 0 comment 'ref=bcm_invelimtemplatebase;field=fbasedataid'
);
comment on table t_bcm_invrelation_invelimtemplate is 'mul=bcm_invrelation.invelimtemplate';
create table if not exists t_bcm_dynamicstockratio (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  fmergeid bigint default 0 comment 'ref=bcm_entitymembertree',
  fshareholderid bigint default 0 comment 'ref=bcm_icmembertree',
  finvesteecompanyid bigint default 0 comment 'ref=bcm_entitymembertree',
  finvchangetypeid bigint default 0 comment 'ref=bcm_invchangetype',
  fconfirmopenscale decimal(23,15),
  fconfirmchangescale decimal(23,15),
  fconfirmsharescale decimal(23,15),
  flevel int default 0,
  fseqnum int default 0,
  fstatus char(1) default '0',
  fmodifierid bigint default 0,
  fmodifytime timestamp
);
-- The log of changes to a merge node's investment relations (kd.fi.bcm.business.invest.relation.InvRelationLogService).
create table if not exists t_bcm_invrelationlog (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  fmergenodeid bigint default 0 comment 'ref=bcm_entitymembertree',
  foperation varchar(100) default '',
  fcontent varchar(2000) default '',
  fcreatorid bigint default 0 comment 'ref=bos_user',
  fcreatetime timestamp
);
create table if not exists t_bcm_invchangestatus (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  forgid bigint default 0 comment 'ref=bcm_entitymembertree'
);
create table if not exists t_bcm_invsharecase (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  -- who may use the case: 1 everyone, 2 the users of its permission class
  fscope char(1) default '1'
);
create table if not exists t_bcm_invsharerela (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fsharecaseid bigint default 0 comment 'ref=bcm_invsharecase',
  fshareholderid bigint default 0 comment 'ref=bcm_icmembertree',
  finvesteecompanyid bigint default 0 comment 'ref=bcm_entitymembertree',
  fsharescale decimal(23,15)
);
create table if not exists t_bcm_invsharerela_report (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fsharecaseid bigint default 0 comment 'ref=bcm_invsharecase',
  fcontent varchar(2000) default ''
);
create table if not exists t_bcm_invstructuretable (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fsharecaseid bigint default 0 comment 'ref=bcm_invsharecase',
  fcontent varchar(2000) default ''
);
-- Investment elimination templates (a bill: billno, billstatus A saved, C audited) with their
-- entries, in catalogs; bcm_invelimtemplatebase is the same templates as base data (number).
-- A template reaches orgs through its distributions (bcm_invelimtplassign: an org or a custom
-- property value, range 10 the org alone, 110 the org's non-leaf members below).
create table if not exists t_bcm_invtemplatecatalog (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fparentid bigint default 0 comment 'ref=bcm_invtemplatecatalog'
);
create table if not exists t_bcm_invelimtemplate (
  fid bigint primary key,
  fbillno varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  ftemplatecatalogid bigint default 0 comment 'ref=bcm_invtemplatecatalog',
  fbillstatus char(1) default 'A',
  finvrelatype varchar(10) default '',
  finvrelatypeid bigint default 0 comment 'ref=bcm_invrelatype;field=invrelatypebase',
  fprocessid bigint default 0 comment 'ref=bcm_processmembertree',
  fadjustment char(1) default '0' comment 'bool',
  fisonlylinked char(1) default '0' comment 'bool',
  flinkcreatetype varchar(2) default '',
  -- the version of an imported template and the day it takes effect
  fversion int default 1,
  feffectivedate timestamp,
  fcreatorid bigint default 0 comment 'ref=bos_user',
  fcreatetime timestamp
);
create table if not exists t_bcm_invelimtemplate_invelimtplentry (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  faccountid bigint default 0 comment 'ref=bcm_accountmembertree',
  fchangetypeid bigint default 0 comment 'ref=bcm_changetypemembertree',
  faudittrailid bigint default 0 comment 'ref=bcm_audittrialmembertree',
  fdatasourceid bigint default 0 comment 'ref=bcm_datasortmembertree',
  fmultigaapid bigint default 0 comment 'ref=bcm_multigaapmembertree',
  fcommycompanyid bigint default 0 comment 'ref=bcm_mycompanymembertree',
  fuserdefine1id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  fuserdefine2id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  fuserdefine3id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  fuserdefine4id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  fuserdefine5id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  fuserdefine6id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  -- the org of the entry: 1 the investor, 2 the investee
  fentitycomb varchar(2) default '1',
  fruleexpr varchar(500) default '',
  fruleexprdept varchar(500) default '',
  fruleexprsource varchar(2000) default '',
  fdescription varchar(2000) default ''
);
comment on table t_bcm_invelimtemplate_invelimtplentry is 'entry=bcm_invelimtemplate.invelimtplentry';
create or replace view t_bcm_invelimtemplatebase as
  select fid, fbillno as fnumber, fname, fmodelid as fmodel, fscenarioid as fscenario, fbillstatus as fstatus
  from t_bcm_invelimtemplate;
create table if not exists t_bcm_invelimtplassign (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fentityid bigint default 0 comment 'ref=bcm_entitymembertree',
  fpropertyid bigint default 0 comment 'ref=bcm_definedproperty',
  fpropertyvalueid bigint default 0 comment 'ref=bcm_definedpropertyvalue',
  frange varchar(10) default '10',
  ftemplateid bigint default 0 comment 'ref=bcm_invelimtemplatebase'
);
-- Investment work-paper templates (bcm_papertemplate): their spread layout, the relation types
-- they float, the extension model of their equity data, effective from effectivedate (exclusive)
-- until expiringdate; distributed to orgs by bcm_templateassignrecord (range 300: the org and
-- the non-independent members below it).
create table if not exists t_bcm_extendsgroup (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fgrouptype varchar(2) default '0'
);
create table if not exists t_bcm_papertemplate (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  ftemplatecatalogid bigint default 0 comment 'ref=bcm_invtemplatecatalog',
  fprocessid bigint default 0 comment 'ref=bcm_processmembertree',
  fspreadtype varchar(2),
  fextdimid bigint default 0 comment 'ref=bcm_extendsmodel;field=extdimid',
  -- an inner-trade report template: the extension models of the sellers', the buyers' and the
  -- merged data
  fsellernodeid bigint default 0 comment 'ref=bcm_extendsmodel',
  fbuyernodeid bigint default 0 comment 'ref=bcm_extendsmodel',
  fmergenodeid bigint default 0 comment 'ref=bcm_extendsmodel',
  ffloatfieldorder varchar(500),
  fspreadjson clob,
  fdata clob,
  fversionnumber varchar(20) default '',
  fstatus char(1) default '1',
  feffectivedate timestamp,
  fexpiringdate timestamp,
  -- general adjustment templates (RptAdjustTemplateModel; templatetype 1, their catalog is a
  -- bcm_papertemplatecatalog kept by id in templatecatalog): the header an adjustment made from one
  -- starts with, the order templates run in, the group of a template's versions, the permission
  -- class, and its layout (spreaddimensionentry: the sheet's dimension columns; commdimensionentry:
  -- the dimensions set once, with their members)
  ftemplatetype varchar(10) default '',
  fdescription varchar(500) default '',
  fbussnesstype varchar(50) default '',
  fbalancetype varchar(2) default '1',
  fjournaltype varchar(2) default '1',
  flinkcreatetype varchar(2) default '',
  fmultiplecurrency varchar(1) default '0',
  fcvtbeforecurrencyid bigint default 0 comment 'ref=bcm_currencymembertree',
  fexecuteorder decimal(23,10),
  fgroup bigint default 0,
  fpermclassid bigint default 0 comment 'ref=bcm_permclass',
  fcreatorid bigint default 0 comment 'ref=bos_user',
  fcreatetime timestamp,
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifytime timestamp
);
create table if not exists t_bcm_papertemplate_spreaddim (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fnumber varchar(100) default '',
  fname varchar(100) default '',
  fdimensionid bigint default 0 comment 'ref=bcm_dimension',
  fmemberid bigint default 0
);
comment on table t_bcm_papertemplate_spreaddim is 'entry=bcm_papertemplate.spreaddimensionentry';
create table if not exists t_bcm_papertemplate_commdim (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fnumber varchar(100) default '',
  fname varchar(100) default '',
  fdimensionid bigint default 0 comment 'ref=bcm_dimension',
  fmemberid bigint default 0
);
comment on table t_bcm_papertemplate_commdim is 'entry=bcm_papertemplate.commdimensionentry';
-- The catalogs of paper templates (a tree per model; the root's number tells the kind of the
-- templates filed under it, see TemplateCatalogEnum).
create table if not exists t_bcm_papertemplatecatalog (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  flongnumber varchar(500) default '',
  fparentid bigint default 0 comment 'ref=bcm_papertemplatecatalog',
  fmodelid bigint default 0 comment 'ref=bcm_model'
);
create table if not exists t_bcm_papertemplate_invrelationtype (
  fpkid bigint primary key,
  fid bigint,
  fbasedataid bigint default 0 comment 'ref=bcm_invrelatype;field=fbasedataid'
);
comment on table t_bcm_papertemplate_invrelationtype is 'mul=bcm_papertemplate.invrelationtype';
create table if not exists t_bcm_templateassignrecord (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fentityid bigint default 0 comment 'ref=bcm_entitymembertree',
  fpropertyvalueid bigint default 0 comment 'ref=bcm_definedpropertyvalue',
  frange varchar(10) default '10',
  ftemplateid bigint default 0 comment 'ref=bcm_papertemplate'
);
-- An investment work paper (bcm_invlimsheetentity) of a merge node in a scenario, year and period,
-- made from a work-paper template: its spreadsheet model (data: JSON of the spread model) and the
-- spreadsheet the user sees (spreadjson: "base64" + Base64 of its GZIP-packed JSON), and where it
-- stands (from: SheetStatusEnum, 0 made automatically, 1 saved, 2 eliminations generated by hand).
create table if not exists t_bcm_invlimsheetentity (
  fid bigint primary key,
  fnumber varchar(100) default '',
  fname varchar(255) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  ftemplateid bigint default 0 comment 'ref=bcm_papertemplate',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  fentityid bigint default 0 comment 'ref=bcm_entitymembertree',
  ffrom varchar(2) default '0',
  fdata clob,
  fspreadjson clob,
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifytime timestamp
);
-- The extension data of investment work papers (bcm_invextdata): one value of a merge node's papers
-- in a scenario, year and period for an extension member (extfield) of an extension model and a
-- relation unit (its merge unit, shareholder and investee numbers, relation type and category;
-- relakey: InvElimSpreadGenerateService.packRelaKey of them), kept in the field of the member's
-- data type (numext, textext, dateext). Its id is the link id of the paper's value cell (eid).
create table if not exists t_bcm_invextdata (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  fentityid bigint default 0 comment 'ref=bcm_entitymembertree',
  fextmodelid bigint default 0 comment 'ref=bcm_extendsmodel',
  fextfieldid bigint default 0 comment 'ref=bcm_structofextend',
  funitorg varchar(100) default '',
  fshareholder varchar(100) default '',
  finvestee varchar(100) default '',
  finvrelatype varchar(20) default '',
  fcategorized varchar(2) default '0',
  frelakey varchar(500) default '',
  fnumext decimal(23,10),
  ftextext varchar(500),
  fdateext timestamp
);
-- The business rules a work-paper template runs (bcm_papertemplate.ruleentry): when its paper is
-- opened (exectype execwhenopen) or by hand (manual).
create table if not exists t_bcm_papertemplate_ruleentry (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fbizruleid bigint default 0 comment 'ref=bcm_bizruleentity',
  fexectype varchar(20) default 'manual'
);
comment on table t_bcm_papertemplate_ruleentry is 'entry=bcm_papertemplate.ruleentry';
-- The fields of an inner-trade report template (bcm_papertemplate.papertemplatefield): number,
-- name, data type, the field of the extension data it is bound to, join key / unique / read-only
-- flags, show type (F7: a member), conversion type (ExtRateTypeEnum) and formula; and the member
-- scopes of its dimension fields (bcm_papertemplate.dimscope: a dimension, a member number and
-- the range around it, RangeEnum).
create table if not exists t_bcm_papertemplate_field (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  ffieldnumber varchar(50) default '',
  ffieldname varchar(100) default '',
  fdatatype varchar(20) default '',
  fboundfield varchar(50) default '',
  fisjoinkey char(1) default '0' comment 'bool',
  fisunique char(1) default '0' comment 'bool',
  fisreadonly char(1) default '0' comment 'bool',
  fshowtype varchar(20) default '',
  fconvertype varchar(10) default '',
  fformula varchar(1000) default ''
);
comment on table t_bcm_papertemplate_field is 'entry=bcm_papertemplate.papertemplatefield';
create table if not exists t_bcm_papertemplate_dimscope (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fdimensionid bigint default 0 comment 'ref=bcm_dimension',
  fmembernumber varchar(100) default '',
  frange int default 10
);
comment on table t_bcm_papertemplate_dimscope is 'entry=bcm_papertemplate.dimscope';

-- Exchange rates (issue E): the rate table and its settings. See the Javadoc of
-- kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper for the rows and their cube cells.
-- One rate pair of a rate plan (entity: an org node flagged isexchangerate) in a period; scene 0
-- holds the rates of a plan that shares its scenarios. source: a currency under TCF (Process
-- dimension), target: a currency of the Currency dimension. fromid: the row a reverse (mutual) row
-- was derived from; triangle: the route of a triangle rate ("A -> M -> B"), blank for an entered one.
create table if not exists t_bcm_exchagerate (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fsceneid bigint default 0 comment 'ref=bcm_scenemembertree',
  ffyid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  fentityid bigint default 0 comment 'ref=bcm_entitymembertree;name=汇率方案',
  fsourceid bigint default 0 comment 'ref=bcm_processmembertree;name=原币',
  ftargetid bigint default 0 comment 'ref=bcm_currencymembertree;name=目标币',
  fbeginyear decimal(23,10) default 0 comment 'name=年初汇率',
  fboyaveragerate decimal(23,10) default 0 comment 'name=年初平均汇率',
  fboyuserdefinedrate decimal(23,10) default 0 comment 'name=年初自定义汇率',
  fboyuserdefinedrate1 decimal(23,10) default 0 comment 'name=年初自定义汇率1',
  fboyuserdefinedrate2 decimal(23,10) default 0 comment 'name=年初自定义汇率2',
  fboyuserdefinedrate3 decimal(23,10) default 0 comment 'name=年初自定义汇率3',
  fboyuserdefinedrate4 decimal(23,10) default 0 comment 'name=年初自定义汇率4',
  fboyuserdefinedrate5 decimal(23,10) default 0 comment 'name=年初自定义汇率5',
  fboyuserdefinedrate6 decimal(23,10) default 0 comment 'name=年初自定义汇率6',
  fboyuserdefinedrate7 decimal(23,10) default 0 comment 'name=年初自定义汇率7',
  fboyuserdefinedrate8 decimal(23,10) default 0 comment 'name=年初自定义汇率8',
  fboyuserdefinedrate9 decimal(23,10) default 0 comment 'name=年初自定义汇率9',
  fboyuserdefinedrate10 decimal(23,10) default 0 comment 'name=年初自定义汇率10',
  fperiodend decimal(23,10) default 0 comment 'name=期末汇率',
  faverage decimal(23,10) default 0 comment 'name=平均汇率',
  fuserdefine decimal(23,10) default 0 comment 'name=自定义汇率',
  fuserdefinedrate1 decimal(23,10) default 0 comment 'name=自定义汇率1',
  fuserdefinedrate2 decimal(23,10) default 0 comment 'name=自定义汇率2',
  fuserdefinedrate3 decimal(23,10) default 0 comment 'name=自定义汇率3',
  fuserdefinedrate4 decimal(23,10) default 0 comment 'name=自定义汇率4',
  fuserdefinedrate5 decimal(23,10) default 0 comment 'name=自定义汇率5',
  fuserdefinedrate6 decimal(23,10) default 0 comment 'name=自定义汇率6',
  fuserdefinedrate7 decimal(23,10) default 0 comment 'name=自定义汇率7',
  fuserdefinedrate8 decimal(23,10) default 0 comment 'name=自定义汇率8',
  fuserdefinedrate9 decimal(23,10) default 0 comment 'name=自定义汇率9',
  fuserdefinedrate10 decimal(23,10) default 0 comment 'name=自定义汇率10',
  fprecision int default 4 comment 'name=精度',
  fmutual char(1) default '0' comment 'bool;name=互算',
  ffromid bigint default 0,
  ftriangle varchar(255) default '' comment 'name=三角汇率',
  feseq int default 0,
  fmodifierid bigint default 0 comment 'ref=bos_user;name=修改人',
  fmodifytime timestamp
);
-- The scenarios a rate plan shares (when its issharescene is on).
create table if not exists t_bcm_rateplanscenes (
  fid bigint primary key,
  frateplanid bigint default 0 comment 'ref=bcm_entitymembertree',
  fsceneid bigint default 0 comment 'ref=bcm_scenemembertree'
);
-- The triangle rates to work out: each (source, target) pair of a model, in order (sort); the
-- mediums come from the rates of the period and the priorities/locks of the TCF currencies.
create table if not exists t_bcm_trianglebaseinfo (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fsourceid bigint default 0 comment 'ref=bcm_processmembertree',
  ftargetid bigint default 0 comment 'ref=bcm_currencymembertree',
  fsort int default 0
);
-- Rate formulas of a rate plan: the rate column (ratetype, a column or rate account number) of a
-- pair worked out by the formula (see ExchageRateServiceHelper), in order (seq).
create table if not exists t_bcm_rateformula (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fentityid bigint default 0 comment 'ref=bcm_entitymembertree',
  fsourceid bigint default 0 comment 'ref=bcm_processmembertree',
  ftargetid bigint default 0 comment 'ref=bcm_currencymembertree',
  fratetype varchar(50) default '',
  fformula varchar(1000) default '',
  fseq int default 0
);
-- Conversion settings that name a rate plan (a plan they name cannot be deleted).
create table if not exists t_bcm_basecvtformula (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fnumber varchar(50) default '',
  fexchangerateid bigint default 0 comment 'ref=bcm_entitymembertree'
);
create table if not exists t_bcm_specialrate (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fnumber varchar(50) default '',
  fexchangerateid bigint default 0 comment 'ref=bcm_entitymembertree'
);
-- The edit form of a rate plan (save operation: ExchangeRatePlanSaveOp): the plan's number and
-- name, whether it shares scenarios and which (mulscene), its permission class.
create table if not exists t_bcm_exchangerateplan (
  fid bigint primary key,
  fnumber varchar(100) default '' comment 'name=编码',
  fname varchar(255) default '' comment 'locale;name=名称',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fdimensionid bigint default 0 comment 'ref=bcm_dimension',
  fissharescene char(1) default '0' comment 'bool;name=共享情景',
  fpermclassid bigint default 0 comment 'ref=bcm_permclass'
);
create table if not exists t_bcm_exchangerateplan_mulscene (
  fpkid bigint primary key,
  fid bigint,
  fbasedataid bigint default 0 comment 'ref=bcm_scenemembertree;field=fbasedataid'
);
comment on table t_bcm_exchangerateplan_mulscene is 'mul=bcm_exchangerateplan.mulscene';
-- Carry-forward settings of a model, scenario and year (bcm_carrymap): per current period the
-- period of last year it carries from (entryentity), and special carries (specialentry): orgs and
-- accounts (dimensionscope, JSON {"entity"|"account": [{"id": member id, "scope": range}]}) that
-- carry from another source period (sourceperiod) into the target periods (beforeperiod).
create table if not exists t_bcm_carrymap (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree'
);
create table if not exists t_bcm_carrymap_entry (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fcuryearid bigint default 0 comment 'ref=bcm_fymembertree',
  fcurperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  flastyearid bigint default 0 comment 'ref=bcm_fymembertree',
  flastperiodid bigint default 0 comment 'ref=bcm_periodmembertree'
);
comment on table t_bcm_carrymap_entry is 'entry=bcm_carrymap.entryentity';
create table if not exists t_bcm_carrymap_special (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fsourceperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  faccountscope varchar(1000) default '',
  fdimensionscope varchar(2000) default ''
);
comment on table t_bcm_carrymap_special is 'entry=bcm_carrymap.specialentry';
create table if not exists t_bcm_carrymap_special_beforeperiod (
  fpkid bigint primary key,
  fid bigint,
  fbasedataid bigint default 0 comment 'ref=bcm_periodmembertree;field=fbasedataid'
);
comment on table t_bcm_carrymap_special_beforeperiod is 'mul=bcm_carrymap.specialentry.beforeperiod';
-- The rate settings of orgs (ExchangeQueryService): the rate plan an org's conversion takes its
-- rates from and whether its data is converted automatically, for a scenario (0: every one).
create table if not exists t_bcm_orgrate (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fentityid bigint default 0 comment 'ref=bcm_entitymembertree',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  frateplanid bigint default 0 comment 'ref=bcm_entitymembertree',
  fisautoconvert char(1) default '0' comment 'bool'
);
-- The merge statuses of orgs (McStatus): per scenario, year, period and currency the state of the
-- flow of the org's data (flowstatus; pcflowstatus for its data converted: '1' once submitted,
-- 'B' under way, '0' none), of its calculation and conversion ('C' done, 'B' to run again, 'E'
-- failed), its check-up confirmation (checkstatus 'C' confirmed, 'B' not), the run that last
-- changed it (progressid) and the flow task it is at.
create table if not exists t_bcm_mcstatus (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fentityid bigint default 0 comment 'ref=bcm_entitymembertree',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  fcurrencyid bigint default 0 comment 'ref=bcm_currencymembertree',
  fflowstatus varchar(10) default '0',
  fpcflowstatus varchar(10) default '0',
  -- 'D' once the org's data of the period is archived (as the archive job writes it); whether its version is taken (a version scenario)
  farchivestatus varchar(10) default '0',
  fversioned char(1) default '0' comment 'bool',
  fcalculatestatus varchar(10) default 'A',
  fconvertstatus varchar(10) default 'A',
  fcheckstatus varchar(10) default '',
  forgnumber varchar(100) default '',
  fflowtask bigint default 0,
  fprogressid bigint default 0,
  fbegintime timestamp,
  fendtime timestamp,
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifytime timestamp
);
-- The runs of the merge control (one-key consolidation, calculation, conversion, contribution,
-- check-up) and their progress: the user, the org, the model (issueid), scenario, year and period
-- (ids), the leaf and group orgs the run covers, its state (ProgressStatusEnum) and failures.
create table if not exists t_bcm_mergeprogressentity (
  fid bigint primary key,
  fuserid bigint default 0,
  forgid bigint default 0,
  ffstatus varchar(10) default '',
  ftasktype varchar(10) default '',
  fissueid bigint default 0,
  fscenarioid bigint default 0,
  fyearid bigint default 0,
  fperiodid bigint default 0,
  forgleafcount int default 0,
  forgsubcount int default 0,
  fbegintime timestamp,
  fendtime timestamp,
  ffailedlog clob default ''
);
-- The merge data source of group orgs in a scenario, year and period (MergeDataSourceEnum index)
-- and the sources a one-key consolidation run took (per run: logid).
create table if not exists t_bcm_mergesetentity (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  forgid bigint default 0 comment 'ref=bcm_entitymembertree',
  fmergedatasource varchar(10) default ''
);
create table if not exists t_bcm_mergedatasetlog (
  fid bigint primary key,
  flogid bigint default 0,
  forgid bigint default 0 comment 'ref=bcm_entitymembertree',
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifytime timestamp,
  fmergedatasource varchar(10) default ''
);
-- The merge structure of a period: whether an org (number) is merged into a parent (number).
create table if not exists t_bcm_mergestructinfo (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  forgnumber varchar(100) default '',
  forgpnumber varchar(100) default '',
  fismerge char(1) default '1' comment 'bool',
  -- the consolidation method and the user-defined attributes of the org under its parent
  -- (getConAttr of rule scripts: cm, ud1-ud3)
  fmergemethodid bigint default 0 comment 'ref=bcm_mergemethod',
  fuserdefined1 varchar(100) default '',
  fuserdefined2 varchar(100) default '',
  fuserdefined3 varchar(100) default ''
);
-- The steps of a model's merge flow (sort: 98 submitted, 100 sent back) and the flow tasks done on
-- an org's merge-control record (bizid): the step reached, who did it and when.
create table if not exists t_bcm_flowstep (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fsort int default 0
);
create table if not exists t_bcm_flowtask (
  fid bigint primary key,
  fbizid bigint default 0,
  fflowstepid bigint default 0 comment 'ref=bcm_flowstep',
  factorid bigint default 0 comment 'ref=bos_user',
  fopinion varchar(500) default '',
  ffinishtime timestamp
);
-- Check formulas of a model (status '1' enabled): a rule script whose value is true when an org's
-- data passes, and the process the check is about; the check reports of the orgs' runs: per org,
-- currency and parent it is checked under, the result (chkresulttype 1 passed, 2 not).
create table if not exists t_bcm_chkformulasetting (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fstatus varchar(2) default '1',
  fformula clob,
  fprocessid bigint default 0 comment 'ref=bcm_processmembertree'
);
-- the report templates (multitemplate) and consolidation schemes (mulcslscheme) a check formula
-- belongs to, whose check status its results make
create table if not exists t_bcm_chkformulasetting_multitemplate (
  fpkid bigint primary key,
  fid bigint,
  fbasedataid bigint default 0 comment 'ref=bcm_templateentity;field=fbasedataid'
);
comment on table t_bcm_chkformulasetting_multitemplate is 'mul=bcm_chkformulasetting.multitemplate';
create table if not exists t_bcm_chkformulasetting_mulcslscheme (
  fpkid bigint primary key,
  fid bigint,
  fbasedataid bigint default 0 comment 'ref=bcm_cslscheme;field=fbasedataid'
);
comment on table t_bcm_chkformulasetting_mulcslscheme is 'mul=bcm_chkformulasetting.mulcslscheme';
-- The check status of a report template of an org (ChkStatusBuilder): per scenario, year, period,
-- currency, process and consolidation scheme, passed, not passed or no formula (ChkStatusEnum).
create table if not exists t_bcm_status (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  ftmpid bigint default 0 comment 'ref=bcm_templateentity',
  forgid bigint default 0 comment 'ref=bcm_entitymembertree',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  fcurrencyid bigint default 0 comment 'ref=bcm_currencymembertree',
  fprocessid bigint default 0 comment 'ref=bcm_processmembertree',
  faudittrailid bigint default 0 comment 'ref=bcm_audittrialmembertree',
  fcslschemeid bigint default 0 comment 'ref=bcm_cslscheme',
  fisnewgenerate varchar(2) default '',
  fcheckedstatus varchar(2) default '',
  fchkresult varchar(2) default '',
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifytime timestamp
);
create table if not exists t_bcm_chkreport (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  forgid bigint default 0 comment 'ref=bcm_entitymembertree',
  fcurrencyid bigint default 0 comment 'ref=bcm_currencymembertree',
  fprocessid bigint default 0 comment 'ref=bcm_processmembertree',
  forgparentid bigint default 0 comment 'ref=bcm_entitymembertree',
  fchkformulaid bigint default 0 comment 'ref=bcm_chkformulasetting',
  fchkresulttype varchar(2) default '',
  freporttype varchar(10) default '',
  fchecktime timestamp
);
-- Who may approve which merge-flow steps of the orgs of a permission class (authclass): a user
-- or user group (users) and the steps (ids) of up to 14 levels.
create table if not exists t_bcm_auth_info (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fauthclassid bigint default 0 comment 'ref=bcm_permclass',
  fusers bigint default 0,
  flevel1 varchar(50) default '', flevel2 varchar(50) default '', flevel3 varchar(50) default '',
  flevel4 varchar(50) default '', flevel5 varchar(50) default '', flevel6 varchar(50) default '',
  flevel7 varchar(50) default '', flevel8 varchar(50) default '', flevel9 varchar(50) default '',
  flevel10 varchar(50) default '', flevel11 varchar(50) default '', flevel12 varchar(50) default '',
  flevel13 varchar(50) default '', flevel14 varchar(50) default ''
);
-- the entries of an investment work-paper template's elimination sheet (bcm_invsheetttplentrys):
-- the same dimension columns as an elimination template's entries
create table if not exists t_bcm_invsheetttplentrys (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fsheettemplateid bigint default 0 comment 'ref=bcm_papertemplate'
);
create table if not exists t_bcm_invsheetttplentrys_invelimtplentry (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  faccountid bigint default 0 comment 'ref=bcm_accountmembertree',
  fchangetypeid bigint default 0 comment 'ref=bcm_changetypemembertree',
  faudittrailid bigint default 0 comment 'ref=bcm_audittrialmembertree',
  fdatasourceid bigint default 0 comment 'ref=bcm_datasortmembertree',
  fmultigaapid bigint default 0 comment 'ref=bcm_multigaapmembertree',
  fcommycompanyid bigint default 0 comment 'ref=bcm_mycompanymembertree',
  fuserdefine1id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  fuserdefine2id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  fuserdefine3id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  fuserdefine4id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  fuserdefine5id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  fuserdefine6id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  -- the extension member (id) whose value on a work paper the row takes as debit (ruleexpr) or as
  -- credit (ruleexprdept); "bn" takes what balances the entry
  fruleexpr varchar(50) default '',
  fruleexprdept varchar(50) default ''
);
comment on table t_bcm_invsheetttplentrys_invelimtplentry is 'entry=bcm_invsheetttplentrys.invelimtplentry';
-- Adjustments (bcm_rptadjust): the header of an adjustment of a model's scenario, year and period:
-- its org (the merge node for the processes kept on the parent relation), process (number), state
-- (RptAdjustStatusEnum: 1 temp-saved, 2 saved, 3 submitted, 4 ratified, 5 audited, 6 sent back)
-- with who moved it there and when, how it was made (sourcetype: ElimRptAdjSourceTypeEnum;
-- entrysource: ElimHeaderSourceEnum), its continuation kind (journaltype: JournalTypeEnum) and
-- the adjustment it was continued (extend) or linked (srcadjust) from; its shares (shareentry).
create table if not exists t_bcm_rptadjust (
  fid bigint primary key,
  fnumber varchar(100) default '',
  -- the adjustment's name and the org it belongs to (shown by the difference query)
  fname varchar(200) default '',
  fbelongorgid bigint default 0 comment 'ref=bcm_entitymembertree',
  fdescription varchar(500) default '',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  fentityid bigint default 0 comment 'ref=bcm_entitymembertree',
  fprocess varchar(50) default '',
  fstatus varchar(2) default '2',
  fsourcetype varchar(2) default '1',
  fentrysource varchar(2) default '0',
  fjournaltype varchar(2) default '1',
  fbussnesstypeid bigint default 0 comment 'ref=bcm_adjustbusinesstype',
  fmultiplecurrency char(1) default '0' comment 'bool',
  flinkcreatetype varchar(2) default '0',
  fallshareorg varchar(1000) default ' ',
  fextend bigint default 0,
  fextendfrom varchar(100) default '',
  fiscontinuous char(1) default '0' comment 'bool',
  fsrcadjustid bigint default 0 comment 'ref=bcm_rptadjust',
  -- the entry configuration of a work-paper template (bcm_invsheetttplentrys) an adjustment was
  -- generated by
  fcheckrecord bigint default 0,
  -- the relation unit of the work paper (InvElimSpreadGenerateService.packRelaKey) it was generated for
  finvrelakey varchar(500) default '',
  fsubmitterid bigint default 0 comment 'ref=bos_user',
  fsubmittime timestamp,
  fratifierid bigint default 0 comment 'ref=bos_user',
  fratifytime timestamp,
  fauditorid bigint default 0 comment 'ref=bos_user',
  faudittime timestamp,
  fcallbackerid bigint default 0 comment 'ref=bos_user',
  fcallbacktime timestamp,
  -- how the check of its data came out (RptAdjustCheckStatusEnum)
  fcheckstatus varchar(2) default '0',
  -- the permission class of the adjustment (kept with PermClassEntityHelper too), its template catalog
  -- the linked adjustment of the adjustment (its entry page keeps it), who cancelled its submit
  flinkagelinksource bigint default 0,
  fcancelsubmitterid bigint default 0 comment 'ref=bos_user',
  fcancelsubmittime timestamp,
  fpermissionid bigint default 0 comment 'ref=bcm_permclass',
  ftemplatecatalogid bigint default 0 comment 'ref=bcm_papertemplatecatalog',
  fspreadjson clob,
  fdata clob,
  fcreatorid bigint default 0 comment 'ref=bos_user',
  fcreatetime timestamp,
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifytime timestamp
);
create table if not exists t_bcm_rptadjust_shareentry (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fshareorgid bigint default 0 comment 'ref=bcm_entitymembertree',
  fshareadjustid bigint default 0 comment 'ref=bcm_rptadjust'
);
comment on table t_bcm_rptadjust_shareentry is 'entry=bcm_rptadjust.shareentry';
-- The entry rows of adjustments (bcm_rptadjustdata): one member of each of the model's dimensions
-- (the field a dimension maps to), the merge node and the org the amount is kept on in the cube
-- (olaporg), the amounts (debit, credit, the balance summoney; before conversion; the rate), in
-- which group (groupnum) and order (dseq), the kind of row (entryrowtype: AdjustEntryRowTypeEnum)
-- and where it came from (entrysource: EntrySourceEnum).
create table if not exists t_bcm_rptadjustdata (
  fid bigint primary key,
  fadjustid bigint default 0 comment 'ref=bcm_rptadjust',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  fentityid bigint default 0 comment 'ref=bcm_entitymembertree',
  fprocessid bigint default 0 comment 'ref=bcm_processmembertree',
  faccountid bigint default 0 comment 'ref=bcm_accountmembertree',
  fchangetypeid bigint default 0 comment 'ref=bcm_changetypemembertree',
  faudittrailid bigint default 0 comment 'ref=bcm_audittrialmembertree',
  fcurrencyid bigint default 0 comment 'ref=bcm_currencymembertree',
  fintercompanyid bigint default 0 comment 'ref=bcm_icmembertree',
  fmycompanyid bigint default 0 comment 'ref=bcm_mycompanymembertree',
  fuserdefined1id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  fuserdefined2id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  fuserdefined3id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  fuserdefined4id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  fuserdefined5id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  fuserdefined6id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  fmergeid bigint default 0 comment 'ref=bcm_entitymembertree',
  folaporg varchar(100) default '',
  fisdefaultcurrency char(1) default '1' comment 'bool',
  fentrysource varchar(2) default '0',
  fentryrowtype varchar(2) default '0',
  fgroupnum int default 0,
  fdseq int default 0,
  fdebit decimal(23,10),
  fcredit decimal(23,10),
  fsummoney decimal(23,10),
  frate decimal(23,10),
  fcvtbeforedebit decimal(23,10),
  fcvtbeforecredit decimal(23,10),
  fcvtbeforesummoney decimal(23,10),
  fdescription varchar(500) default '',
  -- as the entry page writes a row: the member ids of the dimensions it names by their lowercased
  -- numbers (InternalCompany, MultiGAAP, DataSort) and of its free dimensions dim1..dim6, the line's
  -- place on the page (showseq), whether it was changed, the row it was linked from and the
  -- calculation it came from
  finternalcompany bigint default 0,
  fmultigaap bigint default 0,
  fdatasort bigint default 0,
  fdim1 bigint default 0,
  fdim2 bigint default 0,
  fdim3 bigint default 0,
  fdim4 bigint default 0,
  fdim5 bigint default 0,
  fdim6 bigint default 0,
  fshowseq int default 0,
  fischanged varchar(2) default '0',
  flinksource bigint default 0,
  fcalculatecontent varchar(500) default ''
);
-- The history of continued adjustments (journal type by period or by year, AdjustmentServiceHelper
-- .saveContinueHistory): the adjustment, its scope, journal type and number as last saved.
create table if not exists t_bcm_adjustcontinuehistory (
  fid bigint primary key,
  fadjustid bigint default 0 comment 'ref=bcm_rptadjust',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  fjournaltype varchar(2) default '',
  fnumber varchar(100) default '',
  fmodifytime timestamp
);
-- The business types of adjustments: the preset ones (model 0) and a model's own.
create table if not exists t_bcm_adjustbusinesstype (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model'
);
-- The progress records of adjustment operations run in the background (AdjustOperationThreadHelper,
-- AdjRecordLog): the operation, its scope, count, successes, errors, messages and state
-- (AdjustOperationStatusEnum: 0 started, 1 succeeded, 2 failed).
create table if not exists t_bcm_adjustoperlog (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  fopertype varchar(50) default '',
  fstatus int default 0,
  fcount int default 0,
  fsuccesscount int default 0,
  ferrorcount int default 0,
  ffailedlog clob,
  fcreatorid bigint default 0 comment 'ref=bos_user',
  fcreatetime timestamp
);
-- The error log of work done in the background (writing audited adjustments into the cube, taking
-- sent-back ones out): the kind of work (biztype), the adjustment's number, the message, when.
create table if not exists t_bcm_error_log (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fbiztype varchar(100) default '',
  fnumber varchar(100) default '',
  ferrormsg varchar(2000) default '',
  fcreatorid bigint default 0 comment 'ref=bos_user',
  fcreatetime timestamp
);
-- Check records (reconciliation results, bcm_checkrecord) with their entries: adjustments made from
-- a record are linked to its entries (bcm_linkadjust_mapping of the check kind, linkid).
create table if not exists t_bcm_checkrecord (
  fid bigint primary key,
  fnumber varchar(100) default '',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  -- whether an adjustment settles the record (AdjustmentServiceHelper.updateCheckEntryState)
  fadjuststate char(1) default '0' comment 'bool'
);
create table if not exists t_bcm_checkrecord_entryentity (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0
);
comment on table t_bcm_checkrecord_entryentity is 'entry=bcm_checkrecord.entryentity';
-- The links of adjustments to what they were made from (a work paper's cell, a check record's
-- entry: linkid, by the kind biztype), and whether the adjustment is audited.
create table if not exists t_bcm_linkadjust_mapping (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  felimid bigint default 0 comment 'ref=bcm_rptadjust',
  felimentryid bigint default 0 comment 'ref=bcm_rptadjustdata',
  flinkid bigint default 0,
  fbiztype varchar(10) default '',
  fauditstatus char(1) default '0' comment 'bool'
);
-- The group loss carry schemes of a model.
create table if not exists t_bcm_losscarryscheme (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fisopen char(1) default '0' comment 'bool'
);
-- How the adjustment pages of a model lay out a dimension (AdjustmentServiceHelper.getUserDefineDimSet;
-- permclass 0 the model's general setting, else a permission class's): a column of the sheet
-- (isspread) or a field of one member (defaultmember) for all rows, the field hidden (ishide).
create table if not exists t_bcm_adjustdimsetting (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fdimensionid bigint default 0 comment 'ref=bcm_dimension',
  fpermclassid bigint default 0 comment 'ref=bcm_permclass',
  fisspread char(1) default '1' comment 'bool',
  fdefaultmember bigint default 0,
  fishide char(1) default '0' comment 'bool'
);
-- How the adjustment pages show the members of a dimension: with their number, their name or both.
create table if not exists t_bcm_spreadstyle (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fdimensionid bigint default 0 comment 'ref=bcm_dimension',
  fisshownumber char(1) default '1' comment 'bool',
  fisshowname char(1) default '1' comment 'bool',
  -- the page the setting is made on (the template edit page reads it with the others)
  fpagenumber varchar(50) default ''
);
-- Linkage mapping rules (bcm_linkagemapping): when an adjustment row of a source account and change
-- type is written, linked rows go to the target rows of the rule's groups (entryentity: linkagetype
-- LinkageTypeEnum 1 source, 2 target, 3 parameter; weight in percent and operator of a target), in
-- the years and periods the rule takes effect (effective: year scope 1 the year, 2 and after, 3
-- every year; apply type 1 the period, 2 and after, 3 every period); status 1 enabled.
create table if not exists t_bcm_linkagemapping (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fstatus varchar(2) default '0',
  fdescription varchar(500) default '',
  fcreatorid bigint default 0 comment 'ref=bos_user',
  fcreatetime timestamp,
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifytime timestamp
);
create table if not exists t_bcm_linkagemapping_entry (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  ftemplateid bigint default 0 comment 'ref=bcm_templateentity',
  fgroupnum int default 0,
  fgroupname varchar(50) default '',
  flinkagetype varchar(2) default '',
  fweight int,
  foperator varchar(10),
  faccountid bigint default 0 comment 'ref=bcm_accountmembertree',
  faccountrange int default 10,
  fchangetypeid bigint default 0 comment 'ref=bcm_changetypemembertree',
  fchangetyperange int default 10,
  faudittrialid bigint default 0 comment 'ref=bcm_audittrialmembertree',
  fmycompanyid bigint default 0 comment 'ref=bcm_mycompanymembertree',
  fmycompanyrange int default 10,
  fintercompanyid bigint default 0 comment 'ref=bcm_icmembertree',
  fintercompanyrange int default 10,
  fuserdefined1id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  fuserdefined2id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  fuserdefined3id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  fuserdefined4id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  fuserdefined5id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  fuserdefined6id bigint default 0 comment 'ref=bcm_userdefinedmembertree',
  fuserdefinedrange1 int default 10,
  fuserdefinedrange2 int default 10,
  fuserdefinedrange3 int default 10,
  fuserdefinedrange4 int default 10,
  fuserdefinedrange5 int default 10,
  fuserdefinedrange6 int default 10,
  fdimshow varchar(1000) default ''
);
comment on table t_bcm_linkagemapping_entry is 'entry=bcm_linkagemapping.entryentity';
create table if not exists t_bcm_linkagemapping_effective (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fapplytype varchar(2) default '',
  fyearscope int default 2,
  feffectiveyearid bigint default 0 comment 'ref=bcm_fymembertree',
  feffectiveperiodid bigint default 0 comment 'ref=bcm_periodmembertree'
);
comment on table t_bcm_linkagemapping_effective is 'entry=bcm_linkagemapping.effective';
-- Financial data (disclosure and analysis): the variables of a model (chapterid 0: global) or of
-- a chapter (valuetype 1 text, 2 number, 4 dimension member: dimid the dimension, defaultvalue the
-- member, 5 enumeration); the datasets of a chapter (type 1 single value, 2 multi-value) with
-- their definitions (fidm_dataset_single: the source (datasrctype, datasrcid), its extension data
-- model, the member combination with $var$ variables and $cur members, the default-member kind
-- defvalue for missing dimensions, value field, grouping, order, top), their own variables and
-- the rows of multi-value datasets (formulatype 1 a single-value dataset, 2 a calculation).
create table if not exists t_fidm_disc_variable (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=fidm_model',
  fchapterid bigint default 0,
  fvaluetype varchar(2) default '1',
  fdefaultvalue varchar(255) default '',
  fdimid bigint default 0,
  fcreatorid bigint default 0 comment 'ref=bos_user',
  fcreatedate timestamp,
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifydate timestamp
);
create table if not exists t_fidm_dataset (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  ftype varchar(2) default '1',
  fdiscmodelid bigint default 0 comment 'ref=fidm_model',
  fchapterid bigint default 0,
  fcreatorid bigint default 0 comment 'ref=bos_user',
  fcreatetime timestamp,
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifytime timestamp
);
create table if not exists t_fidm_dataset_single (
  fid bigint primary key,
  fdatasetid bigint default 0 comment 'ref=fidm_dataset',
  fdatasrctype varchar(2) default '1',
  fdatasrcid bigint default 0,
  fextendsmodelid bigint default 0,
  fextendsmodelnumber varchar(50) default '',
  fexpression varchar(2000) default '',
  fdefvalue varchar(2) default '1',
  fvalue varchar(100),
  fgroupby varchar(500),
  forderby varchar(500),
  fasc varchar(2),
  ftop varchar(10)
);
create table if not exists t_fidm_dataset_variable (
  fid bigint primary key,
  fdatasetid bigint default 0 comment 'ref=fidm_dataset',
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fvaluetype varchar(2) default '1',
  fdefaultvalue varchar(255) default ''
);
create table if not exists t_fidm_dataset_multivalue (
  fid bigint primary key,
  fdatasetid bigint default 0 comment 'ref=fidm_dataset',
  fnumber varchar(50) default '',
  fformulatype varchar(2) default '1',
  fsingleid bigint default 0 comment 'ref=fidm_dataset_single',
  fformulatext varchar(2000) default ''
);
-- Extension data: the fields of extension data models (their field: bcm_structofextend), and the
-- rows of the models, common groups in bcm_extenddata, others in bcm_extenddata_bus: the members
-- (numbers) of the dimensions (column: the dimension's number; a user-defined dimension in the
-- column its fieldmapped names), the text and number fields (in the column the field's fieldmapped
-- names).
create table if not exists t_bcm_extmodelfield (
  fid bigint primary key,
  fextmodelidid bigint default 0 comment 'ref=bcm_extendsmodel',
  fextfieldid bigint default 0 comment 'ref=bcm_structofextend',
  fsequence int default 0,
  fisnecessary char(1) default '0' comment 'bool',
  funiquecheck char(1) default '0' comment 'bool'
);
create table if not exists t_bcm_extenddata (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fextmodelid bigint default 0 comment 'ref=bcm_extendsmodel',
  fentity varchar(50), fyear varchar(50), fperiod varchar(50), fscenario varchar(50), fcurrency varchar(50),
  fprocess varchar(50), faudittrail varchar(50), fuserdefined1 varchar(50), fuserdefined2 varchar(50),
  finternalcompany varchar(50),
  ftext1 varchar(255), ftext2 varchar(255), ftext3 varchar(255),
  fnumber1 decimal(23,6), fnumber2 decimal(23,6), fnumber3 decimal(23,6)
);
create table if not exists t_bcm_extenddata_bus (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fextmodelid bigint default 0 comment 'ref=bcm_extendsmodel',
  fentity varchar(50), fyear varchar(50), fperiod varchar(50), fscenario varchar(50), fcurrency varchar(50),
  fprocess varchar(50), faudittrail varchar(50), fuserdefined1 varchar(50), fuserdefined2 varchar(50),
  finternalcompany varchar(50),
  ftext1 varchar(255), ftext2 varchar(255), ftext3 varchar(255),
  fnumber1 decimal(23,6), fnumber2 decimal(23,6), fnumber3 decimal(23,6)
);
-- Integrated data sources: a data source (datasource: the account of the platform it is on, at
-- userurl; usertype 1 this platform's own) of an application (apptype 1 this product), its model
-- there (number; model when on this platform), the tag formulas name it by, and the login kept
-- (phonenumber, password encrypted).
create table if not exists t_bcm_isngmodel (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fconnecttag varchar(50) default '',
  fdatasource varchar(50) default '',
  fusertype varchar(2) default '1',
  fapptype varchar(2) default '1',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fphonenumber varchar(50) default '',
  fuserurl varchar(255) default '',
  fpassword varchar(255) default ''
);
-- The budget application's models, dimensions and model administrators (the sources budget-type
-- financial data models are built on).
create table if not exists t_epm_model (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fshownumber varchar(50) default ''
);
create table if not exists t_epm_dimension (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fshortnumber varchar(20) default '',
  fmodelid bigint default 0 comment 'ref=epm_model',
  fmembermodel varchar(50) default '',
  fdseq int default 0,
  fissysdimension char(1) default '0' comment 'bool'
);
create table if not exists t_epm_modelperm (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=epm_model',
  fuserid bigint default 0 comment 'ref=bos_user'
);
-- Whether a model's business rules may run (bcm_bizruleglobalenable): one record per submitted
-- version of the model's rules, the newest one the version in force; a record whose globalenable
-- is '0' is a version replaced (or the model's rules disabled as a whole).
create table if not exists t_bcm_bizruleglobalenable (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fversion int default 0,
  fglobalenable char(1) default '1' comment 'bool',
  fname varchar(100) default ''
);
-- One run of a business rule (bcm_brexecuteinfoentity): the rule, the model, when it began, its
-- state (BRExecStatusEnum) and who ran it.
create table if not exists t_bcm_brexecuteinfoentity (
  fid bigint primary key,
  fbizruleid bigint default 0 comment 'ref=bcm_bizruleentity',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fstarttime bigint default 0,
  fexecstatus varchar(2) default '',
  fexecutor varchar(50) default ''
);
-- The business rules of a model as submitted in one version (bcm_bizruleversion): a copy of each
-- rule with the version number.
create table if not exists t_bcm_bizruleversion (
  fid bigint primary key,
  fnumber varchar(100) default '',
  fname varchar(255) default '' comment 'locale',
  fdescription varchar(500) default '',
  fgenerate varchar(20) default '',
  fcatalogid bigint default 0 comment 'ref=bcm_bizrulecatalog',
  fstatus char(1) default '0',
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fcreatorid bigint default 0 comment 'ref=bos_user',
  forgid bigint default 0 comment 'ref=bcm_entitymembertree',
  fcontent clob,
  fmodifytime bigint default 0,
  fcreatetime bigint default 0,
  fexecuteseq int default 0,
  fprocesscatalogid bigint default 0 comment 'ref=bcm_bizrulecatalog',
  fissyspreset char(1) default '0' comment 'bool',
  fdeletestatus char(1) default '0',
  fdebug clob,
  frunstatus int default 0,
  fversion int default 0
);
create table if not exists t_bcm_bizruleversion_scatalog (
  fpkid bigint primary key,
  fid bigint,
  fbasedataid bigint default 0 comment 'ref=bcm_bizrulecatalog;field=fbasedataid'
);
comment on table t_bcm_bizruleversion_scatalog is 'mul=bcm_bizruleversion.scatalog';
-- The processes a business rule is allotted to (bcm_bizrulealloprocess): the rule, the model's
-- process dimension, the process member's id (-1: every process, for a common rule) and the
-- rule's place in the order of the process's rules (execsort).
create table if not exists t_bcm_bizrulealloprocess (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fbizruleid bigint default 0 comment 'ref=bcm_bizruleentity',
  fdimensionid bigint default 0 comment 'ref=bcm_dimension',
  fmemberid bigint default 0 comment 'field=member',
  fexecsort int default 0
);

-- Task management (the tasks users fill reports in): a task template of a model with its
-- activities (in execution sequence; isdependlast '1': the activity the others of its sequence
-- wait for, finishing it finishes them; relevantop: the merge-control operation finishing it runs, see
-- TaskRelaOperEnum; cyclable: filled per cycle table; the report templates it fills); a task
-- record (a template run for the members of its filter entries: scenario, year, period), its user
-- tasks (one per member of a dimension, e.g. an org: the current activity) and their activities
-- (with the users who work on them); status '0' not begun, '1' under way, '2' finished (see
-- TaskStatusEnum); finishnum counts the finished parts. Exception templates: templates an
-- activity does not fill for an org.
create table if not exists t_bcm_tasktemplate (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model'
);
create table if not exists t_bcm_taskactivity (
  fid bigint primary key,
  fnumber varchar(50) default '',
  factname varchar(100) default '' comment 'locale',
  ftasktemplateid bigint default 0 comment 'ref=bcm_tasktemplate',
  fexecuteseq int default 0,
  fisdependlast varchar(1) default '0',
  frelevantop varchar(10) default '0',
  fiscyclable char(1) default '0' comment 'bool'
);
create table if not exists t_bcm_taskactivity_tpl (
  fpkid bigint primary key,
  fid bigint,
  fbasedataid bigint default 0 comment 'ref=bcm_templateentity;field=fbasedataid'
);
comment on table t_bcm_taskactivity_tpl is 'mul=bcm_taskactivity.templates';
create table if not exists t_bcm_taskrecord (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  ftasktemplateid bigint default 0 comment 'ref=bcm_tasktemplate',
  fstatus varchar(2) default '0',
  ffinishnum int default 0,
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifytime timestamp
);
create table if not exists t_bcm_taskrecord_filter (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fdimensionid bigint default 0 comment 'ref=bcm_dimension',
  fmembermodel varchar(50) default '',
  fmemberid bigint default 0
);
comment on table t_bcm_taskrecord_filter is 'entry=bcm_taskrecord.filtermementry';
create table if not exists t_bcm_usertask (
  fid bigint primary key,
  ftaskrecordid bigint default 0 comment 'ref=bcm_taskrecord',
  fdimensionid bigint default 0 comment 'ref=bcm_dimension',
  fdimensiontype varchar(50) default '',
  fmemberid bigint default 0,
  factivityid bigint default 0 comment 'ref=bcm_taskactivity',
  fstatus varchar(2) default '0',
  ffinishnum int default 0,
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifytime timestamp
);
create table if not exists t_bcm_usertaskinfo (
  fid bigint primary key,
  fusertaskid bigint default 0 comment 'ref=bcm_usertask',
  factivityid bigint default 0 comment 'ref=bcm_taskactivity',
  fexecuteseq int default 0,
  fstatus varchar(2) default '0',
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifytime timestamp
);
create table if not exists t_bcm_usertaskinfo_user (
  fpkid bigint primary key,
  fid bigint,
  fbasedataid bigint default 0 comment 'ref=bos_user;field=fbasedataid'
);
comment on table t_bcm_usertaskinfo_user is 'mul=bcm_usertaskinfo.users';
create table if not exists t_bcm_taskexceptiontpl (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  factivityid bigint default 0 comment 'ref=bcm_taskactivity',
  forgid bigint default 0 comment 'ref=bcm_entitymembertree',
  ftemplateid bigint default 0 comment 'ref=bcm_templateentity'
);

-- the dimension settings of a report template, confirmed by TemplateDimSettingConfirmValidator (005) and read by
-- TemplateServiceHelper:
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
