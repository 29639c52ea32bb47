-- The report task examples (issue K, jobs K1, K4, K6): a consolidation model RT (id 81000) with its
-- seven dimensions (Entity E, Account A, Year FY, Period P, Scenario S, Currency C, Process V):
-- Entity > G01 (CNY) > E01 (CNY), E02 (USD), a rate plan RS01 for E02, two business rules
-- allotted to the processes IRpt and RAdj, report templates in two catalogs and the general
-- ledger's balances the external formula acct reads.
insert into t_bd_currency (fid, fnumber, fname) values (81001, 'CNY', '人民币');
insert into t_bd_currency (fid, fnumber, fname) values (81002, 'USD', '美元');
insert into t_bcm_model (fid, fnumber, fname, fshownumber, freporttype) values (81000, 'RT', '报表任务示例体系', 'RT', '1');

insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (81101, 'Entity', '组织', 'E', 81000, 'bcm_entitymembertree', 1, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (81102, 'Account', '科目', 'A', 81000, 'bcm_accountmembertree', 2, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (81103, 'Year', '财年', 'FY', 81000, 'bcm_fymembertree', 3, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (81104, 'Period', '期间', 'P', 81000, 'bcm_periodmembertree', 4, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (81105, 'Scenario', '情景', 'S', 81000, 'bcm_scenemembertree', 5, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (81106, 'Currency', '币种', 'C', 81000, 'bcm_currencymembertree', 6, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (81107, 'Process', '过程', 'V', 81000, 'bcm_processmembertree', 7, '1');

-- orgs (the rate plan RS01 is a node of its own, flagged isexchangerate)
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid, fisexchangerate)
  values (81201, 'Entity', '组织', 'Entity', 0, 81000, 81101, '0', 1, 1, '1', 1, 0, '0');
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid, fisexchangerate)
  values (81202, 'G01', '集团', 'Entity!G01', 81201, 81000, 81101, '0', 2, 1, '2', 1, 81001, '0');
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid, fisexchangerate)
  values (81203, 'E01', '上海公司', 'Entity!G01!E01', 81202, 81000, 81101, '1', 3, 1, '2', 1, 81001, '0');
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid, fisexchangerate)
  values (81204, 'E02', '纽约公司', 'Entity!G01!E02', 81202, 81000, 81101, '1', 3, 2, '2', 1, 81002, '0');
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid, fisexchangerate)
  values (81210, 'RS01', '汇率方案', 'Entity!RS01', 81201, 81000, 81101, '1', 2, 9, '2', 1, 0, '1');

insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (81301, 'Account', '科目', 'Account', 0, 81000, 81102, '0', 1, 1, '1', 1);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (81302, 'A101', '主营收入', 'Account!A101', 81301, 81000, 81102, '1', 2, 1, '2', 1);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (81303, 'A102', '其他收入', 'Account!A102', 81301, 81000, 81102, '1', 2, 2, '2', 1);

insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (81401, 'Year', '财年', 'Year', 0, 81000, 81103, '0', 1, 1, '1');
insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (81402, 'FY2024', '2024年', 'Year!FY2024', 81401, 81000, 81103, '1', 2, 1, '2');
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday)
  values (81451, 'Period', '期间', 'Period', 0, 81000, 81104, '0', 1, 1, '1', 0, 0, 0, 0);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday)
  values (81452, 'M_M01', '1月', 'Period!M_M01', 81451, 81000, 81104, '1', 2, 1, '2', 1, 1, 1, 31);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday)
  values (81453, 'M_M02', '2月', 'Period!M_M02', 81451, 81000, 81104, '1', 2, 2, '2', 2, 1, 2, 29);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday)
  values (81454, 'M_M03', '3月', 'Period!M_M03', 81451, 81000, 81104, '1', 2, 3, '2', 3, 1, 3, 31);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday)
  values (81455, 'Q_Q1', '一季度', 'Period!Q_Q1', 81451, 81000, 81104, '1', 2, 4, '2', 1, 1, 3, 31);
insert into t_bcm_scenemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (81461, 'Scenario', '情景', 'Scenario', 0, 81000, 81105, '0', 1, 1, '1');
insert into t_bcm_scenemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (81462, 'Actual', '实际', 'Scenario!Actual', 81461, 81000, 81105, '1', 2, 1, '2');
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (81471, 'Currency', '币种', 'Currency', 0, 81000, 81106, '0', 1, 1, '1');
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (81472, 'CNY', '人民币', 'Currency!CNY', 81471, 81000, 81106, '1', 2, 1, '2');
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (81473, 'USD', '美元', 'Currency!USD', 81471, 81000, 81106, '1', 2, 2, '2');
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (81481, 'Process', '过程', 'Process', 0, 81000, 81107, '0', 1, 1, '1');
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (81482, 'IRpt', '报表', 'Process!IRpt', 81481, 81000, 81107, '1', 2, 1, '2');
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (81483, 'RAdj', '报表调整', 'Process!RAdj', 81481, 81000, 81107, '1', 2, 2, '2');
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (81486, 'EIRpt', '报表录入', 'Process!EIRpt', 81481, 81000, 81107, '1', 2, 4, '2');
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (81484, 'TCF', '折算币种', 'Process!TCF', 81481, 81000, 81107, '0', 2, 3, '1');
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (81485, 'USD', '美元', 'Process!TCF!USD', 81484, 81000, 81107, '1', 3, 1, '2');

-- E02 converts at the rates of RS01: USD into CNY at 7.1 (period end) and 7.0 (average) in M_M01
insert into t_bcm_orgrate (fid, fmodelid, fentityid, fscenarioid, frateplanid, fisautoconvert) values (81501, 81000, 81202, 0, 81210, '1');
insert into t_bcm_exchagerate (fid, fmodelid, fsceneid, ffyid, fperiodid, fentityid, fsourceid, ftargetid, fperiodend, faverage)
  values (81511, 81000, 81462, 81402, 81452, 81210, 81485, 81472, 7.1, 7.0);

-- business rules: R01 (process IRpt) puts a tenth of A101 into A102, R02 (process RAdj) adjusts A101
-- by 50
insert into t_bcm_bizruleentity (fid, fnumber, fname, fmodelid, fstatus, fcontent)
  values (81601, 'R01', '其他收入', 81000, '1', 'save(''A@A102'', v(''A@A101'', 0) * 0.1)');
insert into t_bcm_bizruleentity (fid, fnumber, fname, fmodelid, fstatus, fcontent)
  values (81602, 'R02', '其他收入调整', 81000, '1', 'save(''A@A101'', 50)');
insert into t_bcm_bizrulealloprocess (fid, fmodelid, fbizruleid, fdimensionid, fmemberid, fexecsort) values (81611, 81000, 81601, 81107, 81482, 1);
insert into t_bcm_bizrulealloprocess (fid, fmodelid, fbizruleid, fdimensionid, fmemberid, fexecsort) values (81612, 81000, 81602, 81107, 81483, 1);
