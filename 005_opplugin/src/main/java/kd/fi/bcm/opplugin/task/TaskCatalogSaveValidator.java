package kd.fi.bcm.opplugin.task;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Checks a task catalog before TaskCatalogSaveOp saves it and builds its root task: it needs a
 * model (the tasks it makes carry it), a number and a name, and its number may be used by no other
 * catalog of the same model (ignoring case), neither in the database nor in the same run.
 */
public class TaskCatalogSaveValidator extends AbstractValidator {

	private static final String MODULE = "fi-bcm-opplugin";

	@Override
	public void validate() {
		// Shared across the whole batch, so two catalogs saved together with one number clash even
		// though neither is in the database yet.
		Set<String> seen = new HashSet<>();
		for (ExtendedDataEntity entity : getDataEntities()) {
			String message = check(entity.getDataEntity(), seen);
			if (StringUtils.isNotEmpty(message)) {
				addErrorMessage(entity, message);
			}
		}
	}

	private String check(DynamicObject catalog, Set<String> seen) {
		DynamicObject model = catalog.getDynamicObject("model");
		if (model == null) {
			return ResManager.loadKDString("请选择体系。", "TaskCatalogSaveValidator_0", MODULE);
		}
		String number = catalog.getString("number") == null ? "" : catalog.getString("number").trim();
		if (number.isEmpty()) {
			return ResManager.loadKDString("编码不能为空。", "TaskCatalogSaveValidator_1", MODULE);
		}
		String name = catalog.getString("name");
		if (name == null || name.trim().isEmpty()) {
			return ResManager.loadKDString("名称不能为空。", "TaskCatalogSaveValidator_2", MODULE);
		}
		// Model id plus upper-cased number: "t1" and "T1" clash in one model, but not across
		// models.
		String key = model.getPkValue() + "|" + number.toUpperCase();
		// add() is false on a repeat: the first catalog with the key passes, each later one gets
		// the error.
		if (!seen.add(key)) {
			return String.format(ResManager.loadKDString("编码%s重复。", "TaskCatalogSaveValidator_3", MODULE), number);
		}
		Object id = catalog.getPkValue();
		for (DynamicObject other : QueryServiceHelper.query("bcm_taskcatalog", "id,number",
				new QFilter[] { new QFilter("model", "=", model.getPkValue()) })) {
			// Ids are compared as strings so that ids held as different types still match; a
			// catalog's own saved row is no clash.
			if (number.equalsIgnoreCase(other.getString("number")) && !String.valueOf(other.get("id")).equals(String.valueOf(id))) {
				return String.format(ResManager.loadKDString("编码%s已被本体系的其他任务管理使用。", "TaskCatalogSaveValidator_4", MODULE), number);
			}
		}
		return "";
	}
}
