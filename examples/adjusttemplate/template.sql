-- The catalogs of MA's general adjustment templates: the root RptAdjust and its catalog Elim; a
-- template T0 already saved there (its number is taken).
insert into t_bcm_papertemplatecatalog (fid, fnumber, fname, flongnumber, fparentid, fmodelid) values
  (37001, 'RptAdjust', '通用分录模板', 'RptAdjust', 0, 30),
  (37002, 'Elim', '抵销模板', 'RptAdjust!Elim', 37001, 30);
insert into t_bcm_papertemplate (fid, fnumber, fname, fmodelid, fscenarioid, ftemplatecatalogid, ftemplatetype, fstatus, fbussnesstype, fbalancetype, fjournaltype) values
  (37100, 'T0', '已有模板', 30, 31902, 37002, '1', '0', 'BT05', '1', '1');
-- a calculated account of MA (its amount is worked out, so no line may take it)
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fdrcrdirect, fdatatype, fiscaltype) values
  (37201, '6999', '收入合计', 'Account!6999', 31201, 30, 3102, '1', 2, 9, '2', '2', '1', '1');
