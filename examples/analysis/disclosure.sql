-- Financial data of model FA01 (the financial data model fidm_model 7000000001 that the set-up
-- wizard makes takes the model's id): the datasets of chapter C01 of template T01 (single values,
-- a set of orgs by range, a multi-value dataset and one on the extension data model INV) and their
-- variables, global variables; the extension data; integrated data sources; the administrator
-- roles of the financial data applications. The template itself and the analyses: templates.sql.
-- datasets of chapter C01: DS01 cash of the chosen org and month ($cur; the audit trail left to its
-- default member), DS02 the year before with the scenario of variable v_scen, DS03 the orgs below
-- G01 (range 40: all below), DS04 a multi-value dataset (rows DS01 and a calculation), DS05 the
-- investments of extension data model INV
insert into t_fidm_dataset (fid, fnumber, fname, ftype, fdiscmodelid, fchapterid) values (7000000501, 'DS01', '货币资金本期', '1', 7000000001, 7000000611);
insert into t_fidm_dataset (fid, fnumber, fname, ftype, fdiscmodelid, fchapterid) values (7000000502, 'DS02', '货币资金上年', '1', 7000000001, 7000000611);
insert into t_fidm_dataset (fid, fnumber, fname, ftype, fdiscmodelid, fchapterid) values (7000000503, 'DS03', '下级组织货币资金', '1', 7000000001, 7000000611);
insert into t_fidm_dataset (fid, fnumber, fname, ftype, fdiscmodelid, fchapterid) values (7000000504, 'DS04', '货币资金表', '2', 7000000001, 7000000611);
insert into t_fidm_dataset (fid, fnumber, fname, ftype, fdiscmodelid, fchapterid) values (7000000505, 'DS05', '投资明细', '2', 7000000001, 7000000611);
insert into t_fidm_dataset_single (fid, fdatasetid, fdatasrctype, fdatasrcid, fexpression, fdefvalue) values (7000000511, 7000000501, '1', 7000000001, 'E.$cur,FY.$cur,P.$cur,S.Actual,A.1001,C.CNY,BP.IRpt', '1');
insert into t_fidm_dataset_single (fid, fdatasetid, fdatasrctype, fdatasrcid, fexpression, fdefvalue) values (7000000512, 7000000502, '1', 7000000001, 'E.$cur,FY.$cur-1,P.$cur,S.$v_scen$,A.1001,C.CNY,BP.IRpt,AT.ATNone', '1');
insert into t_fidm_dataset_single (fid, fdatasetid, fdatasrctype, fdatasrcid, fexpression, fdefvalue) values (7000000513, 7000000503, '1', 7000000001, 'E.{G01.40},FY.$cur,P.$cur,S.Actual,A.1001,C.CNY,BP.IRpt,AT.ATNone', '1');
insert into t_fidm_dataset_single (fid, fdatasetid, fdatasrctype, fdatasrcid, fexpression, fvalue, fgroupby, forderby, fasc, ftop) values (7000000514, 7000000504, '1', 7000000001, 'E.$cur,FY.$cur,P.$cur,S.Actual,A.{1001;6001},C.CNY,BP.IRpt,AT.ATNone', 'A', 'A', 'A', '1', '10');
insert into t_fidm_dataset_single (fid, fdatasetid, fdatasrctype, fdatasrcid, fextendsmodelid, fextendsmodelnumber, fexpression, fvalue, fgroupby, forderby, fasc, ftop) values (7000000515, 7000000505, '1', 7000000001, 7000000401, 'INV', 'E.$cur,FY.$cur,P.$cur,INVESTEE.$all', 'AMOUNT', 'E,INVESTEE', 'AMOUNT', '0', '5');
insert into t_fidm_dataset_variable (fid, fdatasetid, fnumber, fname, fvaluetype, fdefaultvalue) values (7000000521, 7000000502, 'v_scen', '情景', '4', 'Budget');
insert into t_fidm_dataset_multivalue (fid, fdatasetid, fnumber, fformulatype, fsingleid, fformulatext) values (7000000531, 7000000504, 'R1', '1', 7000000511, '');
insert into t_fidm_dataset_multivalue (fid, fdatasetid, fnumber, fformulatype, fsingleid, fformulatext) values (7000000532, 7000000504, 'R2', '2', 0, 'DS01+DS02*2-ROUND(DS03,2)');
-- variables: v_scen of chapter C01 (Actual), the global variables g_org (an org) and g_unit
insert into t_fidm_disc_variable (fid, fnumber, fname, fmodelid, fchapterid, fvaluetype, fdefaultvalue) values (7000000541, 'v_scen', '情景', 7000000001, 7000000611, '4', 'Actual');
insert into t_fidm_disc_variable (fid, fnumber, fname, fmodelid, fchapterid, fvaluetype, fdefaultvalue, fdimid) values (7000000542, 'g_org', '报告组织', 7000000001, 0, '4', '7000001003', 7000000101);
insert into t_fidm_disc_variable (fid, fnumber, fname, fmodelid, fchapterid, fvaluetype, fdefaultvalue) values (7000000543, 'g_unit', '金额单位', 7000000001, 0, '1', '元');

-- extension data: group INVG (common) with model INV (orgs, years, months, currencies,
-- processes) and its fields INVESTEE (text), AMOUNT and RATIO (numbers); its rows
insert into t_bcm_extendsgroup (fid, fnumber, fname, fmodelid, fgrouptype) values (7000000301, 'INVG', '投资', 7000000001, '0');
insert into t_bcm_extendsmodel (fid, fnumber, fname, fmodelid, fextendsgroupid) values (7000000401, 'INV', '投资明细', 7000000001, 7000000301);
insert into t_bcm_extendsmodel (fid, fnumber, fname, fmodelid, fextendsgroupid) values (7000000402, 'LOAN', '借款明细', 7000000001, 7000000301);
insert into t_bcm_extendsmodel_dimentry (fentryid, fid, fseq, fdimensionid) values (7000000411, 7000000401, 1, 7000000101);
insert into t_bcm_extendsmodel_dimentry (fentryid, fid, fseq, fdimensionid) values (7000000412, 7000000401, 2, 7000000106);
insert into t_bcm_structofextend (fid, fnumber, fname, fmodelid, fdatatype, ffieldmapped) values (7000000451, 'INVESTEE', '被投资单位', 7000000001, '1', 'text1');
insert into t_bcm_structofextend (fid, fnumber, fname, fmodelid, fdatatype, ffieldmapped) values (7000000452, 'AMOUNT', '投资金额', 7000000001, '2', 'number1');
insert into t_bcm_structofextend (fid, fnumber, fname, fmodelid, fdatatype, ffieldmapped) values (7000000453, 'RATIO', '持股比例', 7000000001, '2', 'number2');
insert into t_bcm_structofextend (fid, fnumber, fname, fmodelid, fdatatype, ffieldmapped) values (7000000454, 'LENDER', '借款方', 7000000001, '1', 'text2');
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence) values (7000000461, 7000000401, 7000000451, 1);
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence) values (7000000462, 7000000401, 7000000452, 2);
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence) values (7000000463, 7000000401, 7000000453, 3);
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence) values (7000000464, 7000000402, 7000000454, 1);
insert into t_bcm_extenddata (fid, fmodelid, fextmodelid, fentity, fyear, fperiod, fscenario, fcurrency, fprocess, faudittrail, ftext1, fnumber1, fnumber2) values (7000000471, 7000000001, 7000000401, 'E01', 'FY2024', 'M_M01', 'Actual', 'CNY', 'IRpt', 'ATNone', '子公司A', 100, 0.6);
insert into t_bcm_extenddata (fid, fmodelid, fextmodelid, fentity, fyear, fperiod, fscenario, fcurrency, fprocess, faudittrail, ftext1, fnumber1, fnumber2) values (7000000472, 7000000001, 7000000401, 'E01', 'FY2024', 'M_M01', 'Actual', 'CNY', 'IRpt', 'EntityInput', '子公司A', 20, 0.6);
insert into t_bcm_extenddata (fid, fmodelid, fextmodelid, fentity, fyear, fperiod, fscenario, fcurrency, fprocess, faudittrail, ftext1, fnumber1, fnumber2) values (7000000473, 7000000001, 7000000401, 'E01', 'FY2024', 'M_M01', 'Actual', 'CNY', 'IRpt', 'ATNone', '联营公司B', 50, 0.3);
insert into t_bcm_extenddata (fid, fmodelid, fextmodelid, fentity, fyear, fperiod, fscenario, fcurrency, fprocess, faudittrail, ftext1, fnumber1, fnumber2) values (7000000474, 7000000001, 7000000401, 'E02', 'FY2024', 'M_M01', 'Actual', 'USD', 'IRpt', 'ATNone', '子公司C', 80, 1);
insert into t_bcm_extenddata (fid, fmodelid, fextmodelid, fentity, fyear, fperiod, fscenario, fcurrency, fprocess, faudittrail, ftext1, fnumber1, fnumber2) values (7000000475, 7000000001, 7000000401, 'E02', 'FY2024', 'M_M01', 'Actual', 'CNY', 'EJE', 'ATNone', '子公司C', 560, 1);
insert into t_bcm_extenddata (fid, fmodelid, fextmodelid, fentity, fyear, fperiod, fscenario, fcurrency, fprocess, faudittrail, ftext1, fnumber1, fnumber2) values (7000000476, 7000000001, 7000000401, 'E01', 'FY2023', 'M_M01', 'Actual', 'CNY', 'IRpt', 'ATNone', '子公司A', 90, 0.6);

-- integrated data sources on a platform reached at this machine (not this platform's own, usertype
-- 2): its model FA01, logged in as 13800000000 with the password kept encrypted; ISN02 keeps an
-- old password; the platform's user
insert into t_bcm_isngmodel (fid, fnumber, fname, fconnecttag, fdatasource, fusertype, fapptype, fphonenumber, fuserurl, fpassword) values (7000000701, 'FA01', '集团数据源', 'FA01TAG', 'stand-in', '2', '1', '13800000000', 'http://127.0.0.1/ierp', 'xFYQrhuCqpIxkVgf2jmMiQ==');
insert into t_bcm_isngmodel (fid, fnumber, fname, fconnecttag, fdatasource, fusertype, fapptype, fphonenumber, fuserurl, fpassword) values (7000000702, 'FA01', '旧数据源', 'FA01OLD', 'stand-in', '2', '1', '13800000000', 'http://127.0.0.1/ierp', '9OKN/wZhUEjjQS+axKVQCA==');
insert into t_bos_user (fid, fnumber, fname, fphone, fpassword) values (7000000801, 'fdmuser', '数据源用户', '13800000000', 'xFYQrhuCqpIxkVgf2jmMiQ==');

-- the administrator roles of the financial data applications, that a model's creator is given
merge into t_perm_role (fid, fnumber, fname, fbizdomain) key (fid) values ('3ACV=1/D72Q7', 'fidm_admin', '财务数据体系管理员', '2IFNVZ0SS0W4');
merge into t_perm_role (fid, fnumber, fname, fbizdomain) key (fid) values ('3ACVQ9=T0JR3', 'far_admin', '财务分析体系管理员', '2K++OWYYMS5J');
