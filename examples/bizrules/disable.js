// B6: submits the business rules of RM01 as a whole (BizRuleUtil.globalDisableBizRule) from a rule
// list form and prints what the form showed; the value is the list of messages.
var p = new Packages.kd.bos.form.FormShowParameter();
p.setFormId("bcm_bizrulelist");
var plugin = new Packages.kd.fi.bcm.formplugin.AbstractBaseFormPlugin();
var view = Packages.kd.bos.mvc.form.FormView.open(p, java.util.Arrays.asList(plugin), null);
Packages.kd.fi.bcm.business.bizrule.BizRuleUtil.globalDisableBizRule("9000", plugin);
view.getMessages()
