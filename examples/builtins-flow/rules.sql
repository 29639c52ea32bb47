-- BM01's business rules R21 (run by runRule), R22 and R23 (logs of a run, one of them slow), R24
-- (disabled) and the script library LIB21 (imported by importScriptLib). Scripts hold no ';',
-- which ends an SQL statement here.
insert into t_bcm_bizruleentity (fid, fnumber, fname, fmodelid, fstatus, fcontent)
  values (19931, 'R21', '其他收入翻倍', 19000, '1', 'save(''A@A102'', v(''A@A102'', 0) * 2)');
insert into t_bcm_bizruleentity (fid, fnumber, fname, fmodelid, fstatus, fcontent)
  values (19932, 'R22', '记录收入', 19000, '1', 'log(''A101 of '' + ctx.E.number + '': '' + v(''A@A101'', 0))
debug(''seen only while debugging'')
log([v(''A@A101'', 0), v(''A@A102'', 0)])');
insert into t_bcm_bizruleentity (fid, fnumber, fname, fmodelid, fstatus, fcontent)
  values (19933, 'R23', '慢规则', 19000, '1', 'var started = Date.now()
var reads = 0
while (Date.now() - started < 1100) { reads = reads + (v(''A@A101'', 0) > 0 ? 1 : 0) }
log(''read '' + (reads > 0 ? ''many'' : ''no'') + '' cells'')');
-- a disabled rule: runRule leaves it
insert into t_bcm_bizruleentity (fid, fnumber, fname, fmodelid, fstatus, fcontent)
  values (19934, 'R24', '停用规则', 19000, '0', 'save(''A@A102'', 0)');
insert into t_bcm_bizruleentity (fid, fnumber, fname, fmodelid, fstatus, fiscommon, fcontent)
  values (19941, 'LIB21', '比率函数库', 19000, '1', '1', 'function ratio(a, b) { return b == 0 ? 0 : Math.round(a / b * 100) / 100 }');
