package kd.fi.bcm.opplugin.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 维度成员保存校验基类: a new member is checked by {@link #doCheck()}, an edited one (read from the
 * database) by {@link #updateCheck()}; the first message found is reported on the member. Only the
 * first data entity is examined, as the member forms save one member at a time.
 */
public class DimensionMemberSaveValidator extends AbstractValidator {

	/** Whether the member being saved is an existing one. */
	protected boolean isedit;

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		if (dataEntities.length == 0) {
			return;
		}
		// Tells an existing member from a new one; it picks the check and is kept in isedit for
		// subclasses.
		isedit = dataEntities[0].getDataEntity().getDataEntityState().getFromDatabase();
		String message = isedit ? updateCheck() : doCheck();
		// An empty string means the member passed; at most one message is added.
		if (StringUtils.isNotEmpty(message)) {
			addErrorMessage(dataEntities[0], message);
		}
	}

	/** A new member needs a number and a name, and its number must be new in the dimension. */
	protected String doCheck() {
		DynamicObject dot = getDataEntities()[0].getDataEntity();
		String number = dot.getString("number");
		// A number of spaces only counts as empty; the number is checked before the name, so a
		// member missing both reports the number.
		if (number == null || StringUtils.isEmpty(number.trim())) {
			return ResManager.loadKDString("编码不能为空。", "DimensionMemberSaveValidator_0", "fi-bcm-opplugin");
		}
		String name = dot.getString("name");
		if (name == null || StringUtils.isEmpty(name.trim())) {
			return ResManager.loadKDString("名称不能为空。", "DimensionMemberSaveValidator_1", "fi-bcm-opplugin");
		}
		return checkNumber(dot);
	}

	/** An edited member keeps a name, and a changed number must still be new in the dimension. */
	protected String updateCheck() {
		DynamicObject dot = getDataEntities()[0].getDataEntity();
		String name = dot.getString("name");
		// For an edited member only the name is checked for blanks; its number is checked for
		// duplicates alone.
		if (name == null || StringUtils.isEmpty(name.trim())) {
			return ResManager.loadKDString("名称不能为空。", "DimensionMemberSaveValidator_1", "fi-bcm-opplugin");
		}
		return checkNumber(dot);
	}

	private String checkNumber(DynamicObject dot) {
		DynamicObject dimension = dot.getDynamicObject("dimension");
		DynamicObject model = dot.getDynamicObject("model");
		// Without a model and a dimension the duplicate search has no scope, so the save is
		// refused here.
		if (dimension == null || model == null) {
			return ResManager.loadKDString("成员缺少所属模型或维度。", "DimensionMemberSaveValidator_3", "fi-bcm-opplugin");
		}
		// A shared node repeats the number of the member it shares.
		if (!StorageTypeEnum.isShare(dot.getString("storagetype"))
				&& checkNumberEgnoreCase(dot.getString("number"), dimension.getLong("id"), model.getLong("id"))) {
			return ResManager.loadKDString("“编码”已存在。", "DimensionMemberSaveValidator_2", "fi-bcm-opplugin");
		}
		return "";
	}

	/**
	 * Whether another member of the dimension in the model (not a shared node, not the member being
	 * saved) has the number, ignoring case.
	 */
	protected boolean checkNumberEgnoreCase(String number, long dimId, long modelId) {
		DynamicObject dot = getDataEntities()[0].getDataEntity();
		// Shared nodes are left out, as they repeat numbers; the member's own id is left out so an
		// edited member may keep its number.
		QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimId)
				.and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()).and("id", "!=", dot.getLong("id"));
		// Queries the member's own entity type, so each member form checks its own table.
		DynamicObjectCollection others = QueryServiceHelper.query(dot.getDynamicObjectType().getName(), "number",
				filter.toArray());
		for (DynamicObject other : others) {
			// Compared ignoring case: "a01" clashes with "A01".
			if (number.equalsIgnoreCase(other.getString("number"))) {
				return true;
			}
		}
		return false;
	}
}
