package kd.fi.bcm.formplugin.spread;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Book;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Helpers of the spreadsheets of forms: the member filter of a sheet's picker cells and the change
 * state of the cells of a workbook.
 */
public final class SpreadUtils {

	private SpreadUtils() {
	}

	/**
	 * The filter of the members of the dimension (by number) the current user may read or write in
	 * the model, on the member entity's id.
	 */
	public static QFilter getPermissonFilter(String entity, String dimNumber, long modelId) {
		// The dimension is looked up by its number to get the id the permission filter needs.
		return PermissionServiceImpl.getInstance().getReadOrWritePermFilter(modelId,
				MemberReader.getDimensionIdByNum(modelId, dimNumber), entity, "id");
	}

	/**
	 * Sets the change state of every cell of the workbook: false takes the values as they are as
	 * unchanged (a sheet just loaded), so later edits mark their cells changed.
	 */
	public static void updateCellOnUnchangeState(Book book, boolean changed) {
		// Every cell of every sheet is set, not only the first sheet.
		for (Sheet sheet : book.getSheets()) {
			for (Cell cell : sheet.getCells()) {
				cell.setChangeVal(changed);
			}
		}
	}

	/**
	 * Answers the text typed into a picker cell: the members of the dimension (its member entity)
	 * the filter passes whose number or name holds the text, leaves only when asked, no shared
	 * members unless asked; for the Entity dimension without the orgs that take no part in the merge
	 * of the scenario, year (by number) and period. The items (id, number, name; at most 50) go to
	 * the control for the cell.
	 */
	public static void spreadF7lookUpData(kd.bos.form.IClientViewProxy proxy, String spreadKey, String entity, String dimNumber,
			kd.bos.form.spread.LookUpDataArgs args, Long modelId, QFilter filter, String yearNumber, String periodId,
			boolean containShare, String scenarioId, boolean onlyLeaf) {
		java.util.List<java.util.Map<String, Object>> items = new java.util.ArrayList<>();
		// Without an entity the items stay empty, but the answer is still sent, so the cell gets a
		// reply.
		if (entity != null && !entity.isEmpty()) {
			QFilter query = new QFilter("model", "=", modelId).and(filter);
			// The text is trimmed. Blank text adds no text filter, so every member the other
			// filters pass can be listed.
			String text = args.getValue() == null ? "" : args.getValue().trim();
			if (!text.isEmpty()) {
				// Number and name are or-ed together, then and-ed with the rest of the query.
				query.and(new QFilter("number", "like", "%" + text + "%").or(new QFilter("name", "like", "%" + text + "%")));
			}
			if (onlyLeaf) {
				query.and(new QFilter("isleaf", "=", true));
			}
			if (!containShare) {
				query.and(new QFilter("storagetype", "!=", kd.fi.bcm.common.enums.StorageTypeEnum.SHARE.getOIndex()));
			}
			kd.bos.dataentity.entity.DynamicObjectCollection members = kd.bos.servicehelper.QueryServiceHelper.query(entity,
					"id,number,name", query.toArray(), "number");
			// The org filter only applies to the Entity dimension when a year is given. A null
			// year skips it.
			if (kd.fi.bcm.common.enums.DimTypesEnum.ENTITY.getNumber().equals(dimNumber) && yearNumber != null) {
				String modelNumber = MemberReader.findModelNumberById(modelId);
				members = kd.fi.bcm.business.dimension.helper.OrgServiceHelper.dealNoMergeOrgList(members, modelId,
						kd.fi.bcm.common.util.LongUtil.toLong(scenarioId),
						MemberReader.findFyMemberByNum(modelNumber, yearNumber).getId(), kd.fi.bcm.common.util.LongUtil.toLong(periodId));
			}
			for (kd.bos.dataentity.entity.DynamicObject member : members) {
				// The cut to 50 comes after the no-merge orgs were removed, so removed orgs do not
				// take up places.
				if (items.size() >= 50) {
					break;
				}
				java.util.Map<String, Object> item = new java.util.LinkedHashMap<>();
				item.put("id", member.getLong("id"));
				item.put("number", member.getString("number"));
				item.put("name", member.getString("name"));
				items.add(item);
			}
		}
		java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
		// The row and column come from the request, so the items go to the cell that asked.
		data.put("r", args.getR());
		data.put("c", args.getC());
		data.put("items", items);
		proxy.invokeControlMethod(spreadKey, "setLookUpData", data);
	}
}
