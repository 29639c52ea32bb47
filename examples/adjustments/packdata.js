// the adjustment list of MA formats the cells of the rows of A001 and A002 (the list's own
// class PackDataModel, not public: reached as the list does, from its package)
var C = java.lang.Class.forName("kd.fi.bcm.business.adjust.query.PackDataModel");
var ctor = C.getDeclaredConstructors()[0];
ctor.setAccessible(true);
var model = ctor.newInstance(new Packages.kd.fi.bcm.business.scheme.SchemeContext(30));
var Row = java.lang.Class.forName("kd.bos.dataentity.entity.DynamicObject");
var Event = Packages.kd.bos.entity.datamodel.events.PackageDataEvent;
var formatRow = C.getDeclaredMethod("formatRow", Row);
formatRow.setAccessible(true);
var format = C.getDeclaredMethod("getFormatValue", java.lang.Class.forName("kd.bos.entity.datamodel.events.PackageDataEvent"));
format.setAccessible(true);
var Q = Packages.kd.bos.orm.query.QFilter;
var rows = Packages.kd.bos.servicehelper.QueryServiceHelper.query("bcm_rptadjustdata",
    "id,adjust.number,adjust.entity,adjust.bussnesstype.number,process.number,entity,account,merge,debit,credit",
    [new Q("adjust", "in", java.util.Arrays.asList(java.lang.Long.valueOf(34001), java.lang.Long.valueOf(34002)))], "adjust.number,dseq");
var lines = [];
for (var i = 0; i < rows.size(); i++) {
  var row = rows.get(i);
  formatRow.invoke(model, row);
  var cells = [row.getString("adjust.number")];
  var columns = [new Packages.kd.bos.entity.list.column.BaseDataColumnDesc("adjust.bussnesstype"),
      new Packages.kd.bos.entity.list.column.BaseDataColumnDesc("merge.number"),
      new Packages.kd.bos.entity.list.column.BaseDataColumnDesc("entity.number"),
      new Packages.kd.bos.entity.list.column.BaseDataColumnDesc("account.number"),
      new Packages.kd.bos.entity.list.column.DecimalColumnDesc("debit"),
      new Packages.kd.bos.entity.list.column.DecimalColumnDesc("credit")];
  var raw = [row.get("adjust.bussnesstype.number"), null, row.get("entity"), row.get("account"), row.get("debit"), row.get("credit")];
  for (var c = 0; c < columns.length; c++) {
    var e = new Event(columns[c], row, raw[c]);
    format.invoke(model, e);
    cells.push(e.getFormatValue());
  }
  lines.push(cells.join(" | "));
}
lines.join("\n")
