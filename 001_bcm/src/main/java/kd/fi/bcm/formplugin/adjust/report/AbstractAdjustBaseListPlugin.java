package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * The base of the list pages of adjustments (lists and queries of bcm_rptadjust) that open an
 * adjustment's entry page (bcm_adjustoffset_entry): the kind of page an adjustment opens in, the
 * model of a saved adjustment that the page is given, and the custom parameters of the list.
 */
public class AbstractAdjustBaseListPlugin extends AbstractBaseListPlugin {

	/** The kind of link of adjustments made from a check record (bcm_linkadjust_mapping.biztype). */
	private static final String CHECK_RECORD_BIZTYPE = "2";

	/** A custom parameter the list was shown with, or null. */
	public Object getFormCustomParam(String key) {
		FormShowParameter parameter = getView().getFormShowParameter();
		// A list shown without a show parameter has no custom parameters, so this gives null for
		// every key.
		return parameter == null ? null : parameter.getCustomParam(key);
	}

	/** The object a serialized text (see ObjectSerialUtil) stands for; null for none. */
	public Object deSerializedBytes(String text) {
		return ObjectSerialUtil.deSerializedBytes(text);
	}

	/**
	 * The kind of entry page (its "opentype": AdjustTypeEnum's code) of an adjustment made in the
	 * process: "rpt" for the processes of an org's own report, "erpt" for eliminations and
	 * consolidation adjustments; null for a process of neither.
	 */
	public String getOpenTypeByProcess(String process) {
		// RPT is tried before ERPT, so a process listed under both opens as "rpt".
		for (AdjustTypeEnum type : new AdjustTypeEnum[] { AdjustTypeEnum.RPT, AdjustTypeEnum.ERPT }) {
			if (type.getNumbers().contains(process)) {
				return type.getValue();
			}
		}
		return null;
	}

	/**
	 * The model of the saved adjustment of the id, with the check record it settles (the one whose
	 * entries its links of the check kind point at); null when no adjustment has the id.
	 */
	protected AdjustModel getAdjustModel(Object pkId) {
		// Checked before loading, so a null or unknown id gives null instead of loading a missing
		// adjustment.
		if (pkId == null || !QueryServiceHelper.exists("bcm_rptadjust", pkId)) {
			return null;
		}
		DynamicObject adjust = BusinessDataServiceHelper.loadSingle(pkId, "bcm_rptadjust");
		AdjustModel model = new AdjustModel().loadDynaObj2Model(adjust);
		// Only an adjustment without a check record (id 0) looks one up through its check-kind
		// links; a set id is kept.
		if (model.getCheckrecordId() == 0L) {
			List<Long> entryIds = getCheckEntryIds(model);
			if (!entryIds.isEmpty()) {
				// This is the record holding any of the linked entries; if the entries span
				// several records, queryOne yields just one of them.
				DynamicObject record = QueryServiceHelper.queryOne("bcm_checkrecord", "id",
						new QFilter("entryentity.id", "in", entryIds).toArray());
				// No record holds the entries: the id stays 0.
				model.setCheckrecordId(record == null ? 0L : record.getLong("id"));
			}
		}
		return model;
	}

	/**
	 * The model of a new adjustment of the list's model, temporarily saved, of a normal journal,
	 * in one currency: what an entry page opens with when the adjustment has no saved model.
	 */
	protected AdjustModel buildDefaultAdjustModel() {
		AdjustModel model = new AdjustModel();
		model.setModelId(getModelId());
		model.setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
		model.setMultiplecurrency("0");
		return model;
	}

	/**
	 * Completes the model of an adjustment made from a check record with the entries of the record
	 * that its rows settle (the links of the check kind kept for the adjustment, in the record).
	 */
	protected void setCheckrecordInfo(AdjustModel model) {
		List<Long> linked = getCheckEntryIds(model);
		// Keeps the links' order and drops an entry seen twice.
		Set<Long> inRecord = new LinkedHashSet<>();
		// Without check-kind links the query is skipped and the model gets an empty list.
		if (!linked.isEmpty()) {
			for (DynamicObject row : QueryServiceHelper.query("bcm_checkrecord", "entryentity.id",
					new QFilter("id", "=", model.getCheckrecordId()).and("entryentity.id", "in", linked).toArray())) {
				inRecord.add(row.getLong("entryentity.id"));
			}
		}
		model.setCheckrecordEntryIds(new ArrayList<>(inRecord));
	}

	/** The check entries the adjustment's links of the check kind point at, in the order kept. */
	private List<Long> getCheckEntryIds(AdjustModel model) {
		List<Long> ids = new ArrayList<>();
		// Links of this adjustment (elim) of the check kind, ordered by the mapping's id, which is
		// the order they were kept.
		for (DynamicObject link : QueryServiceHelper.query("bcm_linkadjust_mapping", "linkid",
				new QFilter("elim", "=", model.getId()).and("biztype", "=", CHECK_RECORD_BIZTYPE).toArray(), "id")) {
			// The same entry linked twice is listed once.
			if (!ids.contains(link.getLong("linkid"))) {
				ids.add(link.getLong("linkid"));
			}
		}
		return ids;
	}
}
