/*
 * Form plugin for a share case bill. It shows the permission-class field only while the "scope"
 * field equals the permission-class scope, and it limits that field's choices to the current
 * model. On a new bill it fills in the model from the parent view. It loads the permission-class
 * records after binding and stores them again after each Save operation.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.invest.model.InvShareCase;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 股权案例 单据插件
 */
public class InvShareCasePlugin extends AbstractBaseFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit permclassCtrl = (BasedataEdit) this.getControl("permclass");
		// The permission-class choices are filtered by the current model id.
		PermClassEntityHelper.setPermClassFilter(permclassCtrl, getModelId());
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel dataModel = this.getModel();
		if (this.isAddNewStatus()) {
			// For new bills the parent view must supply "KEY_MODEL_ID" as a number. The cast to
			// long fails if that parameter is null.
			long modelId = (long) this.getView().getParentView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
			dataModel.setValue(getModelSign(), ConvertUtil.convertObjToLong(modelId));
		}
		// Runs on every bind, so both new and existing bills show the field in a way that matches
		// their stored scope.
		changePermClassStatus();

		// 加载权限管理范围
		PermClassEntityHelper.loadPermClass(dataModel, getModelId(), false);
		// Values set in code above are not counted as user edits, so the form is not marked as
		// changed.
		dataModel.setDataChanged(false);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only a change to scope affects the field's visibility. Other fields are ignored here.
		if ("scope".equals(name)) {
			changePermClassStatus();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		Object source = e.getSource();
		// Permission-class records are saved only after a Save operation, using the model id taken
		// from the saved entity.
		if (source instanceof Save) {
			IDataModel dataModel = this.getModel();
			DynamicObject dataEntity = dataModel.getDataEntity();
			// 保存权限管理范围记录
			PermClassEntityHelper.savePermClass(dataEntity, dataEntity.getLong("model.id"));
		}
	}

	/**
	 * 权限范围状态控制
	 */
	private void changePermClassStatus() {
		Object scope = this.getModel().getValue("scope");
		// The field is hidden for a null scope or any scope value other than PERM_CLASS.
		boolean isPermClass = InvShareCase.ScopeEnum.PERM_CLASS.getValue().equals(scope);
		this.getView().setVisible(isPermClass, "permclass");

	}

}
