-- A consolidation model MC01 for the merge control's runs (H1-H3): its seven dimensions (Entity,
-- Account, Year, Period, Scenario, Currency, Process) and their members.
-- orgs: Entity > G01 (group, CNY) > E01 (CNY), E02 (USD), E04 (HKD, its merge into G01 cancelled
-- in January 2021), G02 (group, CNY) > E03 (USD); the rate plan RatePlan (rates of the orgs under G01)
insert into t_bcm_model (fid, fnumber, fname, fshownumber, freporttype) values (95000, 'MC01', '合并控制示例体系', 'MC01', '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (95101, 'Entity', '组织', 'E', 95000, 'bcm_entitymembertree', 1, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (95102, 'Account', '科目', 'A', 95000, 'bcm_accountmembertree', 2, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (95103, 'Year', '财年', 'FY', 95000, 'bcm_fymembertree', 3, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (95104, 'Period', '期间', 'P', 95000, 'bcm_periodmembertree', 4, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (95105, 'Scenario', '情景', 'S', 95000, 'bcm_scenemembertree', 5, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (95106, 'Currency', '币种', 'C', 95000, 'bcm_currencymembertree', 6, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (95107, 'Process', '过程', 'V', 95000, 'bcm_processmembertree', 7, '1');

insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid, fisexchangerate)
  values (95201, 'Entity', '组织', 'Entity', 0, 95000, 95101, '0', 1, 1, '1', 1, 0, '0');
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid, fisexchangerate)
  values (95202, 'G01', '集团', 'Entity!G01', 95201, 95000, 95101, '0', 2, 1, '2', 1, 501, '0');
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid, fisexchangerate)
  values (95203, 'E01', '上海公司', 'Entity!G01!E01', 95202, 95000, 95101, '1', 3, 1, '2', 1, 501, '0');
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid, fisexchangerate)
  values (95204, 'E02', '纽约公司', 'Entity!G01!E02', 95202, 95000, 95101, '1', 3, 2, '2', 1, 502, '0');
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid, fisexchangerate)
  values (95205, 'G02', '美洲集团', 'Entity!G01!G02', 95202, 95000, 95101, '0', 3, 3, '2', 1, 501, '0');
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid, fisexchangerate)
  values (95206, 'E03', '洛杉矶公司', 'Entity!G01!G02!E03', 95205, 95000, 95101, '1', 4, 1, '2', 1, 502, '0');
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid, fisexchangerate)
  values (95207, 'E04', '香港公司', 'Entity!G01!E04', 95202, 95000, 95101, '1', 3, 4, '2', 1, 503, '0');
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid, fisexchangerate)
  values (95210, 'RatePlan', '汇率方案', 'Entity!RatePlan', 95201, 95000, 95101, '1', 2, 9, '2', 1, 0, '1');

-- accounts: A101 revenue, A102 cost, A200 profit (a rule: A101 - A102)
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (95301, 'Account', '科目', 'Account', 0, 95000, 95102, '0', 1, 1, '1', 1);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (95302, 'A101', '营业收入', 'Account!A101', 95301, 95000, 95102, '1', 2, 1, '2', 5);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (95303, 'A102', '营业成本', 'Account!A102', 95301, 95000, 95102, '1', 2, 2, '2', 5);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (95304, 'A200', '利润', 'Account!A200', 95301, 95000, 95102, '1', 2, 3, '2', 5);

insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (95401, 'Year', '财年', 'Year', 0, 95000, 95103, '0', 1, 1, '1');
insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (95402, 'FY2021', '2021年', 'Year!FY2021', 95401, 95000, 95103, '1', 2, 1, '2');
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday)
  values (95451, 'Period', '期间', 'Period', 0, 95000, 95104, '0', 1, 1, '1', 0, 0, 0, 0);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday)
  values (95452, 'M_M01', '1月', 'Period!M_M01', 95451, 95000, 95104, '1', 2, 1, '2', 1, 1, 1, 31);
-- scenarios: Actual, and the version scenario V1 quoting Actual
insert into t_bcm_scenemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (95461, 'Scenario', '情景', 'Scenario', 0, 95000, 95105, '0', 1, 1, '1');
insert into t_bcm_scenemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (95462, 'Actual', '实际', 'Scenario!Actual', 95461, 95000, 95105, '1', 2, 1, '2');
insert into t_bcm_scenemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fisversioned, fscenequoteid)
  values (95463, 'V1', '版本一', 'Scenario!V1', 95461, 95000, 95105, '1', 2, 2, '2', '1', 95462);
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (95471, 'Currency', '币种', 'Currency', 0, 95000, 95106, '0', 1, 1, '1');
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (95472, 'CNY', '人民币', 'Currency!CNY', 95471, 95000, 95106, '1', 2, 1, '2');
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (95473, 'USD', '美元', 'Currency!USD', 95471, 95000, 95106, '1', 2, 2, '2');
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (95474, 'HKD', '港币', 'Currency!HKD', 95471, 95000, 95106, '1', 2, 3, '2');
-- processes: IRpt (report data), CC (contribution), EIRpt (the checks of an org's own currency),
-- TCF with the rates' source currencies
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (95481, 'Process', '过程', 'Process', 0, 95000, 95107, '0', 1, 1, '1');
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (95482, 'IRpt', '报表', 'Process!IRpt', 95481, 95000, 95107, '1', 2, 1, '2');
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (95483, 'CC', '贡献', 'Process!CC', 95481, 95000, 95107, '1', 2, 2, '2');
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (95486, 'EIRpt', '本币报表', 'Process!EIRpt', 95481, 95000, 95107, '1', 2, 4, '2');
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (95484, 'TCF', '交易币', 'Process!TCF', 95481, 95000, 95107, '0', 2, 3, '2');
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (95485, 'USD', '美元', 'Process!TCF!USD', 95484, 95000, 95107, '1', 3, 1, '2');

-- the rule the calculation runs: profit
insert into t_bcm_bizruleentity (fid, fnumber, fname, fmodelid, fstatus, fcontent)
  values (95601, 'R01', '利润', 95000, '1', 'runs("A@A200=A@A101-A@A102")');

-- rates: RatePlan (for every org under G01, every scenario) USD->CNY 7 at the end of January 2021;
-- none for HKD
insert into t_bcm_orgrate (fid, fmodelid, fentityid, fscenarioid, frateplanid, fisautoconvert) values (95701, 95000, 95202, 0, 95210, '1');
insert into t_bcm_exchagerate (fid, fmodelid, fsceneid, ffyid, fperiodid, fentityid, fsourceid, ftargetid, fperiodend)
  values (95711, 95000, 95462, 95402, 95452, 95210, 95485, 95472, 7);

-- merge control of January 2021: E04 does not take part in G01's consolidation; the merge-flow
-- steps; the data periods open (versioning); the check formulas (F02 fails where cost is more than
-- half the revenue)
insert into t_bcm_cancelmergeorg (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgid) values (95801, 95000, 95462, 95402, 95452, 95207);
insert into t_bcm_flowstep (fid, fnumber, fname, fmodelid, fsort) values (95811, 'S01', '财务经理审核', 95000, 10);
insert into t_bcm_flowstep (fid, fnumber, fname, fmodelid, fsort) values (95812, 'S98', '已提交', 95000, 98);
insert into t_bcm_flowstep (fid, fnumber, fname, fmodelid, fsort) values (95813, 'S100', '打回', 95000, 100);
insert into t_bcm_periodsetting (fid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fdatastatus) values (95821, 95000, 95463, 95402, 95452, 95203, '1');
insert into t_bcm_periodsetting (fid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fdatastatus) values (95822, 95000, 95463, 95402, 95452, 95204, '1');
insert into t_bcm_chkformulasetting (fid, fnumber, fname, fmodelid, fstatus, fformula, fprocessid)
  values (95831, 'F01', '利润等于收入减成本', 95000, '1', 'v(''A@A200'') == v(''A@A101'') - v(''A@A102'')', 95486);
insert into t_bcm_chkformulasetting (fid, fnumber, fname, fmodelid, fstatus, fformula, fprocessid)
  values (95832, 'F02', '成本不超过收入一半', 95000, '1', 'v(''A@A102'') <= v(''A@A101'') / 2', 95486);
-- approval: E01 is in the permission class PC01; the user 1 approves step S01 of PC01's orgs
insert into t_bcm_permclass (fid, fnumber, fname, fmodelid) values (95841, 'PC01', '审批权限类', 95000);
insert into t_bcm_permclass_entity (fid, fmodelid, fentityname, fentityid, fpermclassid) values (95842, 95000, 'bcm_entitymembertree', 95203, 95841);
insert into t_bcm_auth_info (fid, fmodelid, fauthclassid, fusers, flevel1) values (95843, 95000, 95841, 1, '95811');
insert into t_bcm_permclass_user (fid, fpermclassid, fusersid, fpermission) values (95844, 95841, 1, '3');
-- the report template T01 whose check status the check formulas make; the consolidation scheme of
-- the orgs (their template statuses are kept per scheme)
insert into t_bcm_cslscheme (fid, fnumber, fname, fmodelid, fisdefault) values (95851, 'DefaultScheme', '默认合并方案', 95000, '1');
update t_bcm_entitymembertree set fcslschemeid = 95851 where fmodelid = 95000 and fisexchangerate = '0';
insert into t_bcm_templateentity (fid, fnumber, fname, fmodelid) values (95861, 'T01', '利润表', 95000);
insert into t_bcm_chkformulasetting_multitemplate (fpkid, fid, fbasedataid) values (95862, 95831, 95861);
insert into t_bcm_chkformulasetting_multitemplate (fpkid, fid, fbasedataid) values (95863, 95832, 95861);
