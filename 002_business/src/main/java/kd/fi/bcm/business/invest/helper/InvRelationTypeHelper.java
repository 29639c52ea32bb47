package kd.fi.bcm.business.invest.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

/**
 * The relation types of a model (bcm_invrelatype): the static share-ratio types (categorized 0,
 * numbered by their type value) and the dynamic ones (categorized 1), one for each change type of
 * the model and numbered as it.
 */
public class InvRelationTypeHelper {

	private InvRelationTypeHelper() {
	}

	/**
	 * Adds an enabled dynamic relation type for each change type number (number -> name) the model
	 * has none of yet, after the model's last relation type in order.
	 */
	public static void addRelationType(long modelId, Map<String, Object> number2Name) {
		// Only dynamic types count as existing, so a change type may get a dynamic type that
		// shares its number with a static one.
		Set<String> existing = new HashSet<>();
		int seq = 0;
		for (DynamicObject row : QueryServiceHelper.query(InvRelationTypeConstant.ENTITY_TYPE, "number,categorized,seqfield",
				new QFilter(InvRelationTypeConstant.MODEL, "=", modelId).toArray())) {
			if (InvRelationTypeConstant.CatalogEnum.change_type.getCode().equals(row.getString("categorized"))) {
				existing.add(row.getString("number"));
			}
			// The sequence is the maximum over all of the model's types, static and dynamic. For
			// example, with seqfield values 3 and 7, the new types get 8, 9 and so on, in map
			// order.
			seq = Math.max(seq, row.getInt(InvRelationTypeConstant.SEQ));
		}
		List<DynamicObject> added = new ArrayList<>();
		for (Map.Entry<String, Object> e : number2Name.entrySet()) {
			// Null numbers are skipped, and so are numbers already present, so repeating a call
			// adds nothing.
			if (e.getKey() == null || existing.contains(e.getKey())) {
				continue;
			}
			DynamicObject type = BusinessDataServiceHelper.newDynamicObject(InvRelationTypeConstant.ENTITY_TYPE);
			type.set(InvRelationTypeConstant.NUMBER, e.getKey());
			Object name = e.getValue();
			// A localized name is kept as is; any other value is wrapped as text. With no name at
			// all, the number is used as the name.
			type.set(InvRelationTypeConstant.NAME, name instanceof ILocaleString ? name
					: new LocaleString(name == null ? e.getKey() : name.toString()));
			type.set(InvRelationTypeConstant.MODEL, modelId);
			type.set(InvRelationTypeConstant.STATUS, InvRelationTypeConstant.StatusEnum.ENABLE.getCode());
			type.set(InvRelationTypeConstant.CATEGORIZED, InvRelationTypeConstant.CatalogEnum.change_type.getCode());
			type.set(InvRelationTypeConstant.SEQ, ++seq);
			added.add(type);
		}
		// Nothing is saved when every number already existed.
		if (!added.isEmpty()) {
			SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Deletes the dynamic relation types of the numbers in the model of the change type (a
	 * bcm_invchangetype id).
	 */
	public static void deleteRelationType(long changeTypeId, List<String> numbers) {
		DynamicObject changeType = QueryServiceHelper.queryOne("bcm_invchangetype", "model",
				new QFilter("id", "=", changeTypeId).toArray());
		// With an unknown change type or no numbers, nothing is deleted. The change type only
		// picks the model; the numbers pick the rows.
		if (changeType == null || numbers.isEmpty()) {
			return;
		}
		// The categorized condition keeps any static type that shares one of these numbers.
		DeleteServiceHelper.delete(InvRelationTypeConstant.ENTITY_TYPE, new QFilter[]{
				new QFilter(InvRelationTypeConstant.MODEL, "=", changeType.getLong("model")),
				new QFilter(InvRelationTypeConstant.NUMBER, "in", numbers),
				new QFilter(InvRelationTypeConstant.CATEGORIZED, "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode())});
	}

	/** The model's default relation type: its static type of direct holdings; null when it has none. */
	public static DynamicObject getDefaultRltType(long modelId) {
		// The direct-holding type is looked up among static types only, by its type value as
		// number.
		return BusinessDataServiceHelper.loadSingle(InvRelationTypeConstant.ENTITY_TYPE, InvRelationTypeConstant.getSelectFields(),
				new QFilter[]{new QFilter(InvRelationTypeConstant.MODEL, "=", modelId),
						new QFilter(InvRelationTypeConstant.NUMBER, "=", InvRelaTypeEnum.DirectRelaType.getType()),
						new QFilter(InvRelationTypeConstant.CATEGORIZED, "=", InvRelationTypeConstant.CatalogEnum.relation.getCode())});
	}
}
