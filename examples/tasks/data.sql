-- Tasks and templates on M01 (dimension/model.sql): a second company E02 under G01, the scenario
-- Actual (and its dimension), the merge-control records of FY2021 M_M01 (E01's data submitted,
-- E02's not), report templates, a task template with three activities and a task record for
-- Actual FY2021 M_M01 with the user tasks of E01 and E02.
insert into t_bcm_entitymember (fid, fnumber, fname, fmodelid, fdimensionid) values (2004, 'E02', '华南公司', 10, 101);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fmemberid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fstatus, fcurrencyid, fcslschemeid, fisinnerorg, fshownumber, feffdate)
  values (2104, 'E02', '华南公司', 'Entity!G01!E02', 2102, 10, 101, 2004, '1', 3, 2, '2', 0, 'C', 501, 301, '0', 'E02', timestamp '2020-01-01 00:00:00');
merge into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension) key (fid)
  values (106, 'Scenario', '情景', 'S', 10, 'bcm_scenemembertree', 6, '1');
insert into t_bcm_scenemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq)
  values (6102, 'Actual', '实际', 'Scenario!Actual', 0, 10, 106, '1', 2, 1);
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fisleaf)
  values (7501, 'CNY', '人民币', 'Currency!CNY', 0, 10, '1');
insert into t_bcm_mcstatus (fid, fmodelid, fentityid, fscenarioid, fyearid, fperiodid, fcurrencyid, fflowstatus, fpcflowstatus, farchivestatus, fcalculatestatus)
  values (88001, 10, 2103, 6102, 1003, 1102, 7501, 'C', '0', '', 'C');
insert into t_bcm_mcstatus (fid, fmodelid, fentityid, fscenarioid, fyearid, fperiodid, fcurrencyid, fflowstatus, fpcflowstatus, farchivestatus, fcalculatestatus)
  values (88002, 10, 2104, 6102, 1003, 1102, 7501, '0', '0', '', '');

-- report templates of M01 in the catalog C01, and the cycle table CT01 holding BS01
insert into t_bcm_templatecatalog (fid, fnumber, fname, fmodelid, fcatalogtype, fparentid, flongnumber)
  values (9301, 'C01', '财务报表', 10, '1', 0, 'C01');
insert into t_bcm_templateentity (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fsequence) values (9401, 'BS01', '资产负债表', 10, 9301, 1);
insert into t_bcm_templateentity (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fsequence) values (9402, 'PL01', '利润表', 10, 9301, 2);
insert into t_bcm_templateentity (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fsequence) values (9403, 'CF01', '现金流量表', 10, 9301, 3);
insert into t_bcm_cycletable (fid, fnumber, fname, fmodelid, fparentid, fsequence) values (9501, 'CTROOT', '循环报表', 10, 0, 0);
insert into t_bcm_cycletable (fid, fnumber, fname, fmodelid, fparentid, fsequence) values (9502, 'CT01', '月报', 10, 9501, 1);
insert into t_bcm_tempdiscycletable (fid, fmodelid, ftemplateid, fcycletableid) values (9601, 10, 9401, 9502);

-- the task template T01 (月结) with its activities: 填报 (sequence 1: BS01, PL01, CF01), 复核
-- (sequence 1, to be finished first: finishing it finishes its sequence), 提交 (sequence 2: submits the org's data)
insert into t_bcm_tasktemplate (fid, fnumber, fname, fmodelid) values (9701, 'T01', '月结', 10);
insert into t_bcm_taskactivity (fid, fnumber, factname, ftasktemplateid, fexecuteseq, fisdependlast, frelevantop, fiscyclable)
  values (9711, 'A1', '填报', 9701, 1, '0', '0', '0');
insert into t_bcm_taskactivity (fid, fnumber, factname, ftasktemplateid, fexecuteseq, fisdependlast, frelevantop, fiscyclable)
  values (9712, 'A2', '复核', 9701, 1, '1', '0', '0');
insert into t_bcm_taskactivity (fid, fnumber, factname, ftasktemplateid, fexecuteseq, fisdependlast, frelevantop, fiscyclable)
  values (9713, 'A3', '提交', 9701, 2, '0', '1', '0');
insert into t_bcm_taskactivity_tpl (fpkid, fid, fbasedataid) values (9721, 9711, 9401);
insert into t_bcm_taskactivity_tpl (fpkid, fid, fbasedataid) values (9722, 9711, 9402);
insert into t_bcm_taskactivity_tpl (fpkid, fid, fbasedataid) values (9723, 9711, 9403);
insert into t_bcm_taskactivity_tpl (fpkid, fid, fbasedataid) values (9724, 9712, 9401);
-- E02 does not fill the cash flow statement
insert into t_bcm_taskexceptiontpl (fid, fmodelid, factivityid, forgid, ftemplateid) values (9731, 10, 9711, 2104, 9403);

-- the task record of Actual FY2021 M_M01 and its user tasks (E01, E02), each with the three
-- activities the administrator (user 1) works on
insert into t_bcm_taskrecord (fid, fmodelid, ftasktemplateid, fstatus, ffinishnum) values (9801, 10, 9701, '1', 0);
insert into t_bcm_taskrecord_filter (fentryid, fid, fseq, fdimensionid, fmembermodel, fmemberid) values (9811, 9801, 1, 106, 'bcm_scenemembertree', 6102);
insert into t_bcm_taskrecord_filter (fentryid, fid, fseq, fdimensionid, fmembermodel, fmemberid) values (9812, 9801, 2, 104, 'bcm_fymembertree', 1003);
insert into t_bcm_taskrecord_filter (fentryid, fid, fseq, fdimensionid, fmembermodel, fmemberid) values (9813, 9801, 3, 105, 'bcm_periodmembertree', 1102);
insert into t_bcm_usertask (fid, ftaskrecordid, fdimensionid, fdimensiontype, fmemberid, factivityid, fstatus, ffinishnum)
  values (9821, 9801, 101, 'bcm_entitymembertree', 2103, 9713, '2', 3);
insert into t_bcm_usertask (fid, ftaskrecordid, fdimensionid, fdimensiontype, fmemberid, factivityid, fstatus, ffinishnum)
  values (9822, 9801, 101, 'bcm_entitymembertree', 2104, 9711, '1', 0);
insert into t_bcm_usertaskinfo (fid, fusertaskid, factivityid, fexecuteseq, fstatus) values (9831, 9821, 9711, 1, '2');
insert into t_bcm_usertaskinfo (fid, fusertaskid, factivityid, fexecuteseq, fstatus) values (9832, 9821, 9712, 1, '2');
insert into t_bcm_usertaskinfo (fid, fusertaskid, factivityid, fexecuteseq, fstatus) values (9833, 9821, 9713, 2, '2');
insert into t_bcm_usertaskinfo (fid, fusertaskid, factivityid, fexecuteseq, fstatus) values (9841, 9822, 9711, 1, '1');
insert into t_bcm_usertaskinfo (fid, fusertaskid, factivityid, fexecuteseq, fstatus) values (9842, 9822, 9712, 1, '1');
insert into t_bcm_usertaskinfo (fid, fusertaskid, factivityid, fexecuteseq, fstatus) values (9843, 9822, 9713, 2, '0');
insert into t_bcm_usertaskinfo_user (fpkid, fid, fbasedataid) values (9851, 9831, 1);
insert into t_bcm_usertaskinfo_user (fpkid, fid, fbasedataid) values (9852, 9832, 1);
insert into t_bcm_usertaskinfo_user (fpkid, fid, fbasedataid) values (9853, 9833, 1);
insert into t_bcm_usertaskinfo_user (fpkid, fid, fbasedataid) values (9854, 9841, 1);
insert into t_bcm_usertaskinfo_user (fpkid, fid, fbasedataid) values (9855, 9842, 1);
insert into t_bcm_usertaskinfo_user (fpkid, fid, fbasedataid) values (9856, 9843, 1);

-- a work-paper template of M01 (its sheet is written by weave.js) and the extension fields its
-- extension areas name
insert into t_bcm_papertemplate (fid, fnumber, fname, fmodelid) values (9901, 'WP01', '编织信息底稿', 10);
insert into t_bcm_structofextend (fid, fnumber, fname, fmodelid) values (9911, 'Qty', '数量', 10);
insert into t_bcm_structofextend (fid, fnumber, fname, fmodelid) values (9912, 'Price', '单价', 10);
-- an adjustment of E02 in Actual FY2021 M_M01 not audited yet (status 2: saved)
insert into t_bcm_rptadjust (fid, fnumber, fname, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fstatus)
  values (9951, 'ADJ-001', '费用调整', 10, 6102, 1003, 1102, 2104, '2');
