-- Additions to BM01 (builtins/model.sql, builtins/data.sql) for the flow, cache and log
-- built-ins: a second currency USD (with a rate from CNY), an adjustment process ADJ (the context
-- translate works in) and other figures A600-A606. The business rules are in rules.sql.
insert into t_bd_currency (fid, fnumber, fname) values (19901, 'USD', '美元');
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (19911, 'USD', '美元', 'Currency!USD', 19471, 19000, 19106, '1', 2, 2, '2');
-- other figures A601-A606 (a parent A600 summing A601 and A602)
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (19950, 'A600', '其他项目', 'Account!A600', 19301, 19000, 19102, '0', 2, 6, '2', 1);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (19951, 'A601', '项目一', 'Account!A600!A601', 19950, 19000, 19102, '1', 3, 1, '2', 1);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (19952, 'A602', '项目二', 'Account!A600!A602', 19950, 19000, 19102, '1', 3, 2, '2', 1);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (19953, 'A603', '项目三', 'Account!A603', 19301, 19000, 19102, '1', 2, 7, '2', 1);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (19954, 'A604', '项目四', 'Account!A604', 19301, 19000, 19102, '1', 2, 8, '2', 1);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (19955, 'A605', '项目五', 'Account!A605', 19301, 19000, 19102, '1', 2, 9, '2', 1);
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faggoprt)
  values (19956, 'A606', '项目六', 'Account!A606', 19301, 19000, 19102, '1', 2, 10, '2', 1);
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (19921, 'ADJ', '调整', 'Process!ADJ', 19481, 19000, 19107, '1', 2, 2, '2');

-- E01 and E02 convert with the rate plan of G01: CNY to USD closes January at 0.14 (the source
-- currency of a rate is kept as a member CNY of the process dimension)
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (19922, 'CNY', '人民币', 'Process!CNY', 19481, 19000, 19107, '1', 2, 3, '2');
insert into t_bcm_orgrate (fid, fmodelid, fentityid, fscenarioid, frateplanid) values (19961, 19000, 19202, 0, 19202);
insert into t_bcm_exchagerate (fid, fmodelid, fsceneid, ffyid, fperiodid, fentityid, fsourceid, ftargetid, fperiodend)
  values (19962, 19000, 0, 19403, 19452, 19202, 19922, 19911, 0.14);
