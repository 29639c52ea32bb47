/*
 * Rebuilds the linked adjustments of a list of source adjustments within one model, scenario, year
 * and period. rebuildLinkage sorts the existing linked headers (found by linkedAdjusts) into ones
 * to delete and ones to keep, and deletes the first group's rows before their headers. For each
 * source that has no kept adjustment, it loads the source's rows, asks one LinkageMappingPool for
 * the rules matching each row, and builds a row per target entry in linkedRow. saveLinked then
 * stores those rows under a new header. The returned collector maps each source to its linked id
 * (0 when no rule produced a row) and flags sources whose rows lack an account or entity.
 * entrySource is stamped on every header and row made, and only newObject changes it from the
 * manual-linkage default.
 */
package kd.fi.bcm.business.adjust.link;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.LinkageTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The linked adjustments of source adjustments in a scenario, year and period: the linkage mapping
 * rules (bcm_linkagemapping, by the account and change type of a source row) turn each source row
 * into linked rows (one for each target entry of the rule), whose members are the rule entry's where it names them (account, change type,
 * MyCompany, intercompany) and the source row's otherwise, and whose amounts are the source's times
 * the entry's weight (operator "-": negated). The linked rows of a source make one linked
 * adjustment (sourcetype LINK, srcadjust the source), temporarily saved; a rebuild replaces the
 * linked adjustments that are not submitted or further on (those changed by hand too unless kept).
 */
public class LinkageMappingService {

	/**
	 * linkedRow takes these fields from a rule entry only when the entry names a nonzero member;
	 * otherwise the source row's value stays.
	 */
	private static final String[] MEMBER_FIELDS = { "account", "changetype", "mycompany", "intercompany" };
	/**
	 * Scaled by the signed weight; a field the entity lacks or that is null on the row is left as
	 * is.
	 */
	private static final String[] AMOUNT_FIELDS = { "debit", "credit", "summoney", "cvtbeforedebit", "cvtbeforecredit", "cvtbeforesummoney" };

	private final Long modelId;
	private final Long yearId;
	private final Long scenarioId;
	private final Long periodId;
	private final List<Long> sourceIds;
	/**
	 * When true, a linked adjustment that is saved or sent back (not only temp-saved) survives a
	 * rebuild.
	 */
	private final boolean keepModified;
	private EntrySourceEnum entrySource = EntrySourceEnum.MANUALLINKAGECREATE;

	public LinkageMappingService(Long modelId, Long yearId, Long scenarioId, Long periodId, Collection<Long> sourceIds) {
		this(modelId, yearId, scenarioId, periodId, sourceIds, Boolean.FALSE);
	}

	public LinkageMappingService(Long modelId, Long yearId, Long scenarioId, Long periodId, Collection<Long> sourceIds,
			Boolean keepModified) {
		this.modelId = modelId;
		this.yearId = yearId;
		this.scenarioId = scenarioId;
		this.periodId = periodId;
		// Copied, so later changes to the caller's collection do not change which sources are
		// processed.
		this.sourceIds = new ArrayList<>(sourceIds);
		// Null counts as false.
		this.keepModified = Boolean.TRUE.equals(keepModified);
	}

	/** The service of the one source adjustment (a saved header), its linked rows of the entry source. */
	public static LinkageMappingService newObject(DynamicObject adjust, EntrySourceEnum entrySource) {
		// The five-argument constructor leaves keepModified false.
		LinkageMappingService service = new LinkageMappingService(DynUtils.getBaseId(adjust, "model"),
				DynUtils.getBaseId(adjust, "year"), DynUtils.getBaseId(adjust, "scenario"), DynUtils.getBaseId(adjust, "period"),
				java.util.Collections.singletonList(adjust.getLong("id")));
		service.entrySource = entrySource;
		return service;
	}

	/** Each source adjustment's linked adjustment (0: none). */
	public Map<Long, Long> resetHistoryLinkageAdjustData() {
		// Every source starts at 0, so one with no linked adjustment still appears; LinkedHashMap
		// keeps the sources' order.
		Map<Long, Long> map = new LinkedHashMap<>();
		for (Long source : sourceIds) {
			map.put(source, 0L);
		}
		// If a source has several linked headers, it ends up with the last one the query returns.
		for (DynamicObject linked : linkedAdjusts()) {
			map.put(linked.getLong("srcadjust"), linked.getLong("id"));
		}
		return map;
	}

	/** Makes the linked adjustments of the sources again from the rules. */
	public LinkageDataCollector rebuildLinkage() {
		LinkageDataCollector collector = new LinkageDataCollector();
		List<Long> replaced = new ArrayList<>();
		Map<Long, Long> kept = new LinkedHashMap<>();
		for (DynamicObject linked : linkedAdjusts()) {
			String status = linked.getString("status");
			// Temp-saved, saved and sent-back adjustments are editable; any other status is always
			// kept.
			boolean editable = RptAdjustStatusEnum.TEMPSAVE.status().equals(status) || RptAdjustStatusEnum.SAVE.status().equals(status)
					|| RptAdjustStatusEnum.BACK.status().equals(status);
			// Example: with keepModified true, SAVE is kept, while TEMPSAVE is replaced whatever
			// keepModified is.
			if (editable && !(keepModified && !RptAdjustStatusEnum.TEMPSAVE.status().equals(status))) {
				replaced.add(linked.getLong("id"));
			} else {
				kept.put(linked.getLong("srcadjust"), linked.getLong("id"));
			}
		}
		if (!replaced.isEmpty()) {
			// Rows are deleted before their headers, matched by the adjust id.
			DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter("adjust", "in", replaced).toArray());
			DeleteServiceHelper.delete("bcm_rptadjust", new QFilter("id", "in", replaced).toArray());
		}
		// One pool serves all sources and is initialised again with each source's rows.
		LinkageMappingPool pool = new LinkageMappingPool(modelId, scenarioId, yearId, periodId);
		for (Long source : sourceIds) {
			// A kept linked adjustment is reported as it is and not rebuilt.
			if (kept.containsKey(source)) {
				collector.putLinkage(source, kept.get(source));
				continue;
			}
			// Only default-currency rows whose entry source is in
			// EntrySourceEnum.getEntrySources() are linked.
			DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_rptadjustdata", null,
					new QFilter("adjust", "=", source).and("isdefaultcurrency", "=", "1")
							.and("entrysource", "in", EntrySourceEnum.getEntrySources()).toArray());
			List<DynamicObject> linkedRows = new ArrayList<>();
			if (rows.length > 0) {
				pool.initAdjustLinkageConfig(java.util.Arrays.asList(rows));
				for (DynamicObject row : rows) {
					for (DynamicObject rule : pool.getNeedLinkageConfig(row)) {
						for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
							// Only target entries produce rows, so a rule with two target entries
							// turns one source row into two.
							if (LinkageTypeEnum.TARGET.getIndex().equals(entry.getString("linkagetype"))) {
								linkedRows.add(linkedRow(row, entry));
							}
						}
					}
				}
			}
			// With no rows, no header is saved and the source maps to 0.
			if (linkedRows.isEmpty()) {
				collector.putLinkage(source, 0L);
				continue;
			}
			long linkId = saveLinked(source, linkedRows);
			collector.putLinkage(source, linkId);
			for (DynamicObject row : linkedRows) {
				// A row with account or entity id 0 marks the source incomplete; addIncomplete may
				// be called once per such row.
				if (DynUtils.getBaseId(row, "account") == 0L || DynUtils.getBaseId(row, "entity") == 0L) {
					collector.addIncomplete(source);
				}
			}
		}
		return collector;
	}

	private DynamicObjectCollection linkedAdjusts() {
		return QueryServiceHelper.query("bcm_rptadjust", "id,srcadjust,status",
				new QFBuilder("model", "=", modelId).add("scenario", "=", scenarioId).add("year", "=", yearId)
						.add("period", "=", periodId).add("srcadjust", "in", sourceIds)
						.add("sourcetype", "=", Integer.toString(ElimRptAdjSourceTypeEnum.LINK.getValue())).toArray());
	}

	private DynamicObject linkedRow(DynamicObject source, DynamicObject entry) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
		// Copies each property both entities share except id; saveLinked assigns the new id.
		for (kd.bos.dataentity.metadata.IDataEntityProperty p : row.getDataEntityType().getProperties()) {
			String field = p.getName();
			if (!"id".equals(field) && source.getDataEntityType().getProperties().containsKey(field)) {
				row.set(field, source.get(field));
			}
		}
		for (String field : MEMBER_FIELDS) {
			// A member field that the entry lacks or leaves at 0 keeps the source row's member.
			Long target = entry.getDataEntityType().getProperties().containsKey(field) ? DynUtils.getBaseId(entry, field) : null;
			if (target != null && target != 0L && row.getDataEntityType().getProperties().containsKey(field)) {
				row.set(field, target);
			}
		}
		Object w = entry.get("weight");
		// A missing or zero weight counts as 1. Example: weight 0.5 with operator "-" gives -0.5,
		// so a debit of 200 becomes -100.
		BigDecimal weight = w == null || new BigDecimal(w.toString()).signum() == 0 ? BigDecimal.ONE : new BigDecimal(w.toString());
		if ("-".equals(entry.getString("operator"))) {
			weight = weight.negate();
		}
		for (String field : AMOUNT_FIELDS) {
			if (row.getDataEntityType().getProperties().containsKey(field) && row.getBigDecimal(field) != null) {
				row.set(field, row.getBigDecimal(field).multiply(weight));
			}
		}
		// Overrides the entry source copied from the source row.
		row.set("entrysource", Integer.toString(entrySource.getValue()));
		return row;
	}

	private long saveLinked(long source, List<DynamicObject> rows) {
		DynamicObject src = BusinessDataServiceHelper.loadSingle(source, "bcm_rptadjust");
		DynamicObject linked = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
		// The new header copies these context fields from the source header; other fields keep
		// their defaults.
		for (String field : new String[] { "model", "scenario", "year", "period", "entity", "process", "bussnesstype", "journaltype" }) {
			linked.set(field, src.get(field));
		}
		long id = GlobalIdUtil.genGlobalLongId();
		linked.set("id", id);
		// Example: source number ADJ001 gives ADJ001-L.
		linked.set("number", src.getString("number") + "-L");
		linked.set("name", src.getString("name"));
		linked.set("srcadjust", source);
		linked.set("sourcetype", Integer.toString(ElimRptAdjSourceTypeEnum.LINK.getValue()));
		linked.set("entrysource", Integer.toString(entrySource.getValue()));
		linked.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
		// The header is saved before its rows, which reference its id.
		SaveServiceHelper.save(new DynamicObject[] { linked });
		for (DynamicObject row : rows) {
			// Each row gets a fresh global id and points to the new header.
			row.set("id", GlobalIdUtil.genGlobalLongId());
			row.set("adjust", id);
		}
		SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
		return id;
	}
}
