-- H4 check templates of MC01 in Actual: catalog C01 with T01 (revenue check) and T02 (cost check),
-- each with one entry of the same account (no difference item); T03 with a difference
-- item; nothing assigned yet
insert into t_bcm_checktmplcatalog (fid, fnumber, fname, fmodelid, fparentid, flongnumber) values (95871, 'C01', '往来对账', 95000, 0, 'C01');
insert into t_bcm_checktmpl (fid, fnumber, fname, fmodelid, fscenarioid, ftemplatecatalogid, fsequence) values
  (95872, 'T01', '收入对账', 95000, 95462, 95871, 1),
  (95873, 'T02', '成本对账', 95000, 95462, 95871, 2),
  (95874, 'T03', '差异对账', 95000, 95462, 95871, 3);
insert into t_bcm_checktmpl_entryentity (fentryid, fid, fseq, fdiffitem) values
  (95875, 95872, 1, '0'),
  (95876, 95873, 1, '0'),
  (95877, 95874, 1, '1');
-- the detail scopes: T01 and T02 check the account A101, T03 A102
insert into t_bcm_checktmpl_detailscope (fpkid, fid, fsign, fmemberid, fscope) values
  (95878, 95875, 'accounttree', 95302, 10),
  (95879, 95876, 'accounttree', 95302, 10),
  (95880, 95877, 'accounttree', 95303, 10);
