-- A consolidation model M01 (CM) with its org, intercompany, MyCompany, year and period
-- dimensions and a few members, a report model R01 (RPT), and the currencies orgs name.
-- Used by the dimension examples: the dimension list web API, the member picker, the org import.
insert into t_bd_currency (fid, fnumber, fname) values (501, 'CNY', '人民币');
insert into t_bd_currency (fid, fnumber, fname) values (502, 'USD', '美元');
insert into t_bd_currency (fid, fnumber, fname) values (503, 'HKD', '港币');

insert into t_bcm_model (fid, fnumber, fname, fshownumber, freporttype) values (10, 'M01', '集团合并体系', 'M01', '1');
insert into t_bcm_model (fid, fnumber, fname, fshownumber, freporttype) values (20, 'R01', '集团报表体系', 'R01', '2');

insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (101, 'Entity', '组织', 'E', 10, 'bcm_entitymembertree', 1, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (102, 'InternalCompany', '往来组织', 'I', 10, 'bcm_icmembertree', 2, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (103, 'MyCompany', '我方组织', 'MC', 10, 'bcm_mycompanymembertree', 3, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (104, 'Year', '财年', 'Y', 10, 'bcm_fymembertree', 4, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (105, 'Period', '期间', 'P', 10, 'bcm_periodmembertree', 5, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (201, 'Entity', '组织', 'E', 20, 'bcm_entitymembertree', 1, '1');

insert into t_bcm_cslscheme (fid, fnumber, fname, fmodelid, fisdefault) values (301, 'LegalScheme', '法定合并方案', 10, '1');
insert into t_bcm_cslscheme (fid, fnumber, fname, fmodelid, fisdefault) values (302, 'MgmtScheme', '管理合并方案', 10, '0');
insert into t_bcm_cslscheme (fid, fnumber, fname, fmodelid, fisdefault) values (303, 'RptScheme', '报表方案', 20, '1');

-- the year and the months of M01 (preset with the model): the model begins on 2020-01-01
insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (1001, 'Year', '财年', 'Year', 0, 10, 104, '0', 1, 1, '1', 1);
insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (1002, 'FY2020', '2020年', 'Year!FY2020', 1001, 10, 104, '1', 2, 1, '2', 1);
insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (1003, 'FY2021', '2021年', 'Year!FY2021', 1001, 10, 104, '1', 2, 2, '2', 1);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday)
  values (1101, 'Period', '期间', 'Period', 0, 10, 105, '0', 1, 1, '1', 0, 0, 0, 0);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday)
  values (1102, 'M_M01', '1月', 'Period!M_M01', 1101, 10, 105, '1', 2, 1, '2', 1, 1, 1, 31);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday)
  values (1103, 'M_M02', '2月', 'Period!M_M02', 1101, 10, 105, '1', 2, 2, '2', 2, 1, 2, 28);

-- the orgs of M01: Entity > G01 (group) > E01 (an inner org, also in the intercompany and
-- MyCompany dimensions)
insert into t_bcm_entitymember (fid, fnumber, fname, fmodelid, fdimensionid) values (2001, 'Entity', '组织', 10, 101);
insert into t_bcm_entitymember (fid, fnumber, fname, fmodelid, fdimensionid) values (2002, 'G01', '集团', 10, 101);
insert into t_bcm_entitymember (fid, fnumber, fname, fmodelid, fdimensionid) values (2003, 'E01', '华东公司', 10, 101);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fmemberid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fstatus, fcurrencyid, fcslschemeid, fisinnerorg, fshownumber, feffdate)
  values (2101, 'Entity', '组织', 'Entity', 0, 10, 101, 2001, '0', 1, 1, '1', 1, 'C', 0, 0, '0', 'Entity', timestamp '2020-01-01 00:00:00');
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fmemberid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fstatus, fcurrencyid, fcslschemeid, fisinnerorg, fshownumber, feffdate)
  values (2102, 'G01', '集团', 'Entity!G01', 2101, 10, 101, 2002, '0', 2, 1, '2', 0, 'C', 501, 301, '0', 'G01', timestamp '2020-01-01 00:00:00');
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fmemberid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fstatus, fcurrencyid, fcslschemeid, fisinnerorg, fshownumber, feffdate)
  values (2103, 'E01', '华东公司', 'Entity!G01!E01', 2102, 10, 101, 2003, '1', 3, 1, '2', 0, 'C', 501, 301, '1', 'E01', timestamp '2020-01-01 00:00:00');
-- E01's names: 华东分公司 in the first half of 2020, 华东有限公司 in the second, 华东公司 from 2021
insert into t_bcm_entitymembertree_namechangerds (fentryid, fid, fseq, fnamerds, fnameeffdate, fnameexpdate)
  values (2201, 2103, 1, '华东分公司', timestamp '2020-01-01 00:00:00', timestamp '2020-06-30 00:00:00');
insert into t_bcm_entitymembertree_namechangerds (fentryid, fid, fseq, fnamerds, fnameeffdate, fnameexpdate)
  values (2202, 2103, 2, '华东有限公司', timestamp '2020-07-01 00:00:00', timestamp '2020-12-31 00:00:00');
insert into t_bcm_entitymembertree_namechangerds (fentryid, fid, fseq, fnamerds, fnameeffdate)
  values (2203, 2103, 3, '华东公司', timestamp '2021-01-01 00:00:00');

-- the intercompany dimension: InternalCompany > ICTotal > ICEntity (inner orgs: E01) and
-- ICOEntity (outer orgs); ICNone for no counterparty
insert into t_bcm_icmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (3101, 'InternalCompany', '往来组织', 'InternalCompany', 0, 10, 102, '0', 1, 1, '1', 1);
insert into t_bcm_icmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (3102, 'ICTotal', '往来组织合计', 'InternalCompany!ICTotal', 3101, 10, 102, '0', 2, 1, '1', 1);
insert into t_bcm_icmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (3103, 'ICEntity', '内部往来组织', 'InternalCompany!ICTotal!ICEntity', 3102, 10, 102, '0', 3, 1, '1', 1);
insert into t_bcm_icmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (3104, 'ICOEntity', '外部往来组织', 'InternalCompany!ICTotal!ICOEntity', 3102, 10, 102, '1', 3, 2, '1', 1);
insert into t_bcm_icmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (3105, 'ICNone', '无往来组织', 'InternalCompany!ICNone', 3101, 10, 102, '1', 2, 2, '2', 1);
insert into t_bcm_intercompanymember (fid, fnumber, fname, fmodelid, fdimensionid) values (3001, 'E01', '华东公司', 10, 102);
insert into t_bcm_icmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fmemberid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (3106, 'E01', '华东公司', 'InternalCompany!ICTotal!ICEntity!E01', 3103, 10, 102, 3001, '1', 4, 1, '4', 0);

-- MyCompany: its root and E01
insert into t_bcm_mycompanymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (4101, 'MyCompany', '我方组织', 'MyCompany', 0, 10, 103, '0', 1, 1, '1', 1);
insert into t_bcm_mycompanymember (fid, fnumber, fname, fmodelid, fdimensionid) values (4001, 'E01', '华东公司', 10, 103);
insert into t_bcm_mycompanymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fmemberid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (4102, 'E01', '华东公司', 'MyCompany!E01', 4101, 10, 103, 4001, '1', 2, 1, '4', 0);

-- the report model's org root
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fstatus, fshownumber)
  values (5101, 'Entity', '组织', 'Entity', 0, 20, 201, '1', 1, 1, '1', 1, 'C', 'Entity');
