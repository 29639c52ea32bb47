-- the administrator may now read E03
insert into t_bcm_memberperm (fid, fusertype, fusersid, frange, fpermission, fmodelid, fmembertype, fmember, fdimensionid)
  values (5006, 'user', 1, '10', '2', 10, 'bcm_entitymembertree', 2106, 101);
