-- An extension data model LOAN of RM01 with its field AMOUNT (the XDMCOLLECT formula of the
-- calculation-logic editor names them by number).
insert into t_bcm_structofextend (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fisleaf, flevel, fdatatype, ffieldmapped)
  values (9871, 'AMOUNT', '借款金额', 'Extends!AMOUNT', 0, 9000, '1', 2, '2', 'number1');
insert into t_bcm_extendsmodel (fid, fnumber, fname, fmodelid) values (9872, 'LOAN', '借款明细', 9000);
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence) values (9873, 9872, 9871, 1);
