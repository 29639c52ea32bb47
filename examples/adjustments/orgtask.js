// one org's unit of a batch creation of adjustments of MA (Actual, FY2023 January) for G01: under the
// org's lock it reports the org's number and the user's permission on it to the batch's log (kept
// in a progress record)
var L = java.lang.Long;
var ctx = new Packages.kd.fi.bcm.business.adjust.operation.AdjustOperationContext(30, 31902, 32002, 32102);
var param = new Packages.kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam().put("template", "T01");
var org = new Packages.kd.fi.bcm.business.tree.dimension.OrgTreeNode("31102", "G01", "华东集团");
var record = Packages.kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_adjustoperlog");
record.set("opertype", "BATCHCREATE");
record.set("model", L.valueOf(30));
record.set("count", 1);
Packages.kd.bos.servicehelper.operation.SaveServiceHelper.save([record]);
var log = new Packages.kd.fi.bcm.business.adjust.operation.AdjRecordLog();
log.loadRecord(record);
new JavaAdapter(Packages.kd.fi.bcm.business.adjust.task.AbstractOrgTask, {
  excute: function() {
    var task = this;
    this.tryLock("MA|Actual|FY2023|M_M01|" + this.getOrgNode().getNumber(), function(key) {
      task.getLog().addWarningMsg(key + " template " + task.getParam().get("template") + " permission "
          + task.getOrgPerm(task.getOrgNode().getId()) + " cached " + task.getUsetObjectFromCache("org", function() { return task.getOrgNode().getName(); }));
      task.getLog().addSuccessCount();
    });
  }
}, ctx, param, org, log)
