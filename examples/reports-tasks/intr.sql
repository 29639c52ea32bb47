-- The inner-trade example (K5) on RT: the InternalCompany dimension, the extension models of the
-- sellers (SELL: entity, internalcompany, business type INTR_001 and amount INTR_002), the buyers
-- (BUY: the same with the amount INTR_003, the business type part of the buyers' key) and the
-- merged data (MERGE), the inner-trade report template ITR01 with the merge table's fields, and
-- the rows E01 and E02 entered in January.
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (81108, 'InternalCompany', '往来组织', 'I', 81000, 'bcm_icmembertree', 8, '1');
insert into t_bcm_icmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (81701, 'InternalCompany', '往来组织', 'InternalCompany', 0, 81000, 81108, '0', 1, 1, '1');
insert into t_bcm_icmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (81702, 'E01', '上海公司', 'InternalCompany!E01', 81701, 81000, 81108, '1', 2, 1, '2');
insert into t_bcm_icmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype)
  values (81703, 'E02', '纽约公司', 'InternalCompany!E02', 81701, 81000, 81108, '1', 2, 2, '2');

insert into t_bcm_extendsgroup (fid, fnumber, fname, fmodelid, fgrouptype) values (81710, 'ITR', '内部交易', 81000, '1');
insert into t_bcm_extendsmodel (fid, fnumber, fname, fmodelid, fenable, fextendsgroupid) values (81711, 'SELL', '销售方', 81000, '1', 81710);
insert into t_bcm_extendsmodel (fid, fnumber, fname, fmodelid, fenable, fextendsgroupid) values (81712, 'BUY', '采购方', 81000, '1', 81710);
insert into t_bcm_extendsmodel (fid, fnumber, fname, fmodelid, fenable, fextendsgroupid) values (81713, 'MERGE', '合并方', 81000, '1', 81710);
-- the fields: amounts (data type 1) converted at the period-end rate (exchange 1)
insert into t_bcm_structofextend (fid, fnumber, fname, fmodelid, fdatatype, ffieldmapped, fexchange) values (81721, 'INTR_001', '业务类型', 81000, '3', 'text1', '0');
insert into t_bcm_structofextend (fid, fnumber, fname, fmodelid, fdatatype, ffieldmapped, fexchange) values (81722, 'INTR_002', '销售金额', 81000, '1', 'number1', '1');
insert into t_bcm_structofextend (fid, fnumber, fname, fmodelid, fdatatype, ffieldmapped, fexchange) values (81723, 'INTR_003', '采购金额', 81000, '1', 'number1', '1');
insert into t_bcm_extmodeldim (fid, fextmodelidid, fdimensionid, fsequence, funiquecheck) values (81731, 81711, 81101, 1, '1');
insert into t_bcm_extmodeldim (fid, fextmodelidid, fdimensionid, fsequence, funiquecheck) values (81732, 81711, 81108, 2, '1');
insert into t_bcm_extmodeldim (fid, fextmodelidid, fdimensionid, fsequence, funiquecheck) values (81733, 81712, 81101, 1, '1');
insert into t_bcm_extmodeldim (fid, fextmodelidid, fdimensionid, fsequence, funiquecheck) values (81734, 81712, 81108, 2, '1');
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence, funiquecheck) values (81741, 81711, 81721, 3, '0');
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence, funiquecheck) values (81742, 81711, 81722, 4, '0');
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence, funiquecheck) values (81743, 81712, 81721, 3, '1');
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence, funiquecheck) values (81744, 81712, 81723, 4, '0');

-- ITR01: seller and buyer joined by entity and internal company; the seller's and the buyers'
-- amounts, their balance, and the difference check Mf (a difference row gets the type 差异调整)
insert into t_bcm_papertemplate (fid, fnumber, fname, fmodelid, fsellernodeid, fbuyernodeid, fmergenodeid) values (81750, 'ITR01', '内部往来核对', 81000, 81711, 81712, 81713);
insert into t_bcm_papertemplate_field (fentryid, fid, fseq, ffieldnumber, ffieldname, fdatatype, fboundfield, fisjoinkey, fisunique, fisreadonly, fshowtype, fconvertype, fformula)
  values (81751, 81750, 1, 'entity', '本方组织', '3', 'userdefined1', '1', '1', '1', 'F7', '', '');
insert into t_bcm_papertemplate_field (fentryid, fid, fseq, ffieldnumber, ffieldname, fdatatype, fboundfield, fisjoinkey, fisunique, fisreadonly, fshowtype, fconvertype, fformula)
  values (81752, 81750, 2, 'internalcompany', '对方组织', '3', 'userdefined2', '1', '1', '1', 'F7', '', '');
insert into t_bcm_papertemplate_field (fentryid, fid, fseq, ffieldnumber, ffieldname, fdatatype, fboundfield, fisjoinkey, fisunique, fisreadonly, fshowtype, fconvertype, fformula)
  values (81753, 81750, 3, 'INTR_000', '差异标记', '3', 'text2', '0', '0', '1', '', '', '');
insert into t_bcm_papertemplate_field (fentryid, fid, fseq, ffieldnumber, ffieldname, fdatatype, fboundfield, fisjoinkey, fisunique, fisreadonly, fshowtype, fconvertype, fformula)
  values (81754, 81750, 4, 'INTR_001', '业务类型', '3', 'text1', '0', '1', '0', '', '', '');
insert into t_bcm_papertemplate_field (fentryid, fid, fseq, ffieldnumber, ffieldname, fdatatype, fboundfield, fisjoinkey, fisunique, fisreadonly, fshowtype, fconvertype, fformula)
  values (81755, 81750, 5, 'INTR_002', '销售金额', '1', 'number1', '0', '0', '1', '', '1', 'SELL@INTR_002');
insert into t_bcm_papertemplate_field (fentryid, fid, fseq, ffieldnumber, ffieldname, fdatatype, fboundfield, fisjoinkey, fisunique, fisreadonly, fshowtype, fconvertype, fformula)
  values (81756, 81750, 6, 'INTR_003', '采购金额', '1', 'number2', '0', '0', '1', '', '1', 'BUY@INTR_003');
insert into t_bcm_papertemplate_field (fentryid, fid, fseq, ffieldnumber, ffieldname, fdatatype, fboundfield, fisjoinkey, fisunique, fisreadonly, fshowtype, fconvertype, fformula)
  values (81757, 81750, 7, 'INTR_005', '差额', '1', 'number3', '0', '0', '1', '', '', 'MERGE@INTR_002-MERGE@INTR_003');
insert into t_bcm_papertemplate_field (fentryid, fid, fseq, ffieldnumber, ffieldname, fdatatype, fboundfield, fisjoinkey, fisunique, fisreadonly, fshowtype, fconvertype, fformula)
  values (81758, 81750, 8, 'INTR_009', '差异核对', '3', 'text3', '0', '0', '1', '', '', 'Mf(INTR_002,INTR_003,"差异调整")');

-- January: E01 sold 1000 CNY to E02, which bought 130 USD (923 CNY at 7.1) from E01; E02 sold
-- 50 USD to E01, which has no purchase entered; a row of E02 in CNY is not in its own currency
insert into t_bcm_extenddata_bus (fid, fmodelid, fextmodelid, fentity, finternalcompany, fyear, fperiod, fscenario, fcurrency, ftext1, fnumber1)
  values (81761, 81000, 81711, 'E01', 'E02', 'FY2024', 'M_M01', 'Actual', 'CNY', '货款', 1000);
insert into t_bcm_extenddata_bus (fid, fmodelid, fextmodelid, fentity, finternalcompany, fyear, fperiod, fscenario, fcurrency, ftext1, fnumber1)
  values (81762, 81000, 81711, 'E02', 'E01', 'FY2024', 'M_M01', 'Actual', 'USD', '货款', 50);
insert into t_bcm_extenddata_bus (fid, fmodelid, fextmodelid, fentity, finternalcompany, fyear, fperiod, fscenario, fcurrency, ftext1, fnumber1)
  values (81763, 81000, 81711, 'E02', 'E01', 'FY2024', 'M_M01', 'Actual', 'CNY', '货款', 9999);
insert into t_bcm_extenddata_bus (fid, fmodelid, fextmodelid, fentity, finternalcompany, fyear, fperiod, fscenario, fcurrency, ftext1, fnumber1)
  values (81764, 81000, 81712, 'E02', 'E01', 'FY2024', 'M_M01', 'Actual', 'USD', '货款', 130);

-- ITR02, the dynamic report's template: the same fields, the amounts kept as they are and the
-- balance recomputed from them
insert into t_bcm_papertemplate (fid, fnumber, fname, fmodelid, fsellernodeid, fbuyernodeid, fmergenodeid) values (81770, 'ITR02', '内部往来动态报表', 81000, 81711, 81712, 81713);
insert into t_bcm_papertemplate_field (fentryid, fid, fseq, ffieldnumber, ffieldname, fdatatype, fboundfield, fisjoinkey, fisunique, fisreadonly, fshowtype, fconvertype, fformula)
  values (81771, 81770, 1, 'entity', '本方组织', '3', 'userdefined1', '1', '1', '1', 'F7', '', '');
insert into t_bcm_papertemplate_field (fentryid, fid, fseq, ffieldnumber, ffieldname, fdatatype, fboundfield, fisjoinkey, fisunique, fisreadonly, fshowtype, fconvertype, fformula)
  values (81772, 81770, 2, 'internalcompany', '对方组织', '3', 'userdefined2', '1', '1', '1', 'F7', '', '');
insert into t_bcm_papertemplate_field (fentryid, fid, fseq, ffieldnumber, ffieldname, fdatatype, fboundfield, fisjoinkey, fisunique, fisreadonly, fshowtype, fconvertype, fformula)
  values (81773, 81770, 3, 'INTR_002', '销售金额', '1', 'number1', '0', '0', '1', '', '1', '');
insert into t_bcm_papertemplate_field (fentryid, fid, fseq, ffieldnumber, ffieldname, fdatatype, fboundfield, fisjoinkey, fisunique, fisreadonly, fshowtype, fconvertype, fformula)
  values (81774, 81770, 4, 'INTR_003', '采购金额', '1', 'number2', '0', '0', '1', '', '1', '');
insert into t_bcm_papertemplate_field (fentryid, fid, fseq, ffieldnumber, ffieldname, fdatatype, fboundfield, fisjoinkey, fisunique, fisreadonly, fshowtype, fconvertype, fformula)
  values (81775, 81770, 5, 'INTR_005', '差额', '1', 'number3', '0', '0', '1', '', '', 'MERGE@INTR_002-MERGE@INTR_003');

-- February: E02 bought 20 USD from E01, but RS01 has no rate for February
insert into t_bcm_extenddata_bus (fid, fmodelid, fextmodelid, fentity, finternalcompany, fyear, fperiod, fscenario, fcurrency, ftext1, fnumber1)
  values (81765, 81000, 81712, 'E02', 'E01', 'FY2024', 'M_M02', 'Actual', 'USD', '货款', 20);
