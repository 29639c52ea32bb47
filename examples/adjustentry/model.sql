-- A consolidation model MA (id 30) for the adjustment entry page: a copy of adjustments/model.sql
-- (its dimensions, each mapped to the field of the adjustment rows, members, parameters, org
-- settings and rates) whose InternalCompany maps to the field the entry page writes it to
-- (internalcompany, the dimension's number).
insert into t_bd_currency (fid, fnumber, fname) values (3501, 'CNY', '人民币');
insert into t_bd_currency (fid, fnumber, fname) values (3502, 'USD', '美元');
insert into t_bcm_model (fid, fnumber, fname, fshownumber, freporttype, fbeginyearofmonth) values (30, 'MA', '调整体系', 'MA', '1', '1');
insert into t_bcm_cslscheme (fid, fnumber, fname, fmodelid, fisdefault) values (3201, 'LegalScheme', '法定合并方案', 30, '1');

-- the dimensions, in order, with the field of the adjustment rows each one maps to
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension, ffieldmapped) values (3101, 'Entity', '组织', 'E', 30, 'bcm_entitymembertree', 1, '1', 'entity');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension, ffieldmapped) values (3102, 'Account', '科目', 'A', 30, 'bcm_accountmembertree', 2, '1', 'account');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension, ffieldmapped) values (3103, 'Process', '过程', 'P', 30, 'bcm_processmembertree', 3, '1', 'process');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension, ffieldmapped) values (3104, 'ChangeType', '变动类型', 'C', 30, 'bcm_changetypemembertree', 4, '1', 'changetype');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension, ffieldmapped) values (3105, 'AuditTrail', '审计线索', 'AT', 30, 'bcm_audittrialmembertree', 5, '1', 'audittrail');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension, ffieldmapped) values (3106, 'Currency', '币种', 'CY', 30, 'bcm_currencymembertree', 6, '1', 'currency');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension, ffieldmapped) values (3107, 'InternalCompany', '往来组织', 'I', 30, 'bcm_icmembertree', 7, '1', 'internalcompany');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension, ffieldmapped) values (3108, 'MyCompany', '我方组织', 'MC', 30, 'bcm_mycompanymembertree', 8, '1', 'mycompany');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension, ffieldmapped) values (3109, 'Scenario', '情景', 'S', 30, 'bcm_scenemembertree', 9, '1', 'scenario');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension, ffieldmapped) values (3110, 'Year', '财年', 'Y', 30, 'bcm_fymembertree', 10, '1', 'year');
insert into t_bcm_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fdseq, fissysdimension, ffieldmapped) values (3111, 'Period', '期间', 'M', 30, 'bcm_periodmembertree', 11, '1', 'period');

-- the orgs: Entity > G01 (group, CNY) > E01 (CNY), E02 (USD)
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fcslschemeid, fcurrencyid) values (31101, 'Entity', '组织', 'Entity', 0, 30, 3101, '0', 1, 1, '1', 0, 0);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fcslschemeid, fcurrencyid) values (31102, 'G01', '华东集团', 'Entity!G01', 31101, 30, 3101, '0', 2, 1, '2', 3201, 3501);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fcslschemeid, fcurrencyid) values (31103, 'E01', '上海公司', 'Entity!G01!E01', 31102, 30, 3101, '1', 3, 1, '2', 3201, 3501);
insert into t_bcm_entitymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fcslschemeid, fcurrencyid) values (31104, 'E02', '纽约公司', 'Entity!G01!E02', 31102, 30, 3101, '1', 3, 2, '2', 3201, 3502);
-- the accounts (drcrdirect 1 debit, 2 credit, 3 none; datatype 1 amount, 3 text): 1001 cash,
-- 2001 payables, 6001 revenue, CTA the rate-difference account, 9001 a text account, 9002 one of no
-- direction
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fdrcrdirect, fdatatype) values (31201, 'Account', '科目', 'Account', 0, 30, 3102, '0', 1, 1, '1', '1', '1');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fdrcrdirect, fdatatype) values (31202, '1001', '货币资金', 'Account!1001', 31201, 30, 3102, '1', 2, 1, '2', '1', '1');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fdrcrdirect, fdatatype) values (31203, '2001', '应付账款', 'Account!2001', 31201, 30, 3102, '1', 2, 2, '2', '2', '1');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fdrcrdirect, fdatatype) values (31204, '6001', '营业收入', 'Account!6001', 31201, 30, 3102, '1', 2, 3, '2', '2', '1');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fdrcrdirect, fdatatype) values (31205, 'CTA', '外币报表折算差额', 'Account!CTA', 31201, 30, 3102, '1', 2, 4, '2', '2', '1');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fdrcrdirect, fdatatype) values (31206, '9001', '备注科目', 'Account!9001', 31201, 30, 3102, '1', 2, 5, '2', '1', '3');
insert into t_bcm_accountmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fdrcrdirect, fdatatype) values (31207, '9002', '无方向科目', 'Account!9002', 31201, 30, 3102, '1', 2, 6, '2', '3', '1');
-- the processes: EJE and ADJ are kept on the parent relation, RAdj on the org
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values (31301, 'Process', '过程', 'Process', 0, 30, 3103, '0', 1, 1, '1');
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values (31302, 'EJE', '抵销分录', 'Process!EJE', 31301, 30, 3103, '1', 2, 1, '2');
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values (31303, 'RAdj', '报表调整', 'Process!RAdj', 31301, 30, 3103, '1', 2, 2, '2');
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values (31304, 'ADJ', '合并调整', 'Process!ADJ', 31301, 30, 3103, '1', 2, 3, '2');
insert into t_bcm_changetypemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values (31401, 'ChangeType', '变动类型', 'ChangeType', 0, 30, 3104, '0', 1, 1, '1');
insert into t_bcm_changetypemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values (31402, 'CT01', '本期增加', 'ChangeType!CT01', 31401, 30, 3104, '1', 2, 1, '2');
insert into t_bcm_changetypemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values (31403, 'CT02', '本期减少', 'ChangeType!CT02', 31401, 30, 3104, '1', 2, 2, '2');
insert into t_bcm_audittrialmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values (31501, 'AuditTrail', '审计线索', 'AuditTrail', 0, 30, 3105, '0', 1, 1, '1');
insert into t_bcm_audittrialmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values (31502, 'ATNone', '无审计线索', 'AuditTrail!ATNone', 31501, 30, 3105, '1', 2, 1, '2');
insert into t_bcm_audittrialmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fdatasource) values (31503, 'ATEntry', '分录调整', 'AuditTrail!ATEntry', 31501, 30, 3105, '1', 2, 2, '2', '2');
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values (31601, 'Currency', '币种', 'Currency', 0, 30, 3106, '0', 1, 1, '1');
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values (31602, 'CNY', '人民币', 'Currency!CNY', 31601, 30, 3106, '1', 2, 1, '2');
insert into t_bcm_currencymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values (31603, 'USD', '美元', 'Currency!USD', 31601, 30, 3106, '1', 2, 2, '2');
insert into t_bcm_icmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values (31701, 'InternalCompany', '往来组织', 'InternalCompany', 0, 30, 3107, '0', 1, 1, '1');
insert into t_bcm_icmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values (31702, 'ICNone', '无往来组织', 'InternalCompany!ICNone', 31701, 30, 3107, '1', 2, 1, '2');
insert into t_bcm_icmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values (31703, 'E02', '纽约公司', 'InternalCompany!E02', 31701, 30, 3107, '1', 2, 2, '2');
insert into t_bcm_mycompanymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values (31801, 'MyCompany', '我方组织', 'MyCompany', 0, 30, 3108, '0', 1, 1, '1');
insert into t_bcm_mycompanymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values (31802, 'E01', '上海公司', 'MyCompany!E01', 31801, 30, 3108, '1', 2, 1, '2');
-- Actual, and V1: a version scenario quoting Actual
insert into t_bcm_scenemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values (31901, 'Scenario', '情景', 'Scenario', 0, 30, 3109, '0', 1, 1, '1');
insert into t_bcm_scenemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values (31902, 'Actual', '实际', 'Scenario!Actual', 31901, 30, 3109, '1', 2, 1, '2');
insert into t_bcm_scenemembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, fscenequoteid) values (31903, 'V1', '版本一', 'Scenario!V1', 31901, 30, 3109, '1', 2, 2, '2', 31902);
insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values (32001, 'Year', '财年', 'Year', 0, 30, 3110, '0', 1, 1, '1');
insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values (32002, 'FY2023', '2023年', 'Year!FY2023', 32001, 30, 3110, '1', 2, 1, '2');
insert into t_bcm_fymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype) values (32003, 'FY2024', '2024年', 'Year!FY2024', 32001, 30, 3110, '1', 2, 2, '2');
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday) values (32101, 'Period', '期间', 'Period', 0, 30, 3111, '0', 1, 1, '1', 0, 0, 0, 0);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday) values (32102, 'M_M01', '1月', 'Period!M_M01', 32101, 30, 3111, '1', 2, 1, '2', 1, 1, 1, 31);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday) values (32103, 'M_M02', '2月', 'Period!M_M02', 32101, 30, 3111, '1', 2, 2, '2', 2, 1, 2, 28);
insert into t_bcm_periodmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq, fstoragetype, feffmonth, feffday, fexpmonth, fexpday) values (32104, 'M_M03', '3月', 'Period!M_M03', 32101, 30, 3111, '1', 2, 3, '2', 3, 1, 3, 31);

-- a dimension variable of MyCompany (kept under the common model of the variables)
insert into t_bcm_mycompanymembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq)
  values (31899, 'RelateEntity', '关联组织', 'RelateEntity', 0, 900000000000000001, 0, '1', 1, 1);

-- parameters: CM003 lets integration-created (2) entries be changed, CM012 checks the period
-- status of adjustments, CM032 marks continued adjustments as linkage sources, the rate-difference
-- account
insert into t_bcm_configsetting (fid, fmodelid, fnumber, fvalue) values (33001, 30, 'CM003', '2');
insert into t_bcm_configsetting (fid, fmodelid, fnumber, fvalue) values (33002, 30, 'CM012', '1');
insert into t_bcm_configsetting (fid, fmodelid, fnumber, fvalue) values (33003, 30, 'CM032', '1');
insert into t_bcm_configsetting (fid, fmodelid, fnumber, fvalue) values (33004, 30, 'RateDiffAccount', 'CTA');

-- adjustments of G01, E01 may be written in FY2023 January to March; E02's January is closed
insert into t_bcm_periodsetting (fid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fentrystatus) values
  (33101, 30, 31902, 32002, 32102, 31102, '1'), (33102, 30, 31902, 32002, 32102, 31103, '1'),
  (33103, 30, 31902, 32002, 32102, 31104, '0'), (33104, 30, 31902, 32002, 32103, 31102, '1'),
  (33105, 30, 31902, 32002, 32103, 31103, '1'), (33106, 30, 31902, 32002, 32104, 31102, '1'),
  (33107, 30, 31902, 32002, 32104, 31103, '1'), (33108, 30, 31902, 32003, 32102, 31102, '1'),
  (33109, 30, 31902, 32003, 32102, 31103, '1');

-- the merge statuses: E01's February flows (its own and its converted data's) are submitted; G01's
-- data of version V1 is versioned
insert into t_bcm_mcstatus (fid, fmodelid, fentityid, fscenarioid, fyearid, fperiodid, fcurrencyid, fflowstatus, fpcflowstatus, fversioned) values
  (33201, 30, 31103, 31902, 32002, 32103, 31602, 'C', 'C', '0'),
  (33202, 30, 31102, 31903, 32002, 32102, 31602, '0', '0', '1');

-- E02 converts with the rate plan of G01; USD to CNY closes January at 7.1
insert into t_bcm_orgrate (fid, fmodelid, fentityid, fscenarioid, frateplanid) values (33301, 30, 31102, 0, 31102);
insert into t_bcm_processmembertree (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fdimensionid, fisleaf, flevel, fdseq)
  values (31399, 'USD', '美元', 'Process!USD', 31301, 30, 3103, '1', 2, 9);
insert into t_bcm_exchagerate (fid, fmodelid, fsceneid, ffyid, fperiodid, fentityid, fsourceid, ftargetid, fperiodend)
  values (33401, 30, 0, 32002, 32102, 31102, 31399, 31602, 7.1);

-- the year continuation into FY2024 January continues FY2023 March
insert into t_bcm_carrymap (fid, fmodelid, fscenarioid, fyearid) values (33501, 30, 31902, 32003);
insert into t_bcm_carrymap_entry (fentryid, fid, fseq, fcuryearid, fcurperiodid, flastyearid, flastperiodid) values (33502, 33501, 1, 32003, 32102, 32002, 32104);

-- how the adjustment pages show members: accounts by number only
insert into t_bcm_spreadstyle (fid, fmodelid, fdimensionid, fisshownumber, fisshowname) values (33601, 30, 3102, '1', '0');
-- business types of adjustments: a preset one and one of MA
insert into t_bcm_adjustbusinesstype (fid, fnumber, fname, fmodelid) values (33701, 'BT01', '内部往来抵销', 0), (33702, 'BT02', '存货未实现利润', 30);
-- the administrator may not touch E02 (member permission 3: none)
insert into t_bcm_memberperm (fid, fusertype, fusersid, frange, fpermission, fmodelid, fmembertype, fmember, fdimensionid) values
  (33801, 'user', 1, '10', '3', 30, 'bcm_entitymembertree', 31104, 3101);

