package kd.fi.bcm.business.adjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

/**
 * The shares of adjustments: copies of an adjustment made for the orgs it is shared to (in other
 * consolidation schemes), listed in the source's share entries (shareentry.shareadjust).
 */
public final class CslSchemeAdjustShareHelper {

	private CslSchemeAdjustShareHelper() {
	}

	/**
	 * Shares the adjustments of a merge node with another org (the shareJournal of rule scripts):
	 * every adjustment of the source org in the scenario, year, period and process that can be
	 * shared (made by hand or the source of linked ones; not temp-saved) gets a saved copy on the
	 * target org (entrysource share, srcadjust the source) with copies of its entry rows, listed in
	 * the source's share entries and its allshareorg. A source already shared with the target is
	 * left (skipped), a source with no entry rows is reported as an error of the result. The
	 * result's message is a JSON object: source and target org numbers, the numbers of the shares
	 * made (shared) and of the sources skipped (skipped).
	 */
	public static OperationResult shareEntry(long modelId, long srcEntityId, long tarEntityId, long sceneId,
			long yearId, long periodId, long processId) {
		OperationResult result = new OperationResult();
		// The process is looked up because adjustments keep the process by its number (see the
		// filter below).
		DynamicObject process = QueryServiceHelper.queryOne("bcm_processmembertree", "number",
				new QFilter("id", "=", processId).toArray());
		DynamicObject target = QueryServiceHelper.queryOne("bcm_entitymembertree", "number",
				new QFilter("id", "=", tarEntityId).toArray());
		DynamicObject source = QueryServiceHelper.queryOne("bcm_entitymembertree", "number",
				new QFilter("id", "=", srcEntityId).toArray());
		// An ordered object, so the message lists source, target, shared and skipped in that
		// order.
		JSONObject message = new JSONObject(true);
		message.put("source", source == null ? null : source.getString("number"));
		message.put("target", target == null ? null : target.getString("number"));
		JSONArray shared = new JSONArray();
		JSONArray skipped = new JSONArray();
		message.put("shared", shared);
		message.put("skipped", skipped);
		// A missing process or target, or sharing an org with itself, fails with the message and
		// no shares made.
		if (process == null || target == null || srcEntityId == tarEntityId) {
			result.setSuccess(false);
			result.setMessage(message.toJSONString());
			return result;
		}
		QFilter filter = new QFilter("model", "=", modelId).and("scenario", "=", sceneId).and("year", "=", yearId)
				.and("period", "=", periodId).and("entity", "=", srcEntityId)
				.and("process", "=", process.getString("number"))
				.and("entrysource", "in", Arrays.asList(ElimHeaderSourceEnum.MANUAL.getValue(),
						ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()))
				.and("status", "!=", RptAdjustStatusEnum.TEMPSAVE.status());
		DynamicObject[] sources = loadAll("bcm_rptadjust", filter);
		// Sorted by number, so shares are made and listed in number order.
		Arrays.sort(sources, (a, b) -> a.getString("number").compareTo(b.getString("number")));
		List<DynamicObject> shares = new ArrayList<>();
		List<DynamicObject> shareRows = new ArrayList<>();
		List<DynamicObject> changedSources = new ArrayList<>();
		long userId = RequestContext.get().getCurrUserId();
		Date now = new Date();
		for (DynamicObject src : sources) {
			DynamicObjectCollection shareEntry = src.getDynamicObjectCollection("shareentry");
			// Sharing once per target: a source already listing the target in its share entries is
			// skipped.
			boolean already = shareEntry.stream().anyMatch(row -> row.getDynamicObject("shareorg") != null
					&& row.getDynamicObject("shareorg").getLong("id") == tarEntityId);
			if (already) {
				skipped.add(src.getString("number"));
				continue;
			}
			DynamicObject[] rows = loadAll("bcm_rptadjustdata", new QFilter("adjust", "=", src.getLong("id")));
			if (rows.length == 0) {
				OperateErrorInfo error = new OperateErrorInfo();
				error.setPkValue(src.getLong("id"));
				error.setMessage(String.format(ResManager.loadKDString("分录%s没有分录行，不能共享。",
						"CslSchemeAdjustShareHelper_0", "fi-bcm-business", new Object[0]), src.getString("number")));
				result.addErrorInfo(error);
				continue;
			}
			DynamicObject share = copy(src);
			// Worked example: source "ADJ001" shared to org "E02" gives "ADJ001-E02".
			share.set("number", src.getString("number") + "-" + target.getString("number"));
			share.set("entity", tarEntityId);
			share.set("entrysource", ElimHeaderSourceEnum.SHARE.getValue());
			share.set("srcadjust", src.getLong("id"));
			share.set("status", RptAdjustStatusEnum.SAVE.status());
			// The share starts with its own allshareorg set to a single space, not the source's
			// list.
			share.set("allshareorg", " ");
			// The workflow people and times copied from the source are cleared, so the saved share
			// starts with none.
			for (String cleared : new String[] {"submitter", "ratifier", "auditor", "callbacker"}) {
				share.set(cleared, 0L);
			}
			for (String cleared : new String[] {"submittime", "ratifytime", "audittime", "callbacktime"}) {
				share.set(cleared, null);
			}
			share.set("creator", userId);
			share.set("modifier", userId);
			share.set("createtime", now);
			share.set("modifytime", now);
			shares.add(share);
			for (DynamicObject row : rows) {
				DynamicObject copy = copy(row);
				// Each copied row points at the unsaved share object and takes the target as its
				// merge node.
				copy.set("adjust", share);
				copy.set("merge", tarEntityId);
				shareRows.add(copy);
			}
			DynamicObject entry = shareEntry.addNew();
			entry.set("shareorg", tarEntityId);
			entry.set("shareadjust", share);
			Set<String> orgs = new LinkedHashSet<>();
			String allShareOrg = src.getString("allshareorg");
			// Worked example: "A,B" plus target "C" gives "A,B,C". A target already listed is not
			// added twice, and blanks are dropped.
			for (String org : (allShareOrg == null ? "" : allShareOrg).split(",")) {
				if (!org.trim().isEmpty()) {
					orgs.add(org.trim());
				}
			}
			orgs.add(target.getString("number"));
			src.set("allshareorg", String.join(",", orgs));
			changedSources.add(src);
			shared.add(share.getString("number"));
		}
		if (!shares.isEmpty()) {
			// Shares are saved first, then their rows and the sources' share entries, which both
			// point at the shares.
			SaveServiceHelper.save(shares.toArray(new DynamicObject[0]));
			SaveServiceHelper.save(shareRows.toArray(new DynamicObject[0]));
			SaveServiceHelper.save(changedSources.toArray(new DynamicObject[0]));
		}
		// Any source without entry rows makes the whole result unsuccessful, even when other
		// shares were saved.
		result.setSuccess(result.getAllErrorInfo().isEmpty());
		result.setMessage(message.toJSONString());
		return result;
	}

	/** The whole objects (every field and entry) of the entity that the filter selects. */
	private static DynamicObject[] loadAll(String entity, QFilter filter) {
		// Only ids are queried here. The objects are then loaded by the entity's full type, so
		// every field and entry comes back.
		Object[] ids = QueryServiceHelper.query(entity, "id", filter.toArray()).stream().map(r -> r.get("id"))
				.toArray();
		return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity));
	}

	/** A new object of the same entity with the values of the source (its key and entries aside). */
	private static DynamicObject copy(DynamicObject source) {
		DynamicObject target = BusinessDataServiceHelper.newDynamicObject(source.getDynamicObjectType().getName());
		for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
			// The key is not copied, so the copy is a new object. Entry collections are not copied
			// either (for example shareentry); callers copy rows themselves.
			if (!"id".equals(p.getName()) && !(p instanceof DynamicCollectionProperty)) {
				target.set(p.getName(), source.get(p.getName()));
			}
		}
		return target;
	}

	/**
	 * Takes back the shares of sources that are sent back: shared adjustment id to its source. An
	 * audited share's amounts leave the cube first; the share and its entry rows are deleted and its
	 * row leaves the source's share entries. Nothing when there are no shares (null).
	 */
	public static void handleShareEntry(Long modelId, long sceneId, long yearId, long periodId,
			Map<Long, DynamicObject> share2SrcMap) {
		if (share2SrcMap == null || share2SrcMap.isEmpty()) {
			return;
		}
		Set<Long> shareIds = new HashSet<>(share2SrcMap.keySet());
		List<Long> audited = new ArrayList<>();
		for (DynamicObject share : QueryServiceHelper.query("bcm_rptadjust", "id,status",
				new QFilter("id", "in", shareIds).toArray())) {
			if (RptAdjustStatusEnum.AUDIT.status().equals(share.getString("status"))) {
				audited.add(share.getLong("id"));
			}
		}
		// Amounts of audited shares leave the cube while their entry rows still exist, because
		// doSysToMdd reads them from those rows. Only the audited ones are passed, so unaudited
		// shares touch no cube data.
		AdjustCheckServiceHelper.doSysToMdd(modelId, sceneId, yearId, periodId, audited, false, null);
		Set<Long> sourceIds = new HashSet<>();
		share2SrcMap.values().forEach(src -> sourceIds.add(src.getLong("id")));
		DynamicObject[] sources = BusinessDataServiceHelper.load("bcm_rptadjust", "id,shareentry",
				new QFilter("id", "in", sourceIds).toArray());
		for (DynamicObject source : sources) {
			DynamicObjectCollection rows = source.getDynamicObjectCollection("shareentry");
			// Only the share entry rows pointing at shares being taken back are removed. Others
			// stay.
			rows.removeIf(row -> row.getDynamicObject("shareadjust") != null
					&& shareIds.contains(row.getDynamicObject("shareadjust").getLong("id")));
		}
		// The sources are saved before the shares are deleted, so no share entry still names a
		// deleted share.
		SaveServiceHelper.save(sources);
		DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter("adjust", "in", shareIds).toArray());
		DeleteServiceHelper.delete("bcm_rptadjust", new QFilter("id", "in", shareIds).toArray());
	}
}
