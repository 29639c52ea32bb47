-- Scheduled dispatch plans on the rule model RM01 (rules/*.sql): the business rules without R05 (its
-- mistake is the rule example's), a fourth org E04 the administrator may not write, the period
-- check CM012 on with January 2021 open for E01, E02 and E04 and closed for E03, the shareholding of
-- G01 (an outside investor X99 holds part of E02) and its dynamic ratio.
update t_bcm_bizruleentity set fstatus = '0' where fid = 9605;
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt, fcurrencyid)
  values (9206, 'E04', '西部公司', 'Entity!G01!E04', 9202, 9000, 9101, '1', 3, 4, '2', 1, 9001);
insert into t_bcm_memberperm (fid, fusertype, fusersid, frange, fpermission, fmodelid, fmembertype, fmember, fdimensionid)
  values (7001, 'user', 1, '10', '3', 9000, 'bcm_entitymembertree', 9206, 9101);
insert into t_bcm_configsetting (fid, fmodelid, fnumber, fvalue) values (7002, 9000, 'CM012', '1');
insert into t_bcm_periodsetting (fid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fdatastatus) values
  (7011, 9000, 9462, 9403, 9452, 9203, '1'),
  (7012, 9000, 9462, 9403, 9452, 9204, '1'),
  (7013, 9000, 9462, 9403, 9452, 9205, '0'),
  (7014, 9000, 9462, 9403, 9452, 9206, '1');

insert into t_bcm_icmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fisleaf, flevel, fdseq, fstoragetype) values
  (7101, 'E01', '华东公司', 'ICEntity!E01', 0, 9000, '1', 2, 1, '4'),
  (7102, 'E02', '华南公司', 'ICEntity!E02', 0, 9000, '1', 2, 2, '4'),
  (7103, 'X99', '外部投资方', 'X99', 0, 9000, '1', 1, 3, '2');
insert into t_bcm_invrelation (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgunitid, fshareholderid, finvesteecompanyid, finvrelatype, fconfirmscale, fequvscale, frelaseq, fisdelete, fisusedinvrule) values
  (7201, 9000, 9462, 9403, 9452, 9202, 7101, 9204, '2', 60, 0, 1, '0', '1'),
  (7202, 9000, 9462, 9403, 9452, 9202, 7103, 9204, '2', 30, 0, 2, '0', '0'),
  (7203, 9000, 9462, 9403, 9452, 9202, 7102, 9205, '2', 50, 0, 3, '0', '0');
insert into t_bcm_invchangetype (fid, fnumber, fname, fmodelid) values (7301, 'ZZ', '增资', 9000);
insert into t_bcm_dynamicstockratio (fid, fmodelid, fscenarioid, fyearid, fperiodid, fmergeid, fshareholderid, finvesteecompanyid, finvchangetypeid, fconfirmopenscale, fconfirmchangescale, fconfirmsharescale, flevel, fseqnum, fstatus) values
  (7302, 9000, 9462, 9403, 9452, 9202, 7101, 9204, 7301, 60, 5, 0, 1, 1, '0');

-- The step parameters: January 2021; the rules for every leaf of G01 (range 90) in IRpt; G01 and all
-- below it (range 50) closed / E01 and E02 opened; G01's static and dynamic stock recalculated
-- with the merge nodes below it.
insert into t_bcm_dspparamentity (fid, fmodelid, fyearid, fperiodid, fentity, fprocess, foptype, fmergeentityid, fdynamicstock, fstaticstock, fcaltype, fcalrange) values
  (7401, 9000, 9403, 9452, '[{"id":9202,"scope":90}]', '[{"id":9482,"scope":10}]', '', 0, '0', '0', 0, 0),
  (7402, 9000, 9403, 9452, '[{"id":9202,"scope":50}]', '', '2', 0, '0', '0', 0, 0),
  (7403, 9000, 9403, 9452, '', '', '', 9202, '1', '1', 1, 2),
  (7404, 9000, 9403, 9452, '[{"id":9203,"scope":10},{"id":9204,"scope":10}]', '', '1', 0, '0', '0', 0, 0);

-- P01 runs every step whatever the step before gave (strategy 0); its last step has no parameters.
-- P02 runs a step only after a success (1), P03 only after a failure (2).
insert into t_bcm_dspplanentity (fid, fnumber, fname, fmodelid, fscenarioid, fyearoffset, fperiodoffset, fperiodtype, fstrategy) values
  (7501, 'P01', '月末调度', 9000, 9462, 0, 0, '1', '0'),
  (7502, 'P02', '成功后继续', 9000, 9462, 0, 0, '1', '1'),
  (7503, 'P03', '失败后继续', 9000, 9462, 0, 0, '1', '2');
insert into t_bcm_dspplanentity_operationentry (fentryid, fid, fseq, foperationtype, foperationname, fexecparamid) values
  (7511, 7501, 1, '1', '规则计算', 7401),
  (7512, 7501, 2, '2', '期间关闭', 7402),
  (7513, 7501, 3, '4', '持股计算', 7403),
  (7514, 7501, 4, '1', '规则复算', 0),
  (7521, 7502, 1, '1', '规则计算', 7401),
  (7522, 7502, 2, '2', '期间开启', 7404),
  (7531, 7503, 1, '1', '规则计算', 7401),
  (7532, 7503, 2, '2', '期间开启', 7404),
  (7533, 7503, 3, '1', '规则计算', 7401);
