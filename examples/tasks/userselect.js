// the selection kept from E02's task activity 填报 (from the task list of the consolidation
// application): the model, the task record's scenario, year and period, the org and its scheme
var fp = new Packages.kd.bos.form.FormShowParameter();
fp.setFormId("bcm_usertasklist");
var view = Packages.kd.bos.mvc.form.FormView.open(fp, new java.util.ArrayList(), null);
var TOH = Packages.kd.fi.bcm.formplugin.taskmanage.helper.TaskOperateHelper;
var info = Packages.kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel.dynToModel(java.lang.Long.valueOf(9841));
var m = TOH.builtUserSelectModel(view, java.lang.Long.valueOf(10), info);
TOH.saveUserSelect(m);
"org " + m.getOrg() + ", scheme " + m.getCslScheme()
