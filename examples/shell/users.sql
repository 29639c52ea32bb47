-- two organisations and a user for the shell example
insert into t_bos_org (fid, fnumber, fname, fparentid) values (100, 'G', 'Group', 0);
insert into t_bos_org (fid, fnumber, fname, fparentid) values (101, 'G01', 'Subsidiary', 100);
insert into t_bos_user (fid, fnumber, fname) values (2, 'u2', 'Accountant');
