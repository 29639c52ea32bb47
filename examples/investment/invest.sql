-- The investment data of model INV: the static relation types (numbered by their share-ratio
-- type) and the dynamic ones of the change types ZZ and HB; a static relation H01 -> S01 (80%,
-- direct, linked to template T01) and a dynamic ratio H01 -> S02 of G01 in Actual FY2021 January, with
-- the mark that January's relations changed; three share cases (SC02 in a permission class that
-- gives the administrator read-only rights) with their relations; the elimination templates T01
-- (saved), T02 (enabled) and T03 (T02 and T03 without relation type ids yet) in the root catalog,
-- distributed to the orgs; two work-paper templates (PT01 already made a paper) with the equity
-- extension models.
insert into t_bcm_invrelatype (fid, fnumber, fname, fstatus, fmodelid, fcategorized, fseqfield) values
  (61001, '1', '间接持股', '1', 60, '0', 1),
  (61002, '2', '直接持股', '1', 60, '0', 2),
  (61003, '3', '多重持股', '1', 60, '0', 3),
  (61004, '4', '本级联合持股', '1', 60, '0', 4),
  (61005, '5', '跨层联合持股', '0', 60, '0', 5),
  (61006, 'ZZ', '增资', '1', 60, '1', 6),
  (61007, 'HB', '合并', '1', 60, '1', 7);
insert into t_bcm_invchangetype (fid, fnumber, fname, fmodelid) values (61101, 'ZZ', '增资', 60), (61102, 'HB', '合并', 60);

insert into t_bcm_invtemplatecatalog (fid, fnumber, fname, fmodelid, fparentid) values (61501, 'root', '全部模板', 60, 0);
insert into t_bcm_invelimtemplate (fid, fbillno, fname, fmodelid, fscenarioid, ftemplatecatalogid, fbillstatus, finvrelatype, finvrelatypeid, fprocessid) values
  (61401, 'T01', '长投与权益抵销', 60, 6602, 61501, 'A', '2', 61002, 6902),
  (61402, 'T02', '间接持股抵销', 60, 6602, 61501, 'C', '1', 0, 6903),
  (61403, 'T03', '联合持股抵销', 60, 6602, 61501, 'A', '4', 0, 6903);
insert into t_bcm_invelimtemplate_invelimtplentry (fentryid, fid, fseq, faccountid, fchangetypeid, faudittrailid, fdatasourceid, fmultigaapid, fcommycompanyid, fuserdefine1id, fentitycomb) values
  (61411, 61401, 1, 7002, 7202, 7102, 7302, 7402, 6852, 7503, '1'),
  (61421, 61402, 1, 7002, 7202, 7102, 7302, 7402, 6852, 7503, '1'),
  (61431, 61403, 1, 7003, 7202, 7102, 7302, 7402, 6852, 7503, '2');
-- T01 reaches G01 alone, T02 every non-leaf org below the root, T03 the root alone
insert into t_bcm_invelimtplassign (fid, fmodelid, fscenarioid, fentityid, frange, ftemplateid) values
  (61451, 60, 6602, 6702, '10', 61401),
  (61452, 60, 6602, 6701, '110', 61402),
  (61453, 60, 6602, 6701, '10', 61403);

insert into t_bcm_invrelation (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgunitid, fshareholderid, finvesteecompanyid, finvrelatype, fconfirmscale, fminconfirmscale, fequvscale, frelaseq, fisdelete, fcreatorid, fcreatetime) values
  (62001, 60, 6602, 6402, 6502, 6702, 6803, 6704, '2', 80, 20, 0, 1, '0', 1, timestamp '2021-01-05 09:00:00');
insert into t_bcm_invrelation_invelimtemplate (fpkid, fid, fbasedataid) values (62011, 62001, 61401);
insert into t_bcm_dynamicstockratio (fid, fmodelid, fscenarioid, fyearid, fperiodid, fmergeid, fshareholderid, finvesteecompanyid, finvchangetypeid, fconfirmopenscale, fconfirmchangescale, fconfirmsharescale, flevel, fseqnum, fstatus) values
  (62101, 60, 6602, 6402, 6502, 6702, 6803, 6705, 61101, 30, 10, 40, 2, 1, '0');
insert into t_bcm_invchangestatus (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgid) values (62201, 60, 6602, 6402, 6502, 6702);

insert into t_bcm_permclass (fid, fnumber, fname, fmodelid) values (62301, 'PC01', '股权保密', 60), (62303, 'PC02', '股权测算', 60);
insert into t_bcm_permclass_user (fid, fpermclassid, fusersid, fpermission) values (62302, 62301, 1, '2'), (62304, 62303, 1, '3');
insert into t_bcm_invsharecase (fid, fnumber, fname, fmodelid, fscope) values
  (62401, 'SC01', '集团股权方案', 60, '1'),
  (62402, 'SC02', '保密股权方案', 60, '2'),
  (62403, 'SC03', '测算股权方案', 60, '1');
insert into t_bcm_permclass_entity (fid, fmodelid, fentityname, fentityid, fpermclassid) values (62311, 60, 'bcm_invsharecase', 62402, 62301);
insert into t_bcm_invsharerela (fid, fmodelid, fsharecaseid, fshareholderid, finvesteecompanyid, fsharescale) values
  (62411, 60, 62401, 6803, 6704, 80), (62412, 60, 62402, 6803, 6705, 60), (62413, 60, 62403, 6803, 6705, 55);
insert into t_bcm_invsharerela_report (fid, fmodelid, fsharecaseid, fcontent) values (62421, 60, 62401, 'H01-S01 80%');
insert into t_bcm_invstructuretable (fid, fmodelid, fsharecaseid, fcontent) values (62431, 60, 62401, 'G01: H01 > S01');

insert into t_bcm_extendsgroup (fid, fnumber, fname, fmodelid, fgrouptype) values (61751, 'EQG', '权益拓展', 60, '1'), (61752, 'COMG', '通用拓展', 60, '0');
insert into t_bcm_extendsmodel (fid, fnumber, fname, fmodelid, fenable, fextendsgroupid) values
  (61701, 'EQ01', '股权模型', 60, '1', 61751),
  (61702, 'EQ02', '股权变动模型', 60, '1', 61751),
  (61703, 'CM01', '通用模型', 60, '1', 61752);
insert into t_bcm_papertemplate (fid, fnumber, fname, fmodelid, fscenarioid, ftemplatecatalogid, fprocessid, fspreadtype, fextdimid, ffloatfieldorder, fversionnumber, fstatus, feffectivedate) values
  (61601, 'PT01', '权益抵销底稿', 60, 6602, 61501, 6902, '1', 61701, '{"B":true,"A":false,"C":true}', 'V1', '1', timestamp '2020-12-01 00:00:00'),
  (61602, 'PT02', '新建底稿', 60, 6602, 61501, 6902, null, 0, null, 'V1', '1', timestamp '2021-03-01 00:00:00');
insert into t_bcm_papertemplate_invrelationtype (fpkid, fid, fbasedataid) values (61611, 61601, 61002);
insert into t_bcm_templateassignrecord (fid, fmodelid, fentityid, frange, ftemplateid) values
  (61651, 60, 6702, '10', 61601), (61652, 60, 6701, '300', 61602);
insert into t_bcm_invlimsheetentity (fid, fnumber, fmodelid, ftemplateid, fscenarioid, fyearid, fperiodid, fentityid) values
  (61801, 'P001', 60, 61601, 6602, 6402, 6502, 6702);
