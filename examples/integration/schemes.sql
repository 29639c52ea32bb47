-- Data-integration schemes of DI1. S1 takes the general ledger of the DI platform (its rows in
-- the middle table t_di_mid_s1) for E01 and E02: companies, accounts, currencies, years and
-- periods map to model members, the scenario and change type have defaults. S2 is the scheduled
-- integration from the middle library (t_di_mid_s2): its companies and accounts map, the change
-- type has a default; it adds to the cube. S3 is switched off.
insert into t_bcm_isproduct (fid, fnumber, fname) values (7001, 'DI', '数据集成平台');
insert into t_bcm_isproduct (fid, fnumber, fname) values (7002, 'DIMID', '数据集成中间库');
insert into t_bcm_isproduct (fid, fnumber, fname) values (7003, 'BCM', '合并报表');
insert into t_bcm_isproduct (fid, fnumber, fname) values (7004, 'EXT', '扩展数据源');

insert into t_bcm_schemecatalog (fid, fnumber, fname, fmodelid, ftype) values (7101, 'DICAT', '数据集成方案', 60, '2');
insert into t_bcm_schemecatalog (fid, fnumber, fname, fmodelid, ftype) values (7102, 'RPTCAT', '报表集成方案', 60, '1');

insert into t_bcm_isscheme (fid, fnumber, fname, fmodelid, fissrcid, fistargid, fsinglemetric, ftextfield, fstatus, ftemplatecatalogid, fimportmodeid, feffectivedate, fversionnumber)
  values (7201, 'S1', '总账集成', 60, 7001, 7003, 'amount', 'memo', '1', 7101, 7301, timestamp '2020-01-01 00:00:00', 1);
insert into t_bcm_isscheme (fid, fnumber, fname, fmodelid, fissrcid, fistargid, fsinglemetric, fstatus, ftemplatecatalogid, fimportmodeid, feffectivedate, fversionnumber)
  values (7202, 'S2', '定时集成', 60, 7002, 7003, 'amount', '1', 7101, 7302, timestamp '2020-01-01 00:00:00', 1);
insert into t_bcm_isscheme (fid, fnumber, fname, fmodelid, fissrcid, fistargid, fsinglemetric, fstatus, ftemplatecatalogid, feffectivedate, fversionnumber)
  values (7203, 'S3', '停用方案', 60, 7001, 7003, 'amount', '0', 7101, timestamp '2020-01-01 00:00:00', 1);
insert into t_bcm_isscheme_orgentry (fentryid, fid, fseq, forgid) values (7211, 7201, 1, 6103);
insert into t_bcm_isscheme_orgentry (fentryid, fid, fseq, forgid) values (7212, 7201, 2, 6104);
insert into t_bcm_isscheme_orgentry (fentryid, fid, fseq, forgid) values (7213, 7203, 1, 6103);

insert into t_bcm_isimportmode (fid, fnumber, fname, fmodelid, fschemeid, fimportmode) values (7301, 'IM1', '覆盖', 60, 7201, '1');
insert into t_bcm_isimportmode (fid, fnumber, fname, fmodelid, fschemeid, fimportmode) values (7302, 'IM2', '累加', 60, 7202, '2');

-- the source dimensions of the schemes
insert into t_bcm_isbaseentlist (fid, fnumber, fname, fschemeid) values (7401, 'company', '公司', 7201);
insert into t_bcm_isbaseentlist (fid, fnumber, fname, fschemeid) values (7402, 'acct', '科目', 7201);
insert into t_bcm_isbaseentlist (fid, fnumber, fname, fschemeid) values (7403, 'cur', '币别', 7201);
insert into t_bcm_isbaseentlist (fid, fnumber, fname, fschemeid) values (7404, 'year', '年度', 7201);
insert into t_bcm_isbaseentlist (fid, fnumber, fname, fschemeid) values (7405, 'period', '期间', 7201);
insert into t_bcm_isbaseentlist (fid, fnumber, fname, fschemeid) values (7411, 'company', '公司', 7202);
insert into t_bcm_isbaseentlist (fid, fnumber, fname, fschemeid) values (7412, 'acct', '科目', 7202);
insert into t_bcm_isbaseentlist (fid, fnumber, fname, fschemeid) values (7421, 'company', '公司', 7203);

-- dimension mappings: simple ones "TARGET-SOURCE"; the scenario and change type combined ones
-- with no source (their member mapping is a default)
insert into t_bcm_isdimmap (fid, fnumber, fname, fschemeid, fmappedtype) values (7501, 'Entity-company', '组织', 7201, '1');
insert into t_bcm_isdimmap (fid, fnumber, fname, fschemeid, fmappedtype) values (7502, 'Account-acct', '科目', 7201, '1');
insert into t_bcm_isdimmap (fid, fnumber, fname, fschemeid, fmappedtype) values (7503, 'Currency-cur', '币种', 7201, '1');
insert into t_bcm_isdimmap (fid, fnumber, fname, fschemeid, fmappedtype) values (7504, 'Year-year', '财年', 7201, '1');
insert into t_bcm_isdimmap (fid, fnumber, fname, fschemeid, fmappedtype) values (7505, 'Period-period', '期间', 7201, '1');
insert into t_bcm_isdimmap (fid, fnumber, fname, fschemeid, fmappedtype) values (7506, 'Scenario', '情景', 7201, '2');
insert into t_bcm_isdimmap_isdimmaptargentry (fentryid, fid, fseq, ftagdimensionid) values (7516, 7506, 1, 605);
insert into t_bcm_isdimmap (fid, fnumber, fname, fschemeid, fmappedtype) values (7507, 'ChangeType', '变动类型', 7201, '2');
insert into t_bcm_isdimmap_isdimmaptargentry (fentryid, fid, fseq, ftagdimensionid) values (7517, 7507, 1, 607);
-- a special mapping of S1 (used while S1's special mapping is on), kept in its member-mapping sheet
insert into t_bcm_isdimmap (fid, fnumber, fname, fschemeid, fmappedtype) values (7508, 'Account-acct', '科目特殊映射', 7201, '3');
insert into t_bcm_isdimmap_isdimmaptargentry (fentryid, fid, fseq, ftagdimensionid) values (7518, 7508, 1, 602);
insert into t_bcm_isdimmap_isdimmapsrcentry (fentryid, fid, fseq, fsrcdimensionid) values (7519, 7508, 1, 7402);
insert into t_bcm_isdimmap (fid, fnumber, fname, fschemeid, fmappedtype) values (7521, 'Entity-company', '组织', 7202, '1');
insert into t_bcm_isdimmap (fid, fnumber, fname, fschemeid, fmappedtype) values (7522, 'Account-acct', '科目', 7202, '1');
insert into t_bcm_isdimmap (fid, fnumber, fname, fschemeid, fmappedtype) values (7523, 'ChangeType', '变动类型', 7202, '2');
insert into t_bcm_isdimmap_isdimmaptargentry (fentryid, fid, fseq, ftagdimensionid) values (7527, 7523, 1, 607);

-- member mappings (source member -> target member; no source: the dimension's default)
insert into t_bcm_ismembermap (fid, fschemeid, fdimmapid, ftargetdimid, ftargetnumber, fsrcnumber) values (7601, 7201, 7501, 601, 'E01', 'C01');
insert into t_bcm_ismembermap (fid, fschemeid, fdimmapid, ftargetdimid, ftargetnumber, fsrcnumber) values (7602, 7201, 7501, 601, 'E02', 'C02');
insert into t_bcm_ismembermap (fid, fschemeid, fdimmapid, ftargetdimid, ftargetnumber, fsrcnumber) values (7603, 7201, 7502, 602, '1001', '1001');
insert into t_bcm_ismembermap (fid, fschemeid, fdimmapid, ftargetdimid, ftargetnumber, fsrcnumber) values (7604, 7201, 7502, 602, '1002', '1002');
insert into t_bcm_ismembermap (fid, fschemeid, fdimmapid, ftargetdimid, ftargetnumber, fsrcnumber) values (7605, 7201, 7502, 602, '1122', '1122');
insert into t_bcm_ismembermap (fid, fschemeid, fdimmapid, ftargetdimid, ftargetnumber, fsrcnumber) values (7606, 7201, 7502, 602, 'Assets', '9999');
insert into t_bcm_ismembermap (fid, fschemeid, fdimmapid, ftargetdimid, ftargetnumber, fsrcnumber) values (7607, 7201, 7503, 606, 'EC', 'RMB');
insert into t_bcm_ismembermap (fid, fschemeid, fdimmapid, ftargetdimid, ftargetnumber, fsrcnumber) values (7608, 7201, 7504, 603, 'FY2020', '2020');
insert into t_bcm_ismembermap (fid, fschemeid, fdimmapid, ftargetdimid, ftargetnumber, fsrcnumber) values (7609, 7201, 7505, 604, 'M_M01', '01');
insert into t_bcm_ismembermap (fid, fschemeid, fdimmapid, ftargetdimid, ftargetnumber, fsrcnumber) values (7610, 7201, 7505, 604, 'M_M02', '02');
insert into t_bcm_ismembermap (fid, fschemeid, fdimmapid, ftargetdimid, ftargetnumber, fsrcnumber) values (7611, 7201, 7506, 605, 'Actual', '');
insert into t_bcm_ismembermap (fid, fschemeid, fdimmapid, ftargetdimid, ftargetnumber, fsrcnumber) values (7612, 7201, 7507, 607, 'EndBalance', '');
insert into t_bcm_ismembermap (fid, fschemeid, fdimmapid, ftargetdimid, ftargetnumber, fsrcnumber) values (7613, 7201, 7508, 602, '1122', '6601');
insert into t_bcm_ismembermap (fid, fschemeid, fdimmapid, ftargetdimid, ftargetnumber, fsrcnumber) values (7621, 7202, 7521, 601, 'E01', 'C01');
insert into t_bcm_ismembermap (fid, fschemeid, fdimmapid, ftargetdimid, ftargetnumber, fsrcnumber) values (7622, 7202, 7521, 601, 'E02', 'C02');
insert into t_bcm_ismembermap (fid, fschemeid, fdimmapid, ftargetdimid, ftargetnumber, fsrcnumber) values (7623, 7202, 7522, 602, '1001', '1001');
insert into t_bcm_ismembermap (fid, fschemeid, fdimmapid, ftargetdimid, ftargetnumber, fsrcnumber) values (7624, 7202, 7522, 602, '1002', '1002');
insert into t_bcm_ismembermap (fid, fschemeid, fdimmapid, ftargetdimid, ftargetnumber, fsrcnumber) values (7625, 7202, 7523, 607, 'EndBalance', '');

-- the scenes the schemes are integrated in on schedule, and the schedule's plan: S2 for the
-- leaves below G01
insert into t_bcm_schemescene (fid, fmodelid) values (7701, 60);
insert into t_bcm_schemescene_entryentity (fentryid, fid, fseq, fschemeid, fscenarioid) values (7711, 7701, 1, 7202, 6502);
insert into t_bcm_isscheduleplan (fid, fmodelid, fschemeid, fentityid, frange) values (7801, 60, 7202, 6102, 90);

-- the rows the DI platform handed over for S1 (company, account, currency, year, period, amount,
-- memo): C01's January has two bank rows (one cell), a row of a summary account (9999 -> Assets,
-- not a leaf) and one of an account with no mapping (8888)
create table t_di_mid_s1 (fid bigint primary key, fcompany varchar(20), facct varchar(20), fcur varchar(10),
  fyear varchar(10), fperiod varchar(10), famount decimal(19,4), fmemo varchar(100));
insert into t_di_mid_s1 values (1, 'C01', '1001', 'RMB', '2020', '01', 100, '现金');
insert into t_di_mid_s1 values (2, 'C01', '1002', 'RMB', '2020', '01', 200, '工行');
insert into t_di_mid_s1 values (3, 'C01', '1002', 'RMB', '2020', '01', 50, '建行');
insert into t_di_mid_s1 values (4, 'C01', '9999', 'RMB', '2020', '01', 30, '合计');
insert into t_di_mid_s1 values (5, 'C01', '8888', 'RMB', '2020', '01', 10, '未映射');
insert into t_di_mid_s1 values (6, 'C02', '1001', 'RMB', '2020', '01', 70, '华南现金');
insert into t_di_mid_s1 values (7, 'C01', '1001', 'RMB', '2020', '02', 80, '二月现金');
-- the rows of the middle library for S2 (company, account, amount)
create table t_di_mid_s2 (fid bigint primary key, fcompany varchar(20), facct varchar(20), famount decimal(19,4));
insert into t_di_mid_s2 values (1, 'C01', '1001', 11);
insert into t_di_mid_s2 values (2, 'C02', '1002', 22);
insert into t_di_mid_s2 values (3, 'C02', '1001', 5);
