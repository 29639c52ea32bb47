-- The other data of the integration examples: the middle table of a new scheme S4 (its columns
-- name the source dimensions a save presets), an extension model listing the change type, a
-- filter plan of the system, template catalogs and templates, and the permissions the
-- data-center upgrade extends (a role and the administrator's own, on the data source page).
create table t_di_mid_s4 (fid bigint primary key, fentity varchar(20), faccount varchar(20), fproject varchar(20),
  famount decimal(19,4));
insert into t_bcm_extendsmodel (fid, fnumber, fname, fmodelid) values (7531, 'EXM', '扩展模型', 60);
insert into t_bcm_extendsmodel_dimentry (fentryid, fid, fseq, fdimensionid) values (7532, 7531, 1, 607);

insert into t_bcm_datacollectplan (fid, fmodelid, fplanname, fmulentity, fexecstatus, fcreatorid) values (7951, 0, '系统计划', '[]', '', 0);
insert into t_bcm_templatecatalog (fid, fnumber, fname, fmodelid, fcatalogtype) values (7901, 'TC01', '报表模板', 60, '1');
insert into t_bcm_templatecatalog (fid, fnumber, fname, fmodelid, fcatalogtype) values (7902, 'TC02', '调整分录', 60, '2');
insert into t_bcm_templateentity (fid, fnumber, fname, fmodelid, ftemplatecatalogid, ftemplatetype, fsequence) values (7911, 'T01', '资产负债表', 60, 7901, '0', 1);
insert into t_bcm_templateentity (fid, fnumber, fname, fmodelid, ftemplatecatalogid, ftemplatetype, fsequence) values (7912, 'T02', '调整模板', 60, 7902, '2', 2);

merge into t_bos_entityobject (fid, fnumber, fname) key (fid) values ('bcm_datasourceedit', 'bcm_datasourceedit', '数据源');
merge into t_bos_entityobject (fid, fnumber, fname) key (fid) values ('bcm_tdp_datacenter', 'bcm_tdp_datacenter', '第三方数据中心配置');
merge into t_perm_permitem (fid, fnumber, fname) key (fid) values ('47150e89000000ac', 'view', '查询');
merge into t_perm_permitem (fid, fnumber, fname) key (fid) values ('47156aff000000ac', 'new', '新增');
insert into t_perm_role (fid, fnumber, fname, fbizdomain) values ('ROLE_DS', 'R_DS', '数据源管理员', '1BCMAPP00DI1');
insert into t_perm_roleperm (fentryid, fid, fseq, fentitytypeid, fpermitemid) values (7961, 'ROLE_DS', 1, 'bcm_datasourceedit', '47150e89000000ac');
insert into t_perm_userperm (fid, fuserid, forgid, fdimtype) values (7971, 1, 0, 'DIM_ORG');
insert into t_perm_userpermdetail (fentryid, fid, fseq, fbizappid, fentitytypeid, fpermitemid, fcontrolmode)
  values (7972, 7971, 1, '1BCMAPP00DI1', 'bcm_datasourceedit', '47150e89000000ac', '1');
