-- The exchange-rate examples (issue E): a consolidation model RM (id 60001) with the dimensions
-- rates live in, its rate plans (RatePreset, Rate01 sharing the scenarios Actual and Budget), the
-- currencies (TCF process members are the sources, Currency members the targets), the rate
-- accounts, two years of periods, two orgs with their currencies, and the rates of January 2021.
insert into t_bd_currency (fid, fnumber, fname) values (60501, 'CNY', '人民币');
insert into t_bd_currency (fid, fnumber, fname) values (60502, 'USD', '美元');
insert into t_bd_currency (fid, fnumber, fname) values (60503, 'HKD', '港币');
insert into t_bcm_model (fid, fnumber, fname, fshownumber, freporttype) values (60001, 'RM', '汇率体系', 'RM', '1');
-- the administrator administers RM
insert into t_bcm_modelperm (fid, fmodelid, fusername) values (60002, 60001, 'administrator');
insert into t_bcm_modelpermentry (fentryid, fid, fseq, feusersid) values (60003, 60002, 1, 1);
insert into t_bcm_cslscheme (fid, fnumber, fname, fmodelid, fisdefault) values (60301, 'DefaultRateScheme', '汇率方案', 60001, '0');

insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension) values (60101, 'Entity', '组织', 'E', 60001, 'bcm_entitymembertree', 1, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension) values (60102, 'Account', '科目', 'A', 60001, 'bcm_accountmembertree', 2, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension) values (60103, 'Period', '期间', 'P', 60001, 'bcm_periodmembertree', 3, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension) values (60104, 'Year', '财年', 'Y', 60001, 'bcm_fymembertree', 4, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension) values (60105, 'Scenario', '情景', 'S', 60001, 'bcm_scenemembertree', 5, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension) values (60106, 'Currency', '币种', 'C', 60001, 'bcm_currencymembertree', 6, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension) values (60107, 'Process', '过程', 'BP', 60001, 'bcm_processmembertree', 7, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension) values (60108, 'AuditTrail', '审计线索', 'AT', 60001, 'bcm_audittrialmembertree', 8, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension) values (60109, 'ChangeType', '变动类型', 'CT', 60001, 'bcm_changetypemembertree', 9, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension) values (60110, 'InternalCompany', '往来组织', 'I', 60001, 'bcm_icmembertree', 10, '1');

-- orgs: the rate plans under RateEntity (RatePreset, the preset one; Rate01, sharing Actual and Budget)
-- and the group G01 with E01 (CNY) and E02 (USD)
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fisexchangerate, fissharescene, fcurrencyid, fcslschemeid) values (61001, 'Entity', '组织', 'Entity', 0, 60001, 60101, '0', 1, 1, '1', 1, '0', '0', 0, 0);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fisexchangerate, fissharescene, fcurrencyid, fcslschemeid) values (61002, 'RateEntity', '汇率方案', 'Entity!RateEntity', 61001, 60001, 60101, '0', 2, 1, '1', 1, '1', '0', 0, 0);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fisexchangerate, fissharescene, fcurrencyid, fcslschemeid) values (61003, 'RatePreset', '预置汇率方案', 'Entity!RateEntity!RatePreset', 61002, 60001, 60101, '1', 3, 1, '2', 1, '1', '0', 0, 0);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fisexchangerate, fissharescene, fcurrencyid, fcslschemeid) values (61004, 'Rate01', '共享汇率方案', 'Entity!RateEntity!Rate01', 61002, 60001, 60101, '1', 3, 2, '2', 0, '1', '1', 0, 0);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fisexchangerate, fissharescene, fcurrencyid, fcslschemeid) values (61010, 'G01', '集团', 'Entity!G01', 61001, 60001, 60101, '0', 2, 2, '1', 0, '0', '0', 60501, 0);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fisexchangerate, fissharescene, fcurrencyid, fcslschemeid) values (61011, 'E01', '上海公司', 'Entity!G01!E01', 61010, 60001, 60101, '1', 3, 1, '2', 0, '0', '0', 60501, 0);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fisexchangerate, fissharescene, fcurrencyid, fcslschemeid) values (61012, 'E02', '纽约公司', 'Entity!G01!E02', 61010, 60001, 60101, '1', 3, 2, '2', 0, '0', '0', 60502, 0);

-- accounts: the rate accounts under ExchangeRate (type 11), one user-defined pair, and two amounts
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, faccounttype) values (62001, 'Account', '科目', 'Account', 0, 60001, 60102, '0', 1, 1, '1', 1, '');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, faccounttype) values (62002, 'ExchangeRate', '汇率', 'Account!ExchangeRate', 62001, 60001, 60102, '0', 2, 1, '1', 1, '');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, faccounttype) values (62003, 'ClosingRate', '期末汇率', 'Account!ExchangeRate!ClosingRate', 62002, 60001, 60102, '1', 3, 1, '2', 1, '11');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, faccounttype) values (62004, 'AverageRate', '平均汇率', 'Account!ExchangeRate!AverageRate', 62002, 60001, 60102, '1', 3, 2, '2', 1, '11');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, faccounttype) values (62005, 'UserdefinedRate', '自定义汇率', 'Account!ExchangeRate!UserdefinedRate', 62002, 60001, 60102, '1', 3, 3, '2', 1, '11');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, faccounttype) values (62006, 'BOYRate', '年初汇率', 'Account!ExchangeRate!BOYRate', 62002, 60001, 60102, '1', 3, 4, '2', 1, '11');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, faccounttype) values (62007, 'BOYAverageRate', '年初平均汇率', 'Account!ExchangeRate!BOYAverageRate', 62002, 60001, 60102, '1', 3, 5, '2', 1, '11');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, faccounttype) values (62008, 'BOYUserdefinedRate', '年初自定义汇率', 'Account!ExchangeRate!BOYUserdefinedRate', 62002, 60001, 60102, '1', 3, 6, '2', 1, '11');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, faccounttype) values (62009, 'UserdefinedRate1', '预算汇率', 'Account!ExchangeRate!UserdefinedRate1', 62002, 60001, 60102, '1', 3, 7, '2', 0, '11');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, faccounttype) values (62010, 'BOYUserdefinedRate1', '年初预算汇率', 'Account!ExchangeRate!BOYUserdefinedRate1', 62002, 60001, 60102, '1', 3, 8, '2', 0, '11');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, faccounttype) values (62020, 'Cash', '现金', 'Account!Cash', 62001, 60001, 60102, '1', 2, 2, '2', 0, '1');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, faccounttype) values (62021, 'Loan', '借款', 'Account!Loan', 62001, 60001, 60102, '1', 2, 3, '2', 0, '2');

-- periods (months 1-3 and 12) and years
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, feffmonth, feffday, fexpmonth, fexpday) values (63001, 'Period', '期间', 'Period', 0, 60001, 60103, '0', 1, 1, '1', 1, 0, 0, 0, 0);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, feffmonth, feffday, fexpmonth, fexpday) values (63002, 'M_M01', '1月', 'Period!M_M01', 63001, 60001, 60103, '1', 2, 1, '2', 1, 1, 1, 1, 31);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, feffmonth, feffday, fexpmonth, fexpday) values (63003, 'M_M02', '2月', 'Period!M_M02', 63001, 60001, 60103, '1', 2, 2, '2', 1, 2, 1, 2, 28);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, feffmonth, feffday, fexpmonth, fexpday) values (63004, 'M_M03', '3月', 'Period!M_M03', 63001, 60001, 60103, '1', 2, 3, '2', 1, 3, 1, 3, 31);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, feffmonth, feffday, fexpmonth, fexpday) values (63005, 'M_M12', '12月', 'Period!M_M12', 63001, 60001, 60103, '1', 2, 12, '2', 1, 12, 1, 12, 31);
insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (64001, 'Year', '财年', 'Year', 0, 60001, 60104, '0', 1, 1, '1', 1);
insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (64002, 'FY2020', '2020年', 'Year!FY2020', 64001, 60001, 60104, '1', 2, 1, '2', 1);
insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (64003, 'FY2021', '2021年', 'Year!FY2021', 64001, 60001, 60104, '1', 2, 2, '2', 1);

-- scenarios, each with the four periods
insert into t_bcm_scenemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (65001, 'Scenario', '情景', 'Scenario', 0, 60001, 60105, '0', 1, 1, '1', 1);
insert into t_bcm_scenemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (65002, 'Actual', '实际', 'Scenario!Actual', 65001, 60001, 60105, '1', 2, 1, '2', 1);
insert into t_bcm_scenemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (65003, 'Budget', '预算', 'Scenario!Budget', 65001, 60001, 60105, '1', 2, 2, '2', 1);
insert into t_bcm_scenemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (65004, 'Forecast', '预测', 'Scenario!Forecast', 65001, 60001, 60105, '1', 2, 3, '2', 1);
insert into t_bcm_scenemembertree_sceneperiod (fpkid, fid, fbasedataid) values (65101, 65002, 63002);
insert into t_bcm_scenemembertree_sceneperiod (fpkid, fid, fbasedataid) values (65102, 65002, 63003);
insert into t_bcm_scenemembertree_sceneperiod (fpkid, fid, fbasedataid) values (65103, 65002, 63004);
insert into t_bcm_scenemembertree_sceneperiod (fpkid, fid, fbasedataid) values (65104, 65002, 63005);
insert into t_bcm_scenemembertree_sceneperiod (fpkid, fid, fbasedataid) values (65105, 65003, 63002);
insert into t_bcm_scenemembertree_sceneperiod (fpkid, fid, fbasedataid) values (65106, 65003, 63003);
insert into t_bcm_scenemembertree_sceneperiod (fpkid, fid, fbasedataid) values (65107, 65003, 63004);
insert into t_bcm_scenemembertree_sceneperiod (fpkid, fid, fbasedataid) values (65108, 65003, 63005);
insert into t_bcm_scenemembertree_sceneperiod (fpkid, fid, fbasedataid) values (65109, 65004, 63002);
insert into t_bcm_scenemembertree_sceneperiod (fpkid, fid, fbasedataid) values (65110, 65004, 63003);
insert into t_bcm_scenemembertree_sceneperiod (fpkid, fid, fbasedataid) values (65111, 65004, 63004);
insert into t_bcm_scenemembertree_sceneperiod (fpkid, fid, fbasedataid) values (65112, 65004, 63005);

-- currencies (targets) and the TCF process members (sources); the priorities and locks of
-- triangle rates are set on the TCF members
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (66001, 'Currency', '币种', 'Currency', 0, 60001, 60106, '0', 1, 1, '1', 1);
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (66002, 'EC', '本位币', 'Currency!EC', 66001, 60001, 60106, '1', 2, 1, '2', 1);
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (66003, 'PC', '父币', 'Currency!PC', 66001, 60001, 60106, '1', 2, 2, '2', 1);
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (66004, 'CNone', '无币种', 'Currency!CNone', 66001, 60001, 60106, '1', 2, 3, '2', 1);
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (66005, 'CNY', '人民币', 'Currency!CNY', 66001, 60001, 60106, '1', 2, 4, '2', 0);
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (66006, 'USD', '美元', 'Currency!USD', 66001, 60001, 60106, '1', 2, 5, '2', 0);
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (66007, 'HKD', '港币', 'Currency!HKD', 66001, 60001, 60106, '1', 2, 6, '2', 0);
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (66008, 'EUR', '欧元', 'Currency!EUR', 66001, 60001, 60106, '1', 2, 7, '2', 0);
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (67001, 'Process', '过程', 'Process', 0, 60001, 60107, '0', 1, 1, '1', 1);
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (67002, 'TCF', '折算币种', 'Process!TCF', 67001, 60001, 60107, '0', 2, 1, '1', 1);
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (67003, 'CNY', '人民币', 'Process!TCF!CNY', 67002, 60001, 60107, '1', 3, 1, '2', 0);
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (67004, 'USD', '美元', 'Process!TCF!USD', 67002, 60001, 60107, '1', 3, 2, '2', 0);
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (67005, 'HKD', '港币', 'Process!TCF!HKD', 67002, 60001, 60107, '1', 3, 3, '2', 0);
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (67006, 'EUR', '欧元', 'Process!TCF!EUR', 67002, 60001, 60107, '1', 3, 4, '2', 0);
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (67010, 'EIRpt', '报表', 'Process!EIRpt', 67001, 60001, 60107, '1', 2, 2, '2', 1);

-- audit trails, change types (BFLY takes last year's ending balance) and intercompany
insert into t_bcm_audittrialmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (68001, 'AuditTrail', '审计线索', 'AuditTrail', 0, 60001, 60108, '0', 1, 1, '1', 1);
insert into t_bcm_audittrialmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (68002, 'ATNone', '无', 'AuditTrail!ATNone', 68001, 60001, 60108, '1', 2, 1, '2', 1);
insert into t_bcm_audittrialmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (68003, 'CWP', '常用审计对象', 'AuditTrail!CWP', 68001, 60001, 60108, '1', 2, 2, '2', 1);
insert into t_bcm_audittrialmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (68004, 'AutoCWP', '自动审计对象', 'AuditTrail!AutoCWP', 68001, 60001, 60108, '1', 2, 3, '2', 1);
insert into t_bcm_changetypemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fdatafrom) values (69001, 'ChangeType', '变动类型', 'ChangeType', 0, 60001, 60109, '0', 1, 1, '1', 1, '0');
insert into t_bcm_changetypemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fdatafrom) values (69002, 'EndingBalance', '期末余额', 'ChangeType!EndingBalance', 69001, 60001, 60109, '1', 2, 1, '2', 1, '0');
insert into t_bcm_changetypemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fdatafrom) values (69003, 'BFLY', '上年结转', 'ChangeType!BFLY', 69001, 60001, 60109, '1', 2, 2, '2', 1, '3');
insert into t_bcm_changetypemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fdatafrom) values (69004, 'CurrentPeriod', '本期发生', 'ChangeType!CurrentPeriod', 69001, 60001, 60109, '1', 2, 3, '2', 1, '0');
insert into t_bcm_icmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (69101, 'InternalCompany', '往来组织', 'InternalCompany', 0, 60001, 60110, '0', 1, 1, '1', 1);
insert into t_bcm_icmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember) values (69102, 'ICNone', '无往来组织', 'InternalCompany!ICNone', 69101, 60001, 60110, '1', 2, 1, '2', 1);

-- the scenarios Rate01 shares
insert into t_bcm_rateplanscenes (fid, frateplanid, fsceneid) values (61101, 61004, 65002);
insert into t_bcm_rateplanscenes (fid, frateplanid, fsceneid) values (61102, 61004, 65003);
