-- BM01's internal companies, its shareholdings in FY2021 January and an extension data model LOAN
-- (loans of the orgs: lender and amount) with rows of E01 and E02.
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (19108, 'InternalCompany', '往来组织', 'I', 19000, 'bcm_icmembertree', 8, '1');
insert into t_bcm_icmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (19601, 'ICEntity', '往来组织', 'ICEntity', 0, 19000, 19108, '0', 1, 1, '1');
insert into t_bcm_icmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (19602, 'G01', '集团', 'ICEntity!G01', 19601, 19000, 19108, '1', 2, 1, '2');
insert into t_bcm_icmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (19603, 'E01', '华东公司', 'ICEntity!E01', 19601, 19000, 19108, '1', 2, 2, '2');
insert into t_bcm_icmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (19604, 'ICNone', '非往来', 'ICEntity!ICNone', 19601, 19000, 19108, '1', 2, 3, '2');

-- G01 holds 100% of E01 and 70% of E02 (E01 holds 20% of E02) in FY2021 January
insert into t_bcm_invrelation (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgunitid, fshareholderid, finvesteecompanyid, finvrelatype, fconfirmscale, fminconfirmscale, fequvscale, frelaseq)
  values (19651, 19000, 19462, 19403, 19452, 19202, 19602, 19203, '2', 100, 0, 100, 1);
insert into t_bcm_invrelation (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgunitid, fshareholderid, finvesteecompanyid, finvrelatype, fconfirmscale, fminconfirmscale, fequvscale, frelaseq)
  values (19652, 19000, 19462, 19403, 19452, 19202, 19602, 19204, '2', 70, 30, 70, 2);
insert into t_bcm_invrelation (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgunitid, fshareholderid, finvesteecompanyid, finvrelatype, fconfirmscale, fminconfirmscale, fequvscale, frelaseq)
  values (19653, 19000, 19462, 19403, 19452, 19202, 19603, 19204, '2', 20, 80, 20, 3);

-- the extension dimension (its fields LENDER and AMOUNT) and the model LOAN of a common group
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (19109, 'Extends', '拓展维', 'EXT', 19000, 'bcm_structofextend', 9, '1');
insert into t_bcm_structofextend (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fstoragetype)
  values (19801, 'Extends', '拓展维', 'Extends', 0, 19000, 19109, '0', 1, '1');
insert into t_bcm_structofextend (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdatatype, ffieldmapped)
  values (19802, 'LENDER', '贷款方', 'Extends!LENDER', 19801, 19000, 19109, '1', 2, '1', 'text1');
insert into t_bcm_structofextend (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdatatype, ffieldmapped)
  values (19803, 'AMOUNT', '借款金额', 'Extends!AMOUNT', 19801, 19000, 19109, '1', 2, '2', 'number1');
insert into t_bcm_extendsgroup (fid, fnumber, fname, fmodelid, fgrouptype) values (19811, 'LOANG', '借款', 19000, '0');
insert into t_bcm_extendsmodel (fid, fnumber, fname, fmodelid, fextendsgroupid) values (19821, 'LOAN', '借款明细', 19000, 19811);
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence) values (19831, 19821, 19802, 1);
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence) values (19832, 19821, 19803, 2);
insert into t_bcm_extmodeldim (fid, fextmodelidid, fdimensionid, fsequence) values (19841, 19821, 19101, 1);
insert into t_bcm_extenddata (fid, fmodelid, fextmodelid, fentity, fyear, fperiod, fscenario, fcurrency, fprocess, ftext1, fnumber1)
  values (19851, 19000, 19821, 'E01', 'FY2021', 'M_M01', 'Actual', 'CNY', 'IRpt', 'Bank A', 300);
insert into t_bcm_extenddata (fid, fmodelid, fextmodelid, fentity, fyear, fperiod, fscenario, fcurrency, fprocess, ftext1, fnumber1)
  values (19852, 19000, 19821, 'E01', 'FY2021', 'M_M01', 'Actual', 'CNY', 'IRpt', 'Bank B', 200);
insert into t_bcm_extenddata (fid, fmodelid, fextmodelid, fentity, fyear, fperiod, fscenario, fcurrency, fprocess, ftext1, fnumber1)
  values (19853, 19000, 19821, 'E02', 'FY2021', 'M_M01', 'Actual', 'CNY', 'IRpt', 'Bank A', 500);
