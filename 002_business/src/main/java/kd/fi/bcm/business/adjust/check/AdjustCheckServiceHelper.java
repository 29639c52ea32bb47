package kd.fi.bcm.business.adjust.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Writing audited adjustments into the model's cube and taking them out again, and the org an
 * entry row's amount is kept on.
 * <p>
 * An entry row's amount (summoney) is kept in the cube at the members of its dimensions (one field
 * a dimension, the dimension's field mapping); its org is the row's olaporg: the row's org, or for
 * the processes kept on the parent relation the merge node's direct child on the row org's path as
 * "merge_child" (see {@link #getParentDirectChild}). Rows at one cell add up. An adjustment that
 * cannot be written (a member missing) keeps its state; the failure goes to the operation's log and
 * to the error log (bcm_error_log, kind {@link #getAuditDesc()} or {@link #getBackDesc()}).
 */
public final class AdjustCheckServiceHelper {

	private AdjustCheckServiceHelper() {
	}

	/** The kind of the error log of writing audited adjustments into the cube. */
	public static String getAuditDesc() {
		return ResManager.loadKDString("审核回写", "AdjustCheckServiceHelper_0", "fi-bcm-business");
	}

	/** The kind of the error log of taking sent-back adjustments out of the cube. */
	public static String getBackDesc() {
		return ResManager.loadKDString("打回回写", "AdjustCheckServiceHelper_1", "fi-bcm-business");
	}

	/**
	 * The org (virtual member "merge_child") that keeps the data of a process kept on the parent
	 * relation for a row of the org (its long number, numbers joined by '!') under the merge node:
	 * the merge node's direct child on the org's path. Empty when the org is not below the merge node.
	 */
	public static String getParentDirectChild(String mergeNum, String orgLongNumber) {
		if (mergeNum == null || orgLongNumber == null) {
			return "";
		}
		String[] path = orgLongNumber.split("!");
		// The search stops before the last element, so a merge node at the end of the path (the
		// org itself) gives "". Worked example: merge "B" and path "A!B!C" give "B_C".
		for (int i = 0; i < path.length - 1; i++) {
			if (path[i].equals(mergeNum)) {
				return mergeNum + "_" + path[i + 1];
			}
		}
		return "";
	}

	/** Sets the olaporg of entry rows: row id to the new value. */
	public static void updateEntriesOlapOrg(Map<Long, String> olapOrgs) {
		if (olapOrgs.isEmpty()) {
			return;
		}
		List<Object[]> params = new ArrayList<>(olapOrgs.size());
		olapOrgs.forEach((id, org) -> params.add(new Object[] { org, id }));
		// Rows are written directly in the database, bypassing the entity layer.
		DB.executeBatch(BCMConstant.DBROUTE, "update t_bcm_rptadjustdata set folaporg = ? where fid = ?", params);
	}

	/** Sets the merge node of entry rows: row id to the merge node's id. */
	public static void updateEntriesMergeId(Map<Long, Long> mergeIds) {
		if (mergeIds.isEmpty()) {
			return;
		}
		List<Object[]> params = new ArrayList<>(mergeIds.size());
		mergeIds.forEach((id, merge) -> params.add(new Object[] { merge, id }));
		DB.executeBatch(BCMConstant.DBROUTE, "update t_bcm_rptadjustdata set fmergeid = ? where fid = ?", params);
	}

	/**
	 * Audit (isAudit): writes the amounts of the adjustments into the cube and marks them audited
	 * (auditor, time). Send-back: takes the amounts of those of them that were audited out of the
	 * cube and marks all of them sent back (by whom, when). The scenario, year and period are the
	 * adjustments'; the log gets a message for each adjustment that could not be written.
	 */
	public static void doSysToMdd(long modelId, long sceneId, long yearId, long periodId, List<Long> adjustIds,
			boolean isAudit, AdjRecordLog log) {
		if (adjustIds == null || adjustIds.isEmpty()) {
			return;
		}
		Map<Long, DynamicObject> adjusts = new LinkedHashMap<>();
		for (DynamicObject adjust : QueryServiceHelper.query("bcm_rptadjust", "id,number,status",
				new QFilter("id", "in", adjustIds).toArray(), "id")) {
			adjusts.put(adjust.getLong("id"), adjust);
		}
		SchemeContext sctx = new SchemeContext(modelId);
		Set<String> fields = new LinkedHashSet<>();
		fields.add("id");
		fields.add("adjust");
		fields.add("summoney");
		fields.add("olaporg");
		fields.add("groupnum");
		fields.add("dseq");
		for (Dimension dim : sctx.getDimensions()) {
			fields.add(dim.getFieldmapped());
		}
		Map<Long, List<DynamicObject>> entries = new HashMap<>();
		for (DynamicObject entry : BusinessDataServiceHelper.load("bcm_rptadjustdata", String.join(",", fields),
				new QFilter("adjust", "in", adjusts.keySet()).toArray(), "id")) {
			entries.computeIfAbsent(entry.getLong("adjust.id"), k -> new ArrayList<>()).add(entry);
		}
		List<String> dims = new ArrayList<>();
		for (Dimension dim : sctx.getDimensions()) {
			dims.add(dim.getNumber());
		}
		Map<List<String>, BigDecimal> deltas = new LinkedHashMap<>();
		List<Long> done = new ArrayList<>();
		for (DynamicObject adjust : adjusts.values()) {
			// Only adjustments that were audited have amounts in the cube, so a send-back takes
			// out only theirs and just changes the state of the rest.
			boolean inCube = RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"));
			try {
				// Each adjustment's cells are gathered apart and merged into the shared totals
				// only when all its rows resolved. A failing adjustment therefore adds nothing and
				// is not marked.
				Map<List<String>, BigDecimal> own = new LinkedHashMap<>();
				if (isAudit || inCube) {
					for (DynamicObject entry : entries.getOrDefault(adjust.getLong("id"), new ArrayList<>())) {
						BigDecimal amount = entry.getBigDecimal("summoney");
						// Zero amounts are skipped. A send-back adds the negated amount.
						if (amount.signum() != 0) {
							own.merge(cellOf(sctx, entry), isAudit ? amount : amount.negate(), BigDecimal::add);
						}
					}
				}
				own.forEach((cell, amount) -> deltas.merge(cell, amount, BigDecimal::add));
				done.add(adjust.getLong("id"));
			} catch (RuntimeException e) {
				String msg = String.format("%s : %s", adjust.getString("number"), AdjustmentServiceHelper.toString_Adj(e));
				if (log != null) {
					log.addErrorMsg(msg);
				}
				writeErrorLog(modelId, isAudit ? getAuditDesc() : getBackDesc(), adjust.getString("number"), msg);
			}
		}
		// All adjustments are written to the cube at once, before their states change.
		addToCube(sctx.getModelNumber(), dims, deltas);
		updateStatus(done, isAudit);
	}

	/** The members of the entry row's cell, in the order of the model's dimensions. */
	private static List<String> cellOf(SchemeContext sctx, DynamicObject entry) {
		List<String> cell = new ArrayList<>();
		for (Dimension dim : sctx.getDimensions()) {
			String member = null;
			if (DimTypesEnum.ENTITY.getNumber().equals(dim.getNumber())) {
				member = entry.getString("olaporg");
			}
			// Only the Entity dimension takes the row's olaporg, and only when it is not blank.
			// Otherwise the member comes from the row's field.
			if (member == null || member.trim().isEmpty()) {
				IDNumberTreeNode node = MemberReader.findMemberById(sctx.getModel(), dim.getMembermodel(),
						DynUtils.getBaseId(entry, dim.getFieldmapped()));
				member = node == IDNumberTreeNode.NotFoundTreeNode ? null : node.getNumber();
			}
			if (member == null) {
				throw new IllegalStateException(String.format(ResManager.loadKDString(
						"分组号为%1$s序号为%2$s的明细分录缺少%3$s维度成员。", "AdjustCheckServiceHelper_2", "fi-bcm-business"),
						entry.getString("groupnum"), entry.getString("dseq"), dim.getName()));
			}
			cell.add(member);
		}
		return cell;
	}

	/** Adds the amounts to the cube's cells (a cell that ends at zero is cleared). */
	private static void addToCube(String modelNumber, List<String> dims, Map<List<String>, BigDecimal> deltas) {
		// Cells whose changes cancel out (for example +100 and -100) need no write.
		deltas.values().removeIf(v -> v.signum() == 0);
		if (deltas.isEmpty()) {
			return;
		}
		String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
		SQLBuilder sql = new SQLBuilder(modelNumber);
		sql.addSelectField(dims.toArray(new String[0]));
		// Each dimension is filtered by its members among the cells. The query may return more
		// cells than needed, and only the changed cells are written.
		for (int i = 0; i < dims.size(); i++) {
			Set<String> members = new LinkedHashSet<>();
			for (List<String> cell : deltas.keySet()) {
				members.add(cell.get(i));
			}
			sql.addFilter(dims.get(i), members.toArray(new String[0]));
		}
		Map<List<String>, BigDecimal> current = new HashMap<>();
		MDResultSet rs = OlapServiceHelper.queryData(sql);
		for (Row row : rs.getRows()) {
			List<String> cell = new ArrayList<>(dims.size());
			for (String dim : dims) {
				cell.add(row.getString(dim));
			}
			Object v = row.get(measure);
			if (v != null) {
				current.put(cell, new BigDecimal(v.toString()));
			}
		}
		String[] dimKeys = dims.toArray(new String[0]);
		SaveCommandInfo info = new SaveCommandInfo();
		info.setDimensions(dimKeys);
		info.setMeasures(measure);
		CellSet cells = new CellSet(dimKeys, new String[] { measure });
		deltas.forEach((cell, delta) -> {
			// The new value is the current value plus the change. A cell that ends at zero is
			// written as null, which clears it.
			BigDecimal value = current.getOrDefault(cell, BigDecimal.ZERO).add(delta);
			cells.set(cell.toArray(new String[0]), measure, value.signum() == 0 ? null : value);
		});
		OlapServiceHelper.saveData(info, cells, modelNumber, false);
	}

	/** Marks the adjustments audited or sent back, with who did it and when. */
	private static void updateStatus(Collection<Long> ids, boolean isAudit) {
		if (ids.isEmpty()) {
			return;
		}
		Object now = new java.sql.Timestamp(TimeServiceHelper.now().getTime());
		long userId = RequestContext.get().getCurrUserId();
		String set = isAudit ? "fstatus = ?, fauditorid = ?, faudittime = ?" : "fstatus = ?, fcallbackerid = ?, fcallbacktime = ?";
		List<Object[]> params = new ArrayList<>(ids.size());
		for (Long id : ids) {
			// Status, user and time are given twice: once for the auditor or send-back fields and
			// once for modifier and modify time, in the order of the placeholders.
			params.add(new Object[] { (isAudit ? RptAdjustStatusEnum.AUDIT : RptAdjustStatusEnum.BACK).status(), userId, now,
					userId, now, id });
		}
		DB.executeBatch(BCMConstant.DBROUTE,
				"update t_bcm_rptadjust set " + set + ", fmodifierid = ?, fmodifytime = ? where fid = ?", params);
		// The rows were updated in the database directly, so cached adjustments are cleared to
		// keep stale states from being read.
		SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
	}

	private static void writeErrorLog(long modelId, String bizType, String number, String message) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_error_log");
		row.set("model", modelId);
		row.set("biztype", bizType);
		row.set("number", number);
		row.set("errormsg", message);
		row.set("creator", RequestContext.get().getCurrUserId());
		row.set("createtime", TimeServiceHelper.now());
		SaveServiceHelper.save(new DynamicObject[] { row });
	}
}
