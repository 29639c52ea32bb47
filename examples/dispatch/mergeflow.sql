-- A merge-flow plan P04 on RM01 (H5): January 2021's leaves of G01 (E01 and E02 open, E03 closed,
-- E04 not writable) submitted in their own currency, archived, sent back (refused: archived) and
-- their archive taken back, every step whatever the one before gave. The flow steps of RM01.
insert into t_bcm_flowstep (fid, fnumber, fname, fmodelid, fsort) values (7601, 'S98', '已提交', 9000, 98);
insert into t_bcm_flowstep (fid, fnumber, fname, fmodelid, fsort) values (7602, 'S100', '打回', 9000, 100);
insert into t_bcm_dspparamentity (fid, fmodelid, fyearid, fperiodid, fentity, fmergeflowstatus, fcomfortablecurrency) values
  (7405, 9000, 9403, 9452, '[{"id":9202,"scope":90}]', 1, '0'),
  (7406, 9000, 9403, 9452, '[{"id":9202,"scope":90}]', 3, '0'),
  (7407, 9000, 9403, 9452, '[{"id":9202,"scope":90}]', 2, '0'),
  (7408, 9000, 9403, 9452, '[{"id":9202,"scope":90}]', 4, '0');
insert into t_bcm_dspplanentity (fid, fnumber, fname, fmodelid, fscenarioid, fyearoffset, fperiodoffset, fperiodtype, fstrategy) values
  (7504, 'P04', '合并流程', 9000, 9462, 0, 0, '1', '0');
insert into t_bcm_dspplanentity_operationentry (fentryid, fid, fseq, foperationtype, foperationname, fexecparamid) values
  (7541, 7504, 1, '3', '流程提交', 7405),
  (7542, 7504, 2, '3', '流程归档', 7406),
  (7543, 7504, 3, '3', '流程打回', 7407),
  (7544, 7504, 4, '3', '取消归档', 7408);
