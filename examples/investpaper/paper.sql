-- The investment work paper of the examples (model INV of investment/model.sql): the equity
-- extension members of the extension model EQ01 (data types: 2 number, 4 date, 3 text), a relation
-- H01 -> S02 beside the one of investment/invest.sql, G01's data period open in January, the
-- elimination entries of template PT01 and the rules it runs, and the content of the paper P001
-- of PT01 (investment/invest.sql) of G01 in Actual FY2021 January (made automatically): units as columns, H01 -> S01 and H01 -> S02, the member
-- lines below a header of merge unit, shareholder, investee and relation type; the ratio, share
-- and minority lines are formulas. The paper's spreadsheet (data) and the sheet the user sees
-- (spreadjson) are made by genpaper.py.
insert into t_bcm_structofextend (fid, fnumber, fname, flongnumber, fparentid, fmodelid, fisleaf, flevel, fdseq, fdatatype) values
  (63001, 'E_COST', '投资成本', 'E_COST', 0, 60, '1', 1, 1, '2'),
  (63002, 'E_EQUITY', '被投资单位净资产', 'E_EQUITY', 0, 60, '1', 1, 2, '2'),
  (63003, 'E_RATIO', '持股比例', 'E_RATIO', 0, 60, '1', 1, 3, '2'),
  (63004, 'E_SHARE', '享有份额', 'E_SHARE', 0, 60, '1', 1, 4, '2'),
  (63005, 'E_MIN', '少数股东权益', 'E_MIN', 0, 60, '1', 1, 5, '2'),
  (63006, 'E_DATE', '投资日期', 'E_DATE', 0, 60, '1', 1, 6, '4'),
  (63007, 'E_NOTE', '备注', 'E_NOTE', 0, 60, '1', 1, 7, '3');
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence) values
  (63011, 61701, 63001, 1), (63012, 61701, 63002, 2), (63013, 61701, 63003, 3), (63014, 61701, 63004, 4),
  (63015, 61701, 63005, 5), (63016, 61701, 63006, 6), (63017, 61701, 63007, 7);
insert into t_bcm_invrelation (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgunitid, fshareholderid, finvesteecompanyid, finvrelatype, fconfirmscale, fminconfirmscale, fequvscale, frelaseq, fisdelete) values
  (63021, 60, 6602, 6402, 6502, 6702, 6803, 6705, '2', 60, 40, 0, 2, '0');
insert into t_bcm_periodsetting (fid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, fdatastatus, fentrystatus) values
  (63031, 60, 6602, 6402, 6502, 6702, '1', '1');
-- PE01: debit the investee's equity, credit the investment cost and the minority interest, the
-- difference (bn) to LTI
insert into t_bcm_invsheetttplentrys (fid, fnumber, fname, fmodelid, fsheettemplateid) values (63041, 'PE01', '长投与权益抵销', 60, 61601);
insert into t_bcm_invsheetttplentrys_invelimtplentry (fentryid, fid, fseq, faccountid, fchangetypeid, faudittrailid, fcommycompanyid, fuserdefine1id, fruleexpr, fruleexprdept) values
  (63042, 63041, 1, 7003, 7202, 7102, 6852, 7503, '63002', ''),
  (63043, 63041, 2, 7002, 7202, 7102, 6852, 7503, '', '63001'),
  (63044, 63041, 3, 7003, 7202, 7102, 6852, 7503, '', '63005'),
  (63045, 63041, 4, 7002, 7202, 7102, 6852, 7503, '', 'bn');
-- the rules of PT01: R11 by hand (LTI of G01 from its paper's sum), R12 when the paper opens
insert into t_bcm_bizruleentity (fid, fnumber, fname, fmodelid, fstatus, fcontent) values
  (63051, 'R11', '长投汇总', 60, '1', 'runs("v(''A@LTI'')=160")'),
  (63052, 'R12', '打开检查', 60, '1', 'log(''paper opened'')'),
  (63053, 'R13', '停用规则', 60, '0', 'runs("v(''A@PAY'')=1")');
insert into t_bcm_papertemplate_ruleentry (fentryid, fid, fseq, fbizruleid, fexectype) values
  (63061, 61601, 1, 63051, 'manual'), (63062, 61601, 2, 63053, 'manual'), (63063, 61601, 3, 63052, 'execwhenopen');
update t_bcm_invlimsheetentity set fname = '权益抵销底稿', ffrom = '0', fdata = '{"sheets": [{"name": "权益抵销", "userObject": {"startRow": 0, "startCol": 0, "inv_relation_count": 2, "spreadtype": "1", "dimSetting_V2.0": "{\"A\":true,\"B\":true,\"C\":true}"}, "cells": [{"r": 0, "c": 0, "v": "合并单位"}, {"r": 1, "c": 0, "v": "投资单位"}, {"r": 2, "c": 0, "v": "被投资单位"}, {"r": 3, "c": 0, "v": "股比类型"}, {"r": 0, "c": 1, "v": "投资集团", "uo": {"id": 6702, "number": "G01", "name": "投资集团"}}, {"r": 1, "c": 1, "v": "控股公司", "uo": {"id": 6803, "number": "H01", "name": "控股公司"}}, {"r": 2, "c": 1, "v": "子公司一", "uo": {"id": 6704, "number": "S01", "name": "子公司一"}}, {"r": 3, "c": 1, "v": "直接持股", "uo": {"InvRelaTypeEnum": "2", "CatalogEnum": "0", "id": 61002, "number": "2", "name": "直接持股"}}, {"r": 0, "c": 2, "v": "投资集团", "uo": {"id": 6702, "number": "G01", "name": "投资集团"}}, {"r": 1, "c": 2, "v": "控股公司", "uo": {"id": 6803, "number": "H01", "name": "控股公司"}}, {"r": 2, "c": 2, "v": "子公司二", "uo": {"id": 6705, "number": "S02", "name": "子公司二"}}, {"r": 3, "c": 2, "v": "直接持股", "uo": {"InvRelaTypeEnum": "2", "CatalogEnum": "0", "id": 61002, "number": "2", "name": "直接持股"}}, {"r": 4, "c": 0, "v": "投资成本", "uo": {"number": "E_COST", "name": "投资成本"}}, {"r": 5, "c": 0, "v": "被投资单位净资产", "uo": {"number": "E_EQUITY", "name": "被投资单位净资产"}}, {"r": 6, "c": 0, "v": "持股比例", "uo": {"number": "E_RATIO", "name": "持股比例"}}, {"r": 7, "c": 0, "v": "享有份额", "uo": {"number": "E_SHARE", "name": "享有份额"}}, {"r": 8, "c": 0, "v": "少数股东权益", "uo": {"number": "E_MIN", "name": "少数股东权益"}}, {"r": 9, "c": 0, "v": "投资日期", "uo": {"number": "E_DATE", "name": "投资日期"}}, {"r": 10, "c": 0, "v": "备注", "uo": {"number": "E_NOTE", "name": "备注"}}, {"r": 4, "c": 1, "v": 100}, {"r": 4, "c": 2, "v": 60}, {"r": 5, "c": 1, "v": 200}, {"r": 5, "c": 2, "v": 150}, {"r": 9, "c": 1, "v": "2021-01-05"}, {"r": 10, "c": 1, "v": "首次投资"}, {"r": 6, "c": 1, "v": null, "f": "=RATIO()"}, {"r": 7, "c": 1, "v": null, "f": "=B6*B7/100"}, {"r": 8, "c": 1, "v": null, "f": "=B6-B8"}, {"r": 6, "c": 2, "v": null, "f": "=RATIO()"}, {"r": 7, "c": 2, "v": null, "f": "=C6*C7/100"}, {"r": 8, "c": 2, "v": null, "f": "=C6-C8"}]}]}',
  fspreadjson = 'base64H4sIAGNpHWsC/42TX0vCUBjGv4rsqkTpbOW0oIv0qqsgvIsuVi0KpkJqF4lg9kczNQOti81CyQw0MsowxT7NztF9i842YU7OVmOM9+x5z/M75z3nTVDRA56PRakVR4JC1bORmEO5rlJOaT/CXIjHgVlwOajdiBAPhdVJWwkqeniiJtEMSLocxhDYDUFyG9vscTFO46hBkNsReG0Epr7HnBDXlgBLWfj9BQsVeVigsBVFm3WUq4y754p4CcW6pjN2umEASGk2mGJznK7Biza86RExJt1ImMGM662/SPC1pNvIvRSJZOj9vE5aJJLSNfRWHr0P4MM1CTMSP1GxgfKnOJGEMetqwpJ13VC2hKQ2AaMf/4w3CzQ/zz8KBDMpHMv9JsGbIXnTHt2cJS5W2w0ui/wzXZP9yFEoLqg3klrdXAuub8zNT1WEqKqyl4SQ+y0kXcmDoVKvWiD8rNPvXcCVsYAEWGdgoqsJPmJXdG5RpYM3I/ckvUktYW6/zxLkDvh0yLLN2d43kPRIukIMYGg3wK9n0ljkBn7KoI8X0nzl+Q61azoFO2jPL5USxGiYBAAA' where fid = 61801;
