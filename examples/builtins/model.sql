-- A consolidation model BM01 for the rule-computing examples: its seven dimensions (Entity E,
-- Account A, Year FY, Period P, Scenario S, Currency C, Process V) and their members.
insert into t_bd_currency (fid, fnumber, fname) values (19001, 'CNY', '人民币');
insert into t_bcm_model (fid, fnumber, fname, fshownumber, freporttype) values (19000, 'BM01', '内置函数示例体系', 'BM01', '1');

insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (19101, 'Entity', '组织', 'E', 19000, 'bcm_entitymembertree', 1, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (19102, 'Account', '科目', 'A', 19000, 'bcm_accountmembertree', 2, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (19103, 'Year', '财年', 'FY', 19000, 'bcm_fymembertree', 3, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (19104, 'Period', '期间', 'P', 19000, 'bcm_periodmembertree', 4, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (19105, 'Scenario', '情景', 'S', 19000, 'bcm_scenemembertree', 5, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (19106, 'Currency', '币种', 'C', 19000, 'bcm_currencymembertree', 6, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (19107, 'Process', '过程', 'V', 19000, 'bcm_processmembertree', 7, '1');

-- orgs: Entity > G01 (group, CNY) > E01, E02, E03; E03 was disposed of on 15 January 2021 (E02's
-- merge settings are in merge.sql)
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid)
  values (19201, 'Entity', '组织', 'Entity', 0, 19000, 19101, '0', 1, 1, '1', 1, 0);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid)
  values (19202, 'G01', '集团', 'Entity!G01', 19201, 19000, 19101, '0', 2, 1, '2', 1, 19001);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid, fdpropertyid1)
  values (19203, 'E01', '华东公司', 'Entity!G01!E01', 19202, 19000, 19101, '1', 3, 1, '2', 1, 19001, 19702);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid, fdpropertyid1)
  values (19204, 'E02', '华南公司', 'Entity!G01!E02', 19202, 19000, 19101, '1', 3, 2, '2', 1, 19001, 19703);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid, fdpropertyid1)
  values (19205, 'E03', '华北公司', 'Entity!G01!E03', 19202, 19000, 19101, '1', 3, 3, '2', 1, 19001, 19702);
insert into t_bcm_entitymembertree_bizchangerds (fentryid, fid, fseq, fchangetype, fbizeffdate, fbizexpdate)
  values (19211, 19205, 1, 'INITADD', timestamp '2020-01-01 00:00:00', timestamp '2021-01-14 00:00:00');
insert into t_bcm_entitymembertree_bizchangerds (fentryid, fid, fseq, fchangetype, fbizeffdate)
  values (19212, 19205, 2, 'DISPOSE', timestamp '2021-01-15 00:00:00');

-- the orgs' user-defined property "region" (slot dpropertyid1): East or South
insert into t_bcm_definedproperty (fid, fnumber, fname, fmodelid, fdimensionid, fpropertyn) values (19701, 'region', '区域', 19000, 19101, 'dpropertyid1');
insert into t_bcm_definedpropertyvalue (fid, fnumber, fname, fpropertyid, fmodelid, fdimensionid) values (19702, 'East', '东部', 19701, 19000, 19101);
insert into t_bcm_definedpropertyvalue (fid, fnumber, fname, fpropertyid, fmodelid, fdimensionid) values (19703, 'South', '南部', 19701, 19000, 19101);

-- accounts: A100 revenue (= A101 + A102), A200 cost, A300 profit, A400 tax, A500 a net figure
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (19301, 'Account', '科目', 'Account', 0, 19000, 19102, '0', 1, 1, '1', 1);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (19302, 'A100', '营业收入', 'Account!A100', 19301, 19000, 19102, '0', 2, 1, '2', 1);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (19303, 'A101', '主营收入', 'Account!A100!A101', 19302, 19000, 19102, '1', 3, 1, '2', 1);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (19304, 'A102', '其他收入', 'Account!A100!A102', 19302, 19000, 19102, '1', 3, 2, '2', 1);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (19305, 'A200', '营业成本', 'Account!A200', 19301, 19000, 19102, '1', 2, 2, '2', 2);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (19306, 'A300', '利润', 'Account!A300', 19301, 19000, 19102, '1', 2, 3, '2', 5);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (19307, 'A400', '所得税', 'Account!A400', 19301, 19000, 19102, '1', 2, 4, '2', 5);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (19308, 'A500', '净利润', 'Account!A500', 19301, 19000, 19102, '1', 2, 5, '2', 5);

insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (19401, 'Year', '财年', 'Year', 0, 19000, 19103, '0', 1, 1, '1');
insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (19402, 'FY2020', '2020年', 'Year!FY2020', 19401, 19000, 19103, '1', 2, 1, '2');
insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (19403, 'FY2021', '2021年', 'Year!FY2021', 19401, 19000, 19103, '1', 2, 2, '2');
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday)
  values (19451, 'Period', '期间', 'Period', 0, 19000, 19104, '0', 1, 1, '1', 0, 0, 0, 0);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday)
  values (19452, 'M_M01', '1月', 'Period!M_M01', 19451, 19000, 19104, '1', 2, 1, '2', 1, 1, 1, 31);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday)
  values (19453, 'M_M02', '2月', 'Period!M_M02', 19451, 19000, 19104, '1', 2, 2, '2', 2, 1, 2, 28);
insert into t_bcm_scenemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (19461, 'Scenario', '情景', 'Scenario', 0, 19000, 19105, '0', 1, 1, '1');
insert into t_bcm_scenemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (19462, 'Actual', '实际', 'Scenario!Actual', 19461, 19000, 19105, '1', 2, 1, '2');
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (19471, 'Currency', '币种', 'Currency', 0, 19000, 19106, '0', 1, 1, '1');
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (19472, 'CNY', '人民币', 'Currency!CNY', 19471, 19000, 19106, '1', 2, 1, '2');
-- the scenario keeps amounts in CNY with 1 decimal (round() without decimals)
insert into t_bcm_scenemembertree_scaleentry (fentryid, fid, fseq, fcurrencyid, fscale) values (19463, 19462, 1, 19472, 1);
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (19481, 'Process', '过程', 'Process', 0, 19000, 19107, '0', 1, 1, '1');
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (19482, 'IRpt', '报表', 'Process!IRpt', 19481, 19000, 19107, '1', 2, 1, '2');
