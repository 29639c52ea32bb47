-- the error log: two entries of writing adjustments into the cube of 2020, one of another kind of
-- work of 2020, one of writing into the cube of today
insert into t_bcm_error_log (fid, fmodelid, fbiztype, fnumber, ferrormsg, fcreatetime) values
  (36001, 30, '审核回写', 'A002', 'A002 : 过期的审核回写错误', timestamp '2020-03-01 10:00:00'),
  (36002, 30, '打回回写', 'A001', 'A001 : 过期的打回回写错误', timestamp '2020-03-02 10:00:00'),
  (36003, 30, '合并计算', 'G01', '过期的其他错误', timestamp '2020-03-03 10:00:00'),
  (36004, 30, '审核回写', 'A009', 'A009 : 今天的审核回写错误', current_timestamp);
