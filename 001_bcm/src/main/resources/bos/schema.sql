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
  fbasedataid bigint default 0 comment 'ref=bcm_invrelatype;field=fbasedataid'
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
-- Forms of the exchange-rate jobs (issue E): their fields and entries.
-- The rate maintenance form (ExchangeRateMaintainPlugin): its context fields and its grid of rate
-- rows (not saved as such: the rows are saved into bcm_exchagerate). showtype: how the plan tree
-- names a plan (1 name, 2 number, 3 number and name).
create table if not exists t_bcm_exchangeratemaintain (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  fshowtype varchar(10) default '1'
);
create table if not exists t_bcm_exchangeratemaintain_entry (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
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
  fsharescene varchar(255) default '' comment 'name=共享情景',
  fmodifierid bigint default 0 comment 'ref=bos_user;name=修改人',
  fmodifytime timestamp
);
comment on table t_bcm_exchangeratemaintain_entry is 'entry=bcm_exchangeratemaintain.entryentity';
-- The triangle rate settings form (TriangleRatePlugin): the TCF currencies without and with a
-- priority, the lock pairs and the triangle pairs.
create table if not exists t_bcm_trianglerate (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  ftextareafield varchar(1000) default '',
  ftextareafield1 varchar(1000) default '',
  ftextareafield2 varchar(1000) default ''
);
create table if not exists t_bcm_trianglerate_from (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  ffromcurrencyid bigint default 0 comment 'ref=bcm_processmembertree'
);
comment on table t_bcm_trianglerate_from is 'entry=bcm_trianglerate.fromentryentity';
create table if not exists t_bcm_trianglerate_to (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  ftocurrencyid bigint default 0 comment 'ref=bcm_processmembertree'
);
comment on table t_bcm_trianglerate_to is 'entry=bcm_trianglerate.toentryentity';
create table if not exists t_bcm_trianglerate_lock (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fsourcecurrencyid bigint default 0 comment 'ref=bcm_processmembertree',
  ftargetcurrencyid bigint default 0 comment 'ref=bcm_currencymembertree'
);
comment on table t_bcm_trianglerate_lock is 'entry=bcm_trianglerate.lockentryentity';
create table if not exists t_bcm_trianglerate_base (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fbasescurrencyid bigint default 0 comment 'ref=bcm_processmembertree',
  fbasetcurrencyid bigint default 0 comment 'ref=bcm_currencymembertree'
);
comment on table t_bcm_trianglerate_base is 'entry=bcm_trianglerate.baseentryentity';
-- The report conversion form (ReportConvertPlugin): the conversion path's currencies (curr1 the
-- source, curr2 the target; up to curr10), whether the org converts automatically, the path's kind.
create table if not exists t_bcm_reportconvert (
  fid bigint primary key,
  fcurr1id bigint default 0 comment 'ref=bcm_currencymembertree',
  fcurr2id bigint default 0 comment 'ref=bcm_currencymembertree',
  fcurr3id bigint default 0 comment 'ref=bcm_currencymembertree',
  fcurr4id bigint default 0 comment 'ref=bcm_currencymembertree',
  fcurr5id bigint default 0 comment 'ref=bcm_currencymembertree',
  fcurr6id bigint default 0 comment 'ref=bcm_currencymembertree',
  fcurr7id bigint default 0 comment 'ref=bcm_currencymembertree',
  fcurr8id bigint default 0 comment 'ref=bcm_currencymembertree',
  fcurr9id bigint default 0 comment 'ref=bcm_currencymembertree',
  fcurr10id bigint default 0 comment 'ref=bcm_currencymembertree',
  fisautoconvert char(1) default '0' comment 'bool',
  fconvertpath int default 2
);
-- Disclosure templates of a financial data model: a template (status 0 a draft) with its
-- chapters, a chapter's report modules (entry: the module and its key in the chapter); report
-- modules keep their layout (properties: JSON whose id and pid link a module to its parent) and are
-- filed in catalogs (a tree per kind: 1 disclosure, 2 analysis).
create table if not exists t_fidm_template (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=fidm_model',
  fstatus varchar(2) default '0',
  fcreatorid bigint default 0 comment 'ref=bos_user',
  fcreatetime timestamp,
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifytime timestamp
);
-- The copy dialog of a template (DiscTemplateEdit4Copy): the copy's number and name.
create table if not exists t_fidm_templatecopy (
  fid bigint primary key,
  fnumber varchar(50),
  fname varchar(100)
);
create table if not exists t_fidm_chapter (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  ftemplateid bigint default 0 comment 'ref=fidm_template',
  fcommitstatus varchar(2) default 'A',
  fcreatorid bigint default 0 comment 'ref=bos_user',
  fcreatetime timestamp,
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifytime timestamp
);
create table if not exists t_fidm_chapter_entry (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fmoduleid bigint default 0 comment 'ref=fidm_modulerepository',
  fkey varchar(100) default ''
);
comment on table t_fidm_chapter_entry is 'entry=fidm_chapter.entryentity';
create table if not exists t_fidm_modulerepository (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=fidm_model',
  fproperties varchar(4000) default '',
  fcreatorid bigint default 0 comment 'ref=bos_user',
  fcreatetime timestamp,
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifytime timestamp
);
create table if not exists t_fidm_modulecatalog (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=fidm_model',
  ftype varchar(2) default '1',
  fparentid bigint default 0 comment 'ref=fidm_modulecatalog',
  fisleaf char(1) default '1' comment 'bool'
);
-- Financial analyses: the catalogs "my analyses" are filed in, the saved my analyses (the design
-- as viewdata JSON, the members chosen as defaults: defaultparam JSON, short number to member), the
-- theme analyses and their boards (in order: sequence), and the log of analyses published (type 1
-- a my analysis, 2 a theme analysis board; path the catalog or theme analysis).
create table if not exists t_far_analysiscatalog (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=fidm_model',
  fparentid bigint default 0 comment 'ref=far_analysiscatalog'
);
create table if not exists t_far_myanalysis (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fdescription varchar(255) default '',
  fcatalogid bigint default 0 comment 'ref=far_analysiscatalog',
  fviewdata varchar(8000) default '',
  fdefaultparam varchar(4000) default '',
  fmodelid bigint default 0 comment 'ref=fidm_model',
  fstatus varchar(2) default 'A',
  fenable char(1) default '1' comment 'bool',
  fmasterid bigint default 0,
  fpermclassid bigint default 0 comment 'ref=bcm_permclass',
  fcreatorid bigint default 0 comment 'ref=bos_user',
  fcreatetime timestamp,
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifytime timestamp
);
create table if not exists t_far_themeanalysis (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=fidm_model'
);
create table if not exists t_far_themeanalysisboard (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fdescription varchar(255) default '',
  fthemeanalysisid bigint default 0 comment 'ref=far_themeanalysis',
  fviewdata varchar(8000) default '',
  fdefaultparam varchar(4000) default '',
  fmodelid bigint default 0 comment 'ref=fidm_model',
  fstatus varchar(2) default 'A',
  fenable char(1) default '1' comment 'bool',
  fmasterid bigint default 0,
  fsequence int default 0,
  fcreatorid bigint default 0 comment 'ref=bos_user',
  fcreatetime timestamp,
  fmodifierid bigint default 0 comment 'ref=bos_user',
  fmodifytime timestamp
);
create table if not exists t_far_analysispublishlog (
  fid bigint primary key,
  ftemplate bigint default 0,
  fname varchar(100) default '',
  fpath varchar(255) default '',
  ftype varchar(2) default '1',
  fpublisherid bigint default 0 comment 'ref=bos_user',
  fpublishtime timestamp
);
-- Analytics solutions (an unsaved layout the analytics page builds): rows, columns and page
-- dimensions with their members ("ID;10,ID;10", an org by number), in order.
create table if not exists t_bcm_analyticssoluentry (
  fid bigint primary key,
  fsolutionnumber varchar(50) default '',
  fsolutionname varchar(100) default '',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fturnstatus int default 0,
  fscope varchar(2) default '1',
  fcreateuserid bigint default 0,
  fcreatetime timestamp,
  fupdateuserid bigint default 0,
  fupdatetime timestamp
);
create table if not exists t_bcm_analyticssoluentry_row (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  frowdimidid bigint default 0 comment 'ref=bcm_dimension',
  froworderindex int default 0,
  frowmenberid varchar(4000) default ''
);
comment on table t_bcm_analyticssoluentry_row is 'entry=bcm_analyticssoluentry.rowdim';
create table if not exists t_bcm_analyticssoluentry_col (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fcolumndimidid bigint default 0 comment 'ref=bcm_dimension',
  fcolorderindex int default 0,
  fcolumnmenberid varchar(4000) default ''
);
comment on table t_bcm_analyticssoluentry_col is 'entry=bcm_analyticssoluentry.coldim';
create table if not exists t_bcm_analyticssoluentry_page (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fdimidid bigint default 0 comment 'ref=bcm_dimension',
  forderindex int default 0,
  fmenberid varchar(100) default ''
);
comment on table t_bcm_analyticssoluentry_page is 'entry=bcm_analyticssoluentry.pagedim';
-- The help of business rules' formulas: a tree of categories (bcm_rulehelpercatalog, ordered by
-- level and dseq) and the help items of each category (bcm_rulehelperitem, content in markdown).
create table if not exists t_bcm_rulehelpercatalog (
  fid bigint primary key,
  fnumber varchar(100) default '',
  fname varchar(255) default '' comment 'locale',
  fparentid bigint default 0 comment 'ref=bcm_rulehelpercatalog',
  flevel int default 1,
  fdseq int default 0
);
create table if not exists t_bcm_rulehelperitem (
  fid bigint primary key,
  fnumber varchar(100) default '',
  fname varchar(255) default '' comment 'locale',
  fgroupid bigint default 0 comment 'ref=bcm_rulehelpercatalog',
  fcontent clob
);
-- Intelligent-schedule plans, run by the scheduled task kd.fi.bcm.task.IntelligentScheduleTask: the
-- model and scenario, the year and period offsets from the current ones (periodtype 1 monthly, 2
-- year-end, else by the scenario), the strategy between steps (0 always, 1 after a success, 2 after
-- a failure); each step (operationentry) an operation type (1 rule computation, 2 period open or
-- close, 3 merge flow, 4 shareholding calculation) with its parameters (bcm_dspparamentity).
create table if not exists t_bcm_dspplanentity (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearoffset int default 0,
  fperiodoffset int default 0,
  fperiodtype varchar(10) default '',
  fstrategy varchar(10) default '0'
);
create table if not exists t_bcm_dspplanentity_operationentry (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  foperationtype varchar(10) default '',
  foperationname varchar(100) default '',
  fexecparamid bigint default 0
);
comment on table t_bcm_dspplanentity_operationentry is 'entry=bcm_dspplanentity.operationentry';
-- The parameters of a step: year and period (0: from the plan's offsets), scenario (its periods
-- bound the offset period), orgs and processes as JSON lists of {id, scope}; period open (optype 1)
-- or close; merge-flow action (mergeflowstatus 1 submit, 2 back, 3 archive, 4 cancel archive; the
-- currency flag comfortablecurrency 0 EC, else PC); shareholding: the merge node, dynamic and
-- static stock, calculation type and range.
create table if not exists t_bcm_dspparamentity (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fentity varchar(2000) default '',
  fprocess varchar(2000) default '',
  foptype varchar(10) default '',
  fmergeflowstatus int default 0,
  fcomfortablecurrency varchar(10) default '',
  fmergeentityid bigint default 0 comment 'ref=bcm_entitymembertree',
  fdynamicstock char(1) default '0' comment 'bool',
  fstaticstock char(1) default '0' comment 'bool',
  fcaltype int default 0,
  fcalrange int default 0
);
-- The getRate formula dialog of business rules (bcm_rulegetrateformula; its data is not saved):
-- source and target currency, rate type, rate scheme and the scenario, year and period to read.
create table if not exists t_bcm_rulegetrateformula (
  fid bigint primary key,
  fsource varchar(100) default '',
  ftarget varchar(100) default '',
  fratetype varchar(100) default '',
  fratescheme varchar(100) default '',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree'
);
-- The edit page of a general adjustment template (bcm_adjustpapertempedit, RptAdjustTemplateEditPlugin;
-- the template itself is saved as bcm_papertemplate): its header fields and the members of its
-- common dimensions (fields added at run time).
create table if not exists t_bcm_adjustpapertempedit (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fnumber varchar(50) default '',
  fname varchar(100) default '',
  fdescription varchar(500) default '',
  fbussnesstype varchar(50) default '',
  fbusinesstypetext varchar(100) default '',
  fbalancetype varchar(2) default '',
  fbalancetext varchar(100) default '',
  flinkcreatetype varchar(2) default '',
  fjournaltype varchar(2) default '',
  fmultiplecurrency varchar(1) default '0',
  fforeigncurrencyid bigint default 0 comment 'ref=bcm_currencymembertree',
  fpermclassid bigint default 0 comment 'ref=bcm_permclass',
  fentityid bigint default 0 comment 'ref=bcm_entitymembertree',
  fexecuteorder decimal(23,10)
);
-- The adjustment difference query (bcm_adjustdiffquery, ReportAdjustDiffQueryPlugin; not saved):
-- one row per adjustment, currency, year and period with the adjustment's header values, its
-- debit and credit ("crebit") sums and their difference.
create table if not exists t_bcm_adjustdiffquery (
  fid bigint primary key
);
create table if not exists t_bcm_adjustdiffquery_entry (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fadjustnumber varchar(100) default '',
  fadjustname varchar(200) default '',
  fadjustjournaltype varchar(2) default '',
  fadjustbelongorgid bigint default 0 comment 'ref=bcm_entitymembertree',
  fyearid bigint default 0 comment 'ref=bcm_fymembertree',
  fperiodid bigint default 0 comment 'ref=bcm_periodmembertree',
  fadjustbussnesstype varchar(50) default '',
  fextend varchar(100) default '',
  fadjustsourcetype varchar(2) default '',
  fadjuststatus varchar(2) default '',
  fcurrencyid bigint default 0 comment 'ref=bcm_currencymembertree',
  fdebit decimal(23,10),
  fcrebit decimal(23,10),
  fdiff decimal(23,10)
);
comment on table t_bcm_adjustdiffquery_entry is 'entry=bcm_adjustdiffquery.entryentity';
-- The editor of a calculation logic of a visually configured business rule (bcm_bizrulelogicalcal,
-- BizRuleLogicConfigCalculatePlugin; its data is not saved, the logic entry of the rule is): the
-- logic's number, name, log text and type; its condition rows (brackets, the dimension of the run's
-- context, operator = or !=, member numbers joined by commas, link and/or to the next row) and its
-- scope rows (dimension, member, range as RangeEnum).
create table if not exists t_bcm_bizrulelogicalcal (
  fid bigint primary key,
  flogic_number varchar(100) default '',
  flogic_name varchar(255) default '',
  flogic_log varchar(500) default '',
  flogic_type varchar(50) default ''
);
comment on table t_bcm_bizrulelogicalcal is 'name=计算逻辑';
create table if not exists t_bcm_bizrulelogicalcal_cond (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fleftbracket varchar(20) default '',
  fconddimension varchar(100) default '',
  foperator varchar(10) default '',
  fcondmember varchar(2000) default '',
  frightbracket varchar(20) default '',
  flogic varchar(10) default ''
);
comment on table t_bcm_bizrulelogicalcal_cond is 'entry=bcm_bizrulelogicalcal.entryentity';
create table if not exists t_bcm_bizrulelogicalcal_scope (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fdimension varchar(100) default '',
  fmember varchar(100) default '',
  frange int default 0
);
comment on table t_bcm_bizrulelogicalcal_scope is 'entry=bcm_bizrulelogicalcal.entryentity1';
-- Check (reconciliation) templates of a model and scenario in catalogs (bcm_checktmplcatalog),
-- with their entries (the dimension members a template checks; a difference item is never in
-- conflict), and their assignments to orgs (bcm_checktmplassignentry: an org or a property value of
-- orgs, with the range of members taken); the assignment form (bcm_checktmplassign: the list's view
-- and the orgs chosen, not saved).
create table if not exists t_bcm_checktmplcatalog (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fparentid bigint default 0 comment 'ref=bcm_checktmplcatalog',
  flongnumber varchar(500) default ''
);
create table if not exists t_bcm_checktmpl (
  fid bigint primary key,
  fnumber varchar(50) default '',
  fname varchar(100) default '' comment 'locale',
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fscenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  ftemplatecatalogid bigint default 0 comment 'ref=bcm_checktmplcatalog',
  fsequence int default 0
);
create table if not exists t_bcm_checktmpl_entryentity (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fdatasortid bigint default 0 comment 'ref=bcm_datasortmembertree',
  fmultigaapid bigint default 0 comment 'ref=bcm_multigaapmembertree',
  fchangetypeid bigint default 0 comment 'ref=bcm_changetypemembertree',
  fmycompanyid bigint default 0 comment 'ref=bcm_mycompanymembertree',
  fdiffitem char(1) default '0' comment 'bool'
);
comment on table t_bcm_checktmpl_entryentity is 'entry=bcm_checktmpl.entryentity';
-- the detail scope of a template's entry: per sign (accounttree, audittrail, dim1-dim6, company) a
-- member and the range of members taken
create table if not exists t_bcm_checktmpl_detailscope (
  fpkid bigint primary key,
  fid bigint,
  fsign varchar(50) default '',
  fmemberid bigint default 0,
  fscope int default 10
);
comment on table t_bcm_checktmpl_detailscope is 'mul=bcm_checktmpl.entryentity.detailscope';
create table if not exists t_bcm_checktmplassignentry (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  ftemplateid bigint default 0 comment 'ref=bcm_checktmpl',
  fentityid bigint default 0 comment 'ref=bcm_entitymembertree',
  fpropertyid bigint default 0 comment 'ref=bcm_definedproperty',
  fpropertyvalueid bigint default 0 comment 'ref=bcm_definedpropertyvalue',
  frange int default 10,
  ftextname varchar(200) default ''
);
create table if not exists t_bcm_checktmplassign (
  fid bigint primary key,
  fviewcombo varchar(10) default '10'
);
create table if not exists t_bcm_checktmplassign_dentity (
  fentryid bigint primary key,
  fid bigint,
  fseq int default 0,
  fentity varchar(200) default '',
  frangevalue int default 10,
  foid bigint default 0,
  fpid varchar(50) default ''
);
comment on table t_bcm_checktmplassign_dentity is 'entry=bcm_checktmplassign.dentity';
-- The entry page of an adjustment (bcm_adjustoffset_entry, AdjustOffsetEntryPlugin on the draft base
-- AbstractRptAdjustDraftBasePlugin; the adjustment itself is saved as bcm_rptadjust and its lines as
-- bcm_rptadjustdata): the model, the merge org and scheme, the header fields, and the pickers of the
-- common dimensions (key: member entity _ dimension number).
create table if not exists t_bcm_adjustoffset_entry (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  fentityid bigint default 0 comment 'ref=bcm_entitymembertree',
  fcslschemeid bigint default 0 comment 'ref=bcm_cslscheme',
  fnumber varchar(100) default '',
  fname varchar(200) default '',
  fdescription varchar(500) default '',
  fbalancetype varchar(2) default '1',
  fjournaltype varchar(2) default '1',
  finputmode varchar(2) default '0',
  fbussnesstype varchar(50) default '',
  fupdatecycle varchar(2) default '0',
  fentrysource varchar(2) default '0',
  flinkcreatetype varchar(2) default '',
  fpermclassid bigint default 0 comment 'ref=bcm_permclass',
  ftemplatecatalogid bigint default 0 comment 'ref=bcm_papertemplatecatalog',
  fbcm_scenemembertree_scenarioid bigint default 0 comment 'ref=bcm_scenemembertree',
  fbcm_fymembertree_yearid bigint default 0 comment 'ref=bcm_fymembertree',
  fbcm_periodmembertree_periodid bigint default 0 comment 'ref=bcm_periodmembertree',
  fbcm_processmembertree_processid bigint default 0 comment 'ref=bcm_processmembertree',
  fbcm_audittrialmembertree_audittrailid bigint default 0 comment 'ref=bcm_audittrialmembertree',
  fbcm_currencymembertree_currencyid bigint default 0 comment 'ref=bcm_currencymembertree'
);
-- The download links of background report exports (ReportMultiExportTask): a file's URL and name,
-- who exported it and when, the page it was exported from (type: PageSourceEnum index), the
-- message of a failed export and the model.
create table if not exists t_bcm_exporturllist (
  fid bigint primary key,
  furl varchar(500) default '',
  ffilename varchar(255) default '',
  fcreaterid bigint default 0 comment 'ref=bos_user',
  fcreatedate timestamp,
  fmodifydate timestamp,
  ftype varchar(10) default '',
  flog varchar(2000) default '',
  fmodelid bigint default 0 comment 'ref=bcm_model'
);
-- The report templates a cycle table of a model holds (TaskReportHelper files them under it).
create table if not exists t_bcm_tempdiscycletable (
  fid bigint primary key,
  fmodelid bigint default 0 comment 'ref=bcm_model',
  ftemplateid bigint default 0 comment 'ref=bcm_templateentity',
  fcycletableid bigint default 0 comment 'ref=bcm_cycletable'
);
-- The user task tree page (UserTaskTreePlugin): how an activity's node is named (showtype 1 the
-- task's name, 2 its number, 3 both, 4 neither; by default both).
create table if not exists t_bcm_usertasktree (
  fid bigint primary key,
  fshowtype varchar(2) default '3'
);
-- The weave info dialog of a template cell (TemplateWeaveInfoPlugin): the information the cell
-- shows (weavefield, see WeaveInfoEnum) and its text.
create table if not exists t_bcm_templateweaveinfo (
  fid bigint primary key,
  fweavefield varchar(2) default '1',
  fweavetext varchar(200)
);
