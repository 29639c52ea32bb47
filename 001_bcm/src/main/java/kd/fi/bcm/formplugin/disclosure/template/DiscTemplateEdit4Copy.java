/*
 * Copies a disclosure template from a dialog. When OK is clicked, it checks that the new number
 * and name are filled in, checks the number's format, and rejects a number another template in the
 * same model already uses. It then copies the template named by the form's custom parameters under
 * the new number and name, and returns TRUE to the parent before closing.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import java.util.EventObject;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;

/**
 * 模板拷贝编辑界面
 */
public class DiscTemplateEdit4Copy extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            String newNumber = getModel().getValue("number").toString();
            String newName = getModel().getValue("name").toString();
            if(!StringUtils.isNotEmpty(newNumber) || !StringUtils.isNotEmpty(newName)){
                getView().showTipNotification(ResManager.loadKDString("请输入编码和名称。", "DiscTemplateEdit4Copy_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // Only ASCII letters, digits, dots and hyphens are allowed; for example "a.b-1"
            // passes.
            String regEx = "^(?!_)[-a-zA-Z0-9.]+$";
            Matcher matcher = Pattern.compile(regEx).matcher(newNumber);
            // The extra checks turn away a number that regex alone would accept, so "a..b", ".a"
            // and "-a" are all rejected.
            if(!matcher.matches() || newNumber.contains("..") || newNumber.startsWith(".") || newNumber.startsWith("-")) {
                getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。", "DiscTemplateEdit4Copy_0", "fi-bcm-formplugin", new Object[0]), 5000);
                return;
            }

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // The opener must pass modelId as a Long, or this cast throws.
            Long modelId = (Long) customParams.get("modelId");
            Object templateId = customParams.get("templateId");

            // Numbers only need to be unique within one model, so the same number may exist in
            // another model.
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("number", "=", newNumber);
            if(QueryServiceHelper.exists("fidm_template", qf.toArray())) {
                getView().showTipNotification(ResManager.loadKDString("已存在相同编码的数据，请修改。", "DiscTemplateEdit4Copy_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // 数据拷贝
            DynamicObject templateDy = BusinessDataServiceHelper.loadSingle(templateId, "fidm_template");
            AnalysisCommonOperateHelper.copyTempalte(templateDy, newNumber, newName);

            // TRUE tells the parent that a copy was made.
            this.getView().returnDataToParent(Boolean.TRUE);
            this.getView().close();
        }
    }
}
