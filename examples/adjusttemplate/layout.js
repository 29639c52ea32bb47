// The layout the layout page (bcm_adjust_layout) returns for template T1: its saved layout with the
// change type taken out of the sheet's columns and set once for all lines to CT01.
var Model = Packages.kd.fi.bcm.business.adjust.model.RptAdjustTemplateModel;
var QFilter = Packages.kd.bos.orm.query.QFilter;
var BDS = Packages.kd.bos.servicehelper.BusinessDataServiceHelper;
var saved = BDS.loadSingle("bcm_papertemplate", "id", [new QFilter("number", "=", "T1")]);
var model = new Model().loadDynaObj2Model(BDS.loadSingle(saved.getPkValue(), "bcm_papertemplate"));
var spread = model.getSpreadDimensionEntries();
var changeType = null;
for (var i = spread.size() - 1; i >= 0; i--) {
  if (spread.get(i).getNumber() == "bcm_changetypemembertree") {
    changeType = spread.remove(i);
  }
}
var member = new Packages.kd.fi.bcm.business.template.model.Member(31402, "CT01", "本期增加");
member.setDimension(changeType.getDimension());
model.getCommDimensionEntries().add(new Packages.kd.fi.bcm.business.adjust.model.CommDimensionEntry(
    changeType.getDimension(), "bcm_changetypemembertree", model.getCommDimensionEntries().size() + 1, member));
model;
