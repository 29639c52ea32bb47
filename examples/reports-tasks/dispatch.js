// K1: the report list's background jobs (ReportMergeTaskHelper.createTask) on RT's FY2024 January,
// Actual, from a report list form with ReportListPlugin. dispatch.apply(org, type) builds the
// report list's run context of the org and dispatches the job of the type ("1" merge by report,
// "2" conversion, "3" the business rules only); the value is the result the job form closed with.
var Helper = Packages.kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;
var Data = Packages.kd.bos.servicehelper.BusinessDataServiceHelper;
var Long = java.lang.Long;
new java.util.function.BiFunction({
  apply: function (org, type) {
    var p = new Packages.kd.bos.form.FormShowParameter();
    p.setFormId("bcm_report_list");
    var plugin = new Packages.kd.fi.bcm.formplugin.report.ReportListPlugin();
    var view = Packages.kd.bos.mvc.form.FormView.open(p, java.util.Arrays.asList(plugin), null);
    var one = function (entity, number) {
      return Data.loadSingle(entity, "id,number", [new Packages.kd.bos.orm.query.QFilter("model", "=", Long.valueOf(81000)),
        new Packages.kd.bos.orm.query.QFilter("number", "=", number)]);
    };
    var ctx = Helper.getReportListCslExecuteContext(Data.loadSingle(Long.valueOf(81000), "bcm_model"),
        one("bcm_scenemembertree", "Actual"), one("bcm_fymembertree", "FY2024"), one("bcm_periodmembertree", "M_M01"),
        one("bcm_entitymembertree", String(org)));
    Helper.createTask(plugin, ctx, String(type));
    var jobs = Packages.kd.bos.schedule.form.JobForm.getDispatched();
    var job = jobs.get(jobs.size() - 1);
    var out = new java.util.LinkedHashMap();
    out.put("job", job.getJobInfo().getName());
    out.put("task", job.getJobInfo().getTaskClassname());
    out.put("progress", job.getTask().getProgress().toString());
    out.put("result", job.getTask().getCustomData().toString());
    return out;
  }
});
