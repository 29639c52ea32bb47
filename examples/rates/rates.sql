-- The rates of RM: the preset plan's rates of January 2021 (USD->CNY with its mutual reverse
-- CNY->USD, HKD->CNY, EUR->USD) and of December 2020 (Actual), Rate01's shared rates (scene 0) of
-- January 2021, the triangle setting EUR->CNY, the rate formulas of Rate01, the model's switches
-- (CM012: rates are entered in open periods only; CM009 off: beginning-of-year rates read only),
-- the open periods, the administrator's last selection, the export template and the org rates.
insert into t_bcm_configsetting (fid, fmodelid, fnumber, fvalue) values (60011, 60001, 'CM012', '1');
insert into t_bcm_configsetting (fid, fmodelid, fnumber, fvalue) values (60012, 60001, 'CM009', '0');

insert into t_bcm_exchagerate (fid, fmodelid, fsceneid, ffyid, fperiodid, fentityid, fsourceid, ftargetid, fperiodend, faverage, fbeginyear, fprecision, fmutual, ffromid, feseq)
  values (70001, 60001, 65002, 64003, 63002, 61003, 67004, 66005, 7.1, 7.0, 6.9, 4, '1', 0, 0);
insert into t_bcm_exchagerate (fid, fmodelid, fsceneid, ffyid, fperiodid, fentityid, fsourceid, ftargetid, fperiodend, faverage, fbeginyear, fprecision, fmutual, ffromid, feseq)
  values (70002, 60001, 65002, 64003, 63002, 61003, 67003, 66006, 0.1408, 0.1429, 0.1449, 4, '1', 70001, 1);
insert into t_bcm_exchagerate (fid, fmodelid, fsceneid, ffyid, fperiodid, fentityid, fsourceid, ftargetid, fperiodend, faverage, fprecision, feseq)
  values (70003, 60001, 65002, 64003, 63002, 61003, 67005, 66005, 0.91, 0.9, 4, 2);
insert into t_bcm_exchagerate (fid, fmodelid, fsceneid, ffyid, fperiodid, fentityid, fsourceid, ftargetid, fperiodend, faverage, fprecision, feseq)
  values (70004, 60001, 65002, 64003, 63002, 61003, 67006, 66006, 1.1, 1.08, 4, 3);
-- December 2020
insert into t_bcm_exchagerate (fid, fmodelid, fsceneid, ffyid, fperiodid, fentityid, fsourceid, ftargetid, fperiodend, faverage, fuserdefine, fprecision, feseq)
  values (70011, 60001, 65002, 64002, 63005, 61003, 67004, 66005, 6.5, 6.4, 6.45, 4, 0);
insert into t_bcm_exchagerate (fid, fmodelid, fsceneid, ffyid, fperiodid, fentityid, fsourceid, ftargetid, fperiodend, faverage, fprecision, feseq)
  values (70012, 60001, 65002, 64002, 63005, 61003, 67005, 66005, 0.83, 0.82, 4, 1);
-- Rate01 shares Actual and Budget: its rates are kept under scene 0
insert into t_bcm_exchagerate (fid, fmodelid, fsceneid, ffyid, fperiodid, fentityid, fsourceid, ftargetid, fperiodend, faverage, fbeginyear, fprecision, feseq)
  values (70021, 60001, 0, 64003, 63002, 61004, 67004, 66005, 7.2, 7.15, 7.0, 4, 0);

-- the triangle rate EUR->CNY (worked out through a medium currency)
insert into t_bcm_trianglebaseinfo (fid, fmodelid, fsourceid, ftargetid, fsort) values (70101, 60001, 67006, 66005, 0);

-- Rate01's formulas: its average USD->CNY rate is the mean of the opening and closing rates
insert into t_bcm_rateformula (fid, fmodelid, fentityid, fsourceid, ftargetid, fratetype, fformula, fseq)
  values (70201, 60001, 61004, 67004, 66005, 'AverageRate', '(BOYRate + ClosingRate) / 2', 1);
insert into t_bcm_rateformula (fid, fmodelid, fentityid, fsourceid, ftargetid, fratetype, fformula, fseq)
  values (70202, 60001, 61004, 67004, 66005, 'userdefinedrate1', 'ClosingRate * 1.01 +', 2);

-- open data periods (CM012): the preset plan in Actual, January to February 2021, and December
-- 2020; Rate01 in January 2021 in both shared scenarios; March 2021 is closed
insert into t_bcm_periodsetting (fid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fdatastatus) values (70301, 60001, 65002, 64003, 63002, 61003, '1');
insert into t_bcm_periodsetting (fid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fdatastatus) values (70302, 60001, 65002, 64003, 63003, 61003, '1');
insert into t_bcm_periodsetting (fid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fdatastatus) values (70303, 60001, 65002, 64002, 63005, 61003, '1');
insert into t_bcm_periodsetting (fid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fdatastatus) values (70304, 60001, 65002, 64003, 63002, 61004, '1');
insert into t_bcm_periodsetting (fid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fdatastatus) values (70305, 60001, 65003, 64003, 63002, 61004, '1');
insert into t_bcm_periodsetting (fid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fdatastatus) values (70306, 60001, 65002, 64003, 63004, 61003, '0');

-- the administrator last chose RM, Actual, FY2021, January (the rate form opens with them)
insert into t_bcm_userselect (fid, fmodifierid, fmodifydate, fapplication, fformid, fmodelid, fscenarioid, fyearid, fperiodid)
  values (70401, 1, timestamp '2021-01-31 00:00:00', '1', ' ', 60001, 65002, 64003, 63002);

-- the export template of rates: a sheet the rate import reads again
insert into t_bos_entityobject (fid, fnumber, fname) values ('bcm_exchagerate', 'bcm_exchagerate', '汇率');
insert into t_bos_importtemplate (fid, fnumber, fname, fbizobjectid, ftemplatetype) values (70501, 'bcm_exchagerate_IMPT', '汇率引入模板', 'bcm_exchagerate', 'IMPT');
insert into t_bos_importtemplate_entry (fentryid, fid, fseq, ffieldkey, ffieldname) values (70511, 70501, 1, 'entity.number', '汇率方案');
insert into t_bos_importtemplate_entry (fentryid, fid, fseq, ffieldkey, ffieldname) values (70512, 70501, 2, 'scene.number', '情景');
insert into t_bos_importtemplate_entry (fentryid, fid, fseq, ffieldkey, ffieldname) values (70513, 70501, 3, 'fy.number', '财年');
insert into t_bos_importtemplate_entry (fentryid, fid, fseq, ffieldkey, ffieldname) values (70514, 70501, 4, 'period.number', '期间');
insert into t_bos_importtemplate_entry (fentryid, fid, fseq, ffieldkey, ffieldname) values (70515, 70501, 5, 'source.number', '原币');
insert into t_bos_importtemplate_entry (fentryid, fid, fseq, ffieldkey, ffieldname) values (70516, 70501, 6, 'target.number', '目标币');
insert into t_bos_importtemplate_entry (fentryid, fid, fseq, ffieldkey, ffieldname) values (70517, 70501, 7, 'periodend', '期末汇率');
insert into t_bos_importtemplate_entry (fentryid, fid, fseq, ffieldkey, ffieldname) values (70518, 70501, 8, 'average', '平均汇率');
insert into t_bos_importtemplate_entry (fentryid, fid, fseq, ffieldkey, ffieldname) values (70519, 70501, 9, 'userdefinedrate1', '预算汇率');
insert into t_bos_importtemplate_entry (fentryid, fid, fseq, ffieldkey, ffieldname) values (70520, 70501, 10, 'userdefinedrate2', '自定义汇率2');
insert into t_bos_importtemplate_entry (fentryid, fid, fseq, ffieldkey, ffieldname) values (70521, 70501, 11, 'precision', '精度');

-- the orgs' rate settings: E02 converts automatically with the preset plan; E01 by hand
insert into t_bcm_orgrate (fid, fmodelid, fentityid, fscenarioid, frateplanid, fisautoconvert) values (70601, 60001, 61012, 0, 61003, '1');
insert into t_bcm_orgrate (fid, fmodelid, fentityid, fscenarioid, frateplanid, fisautoconvert) values (70602, 60001, 61011, 0, 61003, '0');
-- E02's data converted into CNY is submitted in January 2021
insert into t_bcm_mcstatus (fid, fmodelid, fentityid, fscenarioid, fyearid, fperiodid, fcurrencyid, fflowstatus, fpcflowstatus)
  values (70701, 60001, 61012, 65002, 64003, 63002, 66005, 'C', 'C');

-- carry forward of Actual into 2021: January carries from December 2020, but the account Loan
-- (range: the account alone) carries from March 2020
insert into t_bcm_carrymap (fid, fmodelid, fscenarioid, fyearid) values (70801, 60001, 65002, 64003);
insert into t_bcm_carrymap_entry (fentryid, fid, fseq, fcurperiodid, flastyearid, flastperiodid) values (70811, 70801, 1, 63002, 64002, 63005);
insert into t_bcm_carrymap_special (fentryid, fid, fseq, fsourceperiodid, faccountscope, fdimensionscope)
  values (70821, 70801, 1, 63004, '', '{"account":[{"id":"62021","scope":"10"}]}');
insert into t_bcm_carrymap_special_beforeperiod (fpkid, fid, fbasedataid) values (70831, 70821, 63002);
