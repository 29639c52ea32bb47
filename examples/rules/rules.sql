-- The business rules of RM01 (scripts without ';', which ends an SQL statement here) and its script libraries (common rules): LIB01 is loaded before every
-- rule (a default import), LIB02 only where a rule imports it. R05 has a mistake: it uses a name
-- that is neither a function nor a dimension.
insert into t_bcm_bizruleentity (fid, fnumber, fname, fmodelid, fstatus, fiscommon, fisdefaultimport, fcontent)
  values (9611, 'LIB01', '税率函数库', 9000, '1', '1', '1', 'function taxOf(profit) { return profit > 0 ? profit * 0.25 : 0 }');
insert into t_bcm_bizruleentity (fid, fnumber, fname, fmodelid, fstatus, fiscommon, fisdefaultimport, fcontent)
  values (9612, 'LIB02', '公式函数库', 9000, '1', '1', '0', 'function minus(target, a, b) { return "v(''A@" + target + "'')=v(''A@" + a + "'')-v(''A@" + b + "'')" }');
insert into t_bcm_bizruleentity (fid, fnumber, fname, fmodelid, fstatus, fcontent)
  values (9601, 'R01', '收入汇总', 9000, '1', 'runs("v(''A@A100'')=v(''A@A101'')+v(''A@A102'')")');
insert into t_bcm_bizruleentity (fid, fnumber, fname, fmodelid, fstatus, fcontent)
  values (9602, 'R02', '利润', 9000, '1', 'runs("A@A300=A@A100-A@A200")');
insert into t_bcm_bizruleentity (fid, fnumber, fname, fmodelid, fstatus, fcontent)
  values (9603, 'R03', '所得税', 9000, '1', 'var profit = v(''A@A300'', 0)
log(''profit of '' + ctx.E.number + '': '' + profit)
round()
save(''A@A400'', taxOf(profit))
endRound()');
insert into t_bcm_bizruleentity (fid, fnumber, fname, fmodelid, fstatus, fcontent)
  values (9604, 'R04', '净利润', 9000, '1', 'importScriptLib(''LIB02'')
runs(minus(''A500'', ''A300'', ''A400''))');
insert into t_bcm_bizruleentity (fid, fnumber, fname, fmodelid, fstatus, fcontent)
  values (9605, 'R05', '错误规则', 9000, '1', 'save(''A@A500'', unknownRate * 2)');
-- E03's names (its versions are in model.sql)
insert into t_bcm_entitymembertree_namechangerds (fentryid, fid, fseq, fnamerds, fnameeffdate)
  values (9213, 9205, 1, '华北公司', timestamp '2020-01-01 00:00:00');
