-- Models, users, roles and member permissions for the permission and message examples.
-- Users: 1 administrator (the current user, a super user of the host), 2 accountant, 3 auditor,
-- 4 analyst; group 900 (finance) holds users 1 and 3.
insert into t_bos_user (fid, fnumber, fname) values (2, 'u2', '会计');
insert into t_bos_user (fid, fnumber, fname) values (3, 'u3', '审计');
insert into t_bos_user (fid, fnumber, fname) values (4, 'u4', '分析员');
insert into t_bos_usergroup (fid, fnumber, fname, fparentid) values (900, 'G_FIN', '财务组', 0);
insert into t_bos_usergroupstaff (fid, fuserid, fusergroupid) values (901, 1, 900);
insert into t_bos_usergroupstaff (fid, fuserid, fusergroupid) values (902, 3, 900);

-- Models: M01 and M02 (consolidation, M02 not enabled), R01 (report), P01 (public).
insert into t_bcm_model (fid, fnumber, fname, fshownumber, freporttype, fstatus) values (10, 'M01', '集团合并体系', 'M01', '1', 'C');
insert into t_bcm_model (fid, fnumber, fname, fshownumber, freporttype, fstatus) values (20, 'R01', '集团报表体系', 'R01', '2', 'C');
insert into t_bcm_model (fid, fnumber, fname, fshownumber, freporttype, fstatus) values (30, 'P01', '公共体系', 'P01', '3', 'C');
insert into t_bcm_model (fid, fnumber, fname, fshownumber, freporttype, fstatus) values (40, 'M02', '筹建合并体系', 'M02', '1', 'A');

-- Model administrators: u2 administers M01, u3 administers R01.
insert into t_bcm_modelperm (fid, fmodelid, fusername) values (601, 10, '会计');
insert into t_bcm_modelpermentry (fentryid, fid, fseq, feusersid) values (6011, 601, 1, 2);
insert into t_bcm_modelperm (fid, fmodelid, fusername) values (602, 20, '审计');
insert into t_bcm_modelpermentry (fentryid, fid, fseq, feusersid) values (6021, 602, 1, 3);

-- The entities and permission items permissions name, the administrator roles of the
-- consolidation and report applications and the report visibility role, with their items.
insert into t_bos_entityobject (fid, fnumber, fname) values ('bcm_model', 'bcm_model', '体系');
insert into t_bos_entityobject (fid, fnumber, fname) values ('bcm_rptadjust', 'bcm_rptadjust', '调整分录');
insert into t_perm_permitem (fid, fnumber, fname) values ('47150e89000000ac', 'view', '查看');
insert into t_perm_permitem (fid, fnumber, fname) values ('4715a0df000000ac', 'modify', '修改');
insert into t_perm_permitem (fid, fnumber, fname) values ('4715e1f1000000ac', 'audit', '审核');
insert into t_perm_role (fid, fnumber, fname, fbizdomain) values ('3=NR/T2I93RU', 'cm_admin', '合并体系管理员', '1BCMAPP0CM01');
insert into t_perm_role (fid, fnumber, fname, fbizdomain) values ('3ACVTHN6T4DQ', 'rpt_admin', '报表体系管理员', '1BCMAPP0RPT1');
insert into t_perm_role (fid, fnumber, fname, fbizdomain) values ('34EB6C1I3ULI', 'rpt_visible', '报表可见控制', '1BCMAPP0RPT1');
insert into t_perm_roleperm (fentryid, fid, fseq, fentitytypeid, fpermitemid) values (7001, '3=NR/T2I93RU', 1, 'bcm_model', '47150e89000000ac');
insert into t_perm_roleperm (fentryid, fid, fseq, fentitytypeid, fpermitemid) values (7002, '3=NR/T2I93RU', 2, 'bcm_rptadjust', '4715e1f1000000ac');
insert into t_perm_roleperm (fentryid, fid, fseq, fentitytypeid, fpermitemid) values (7003, '3ACVTHN6T4DQ', 1, 'bcm_model', '47150e89000000ac');
insert into t_perm_roleperm (fentryid, fid, fseq, fentitytypeid, fpermitemid) values (7004, '3ACVTHN6T4DQ', 2, 'bcm_rptadjust', '4715e1f1000000ac');
insert into t_perm_roleperm (fentryid, fid, fseq, fentitytypeid, fpermitemid) values (7005, '34EB6C1I3ULI', 1, 'bcm_rptadjust', '47150e89000000ac');
-- u3 holds the report visibility role on R01.
insert into t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype) values (7101, 3, '34EB6C1I3ULI', 20, 'bcm_model');

-- The items the adjustment page's buttons need; the view item is what public models are viewed with.
insert into t_bcm_permitemconfig (fid, fentity, fopkey, fpermentity, fpermitemid, fisquery) values (7201, 'bcm_rptadjust', 'btn_audit', 'bcm_rptadjust', '4715e1f1000000ac', '0');
insert into t_bcm_permitemconfig (fid, fentity, fopkey, fpermentity, fpermitemid, fisquery) values (7202, 'bcm_rptadjust', 'btn_modify', 'bcm_rptadjust', '4715a0df000000ac', '0');
insert into t_bcm_permitemconfig (fid, fentity, fopkey, fpermentity, fpermitemid, fisquery) values (7203, 'bcm_rptadjust', '', 'bcm_rptadjust', '47150e89000000ac', '1');

-- M01's org and account dimensions: orgs without a permission have none (default 3), accounts
-- are read-only (default 2). Entity > G01 > E01, E02; Entity > G02 > E03 and a shared E01.
-- Account > A001, ExchangeRate > EndRate.
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension, fdefaultperm)
  values (101, 'Entity', '组织', 'E', 10, 'bcm_entitymembertree', 1, '1', '3');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension, fdefaultperm)
  values (102, 'Account', '科目', 'A', 10, 'bcm_accountmembertree', 2, '1', '2');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension, fdefaultperm)
  values (201, 'Entity', '组织', 'E', 20, 'bcm_entitymembertree', 1, '1', '3');
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fdseq, fcopyfromid, fstoragetype) values
  (2101, 'Entity', '组织', 'Entity', 0, 10, 101, 1, 0, '1'),
  (2102, 'G01', '华东集团', 'Entity!G01', 2101, 10, 101, 1, 0, '2'),
  (2103, 'E01', '上海公司', 'Entity!G01!E01', 2102, 10, 101, 1, 0, '2'),
  (2104, 'E02', '杭州公司', 'Entity!G01!E02', 2102, 10, 101, 2, 0, '2'),
  (2105, 'G02', '华南集团', 'Entity!G02', 2101, 10, 101, 2, 0, '2'),
  (2106, 'E03', '广州公司', 'Entity!G02!E03', 2105, 10, 101, 1, 0, '2'),
  (2107, 'E01', '上海公司', 'Entity!G02!E01', 2105, 10, 101, 2, 2103, '3'),
  (2201, 'Entity', '组织', 'Entity', 0, 20, 201, 1, 0, '1'),
  (2202, 'R01E', '报表公司', 'Entity!R01E', 2201, 20, 201, 1, 0, '2');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fdseq) values
  (3101, 'Account', '科目', 'Account', 0, 10, 102, 1),
  (3102, 'A001', '货币资金', 'Account!A001', 3101, 10, 102, 1),
  (3103, 'ExchangeRate', '汇率', 'Account!ExchangeRate', 3101, 10, 102, 2),
  (3104, 'EndRate', '期末汇率', 'Account!ExchangeRate!EndRate', 3103, 10, 102, 1);

-- Member permissions (range 10: the member itself): the administrator may write G01 and read E01;
-- the finance group may write E02; A001 and even the rate accounts are closed to the administrator.
insert into t_bcm_memberperm (fid, fusertype, fusersid, frange, fpermission, fmodelid, fmembertype, fmember, fdimensionid) values
  (5001, 'user', 1, '10', '1', 10, 'bcm_entitymembertree', 2102, 101),
  (5002, 'user', 1, '10', '2', 10, 'bcm_entitymembertree', 2103, 101),
  (5003, 'usergroup', 900, '10', '1', 10, 'bcm_entitymembertree', 2104, 101),
  (5004, 'user', 1, '10', '3', 10, 'bcm_accountmembertree', 3102, 102),
  (5005, 'user', 1, '10', '3', 10, 'bcm_accountmembertree', 3104, 102);
-- A permission class puts E02 under read-only for the administrator.
insert into t_bcm_permclass (fid, fnumber, fname, fmodelid) values (801, 'PC01', '受限组织', 10);
insert into t_bcm_permclass_entity (fid, fmodelid, fentityname, fentityid, fpermclassid) values (802, 10, 'bcm_entitymembertree', 2104, 801);
insert into t_bcm_permclass_user (fid, fpermclassid, fusersid, fpermission) values (803, 801, 1, '2');

-- A DI execution record the message example finishes.
insert into t_bcm_isschemeexecuterec (fid, fmodelid, fschemeid, fexecutestatus) values (9001, 10, 0, 'running');
