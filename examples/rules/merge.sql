-- The merge control of RM01 (entity of the business module): E02 does not take part in G01's
-- consolidation in January 2021 (a cancelled merge).
insert into t_bcm_cancelmergeorg (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgid) values (9221, 9000, 9462, 9403, 9452, 9204);
