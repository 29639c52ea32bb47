package kd.fi.bcm.business.invest.invratio;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.invest.invratio.model.InvMember;
import kd.fi.bcm.business.invest.invratio.model.InvRequired;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * Checks of the investment relations that are searched, imported and kept: the fields of an
 * imported row that must be given or must name members (marked {@link InvRequired} and
 * {@link InvMember}), the user's write permission on the members, and the merge nodes the user may
 * write.
 */
public class InvRelationSearchService {

	private static final String MODULE = "fi-bcm-business";

	private InvRelationSearchService() {
	}

	/** The fields of the class (and its super classes) by the check annotation they carry. */
	public static Map<Class<? extends Annotation>, List<Field>> getAnnotation2FieldMap(Class<?> clazz) {
		// Both keys are put in first, so callers always find both lists, with the required fields
		// first.
		Map<Class<? extends Annotation>, List<Field>> map = new LinkedHashMap<>();
		map.put(InvRequired.class, new ArrayList<>());
		map.put(InvMember.class, new ArrayList<>());
		// The walk goes up the superclasses, so a subclass's own fields come before inherited
		// ones. Object's fields are never scanned.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				// A field that carries both annotations goes into both lists.
				for (Class<? extends Annotation> a : map.keySet()) {
					if (field.isAnnotationPresent(a)) {
						// This lets field.get read private fields in the checks below.
						field.setAccessible(true);
						map.get(a).add(field);
					}
				}
			}
		}
		return map;
	}

	/**
	 * The failures of the row: a required field left empty ("field -> message"), a member number
	 * the model's dimension does not hold. A field reports its first failure only.
	 */
	public static Map<String, String> nullAndExistsCheck(Object row, Long modelId,
			Map<Class<? extends Annotation>, List<Field>> annotation2Fields) throws IllegalAccessException {
		Map<String, String> failures = new LinkedHashMap<>();
		for (Field field : annotation2Fields.getOrDefault(InvRequired.class, Collections.emptyList())) {
			Object value = field.get(row);
			// A value whose text is only whitespace counts as empty, whatever the field's type.
			if (value == null || value.toString().trim().isEmpty()) {
				InvRequired required = field.getAnnotation(InvRequired.class);
				failures.put(field.getName(), String.format(ResManager.loadKDString("%s不能为空。",
						"InvRelationSearchService_0", MODULE), ResManager.loadKDString(required.name(), required.key(), MODULE)));
			}
		}
		String modelNumber = MemberReader.findModelNumberById(modelId);
		for (Field field : annotation2Fields.getOrDefault(InvMember.class, Collections.emptyList())) {
			Object value = field.get(row);
			// A field already failed as required is not checked again. An empty field that is not
			// required is no failure.
			if (failures.containsKey(field.getName()) || value == null || value.toString().trim().isEmpty()) {
				continue;
			}
			InvMember member = field.getAnnotation(InvMember.class);
			// The sentinel NotFoundTreeNode is compared by identity. The number is looked up
			// trimmed, but the message shows it as given.
			if (MemberReader.findMemberByNumber(modelNumber, member.dimension(), value.toString().trim())
					== IDNumberTreeNode.NotFoundTreeNode) {
				failures.put(field.getName(), String.format(ResManager.loadKDString("%1$s%2$s不存在。",
						"InvRelationSearchService_1", MODULE),
						ResManager.loadKDString(member.name(), member.key(), MODULE), value));
			}
		}
		return failures;
	}

	/**
	 * The fields whose member the user may not write although the field asks for it ("field ->
	 * message"); none for the models the user administers. Members that do not exist are left to
	 * {@link #nullAndExistsCheck}.
	 */
	public static Map<String, String> memberPermCheck(Object row, Long modelId,
			Map<Class<? extends Annotation>, List<Field>> annotation2Fields) throws IllegalAccessException {
		Map<String, String> failures = new LinkedHashMap<>();
		// For a model in this list, no member is checked and the map is empty.
		if (MemberPermHelper.getLimitedModelListByUser().contains(modelId)) {
			return failures;
		}
		String modelNumber = MemberReader.findModelNumberById(modelId);
		for (Field field : annotation2Fields.getOrDefault(InvMember.class, Collections.emptyList())) {
			InvMember member = field.getAnnotation(InvMember.class);
			Object value = field.get(row);
			// Fields that do not ask for write permission, and null values, are skipped.
			if (!member.writePerm() || value == null) {
				continue;
			}
			IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, member.dimension(), value.toString().trim());
			// Unknown members are skipped here; nullAndExistsCheck reports them.
			if (node == IDNumberTreeNode.NotFoundTreeNode) {
				continue;
			}
			long dimensionId = MemberReader.getDimensionIdByNum(modelId, member.dimension());
			// Each member is checked alone, and it fails only when its id is not among those
			// returned as writable.
			Set<Long> writable = PermissionServiceImpl.getInstance().matchWritePermMembers(modelId, dimensionId,
					DimEntityNumEnum.getEntieyNumByNumber(member.dimension()), Collections.singleton(node.getId()));
			if (!writable.contains(node.getId())) {
				failures.put(field.getName(), String.format(ResManager.loadKDString("无%1$s%2$s的写入权限。",
						"InvRelationSearchService_2", MODULE),
						ResManager.loadKDString(member.name(), member.key(), MODULE), value));
			}
		}
		return failures;
	}

	/**
	 * The merge nodes (orgs of the model's Entity dimension) among the ids that the user may write:
	 * all of them in a model the user administers.
	 */
	public static Set<Long> dealNoPermOrg(Set<Long> orgIds, Long modelId) {
		// An empty input gets no permission query. A new set is returned on every path, so the
		// caller may change it.
		if (orgIds.isEmpty() || MemberPermHelper.getLimitedModelListByUser().contains(modelId)) {
			return new HashSet<>(orgIds);
		}
		// Merge nodes are members of the Entity dimension, so its id decides the permission
		// look-up.
		long dimensionId = MemberReader.getDimensionIdByNum(modelId, PresetConstant.ENTITY_DIM);
		return new HashSet<>(PermissionServiceImpl.getInstance().matchWritePermMembers(modelId, dimensionId,
				DimEntityNumEnum.ENTITY.getEntityNum(), orgIds));
	}
}
