-- The report, task and template examples (issue K): a report model RP (id 70001) with its org,
-- account, currency, year and period dimensions and a few members, two report templates with
-- versions, and the task catalogs' model.
insert into t_bd_currency (fid, fnumber, fname) values (70501, 'CNY', '人民币');
insert into t_bd_currency (fid, fnumber, fname) values (70502, 'USD', '美元');

insert into t_bcm_model (fid, fnumber, fname, fshownumber, freporttype) values (70001, 'RP', '报表体系', 'RP', '1');

insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (70101, 'Entity', '组织', 'E', 70001, 'bcm_entitymembertree', 1, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (70102, 'Account', '科目', 'A', 70001, 'bcm_accountmembertree', 2, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (70103, 'Currency', '币种', 'C', 70001, 'bcm_currencymembertree', 3, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (70104, 'Year', '财年', 'Y', 70001, 'bcm_fymembertree', 4, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (70105, 'Period', '期间', 'P', 70001, 'bcm_periodmembertree', 5, '1');

-- orgs: E01 keeps CNY, E02 USD; E02 carries the defined property "Region" value "North"
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fcurrencyid)
  values (71001, 'Entity', '组织', 'Entity', 0, 70001, 70101, '0', 1, 1, '1', 0);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fcurrencyid)
  values (71002, 'E01', '华东公司', 'Entity!E01', 71001, 70001, 70101, '1', 2, 1, '2', 70501);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fcurrencyid, fdpropertyid1)
  values (71003, 'E02', '香港公司', 'Entity!E02', 71001, 70001, 70101, '1', 2, 2, '2', 70502, 73002);
insert into t_bcm_definedpropertyvalue (fid, fnumber, fname, flongnumber, fmodelid, fdimensionid)
  values (73001, 'Region', '区域', 'Region', 70001, 70101);
insert into t_bcm_definedpropertyvalue (fid, fnumber, fname, flongnumber, fmodelid, fdimensionid)
  values (73002, 'North', '北区', 'Region!North', 70001, 70101);

-- accounts: 1001 an asset of debit side at the closing rate, 2001 a liability of credit side at the
-- average rate
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faccounttype, fdrcrdirect, fexchange)
  values (72001, 'Account', '科目', 'Account', 0, 70001, 70102, '0', 1, 1, '1', '', '', '');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faccounttype, fdrcrdirect, fexchange)
  values (72002, '1001', '货币资金', 'Account!1001', 72001, 70001, 70102, '1', 2, 1, '2', '1', '1', '1');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faccounttype, fdrcrdirect, fexchange)
  values (72003, '2001', '短期借款', 'Account!2001', 72001, 70001, 70102, '1', 2, 2, '2', '2', '2', '2');

insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (74001, 'Currency', '币种', 'Currency', 0, 70001, 70103, '0', 1, 1, '1');
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (74002, 'CNY', '人民币', 'Currency!CNY', 74001, 70001, 70103, '1', 2, 1, '2');
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (74003, 'USD', '美元', 'Currency!USD', 74001, 70001, 70103, '1', 2, 2, '2');

-- years FY2023 and FY2024; months 1, 2, 3, 11 and 12
insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (75001, 'Year', '财年', 'Year', 0, 70001, 70104, '0', 1, 1, '1');
insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (75002, 'FY2023', '2023年', 'Year!FY2023', 75001, 70001, 70104, '1', 2, 1, '2');
insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (75003, 'FY2024', '2024年', 'Year!FY2024', 75001, 70001, 70104, '1', 2, 2, '2');
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fexpmonth)
  values (76001, 'Period', '期间', 'Period', 0, 70001, 70105, '0', 1, 1, '1', 0);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fexpmonth)
  values (76002, 'M_M01', '1月', 'Period!M_M01', 76001, 70001, 70105, '1', 2, 1, '2', 1);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fexpmonth)
  values (76003, 'M_M02', '2月', 'Period!M_M02', 76001, 70001, 70105, '1', 2, 2, '2', 2);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fexpmonth)
  values (76004, 'M_M03', '3月', 'Period!M_M03', 76001, 70001, 70105, '1', 2, 3, '2', 3);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fexpmonth)
  values (76005, 'M_M11', '11月', 'Period!M_M11', 76001, 70001, 70105, '1', 2, 11, '2', 11);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fexpmonth)
  values (76006, 'M_M12', '12月', 'Period!M_M12', 76001, 70001, 70105, '1', 2, 12, '2', 12);

-- report templates: BS (group 1) is managed by version: v1 from the start, v2 from FY2024 month 3;
-- PL (group 2) is not: its latest version v2 is always taken
insert into t_bcm_templateentity (fid, fnumber, fname, fmodelid, fgroup, fsequence, fversionnumber, fisversioned, feffyearid, feffperiodid)
  values (77001, 'BS', '资产负债表', 70001, 1, 1, 1, '1', 0, 0);
insert into t_bcm_templateentity (fid, fnumber, fname, fmodelid, fgroup, fsequence, fversionnumber, fisversioned, feffyearid, feffperiodid)
  values (77002, 'BS', '资产负债表', 70001, 1, 1, 2, '1', 75003, 76004);
insert into t_bcm_templateentity (fid, fnumber, fname, fmodelid, fgroup, fsequence, fversionnumber, fisversioned, feffyearid, feffperiodid)
  values (77003, 'PL', '利润表', 70001, 2, 2, 1, '0', 0, 0);
insert into t_bcm_templateentity (fid, fnumber, fname, fmodelid, fgroup, fsequence, fversionnumber, fisversioned, feffyearid, feffperiodid)
  values (77004, 'PL', '利润表', 70001, 2, 2, 2, '0', 0, 0);
