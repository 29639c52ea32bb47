-- Rates, investments and extension data for the rule built-ins of examples/builtins-rates.txt, on
-- top of BM01 (examples/builtins/model.sql and data.sql): a rate plan, rate accounts and the
-- currencies rates go between, a change-type dimension, a sub-group G11 and the processes of
-- adjustments, merge structure settings, investment changes, share cases and dynamic ratios, and a
-- field INTEREST of the extension data model LOAN.

-- the rate plans (Rate01 under RateEntity, flagged as exchange-rate orgs), a sub-group G11 of G01
-- with its org E11; E03's name record (its disposal in January is in model.sql)
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid, fisexchangerate)
  values (18001, 'RateEntity', '汇率方案', 'Entity!RateEntity', 19201, 19000, 19101, '0', 2, 9, '1', 1, 0, '1');
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid, fisexchangerate)
  values (18002, 'Rate01', '汇率方案一', 'Entity!RateEntity!Rate01', 18001, 19000, 19101, '1', 3, 1, '2', 1, 0, '1');
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid)
  values (18011, 'G11', '华东集团', 'Entity!G01!G11', 19202, 19000, 19101, '0', 3, 4, '2', 1, 19001);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid)
  values (18012, 'E11', '苏州公司', 'Entity!G01!G11!E11', 18011, 19000, 19101, '1', 4, 1, '2', 1, 19001);
insert into t_bcm_entitymembertree_namechangerds (fentryid, fid, fseq, fnamerds, fnameeffdate)
  values (18021, 19205, 1, '华北公司', timestamp '2020-01-01 00:00:00');

-- the rate accounts under ExchangeRate; an elimination account A600 (long-term investments)
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (18101, 'ExchangeRate', '汇率', 'Account!ExchangeRate', 19301, 19000, 19102, '0', 2, 9, '1', 1);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, faccounttype)
  values (18102, 'ClosingRate', '期末汇率', 'Account!ExchangeRate!ClosingRate', 18101, 19000, 19102, '1', 3, 1, '2', 1, '11');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, faccounttype)
  values (18103, 'AverageRate', '平均汇率', 'Account!ExchangeRate!AverageRate', 18101, 19000, 19102, '1', 3, 2, '2', 1, '11');
insert into t_bcm_accountmemberpart (fid, fisaccountoffset) values (18111, '1');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, faccountpartid)
  values (18104, 'A600', '长期股权投资', 'Account!A600', 19301, 19000, 19102, '1', 2, 6, '2', 1, 18111);

-- USD: a target currency and, under TCF in the Process dimension, a source currency of rates; the
-- processes of adjustments (ADJ kept on the parent, RAdj on the merge node); December
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (18201, 'USD', '美元', 'Currency!USD', 19471, 19000, 19106, '1', 2, 2, '2');
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (18211, 'TCF', '折算币种', 'Process!TCF', 19481, 19000, 19107, '0', 2, 2, '1');
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (18212, 'USD', '美元', 'Process!TCF!USD', 18211, 19000, 19107, '1', 3, 1, '2');
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (18213, 'ADJ', '调整', 'Process!ADJ', 19481, 19000, 19107, '1', 2, 3, '2');
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (18214, 'RAdj', '合并调整', 'Process!RAdj', 19481, 19000, 19107, '1', 2, 4, '2');
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday)
  values (18221, 'M_M12', '12月', 'Period!M_M12', 19451, 19000, 19104, '1', 2, 12, '2', 12, 1, 12, 31);

-- the change types (EndingBalance, the default member of rates; CT01 an increase of investments)
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (18301, 'ChangeType', '变动类型', 'CT', 19000, 'bcm_changetypemembertree', 10, '1');
insert into t_bcm_changetypemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (18311, 'ChangeType', '变动类型', 'ChangeType', 0, 19000, 18301, '0', 1, 1, '1');
insert into t_bcm_changetypemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (18312, 'EndingBalance', '期末余额', 'ChangeType!EndingBalance', 18311, 19000, 18301, '1', 2, 1, '2');
insert into t_bcm_changetypemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (18313, 'CT01', '投资增加', 'ChangeType!CT01', 18311, 19000, 18301, '1', 2, 2, '2');

-- the investment changes of E02 on A600 / CT01: December 2020, January and February 2021
insert into t_bcm_invchangeentry (fid, fmodelid, faccountid, fchangetypeid, finvesteecompanyid, fchangedate, finvcompanycurrencyid, fchangeamount, fcvt1currenyidid, fchange1amount)
  values (18401, 19000, 18104, 18313, 19204, timestamp '2020-12-05 00:00:00', 19472, 50, 18201, 7.5);
insert into t_bcm_invchangeentry (fid, fmodelid, faccountid, fchangetypeid, finvesteecompanyid, fchangedate, finvcompanycurrencyid, fchangeamount, fcvt1currenyidid, fchange1amount)
  values (18402, 19000, 18104, 18313, 19204, timestamp '2021-01-10 00:00:00', 19472, 100, 18201, 15);
insert into t_bcm_invchangeentry (fid, fmodelid, faccountid, fchangetypeid, finvesteecompanyid, fchangedate, finvcompanycurrencyid, fchangeamount, fcvt1currenyidid, fchange1amount)
  values (18403, 19000, 18104, 18313, 19204, timestamp '2021-02-10 00:00:00', 19472, 30, 18201, 4.5);

-- the merge structure of January: E01 fully consolidated into G01 (method FULL, attribute Core),
-- E02 not consolidated; G01's merge data source
insert into t_bcm_mergemethod (fid, fnumber, fname, fmodelid) values (18501, 'FULL', '全额合并', 19000);
insert into t_bcm_mergestructinfo (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgnumber, forgpnumber, fismerge, fmergemethodid, fuserdefined1)
  values (18511, 19000, 19462, 19403, 19452, 'E01', 'G01', '1', 18501, 'Core');
insert into t_bcm_mergestructinfo (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgnumber, forgpnumber, fismerge, fmergemethodid)
  values (18512, 19000, 19462, 19403, 19452, 'E02', 'G01', '0', 0);
insert into t_bcm_mergesetentity (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgid, fmergedatasource)
  values (18521, 19000, 19462, 19403, 19452, 19202, '1');

-- shareholdings: E02 (an intercompany member too) holds 60% of E03; the share case SC01; E01's
-- dynamic ratio of E02 by change type C01 (opening 20, change 5, closing 25)
insert into t_bcm_icmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (18601, 'E02', '华南公司', 'ICEntity!E02', 19601, 19000, 19108, '1', 2, 4, '2');
insert into t_bcm_invrelation (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgunitid, fshareholderid, finvesteecompanyid, finvrelatype, fconfirmscale, fminconfirmscale, fequvscale, frelaseq)
  values (18611, 19000, 19462, 19403, 19452, 19202, 18601, 19205, '2', 60, 40, 60, 4);
insert into t_bcm_invsharecase (fid, fnumber, fname, fmodelid, fscope) values (18621, 'SC01', '年度持股方案', 19000, '1');
insert into t_bcm_invsharerela (fid, fmodelid, fsharecaseid, fshareholderid, finvesteecompanyid, fsharescale) values (18622, 19000, 18621, 19602, 19203, 100);
insert into t_bcm_invsharerela (fid, fmodelid, fsharecaseid, fshareholderid, finvesteecompanyid, fsharescale) values (18623, 19000, 18621, 19602, 19204, 70);
insert into t_bcm_invsharerela (fid, fmodelid, fsharecaseid, fshareholderid, finvesteecompanyid, fsharescale) values (18624, 19000, 18621, 19603, 19204, 20);
insert into t_bcm_invchangetype (fid, fnumber, fname, fmodelid) values (18631, 'C01', '增资', 19000);
insert into t_bcm_dynamicstockratio (fid, fmodelid, fscenarioid, fyearid, fperiodid, fmergeid, fshareholderid, finvesteecompanyid, finvchangetypeid, fconfirmopenscale, fconfirmchangescale, fconfirmsharescale)
  values (18632, 19000, 19462, 19403, 19452, 19202, 19603, 19204, 18631, 20, 5, 25);

-- G01's adjustments of January in RAdj (J001 audited with two rows, J002 temp-saved), and G11's
-- in ADJ (J101)
insert into t_bcm_rptadjust (fid, fnumber, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fprocess, fstatus, fentrysource, fallshareorg)
  values (18701, 'J001', 19000, 19462, 19403, 19452, 19202, 'RAdj', '5', '0', ' ');
insert into t_bcm_rptadjust (fid, fnumber, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fprocess, fstatus, fentrysource, fallshareorg)
  values (18702, 'J002', 19000, 19462, 19403, 19452, 19202, 'RAdj', '1', '0', ' ');
insert into t_bcm_rptadjust (fid, fnumber, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fprocess, fstatus, fentrysource, fallshareorg)
  values (18703, 'J101', 19000, 19462, 19403, 19452, 18011, 'ADJ', '2', '0', ' ');
insert into t_bcm_rptadjustdata (fid, fadjustid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fprocessid, faccountid, fcurrencyid, fmergeid, fdseq, fdebit, fsummoney)
  values (18711, 18701, 19000, 19462, 19403, 19452, 19203, 18214, 19303, 19472, 19202, 1, 80, 80);
insert into t_bcm_rptadjustdata (fid, fadjustid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fprocessid, faccountid, fcurrencyid, fmergeid, fdseq, fcredit, fsummoney)
  values (18712, 18701, 19000, 19462, 19403, 19452, 19204, 18214, 19305, 19472, 19202, 2, 80, -80);
insert into t_bcm_rptadjustdata (fid, fadjustid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fprocessid, faccountid, fcurrencyid, fmergeid, fdseq, fdebit, fsummoney)
  values (18713, 18702, 19000, 19462, 19403, 19452, 19203, 18214, 19303, 19472, 19202, 1, 5, 5);
insert into t_bcm_rptadjustdata (fid, fadjustid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fprocessid, faccountid, fcurrencyid, fmergeid, fdseq, fdebit, fsummoney)
  values (18714, 18703, 19000, 19462, 19403, 19452, 18012, 18213, 19303, 19472, 18011, 1, 12, 12);

-- LOAN's field INTEREST (a number) and one more loan of E01 from Bank A
insert into t_bcm_structofextend (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdatatype, ffieldmapped)
  values (18801, 'INTEREST', '利息', 'Extends!INTEREST', 19801, 19000, 19109, '1', 2, '2', 'number2');
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence) values (18802, 19821, 18801, 3);
insert into t_bcm_extenddata (fid, fmodelid, fextmodelid, fentity, fyear, fperiod, fscenario, fcurrency, fprocess, ftext1, fnumber1)
  values (18803, 19000, 19821, 'E01', 'FY2021', 'M_M01', 'Actual', 'CNY', 'IRpt', 'Bank A', 100);

-- the periods of the scenario Actual (the last period of a year is the one carried from)
insert into t_bcm_scenemembertree_sceneperiod (fpkid, fid, fbasedataid) values (18901, 19462, 19452);
insert into t_bcm_scenemembertree_sceneperiod (fpkid, fid, fbasedataid) values (18902, 19462, 19453);
insert into t_bcm_scenemembertree_sceneperiod (fpkid, fid, fbasedataid) values (18903, 19462, 18221);

-- an equity (work paper) extension data model EQM of the group EQG: the net assets (an amount) and
-- a note (a text) of an investment relation
insert into t_bcm_structofextend (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdatatype, ffieldmapped)
  values (18811, 'NETASSET', '净资产', 'Extends!NETASSET', 19801, 19000, 19109, '1', 2, '1', 'numext');
insert into t_bcm_structofextend (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdatatype, ffieldmapped)
  values (18812, 'NOTE', '说明', 'Extends!NOTE', 19801, 19000, 19109, '1', 2, '3', 'textext');
insert into t_bcm_extendsgroup (fid, fnumber, fname, fmodelid, fgrouptype) values (18821, 'EQG', '权益底稿', 19000, '1');
insert into t_bcm_extendsmodel (fid, fnumber, fname, fmodelid, fextendsgroupid) values (18822, 'EQM', '投资净资产', 19000, 18821);
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence) values (18823, 18822, 18811, 1);
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence) values (18824, 18822, 18812, 2);
