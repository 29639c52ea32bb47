// K1: the report list narrowed by the user's filter plan (ReportListContextProvider): a report list
// form with ReportListPlugin whose field "screenlist" holds the plan; plans.apply(planId) gives the
// plan's templates (numbers) and orgs (ids) and whether the list is filtered at all (null: none).
var Data = Packages.kd.bos.servicehelper.BusinessDataServiceHelper;
new java.util.function.Function({
  apply: function (planId) {
    var p = new Packages.kd.bos.form.FormShowParameter();
    p.setFormId("bcm_report_list");
    var plugin = new Packages.kd.fi.bcm.formplugin.report.ReportListPlugin();
    var view = Packages.kd.bos.mvc.form.FormView.open(p, java.util.Arrays.asList(plugin), null);
    view.getModel().setValue("screenlist", planId == null ? null : Data.loadSingle(java.lang.Long.valueOf(planId), "bcm_datacollectplan"));
    var provider = new Packages.kd.fi.bcm.formplugin.report.ReportListContextProvider(plugin);
    var templates = new java.util.TreeSet();
    var it = provider.getSelectTemplateIdByFilter().iterator();
    while (it.hasNext()) {
      templates.add(Data.loadSingle(it.next(), "bcm_templateentity").getString("number"));
    }
    var out = new java.util.LinkedHashMap();
    out.put("filtered", provider.isNeedSchemeFilter());
    out.put("templates", templates);
    out.put("orgs", new java.util.TreeSet(provider.getSelectOrgIdByFilter()));
    return out;
  }
});
