-- Business rules of the model RM01 (rules/model.sql): the processes a rule can be allotted to
-- (IRpt and EIRpt), two rate schemes, the rules' catalogs, two rules of the IRpt catalog, one of
-- the administrators' group and one of a catalog that is no process; the help of the formulas.
update t_bcm_processmembertree set fisbizrule = '1' where fid = 9482;
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fisbizrule)
  values (9483, 'EIRpt', '报表调整', 'Process!EIRpt', 9481, 9000, 9107, '1', 2, 2, '2', '1');
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fisexchangerate)
  values (9291, 'RateCommon', '通用汇率方案', 'Entity!RateCommon', 9201, 9000, 9101, '1', 2, 8, '2', '1');
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fisexchangerate)
  values (9292, 'RateBudget', '预算汇率方案', 'Entity!RateBudget', 9201, 9000, 9101, '1', 2, 9, '2', '1');

insert into t_bcm_bizrulecatalog (fid, fnumber, fname, fmodelid, fparentid, flongnumber) values (9701, 'IRpt', '报表规则', 9000, 0, 'IRpt');
insert into t_bcm_bizrulecatalog (fid, fnumber, fname, fmodelid, fparentid, flongnumber) values (9702, 'admin', '管理员组', 9000, 0, 'admin');
insert into t_bcm_bizrulecatalog (fid, fnumber, fname, fmodelid, fparentid, flongnumber) values (9703, 'Misc', '其他规则', 9000, 0, 'Misc');

insert into t_bcm_bizruleentity (fid, fnumber, fname, fmodelid, fstatus, fcatalogid, fprocesscatalogid, fexecuteseq, fpriority, fexecutetype, fcontent)
  values (9801, 'BR01', '收入合计', 9000, '1', 9701, 9701, 1, '1', '1', 'runs("v(''A@A100'')=v(''A@A101'')+v(''A@A102'')")');
insert into t_bcm_bizruleentity (fid, fnumber, fname, fmodelid, fstatus, fcatalogid, fprocesscatalogid, fexecuteseq, fpriority, fexecutetype, fcontent)
  values (9802, 'BR02', '利润计算', 9000, '0', 9701, 9701, 2, '1', '1', 'runs("A@A300=A@A100-A@A200")');
insert into t_bcm_bizruleentity (fid, fnumber, fname, fmodelid, fstatus, fcatalogid, fprocesscatalogid, fexecuteseq, fpriority, fexecutetype, fcontent)
  values (9803, 'BR03', '管理员规则', 9000, '1', 9701, 9701, 3, '1', '1', 'log("admin")');
insert into t_bcm_bizruleentity_scatalog (fpkid, fid, fbasedataid) values (9811, 9803, 9702);
insert into t_bcm_bizruleentity (fid, fnumber, fname, fmodelid, fstatus, fcatalogid, fprocesscatalogid, fexecuteseq, fpriority, fexecutetype, fcontent)
  values (9804, 'BR04', '其他规则', 9000, '1', 9703, 9703, 1, '1', '1', 'log("misc")');
-- BR01 is already allotted to IRpt (the upgrade keeps it and adds EIRpt)
insert into t_bcm_bizrulealloprocess (fid, fmodelid, fbizruleid, fdimensionid, fmemberid, fexecsort) values (9851, 9000, 9801, 9107, 9482, 5);

-- the help of formulas: functions (data fetch, rates) and their items
insert into t_bcm_rulehelpercatalog (fid, fnumber, fname, fparentid, flevel, fdseq) values (9901, 'func', '函数', 0, 1, 1);
insert into t_bcm_rulehelpercatalog (fid, fnumber, fname, fparentid, flevel, fdseq) values (9902, 'data', '取数函数', 9901, 2, 1);
insert into t_bcm_rulehelpercatalog (fid, fnumber, fname, fparentid, flevel, fdseq) values (9903, 'rate', '汇率函数', 9901, 2, 2);
insert into t_bcm_rulehelperitem (fid, fnumber, fname, fgroupid, fcontent) values (9911, 'v', 'v 取数', 9902, '# v(expr)
reads one cell: `v(''A@A101'')`');
insert into t_bcm_rulehelperitem (fid, fnumber, fname, fgroupid, fcontent) values (9912, 'save', 'save 保存', 9902, '# save(expr, value)');
insert into t_bcm_rulehelperitem (fid, fnumber, fname, fgroupid, fcontent) values (9913, 'getRate', 'getRate 汇率', 9903, '# getRate(src, tgt, type, scheme)');
