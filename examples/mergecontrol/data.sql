-- merge control on M01 (dimension/model.sql): a second company E02 under G01, the scenario
-- Actual, the currency CNY, and the merge-control records of FY2021 M_M01: E01's data submitted,
-- E02's not
insert into t_bcm_entitymember (fid, fnumber, fname, fmodelid, fdimensionid) values (2004, 'E02', '华南公司', 10, 101);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fmemberid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fstatus, fcurrencyid, fcslschemeid, fisinnerorg, fshownumber, feffdate)
  values (2104, 'E02', '华南公司', 'Entity!G01!E02', 2102, 10, 101, 2004, '1', 3, 2, '2', 0, 'C', 501, 301, '0', 'E02', timestamp '2020-01-01 00:00:00');
insert into t_bcm_scenemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fisleaf, flevel, fdseq)
  values (6102, 'Actual', '实际', 'Scenario!Actual', 0, 10, '1', 2, 1);
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fisleaf)
  values (7501, 'CNY', '人民币', 'Currency!CNY', 0, 10, '1');
insert into t_bcm_mcstatus (fid, fmodelid, fentityid, fscenarioid, fyearid, fperiodid, fcurrencyid, fflowstatus, fpcflowstatus, farchivestatus)
  values (88001, 10, 2103, 6102, 1003, 1102, 7501, 'C', '0', '');
insert into t_bcm_mcstatus (fid, fmodelid, fentityid, fscenarioid, fyearid, fperiodid, fcurrencyid, fflowstatus, fpcflowstatus, farchivestatus)
  values (88002, 10, 2104, 6102, 1003, 1102, 7501, '0', '0', '');
