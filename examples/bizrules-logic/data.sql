-- A visually configured business rule of the model RM01 (rules/model.sql, bizrules/data.sql): CR10,
-- allotted to IRpt and submitted (runstatus 1), with one calculation logic L1 (profit from the main
-- revenue only: v("A@A300")=v("A@A101")-v("A@A200")) and the script it was saved with.
insert into t_bcm_bizruleentity (fid, fnumber, fname, fmodelid, fstatus, fcatalogid, fprocesscatalogid, fexecuteseq, fpriority, fexecutetype, falloprocessid, falloprocessname, frunstatus, fdescription, fdebug)
  values (9821, 'CR10', '利润与税金', 9000, '1', 9701, 9701, 5, '1', '1', '9482', 'IRpt', 1, '可视化配置',
  'runs("v(''A@A300'')=v(''A@A101'')-v(''A@A200'')");');
insert into t_bcm_bizruleentityconfig_entry (fentryid, fid, fseq, flogic_number, flogic_name, flogic_type, flogic_log, flogic_condition, flogic_scope, flogic_expression, flogic_js, fisdelete)
  values (9831, 9821, 1, 'L1', '利润', 'calculate', '利润', '[]', '[]', 'v("A@A300")=v("A@A101")-v("A@A200")',
  'runs("v(''A@A300'')=v(''A@A101'')-v(''A@A200'')");', '0');
