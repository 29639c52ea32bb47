package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The range of orgs a user's templates and data collection work on.
 */
public class TemplateRangeService {

	private static final String ORG_TREE = "bcm_entitymembertree";

	private TemplateRangeService() {
	}

	/** The orgs of the model (member-tree rows: id, number) the current user may read or write. */
	public static DynamicObjectCollection getHavePermOrgSet(Long modelId) {
		DynamicObjectCollection rows = QueryServiceHelper.query(ORG_TREE, "id,number",
				new QFilter("model", "=", modelId).toArray(), "dseq,id");
		List<Long> ids = new ArrayList<>(rows.size());
		for (DynamicObject row : rows) {
			ids.add(row.getLong("id"));
		}
		// The id of the model's entity dimension, which the permission check works on.
		long dimensionId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
		Set<Long> permitted = PermissionServiceImpl.getInstance().matchReadOrWritePermMembers(modelId, dimensionId,
				ORG_TREE, ids);
		// Rows are removed in place, so the queried collection itself is returned in tree order;
		// with no permitted id it is empty.
		rows.removeIf(row -> !permitted.contains(row.getLong("id")));
		return rows;
	}
}
