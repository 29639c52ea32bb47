-- The disclosure template T01 of FA01's financial data model with its chapters C01 and C02, the
-- report modules M1 > M2 of chapter C01; an analysis catalog, theme analyses TA01 (one board) and
-- TA02 (in permission class PC01, on which the user has no permission).
insert into t_fidm_template (fid, fnumber, fname, fmodelid, fstatus, fcreatorid) values (7000000601, 'T01', '年报附注模板', 7000000001, '1', 1);
insert into t_fidm_chapter (fid, fnumber, fname, ftemplateid, fcommitstatus) values (7000000611, 'C01', '货币资金', 7000000601, 'B');
insert into t_fidm_chapter (fid, fnumber, fname, ftemplateid, fcommitstatus) values (7000000612, 'C02', '长期股权投资', 7000000601, 'B');
insert into t_fidm_modulerepository (fid, fnumber, fname, fmodelid, fproperties) values (7000000621, 'M1', '货币资金表', 7000000001, '{"id":"m1","pid":"","title":"货币资金"}');
insert into t_fidm_modulerepository (fid, fnumber, fname, fmodelid, fproperties) values (7000000622, 'M2', '货币资金明细', 7000000001, '{"id":"m2","pid":"m1","title":"明细"}');
insert into t_fidm_chapter_entry (fentryid, fid, fseq, fmoduleid, fkey) values (7000000631, 7000000611, 1, 7000000621, 'cash');
insert into t_fidm_chapter_entry (fentryid, fid, fseq, fmoduleid, fkey) values (7000000632, 7000000611, 2, 7000000622, 'cashdetail');
insert into t_far_analysiscatalog (fid, fnumber, fname, fmodelid) values (7000001101, 'CAT01', '经营分析', 7000000001);
insert into t_far_themeanalysis (fid, fnumber, fname, fmodelid) values (7000001111, 'TA01', '资金主题', 7000000001);
insert into t_far_themeanalysis (fid, fnumber, fname, fmodelid) values (7000001112, 'TA02', '投资主题', 7000000001);
insert into t_far_themeanalysisboard (fid, fnumber, fname, fthemeanalysisid, fmodelid, fsequence) values (7000001121, 'B01', '资金看板', 7000001111, 7000000001, 1);
insert into t_bcm_permclass (fid, fnumber, fname, ffidmmodelid) values (7000001201, 'PC01', '保密分析', 7000000001);
insert into t_bcm_permclass_entity (fid, ffidmmodelid, fentityname, fentityid, fpermclassid) values (7000001211, 7000000001, 'far_themeanalysis', 7000001112, 7000001201);

