-- Adjustments of MA (Actual, FY2023) for the difference query:
--   D001 (RAdj at E01, January): CNY debits 100 and 50 against a credit of 120 (30 apart), and a
--        balanced USD pair of 10
--   D002 (EJE at G01, January): balanced, 80; made from check record CR01 (its entry 36702)
--   D003 (RAdj at E01, February): a debit of 40 alone
--   D004 (RAdj at E01, March): outside the query's periods
--   D005 (RAdj at E01, February): a credit of 15 alone (deleted after the query ran, see deleted5.sql)
insert into t_bcm_rptadjust (fid, fnumber, fname, fbelongorgid, fbussnesstypeid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fprocess, fstatus, fsourcetype, fentrysource, fjournaltype, fmultiplecurrency, fcreatorid, fcreatetime) values
  (36001, 'D001', '应收调整', 31103, 33701, 30, 31902, 32002, 32102, 31103, 'RAdj', '2', '1', '0', '1', '1', 1, timestamp '2023-01-25 10:00:00'),
  (36002, 'D002', '内部抵销', 31102, 33702, 30, 31902, 32002, 32102, 31102, 'EJE', '3', '1', '0', '2', '0', 1, timestamp '2023-01-25 10:00:00'),
  (36003, 'D003', '收入调整', 31103, 33701, 30, 31902, 32002, 32103, 31103, 'RAdj', '1', '1', '0', '1', '0', 1, timestamp '2023-02-25 10:00:00'),
  (36004, 'D004', '三月调整', 31103, 33701, 30, 31902, 32002, 32104, 31103, 'RAdj', '2', '1', '0', '1', '0', 1, timestamp '2023-03-25 10:00:00'),
  (36005, 'D005', '冲回调整', 31103, 33701, 30, 31902, 32002, 32103, 31103, 'RAdj', '1', '1', '0', '1', '0', 1, timestamp '2023-02-26 10:00:00');
insert into t_bcm_rptadjustdata (fid, fadjustid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fprocessid, faccountid, fchangetypeid, faudittrailid, fcurrencyid, fintercompanyid, fmycompanyid, fmergeid, folaporg, fgroupnum, fdseq, fdebit, fcredit, fsummoney) values
  (36101, 36001, 30, 31902, 32002, 32102, 31103, 31303, 31202, 31402, 31503, 31602, 31702, 31802, 0, 'E01', 1, 1, 100, 0, 100),
  (36102, 36001, 30, 31902, 32002, 32102, 31103, 31303, 31202, 31402, 31503, 31602, 31702, 31802, 0, 'E01', 1, 2, 50, 0, 50),
  (36103, 36001, 30, 31902, 32002, 32102, 31103, 31303, 31203, 31402, 31503, 31602, 31702, 31802, 0, 'E01', 1, 3, 0, 120, 120),
  (36104, 36001, 30, 31902, 32002, 32102, 31103, 31303, 31202, 31402, 31503, 31603, 31702, 31802, 0, 'E01', 2, 4, 10, 0, 10),
  (36105, 36001, 30, 31902, 32002, 32102, 31103, 31303, 31203, 31402, 31503, 31603, 31702, 31802, 0, 'E01', 2, 5, 0, 10, 10),
  (36201, 36002, 30, 31902, 32002, 32102, 31103, 31302, 31202, 31402, 31503, 31602, 31702, 31802, 31102, 'G01_E01', 3, 1, 80, 0, 80),
  (36202, 36002, 30, 31902, 32002, 32102, 31103, 31302, 31203, 31402, 31503, 31602, 31702, 31802, 31102, 'G01_E01', 3, 2, 0, 80, 80),
  (36301, 36003, 30, 31902, 32002, 32103, 31103, 31303, 31202, 31402, 31503, 31602, 31702, 31802, 0, 'E01', 0, 1, 40, 0, 40),
  (36401, 36004, 30, 31902, 32002, 32104, 31103, 31303, 31202, 31402, 31503, 31602, 31702, 31802, 0, 'E01', 1, 1, 5, 0, 5),
  (36501, 36005, 30, 31902, 32002, 32103, 31103, 31303, 31203, 31402, 31503, 31602, 31702, 31802, 0, 'E01', 0, 1, 0, 15, 15);
-- check record CR01 with two entries; D002 settles the second
insert into t_bcm_checkrecord (fid, fnumber, fmodelid) values (36700, 'CR01', 30);
insert into t_bcm_checkrecord_entryentity (fentryid, fid, fseq) values (36701, 36700, 1), (36702, 36700, 2);
insert into t_bcm_linkadjust_mapping (fid, fmodelid, felimid, felimentryid, flinkid, fbiztype, fauditstatus) values
  (36601, 30, 36002, 36201, 36702, '2', '0');
