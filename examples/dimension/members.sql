-- Further dimensions of M01 for the member saves: scenario, rule, a user-defined dimension and the
-- currency/process trees that an org's currency needs, each with its root node.
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (106, 'Scenario', '情景', 'S', 10, 'bcm_scenemembertree', 6, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (107, 'Rule', '规则', 'RL', 10, 'bcm_rulemembertree', 7, '1');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension)
  values (108, 'Product', '产品', 'PD', 10, 'bcm_userdefinedmembertree', 8, '0');
insert into t_bcm_scenemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fstatus)
  values (6101, 'Scenario', '情景', 'Scenario', 0, 10, 106, '0', 1, 1, '1', 1, 'C');
insert into t_bcm_rulemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fstatus)
  values (7101, 'Rule', '规则', 'Rule', 0, 10, 107, '0', 1, 1, '1', 1, 'C');
insert into t_bcm_userdefinedmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember, fstatus)
  values (8101, 'Product', '产品', 'Product', 0, 10, 108, '0', 1, 1, '1', 1, 'C');
-- a general fiscal year that a user made under the year root
insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fissysmember)
  values (1004, 'GY', '一般财年', 'Year!GY', 1001, 10, 104, '1', 2, 3, '2', 0);
-- M01 keeps a report; the administrator may manage the report model R01
insert into t_bcm_reportentity (fid, fmodelid) values (9001, 10);
insert into t_bcm_modelperm (fid, fmodelid) values (9101, 20);
insert into t_bcm_modelpermentry (fentryid, fid, fseq, feusersid) values (9102, 9101, 1, 1);
