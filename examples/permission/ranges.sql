-- M01's product dimension (members without a permission are read-write, default 1):
-- Product > N01, N02 > N21, N22 > N221. The administrator may only read the members below N02
-- (range 40: all below it, not N02 itself).
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension, fdefaultperm)
  values (103, 'Product', '产品', 'P', 10, 'bcm_userdefinedmembertree', 3, '0', '1');
insert into t_bcm_userdefinedmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, fdseq) values
  (2401, 'Product', '产品', 'Product', 0, 10, 103, '0', 1),
  (2402, 'N01', '产品一', 'Product!N01', 2401, 10, 103, '1', 1),
  (2403, 'N02', '产品二', 'Product!N02', 2401, 10, 103, '0', 2),
  (2404, 'N21', '产品二一', 'Product!N02!N21', 2403, 10, 103, '1', 1),
  (2405, 'N22', '产品二二', 'Product!N02!N22', 2403, 10, 103, '0', 2),
  (2406, 'N221', '产品二二一', 'Product!N02!N22!N221', 2405, 10, 103, '1', 1);
insert into t_bcm_memberperm (fid, fusertype, fusersid, frange, fpermission, fmodelid, fmembertype, fmember, fdimensionid)
  values (5011, 'user', 1, '40', '2', 10, 'bcm_userdefinedmembertree', 2403, 103);
