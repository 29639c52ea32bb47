-- A consolidation model RM01 for the rule-computing examples: its seven dimensions (Entity E,
-- Account A, Year FY, Period P, Scenario S, Currency C, Process V) and their members.
insert into t_bd_currency (fid, fnumber, fname) values (9001, 'CNY', '人民币');
insert into t_bcm_model (fid, fnumber, fname, fshownumber, freporttype) values (9000, 'RM01', '规则示例体系', 'RM01', '1');

insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (9101, 'Entity', '组织', 'E', 9000, 'bcm_entitymembertree', 1, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (9102, 'Account', '科目', 'A', 9000, 'bcm_accountmembertree', 2, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (9103, 'Year', '财年', 'FY', 9000, 'bcm_fymembertree', 3, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (9104, 'Period', '期间', 'P', 9000, 'bcm_periodmembertree', 4, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (9105, 'Scenario', '情景', 'S', 9000, 'bcm_scenemembertree', 5, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (9106, 'Currency', '币种', 'C', 9000, 'bcm_currencymembertree', 6, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (9107, 'Process', '过程', 'V', 9000, 'bcm_processmembertree', 7, '1');

-- orgs: Entity > G01 (group, CNY) > E01, E02, E03; E03 was disposed of on 15 January 2021 (E02's
-- merge settings are in merge.sql)
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid)
  values (9201, 'Entity', '组织', 'Entity', 0, 9000, 9101, '0', 1, 1, '1', 1, 0);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid)
  values (9202, 'G01', '集团', 'Entity!G01', 9201, 9000, 9101, '0', 2, 1, '2', 1, 9001);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid, fdpropertyid1)
  values (9203, 'E01', '华东公司', 'Entity!G01!E01', 9202, 9000, 9101, '1', 3, 1, '2', 1, 9001, 9702);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid, fdpropertyid1)
  values (9204, 'E02', '华南公司', 'Entity!G01!E02', 9202, 9000, 9101, '1', 3, 2, '2', 1, 9001, 9703);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid, fdpropertyid1)
  values (9205, 'E03', '华北公司', 'Entity!G01!E03', 9202, 9000, 9101, '1', 3, 3, '2', 1, 9001, 9702);
insert into t_bcm_entitymembertree_bizchangerds (fentryid, fid, fseq, fchangetype, fbizeffdate, fbizexpdate)
  values (9211, 9205, 1, 'INITADD', timestamp '2020-01-01 00:00:00', timestamp '2021-01-14 00:00:00');
insert into t_bcm_entitymembertree_bizchangerds (fentryid, fid, fseq, fchangetype, fbizeffdate)
  values (9212, 9205, 2, 'DISPOSE', timestamp '2021-01-15 00:00:00');

-- the orgs' user-defined property "region" (slot dpropertyid1): East or South
insert into t_bcm_definedproperty (fid, fnumber, fname, fmodelid, fdimensionid, fpropertyn) values (9701, 'region', '区域', 9000, 9101, 'dpropertyid1');
insert into t_bcm_definedpropertyvalue (fid, fnumber, fname, fpropertyid, fmodelid, fdimensionid) values (9702, 'East', '东部', 9701, 9000, 9101);
insert into t_bcm_definedpropertyvalue (fid, fnumber, fname, fpropertyid, fmodelid, fdimensionid) values (9703, 'South', '南部', 9701, 9000, 9101);

-- accounts: A100 revenue (= A101 + A102), A200 cost, A300 profit, A400 tax, A500 a net figure
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (9301, 'Account', '科目', 'Account', 0, 9000, 9102, '0', 1, 1, '1', 1);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (9302, 'A100', '营业收入', 'Account!A100', 9301, 9000, 9102, '0', 2, 1, '2', 1);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (9303, 'A101', '主营收入', 'Account!A100!A101', 9302, 9000, 9102, '1', 3, 1, '2', 1);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (9304, 'A102', '其他收入', 'Account!A100!A102', 9302, 9000, 9102, '1', 3, 2, '2', 1);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (9305, 'A200', '营业成本', 'Account!A200', 9301, 9000, 9102, '1', 2, 2, '2', 2);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (9306, 'A300', '利润', 'Account!A300', 9301, 9000, 9102, '1', 2, 3, '2', 5);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (9307, 'A400', '所得税', 'Account!A400', 9301, 9000, 9102, '1', 2, 4, '2', 5);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (9308, 'A500', '净利润', 'Account!A500', 9301, 9000, 9102, '1', 2, 5, '2', 5);

insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (9401, 'Year', '财年', 'Year', 0, 9000, 9103, '0', 1, 1, '1');
insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (9402, 'FY2020', '2020年', 'Year!FY2020', 9401, 9000, 9103, '1', 2, 1, '2');
insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (9403, 'FY2021', '2021年', 'Year!FY2021', 9401, 9000, 9103, '1', 2, 2, '2');
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday)
  values (9451, 'Period', '期间', 'Period', 0, 9000, 9104, '0', 1, 1, '1', 0, 0, 0, 0);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday)
  values (9452, 'M_M01', '1月', 'Period!M_M01', 9451, 9000, 9104, '1', 2, 1, '2', 1, 1, 1, 31);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday)
  values (9453, 'M_M02', '2月', 'Period!M_M02', 9451, 9000, 9104, '1', 2, 2, '2', 2, 1, 2, 28);
insert into t_bcm_scenemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (9461, 'Scenario', '情景', 'Scenario', 0, 9000, 9105, '0', 1, 1, '1');
insert into t_bcm_scenemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (9462, 'Actual', '实际', 'Scenario!Actual', 9461, 9000, 9105, '1', 2, 1, '2');
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (9471, 'Currency', '币种', 'Currency', 0, 9000, 9106, '0', 1, 1, '1');
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (9472, 'CNY', '人民币', 'Currency!CNY', 9471, 9000, 9106, '1', 2, 1, '2');
-- the scenario keeps amounts in CNY with 1 decimal (round() without decimals)
insert into t_bcm_scenemembertree_scaleentry (fentryid, fid, fseq, fcurrencyid, fscale) values (9463, 9462, 1, 9472, 1);
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (9481, 'Process', '过程', 'Process', 0, 9000, 9107, '0', 1, 1, '1');
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (9482, 'IRpt', '报表', 'Process!IRpt', 9481, 9000, 9107, '1', 2, 1, '2');
