-- A consolidation model INV (id 60) for the investment examples: its dimensions and members.
-- Orgs: Entity > G01 (the group: a merge node, no independent legal person) > H01 (the holding
-- company), S01, S02 (subsidiaries) and B01 (a branch, no independent legal person); all in the
-- legal scheme. Year FY2021 with January and February; scenario Actual (both months) and Budget
-- (January only); the processes EOE, EJE, ERAdj; accounts LTI (a long-term investment that takes
-- part in eliminations, mapped to data sort Actual and to the GAAPs PRCGAAP and IFRS, not USGAAP)
-- and PAY; a user-defined dimension Product (field dim1) with its default member ProductNone.
insert into t_bcm_model (fid, fnumber, fname, fshownumber, freporttype, fisspptdatasort, fisspptmultrule)
  values (60, 'INV', '投资体系', 'INV', '1', '1', '1');
insert into t_bcm_cslscheme (fid, fnumber, fname, fmodelid, fisdefault) values (6301, 'LegalScheme', '法定合并方案', 60, '1');

insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension, ffieldmapped) values
  (601, 'Entity', '组织', 'E', 60, 'bcm_entitymembertree', 1, '1', ''),
  (602, 'InternalCompany', '往来组织', 'I', 60, 'bcm_icmembertree', 2, '1', ''),
  (603, 'MyCompany', '我方组织', 'MC', 60, 'bcm_mycompanymembertree', 3, '1', ''),
  (604, 'Year', '财年', 'Y', 60, 'bcm_fymembertree', 4, '1', ''),
  (605, 'Period', '期间', 'P', 60, 'bcm_periodmembertree', 5, '1', ''),
  (606, 'Scenario', '情景', 'S', 60, 'bcm_scenemembertree', 6, '1', ''),
  (607, 'Process', '过程', 'PR', 60, 'bcm_processmembertree', 7, '1', ''),
  (608, 'Account', '科目', 'A', 60, 'bcm_accountmembertree', 8, '1', ''),
  (609, 'AuditTrail', '审计线索', 'AT', 60, 'bcm_audittrialmembertree', 9, '1', ''),
  (610, 'ChangeType', '变动类型', 'CT', 60, 'bcm_changetypemembertree', 10, '1', ''),
  (611, 'DataSort', '数据分类', 'DS', 60, 'bcm_datasortmembertree', 11, '1', ''),
  (612, 'MultiGAAP', '多准则', 'MG', 60, 'bcm_multigaapmembertree', 12, '1', ''),
  (613, 'Product', '产品', 'PD', 60, 'bcm_userdefinedmembertree', 13, '0', 'dim1');

insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values
  (6401, 'Year', '财年', 'Year', 0, 60, 604, '0', 1, 1, '1'),
  (6402, 'FY2021', '2021年', 'Year!FY2021', 6401, 60, 604, '1', 2, 1, '2');
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday) values
  (6501, 'Period', '期间', 'Period', 0, 60, 605, '0', 1, 1, '1', 0, 0, 0, 0),
  (6502, 'M01', '1月', 'Period!M01', 6501, 60, 605, '1', 2, 1, '2', 1, 1, 1, 31),
  (6503, 'M02', '2月', 'Period!M02', 6501, 60, 605, '1', 2, 2, '2', 2, 1, 2, 28);
insert into t_bcm_scenemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fstatus) values
  (6601, 'Scenario', '情景', 'Scenario', 0, 60, 606, '0', 1, 1, '1', 'C'),
  (6602, 'Actual', '实际', 'Scenario!Actual', 6601, 60, 606, '1', 2, 1, '2', 'C'),
  (6603, 'Budget', '预算', 'Scenario!Budget', 6601, 60, 606, '1', 2, 2, '2', 'C');
insert into t_bcm_scenemembertree_sceneperiod (fpkid, fid, fbasedataid) values (6611, 6602, 6502), (6612, 6602, 6503), (6613, 6603, 6502);

insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fstatus, fcslschemeid, fisindependentorg) values
  (6701, 'Entity', '组织', 'Entity', 0, 60, 601, '0', 1, 1, '1', 'C', 0, '0'),
  (6702, 'G01', '投资集团', 'Entity!G01', 6701, 60, 601, '0', 2, 1, '2', 'C', 6301, '0'),
  (6703, 'H01', '控股公司', 'Entity!G01!H01', 6702, 60, 601, '1', 3, 1, '2', 'C', 6301, '1'),
  (6704, 'S01', '子公司一', 'Entity!G01!S01', 6702, 60, 601, '1', 3, 2, '2', 'C', 6301, '1'),
  (6705, 'S02', '子公司二', 'Entity!G01!S02', 6702, 60, 601, '1', 3, 3, '2', 'C', 6301, '1'),
  (6706, 'B01', '分公司', 'Entity!G01!B01', 6702, 60, 601, '1', 3, 4, '2', 'C', 6301, '0');
insert into t_bcm_icmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values
  (6801, 'InternalCompany', '往来组织', 'InternalCompany', 0, 60, 602, '0', 1, 1, '1'),
  (6802, 'ICEntity', '内部往来组织', 'InternalCompany!ICEntity', 6801, 60, 602, '0', 2, 1, '1'),
  (6803, 'H01', '控股公司', 'InternalCompany!ICEntity!H01', 6802, 60, 602, '1', 3, 1, '4'),
  (6804, 'S01', '子公司一', 'InternalCompany!ICEntity!S01', 6802, 60, 602, '1', 3, 2, '4'),
  (6805, 'S02', '子公司二', 'InternalCompany!ICEntity!S02', 6802, 60, 602, '1', 3, 3, '4'),
  (6806, 'B01', '分公司', 'InternalCompany!ICEntity!B01', 6802, 60, 602, '1', 3, 4, '4'),
  (6807, 'X99', '外部投资方', 'InternalCompany!X99', 6801, 60, 602, '1', 2, 2, '2');
insert into t_bcm_mycompanymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values
  (6851, 'MyCompany', '我方组织', 'MyCompany', 0, 60, 603, '0', 1, 1, '1'),
  (6852, 'H01', '控股公司', 'MyCompany!H01', 6851, 60, 603, '1', 2, 1, '4');
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values
  (6901, 'Process', '过程', 'Process', 0, 60, 607, '0', 1, 1, '1'),
  (6902, 'EOE', '权益抵销', 'Process!EOE', 6901, 60, 607, '1', 2, 1, '2'),
  (6903, 'EJE', '抵销分录', 'Process!EJE', 6901, 60, 607, '1', 2, 2, '2'),
  (6904, 'ERAdj', '抵销调整', 'Process!ERAdj', 6901, 60, 607, '1', 2, 3, '2');

insert into t_bcm_accountmemberpart (fid, fisaccountoffset) values (7051, '1'), (7052, '0');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, faccountpartid) values
  (7001, 'Account', '科目', 'Account', 0, 60, 608, '0', 1, 1, '1', 0),
  (7002, 'LTI', '长期股权投资', 'Account!LTI', 7001, 60, 608, '1', 2, 1, '2', 7051),
  (7003, 'PAY', '应付账款', 'Account!PAY', 7001, 60, 608, '1', 2, 2, '2', 7052);
insert into t_bcm_accountmembertree_dm_entry (fentryid, fid, fseq, fdm_dimid, fdm_val, fdm_valstr) values
  (7011, 7002, 1, 611, 7302, ''),
  (7012, 7002, 2, 612, 7402, '7403');
insert into t_bcm_audittrialmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fdatasource) values
  (7101, 'AuditTrail', '审计线索', 'AuditTrail', 0, 60, 609, '0', 1, 1, '1', ''),
  (7102, 'AT01', '抵销审计线索', 'AuditTrail!AT01', 7101, 60, 609, '1', 2, 1, '2', '3');
insert into t_bcm_changetypemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values
  (7201, 'ChangeType', '变动类型', 'ChangeType', 0, 60, 610, '0', 1, 1, '1'),
  (7202, 'CT01', '本期增加', 'ChangeType!CT01', 7201, 60, 610, '1', 2, 1, '2');
insert into t_bcm_datasortmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values
  (7301, 'DataSort', '数据分类', 'DataSort', 0, 60, 611, '0', 1, 1, '1'),
  (7302, 'Actual', '实际数', 'DataSort!Actual', 7301, 60, 611, '1', 2, 1, '2'),
  (7303, 'Adjust', '调整数', 'DataSort!Adjust', 7301, 60, 611, '1', 2, 2, '2');
insert into t_bcm_multigaapmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values
  (7401, 'MultiGAAP', '多准则', 'MultiGAAP', 0, 60, 612, '0', 1, 1, '1'),
  (7402, 'PRCGAAP', '中国准则', 'MultiGAAP!PRCGAAP', 7401, 60, 612, '1', 2, 1, '2'),
  (7403, 'IFRS', '国际准则', 'MultiGAAP!IFRS', 7401, 60, 612, '1', 2, 2, '2'),
  (7404, 'USGAAP', '美国准则', 'MultiGAAP!USGAAP', 7401, 60, 612, '1', 2, 3, '2');
insert into t_bcm_userdefinedmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values
  (7501, 'Product', '产品', 'Product', 0, 60, 613, '0', 1, 1, '1'),
  (7502, 'PD01', '产品一', 'Product!PD01', 7501, 60, 613, '1', 2, 1, '2'),
  (7503, 'ProductNone', '无产品', 'Product!ProductNone', 7501, 60, 613, '1', 2, 2, '2');
