import json, gzip, base64
# the spreadsheet model of the paper P2101 (units as columns, 2.0 header settings with the relation type)
def cell(r,c,v=None,f=None,uo=None):
    d={"r":r,"c":c,"v":v}
    if f: d["f"]=f
    if uo: d["uo"]=uo
    return d
org={"id":6702,"number":"G01","name":"投资集团"}
cells=[cell(0,0,"合并单位"),cell(1,0,"投资单位"),cell(2,0,"被投资单位"),cell(3,0,"股比类型")]
units=[("H01",6803,"控股公司","S01",6704,"子公司一"),("H01",6803,"控股公司","S02",6705,"子公司二")]
for k,(sh,shid,shn,iv,ivid,ivn) in enumerate(units,1):
    cells.append(cell(0,k,"投资集团",uo=dict(org)))
    cells.append(cell(1,k,shn,uo={"id":shid,"number":sh,"name":shn}))
    cells.append(cell(2,k,ivn,uo={"id":ivid,"number":iv,"name":ivn}))
    cells.append(cell(3,k,"直接持股",uo={"InvRelaTypeEnum":"2","CatalogEnum":"0","id":61002,"number":"2","name":"直接持股"}))
members=[("E_COST","投资成本"),("E_EQUITY","被投资单位净资产"),("E_RATIO","持股比例"),("E_SHARE","享有份额"),("E_MIN","少数股东权益"),("E_DATE","投资日期"),("E_NOTE","备注")]
for i,(n,name) in enumerate(members):
    cells.append(cell(4+i,0,name,uo={"number":n,"name":name}))
vals={(4,1):100,(4,2):60,(5,1):200,(5,2):150,(9,1):"2021-01-05",(10,1):"首次投资"}
for (r,c),v in vals.items(): cells.append(cell(r,c,v))
for c,L in ((1,"B"),(2,"C")):
    cells.append(cell(6,c,None,f="=RATIO()"))
    cells.append(cell(7,c,None,f="=%s6*%s7/100"%(L,L)))
    cells.append(cell(8,c,None,f="=%s6-%s8"%(L,L)))
sheet={"name":"权益抵销","userObject":{"startRow":0,"startCol":0,"inv_relation_count":2,"spreadtype":"1","dimSetting_V2.0":"{\"A\":true,\"B\":true,\"C\":true}"},"cells":cells}
data=json.dumps({"sheets":[sheet]},ensure_ascii=False)
# the sheet the user sees: values and formulas by row and column, the widths of the columns
dt={}
for c in cells:
    e={}
    if c.get("v") is not None: e["value"]=c["v"]
    if c.get("f"): e["formula"]=c["f"]
    dt.setdefault(str(c["r"]),{})[str(c["c"])]=e
client={"sheets":{"权益抵销":{"name":"权益抵销","columns":[{"size":120},{"size":100},{"size":100},{"size":0}],"data":{"dataTable":dt}}}}
sj="base64"+base64.b64encode(gzip.compress(json.dumps(client,ensure_ascii=False).encode())).decode()
q=lambda s:"'"+s.replace("'","''")+"'"
import os
out=open(os.path.join(os.path.dirname(os.path.abspath(__file__)),'paper.sql'),'w')
out.write("""-- The investment work paper of the examples (model INV of investment/model.sql): the equity
-- extension members of the extension model EQ01 (data types: 2 number, 4 date, 3 text), a relation
-- H01 -> S02 beside the one of investment/invest.sql, G01's data period open in January, the
-- elimination entries of template PT01 and the rules it runs, and the content of the paper P001
-- of PT01 (investment/invest.sql) of G01 in Actual FY2021 January (made automatically): units as columns, H01 -> S01 and H01 -> S02, the member
-- lines below a header of merge unit, shareholder, investee and relation type; the ratio, share
-- and minority lines are formulas; and the same paper P002 in February. The paper's spreadsheet (data) and the sheet the user sees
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
  (63051, 'R11', '长投汇总', 60, '1', 'runs("v(''A@LTI,I@S01,MC@H01,AT@AT01,CT@CT01,DS@Actual,MG@PRCGAAP,PD@PD01'')=160")'),
  (63052, 'R12', '打开检查', 60, '1', 'log(''paper opened'')'),
  (63053, 'R13', '停用规则', 60, '0', 'runs("v(''A@PAY'')=1")');
insert into t_bcm_papertemplate_ruleentry (fentryid, fid, fseq, fbizruleid, fexectype) values
  (63061, 61601, 1, 63051, 'manual'), (63062, 61601, 2, 63053, 'manual'), (63063, 61601, 3, 63052, 'execwhenopen');
update t_bcm_invlimsheetentity set fname = '权益抵销底稿', ffrom = '0', fdata = """+q(data)+""",
  fspreadjson = """+q(sj)+""" where fid = 61801;
-- P002: the same paper of G01 in February (its data period is not open)
insert into t_bcm_invlimsheetentity (fid, fnumber, fname, fmodelid, ftemplateid, fscenarioid, fyearid, fperiodid, fentityid, ffrom, fdata, fspreadjson) values
  (63101, 'P002', '权益抵销底稿二月', 60, 61601, 6602, 6402, 6503, 6702, '0', """+q(data)+""", """+q(sj)+""");
""")
