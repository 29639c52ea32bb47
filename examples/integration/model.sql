-- A consolidation model DI1 for the data-integration examples: its dimensions (org, account,
-- year, period, scenario, currency, change type) with a few members, and an org view.
insert into t_bcm_model (fid, fnumber, fname, fshownumber, freporttype) values (60, 'DI1', '数据集成体系', 'DI1', '1');

insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (601, 'Entity', '组织', 'E', 60, 'bcm_entitymembertree', 1, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (602, 'Account', '科目', 'A', 60, 'bcm_accountmembertree', 2, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (603, 'Year', '财年', 'Y', 60, 'bcm_fymembertree', 3, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (604, 'Period', '期间', 'P', 60, 'bcm_periodmembertree', 4, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (605, 'Scenario', '情景', 'S', 60, 'bcm_scenemembertree', 5, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (606, 'Currency', '币种', 'C', 60, 'bcm_currencymembertree', 6, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (607, 'ChangeType', '变动类型', 'CT', 60, 'bcm_changetypemembertree', 7, '1');

insert into t_bcm_cslscheme (fid, fnumber, fname, fmodelid, fisdefault) values (6001, 'LegalScheme', '法定合并方案', 60, '1');

-- orgs: Entity > G01 > E01, E02
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fstatus, fcslschemeid, fshownumber)
  values (6101, 'Entity', '组织', 'Entity', 0, 60, 601, '0', 1, 1, '1', 1, 'C', 6001, 'Entity');
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fstatus, fcslschemeid, fshownumber)
  values (6102, 'G01', '集团', 'Entity!G01', 6101, 60, 601, '0', 2, 1, '2', 0, 'C', 6001, 'G01');
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fstatus, fcslschemeid, fshownumber)
  values (6103, 'E01', '华东公司', 'Entity!G01!E01', 6102, 60, 601, '1', 3, 1, '2', 0, 'C', 6001, 'E01');
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fstatus, fcslschemeid, fshownumber)
  values (6104, 'E02', '华南公司', 'Entity!G01!E02', 6102, 60, 601, '1', 3, 2, '2', 0, 'C', 6001, 'E02');

-- accounts: Account > Assets > 1001, 1002, 1122
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (6201, 'Account', '科目', 'Account', 0, 60, 602, '0', 1, 1, '1', 1);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (6202, 'Assets', '资产', 'Account!Assets', 6201, 60, 602, '0', 2, 1, '2', 0);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (6203, '1001', '库存现金', 'Account!Assets!1001', 6202, 60, 602, '1', 3, 1, '2', 0);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (6204, '1002', '银行存款', 'Account!Assets!1002', 6202, 60, 602, '1', 3, 2, '2', 0);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (6205, '1122', '应收账款', 'Account!Assets!1122', 6202, 60, 602, '1', 3, 3, '2', 0);

-- years: FY2020 and the current year (the scheduled integration works in it)
insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (6301, 'Year', '财年', 'Year', 0, 60, 603, '0', 1, 1, '1', 1);
insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (6302, 'FY2020', '2020年', 'Year!FY2020', 6301, 60, 603, '1', 2, 1, '2', 1);
insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (6303, 'FY' || extract(year from current_date), '本年', 'Year!FY' || extract(year from current_date), 6301, 60, 603, '1', 2, 2, '2', 1);

-- periods: M_M01 (integrated in January) and M_M02 (integrated all the year round)
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday)
  values (6401, 'Period', '期间', 'Period', 0, 60, 604, '0', 1, 1, '1', 0, 0, 0, 0);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday)
  values (6402, 'M_M01', '1月', 'Period!M_M01', 6401, 60, 604, '1', 2, 1, '2', 1, 1, 1, 31);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday)
  values (6403, 'M_M02', '2月', 'Period!M_M02', 6401, 60, 604, '1', 2, 2, '2', 1, 1, 12, 31);

-- scenario Actual, whose own period is M_M02
insert into t_bcm_scenemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (6501, 'Scenario', '情景', 'Scenario', 0, 60, 605, '0', 1, 1, '1', 1);
insert into t_bcm_scenemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (6502, 'Actual', '实际', 'Scenario!Actual', 6501, 60, 605, '1', 2, 1, '2', 0);
insert into t_bcm_scenemembertree_sceneperiod (fpkid, fid, fbasedataid) values (6511, 6502, 6403);

-- currencies: EC (the org's currency) and CNY
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (6601, 'Currency', '币种', 'Currency', 0, 60, 606, '0', 1, 1, '1', 1);
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (6602, 'EC', '组织币', 'Currency!EC', 6601, 60, 606, '1', 2, 1, '2', 1);
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (6603, 'CNY', '人民币', 'Currency!CNY', 6601, 60, 606, '1', 2, 2, '2', 0);

-- change types: EndBalance
insert into t_bcm_changetypemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (6701, 'ChangeType', '变动类型', 'ChangeType', 0, 60, 607, '0', 1, 1, '1', 1);
insert into t_bcm_changetypemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (6702, 'EndBalance', '期末余额', 'ChangeType!EndBalance', 6701, 60, 607, '1', 2, 1, '2', 0);
