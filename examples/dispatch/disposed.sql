-- G01 disposed of on 20 January 2021, with a relation of February (E01 holds 50% of E03) and plan
-- P05, which recalculates G01's static stock in February.
insert into t_bcm_entitymembertree_bizchangerds (fentryid, fid, fseq, fchangetype, fbizeffdate)
  values (9219, 9202, 1, 'DISPOSE', timestamp '2021-01-20 00:00:00');
insert into t_bcm_invrelation (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgunitid, fshareholderid, finvesteecompanyid, finvrelatype, fconfirmscale, fequvscale, frelaseq, fisdelete, fisusedinvrule) values
  (7204, 9000, 9462, 9403, 9453, 9202, 7101, 9205, '2', 50, 0, 1, '0', '0');
insert into t_bcm_dspparamentity (fid, fmodelid, fyearid, fperiodid, fmergeentityid, fdynamicstock, fstaticstock, fcaltype, fcalrange) values
  (7409, 9000, 9403, 9453, 9202, '0', '1', 1, 1);
insert into t_bcm_dspplanentity (fid, fnumber, fname, fmodelid, fscenarioid, fyearoffset, fperiodoffset, fperiodtype, fstrategy) values
  (7505, 'P05', '处置后持股', 9000, 9462, 0, 0, '1', '0');
insert into t_bcm_dspplanentity_operationentry (fentryid, fid, fseq, foperationtype, foperationname, fexecparamid) values
  (7551, 7505, 1, '4', '持股计算', 7409);
