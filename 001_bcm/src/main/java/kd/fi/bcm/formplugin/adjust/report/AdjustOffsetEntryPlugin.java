package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustAfterSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorExecute;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;

/**
 * The entry page of an adjustment (bcm_adjustoffset_entry) on the draft base: it opens a new
 * adjustment of the model, scenario, year, period, org (the merge org) and process it is shown
 * with (custom parameters model, scenario, year, period, entity, process, opentype, number, name,
 * balancetype, bussnesstype), or the saved one of the custom parameter adjustid. The dimensions of
 * the account, the org and the change type (those the model has) are the sheet's columns, one line
 * a row, with the amounts and the line's group and sequence after them; the other dimensions are
 * common to all lines. Every toolbar operation works on the lines that hold a member or an amount.
 */
public class AdjustOffsetEntryPlugin extends AbstractRptAdjustDraftBasePlugin {

	/** The dimensions kept per line (when the model has them), in their column order. */
	private static final List<String> LINE_DIMENSIONS = Arrays.asList("Account", "Entity", "ChangeType");

	/** The columns after the dimensions: sign and title. */
	private static final String[][] VALUE_COLUMNS = { { "debit", "借方" }, { "credit", "贷方" }, { "summoney", "余额" },
			{ "description", "摘要" }, { "groupnum", "组号" }, { "dseq", "序号" }, { "rate", "汇率" },
			{ "cvtbeforedebit", "折算前借方" }, { "cvtbeforecredit", "折算前贷方" }, { "cvtbeforesummoney", "折算前余额" },
			{ "entryrowtype", "行类型" }, { "entrysource", "分录来源" }, { "ischanged", "是否修改" }, { "linksource", "联动来源" },
			{ "calculatecontent", "计算内容" } };

	@Override
	public void afterCreateNewData(EventObject e) {
		// Cached first because initPage reads the model back through getAdjustModel.
		cacheAdjustModel(buildAdjustModel());
		super.afterCreateNewData(e);
		initPage();
	}

	/** Saves the adjustment (the browser's call-back with the sheet's JSON), its header first kept (see reserveHeader). */
	@Override
	public void actionSave(String spreadJson) {
		// Runs before the save, so a new adjustment has its id and header row before its lines are
		// written.
		reserveHeader();
		super.actionSave(spreadJson);
	}

	/** Saves the adjustment temporarily, its header first kept (see reserveHeader). */
	@Override
	public void actionTempSave(String spreadJson) {
		reserveHeader();
		super.actionTempSave(spreadJson);
	}

	/**
	 * Gives a new adjustment its id and keeps its header before its lines are made, so that the
	 * lines refer to a header that exists; the save then writes the header again with the rest.
	 */
	private void reserveHeader() {
		AdjustModel model = getAdjustModel();
		// A saved adjustment already has its header; it is written in advance only once.
		if (model.getId() != 0L) {
			return;
		}
		model.setId(GlobalIdUtil.genGlobalLongId());
		SaveServiceHelper.save(new DynamicObject[] { model.genDynamicObject() });
		// Cached again so that later requests of the page see the new id and do not save a second
		// header.
		cacheAdjustModel(model);
	}

	/** A value typed into one cell takes the path of the pickers' and pasted values (members, amounts, totals). */
	@Override
	protected void handleUpdateValueEvent(NotifyEvent e) {
		Cell cell = (Cell) e.getSource();
		handleUpdateCellvalue(cell.getRow(), cell.getCol(), cell.getValue());
	}

	@Override
	protected void initSpreadValidators(AdjustSpreadValidatorExecute e) {
		super.initSpreadValidators(e);
		// It sets the effect rows that later checks read; the member permission check skips its
		// line checks while they are null.
		e.addValidator(new AdjustAfterSpreadValidator());
	}

	/** The adjustment the page opens: the saved one of adjustid, else a new one of the parameters. */
	private AdjustModel buildAdjustModel() {
		long adjustId = LongUtil.toLong(getFormCustomParam("adjustid"));
		AdjustModel model = new AdjustModel();
		if (adjustId != 0L) {
			DynamicObject saved = BusinessDataServiceHelper.loadSingle(adjustId, "bcm_rptadjust");
			// The adjustment was deleted after the list showed it, or was never saved.
			if (saved == null) {
				throw new KDBizException(ResManager.loadKDString("分录已经被删除或者还未保存，请检查状态。",
						"AbstractRptAdjustDraftBasePlugin_47", "fi-bcm-formplugin"));
			}
			model.loadDynaObj2Model(saved);
			// The merge org is the saved adjustment's entity.
			model.setMergeId(saved.getLong("entity.id"));
		} else {
			model.setModelId(LongUtil.toLong(getFormCustomParam("model")));
			model.setScenarioId(LongUtil.toLong(getFormCustomParam("scenario")));
			model.setYearId(LongUtil.toLong(getFormCustomParam("year")));
			model.setPeriodId(LongUtil.toLong(getFormCustomParam("period")));
			model.setMergeId(LongUtil.toLong(getFormCustomParam("entity")));
			model.setProcess((String) getFormCustomParam("process"));
			model.setBussnesstype((String) getFormCustomParam("bussnesstype"));
			Object balance = getFormCustomParam("balancetype");
			// No balancetype parameter means 1; text that is not an integer throws
			// NumberFormatException.
			model.setBalancetype(balance == null ? 1 : Integer.parseInt(balance.toString()));
			model.setNumber((String) getFormCustomParam("number"));
			model.setName((String) getFormCustomParam("name"));
			model.setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
		}
		String modelNumber = MemberReader.findModelNumberById(model.getModelId());
		// Ordered by dseq, so the line columns and common dimensions follow the model's order of
		// dimensions.
		for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber,membermodel,fieldmapped,dseq",
				new QFilter("model", "=", model.getModelId()).toArray(), "dseq")) {
			Dimension d = new Dimension();
			d.setId(dim.getLong("id"));
			d.setNumber(dim.getString("number"));
			d.setName(dim.getString("name"));
			d.setShortNumber(dim.getString("shortnumber"));
			d.setMemberEntityNumber(dim.getString("membermodel"));
			d.setFieldmapped(dim.getString("fieldmapped"));
			int seq = dim.getInt("dseq");
			// Account, Entity and ChangeType become line columns. Currency is in neither list;
			// initPage fills it from the org's currency.
			if (LINE_DIMENSIONS.contains(d.getNumber())) {
				model.getSpreadDimensionEntries().add(new SpreadDimensionEntry(d, d.getNumber(), seq));
			} else if (!"Currency".equals(d.getNumber())) {
				model.getCommDimensionEntries().add(new CommDimensionEntry(d, d.getNumber(), seq, commonMember(model, modelNumber, d)));
			}
		}
		return model;
	}

	/** The member of a common dimension: the adjustment's scenario, year, period, process; the first leaf of another. */
	private Member commonMember(AdjustModel model, String modelNumber, Dimension d) {
		long id;
		switch (d.getNumber()) {
		case "Scenario":
			id = model.getScenarioId();
			break;
		case "Year":
			id = model.getYearId();
			break;
		case "Period":
			id = model.getPeriodId();
			break;
		case "Process":
			IDNumberTreeNode process = model.getProcess() == null ? IDNumberTreeNode.NotFoundTreeNode
					: MemberReader.findProcessMemberByNum(modelNumber, model.getProcess());
			// An unknown process gets id 0, so it falls back to a leaf below.
			id = process == IDNumberTreeNode.NotFoundTreeNode ? 0L : process.getId();
			break;
		case "AuditTrail":
			id = model.getAudittrail();
			break;
		default:
			id = 0L;
			break;
		}
		// Any common dimension still without a member (id 0) takes a leaf member of the dimension.
		// The query gives no order, so which leaf is taken is not fixed.
		if (id == 0L) {
			DynamicObject leaf = QueryServiceHelper.queryOne(d.getMemberEntityNumber(), "id",
					new QFilter("model", "=", model.getModelId()).and("dimension", "=", d.getId()).and("isleaf", "=", "1").toArray());
			id = leaf == null ? 0L : leaf.getLong("id");
		}
		IDNumberTreeNode node = MemberReader.findMemberById(model.getModelId(), d.getMemberEntityNumber(), id);
		// No member found: the entry's member is null and its field stays empty.
		if (node == IDNumberTreeNode.NotFoundTreeNode) {
			return null;
		}
		if ("AuditTrail".equals(d.getNumber())) {
			// The audit trail chosen here is written back, so the model keeps the member its field
			// shows.
			model.setAudittrail(node.getId());
		}
		return new Member(node.getId(), node.getNumber(), node.getName());
	}

	/** Lays out the sheet's header (a new adjustment) and fills the page's fields from the adjustment. */
	@Override
	protected void initPage() {
		AdjustModel model = getAdjustModel();
		Sheet sheet = getEffectiveSheet();
		// A sign at (0,0) means the header is already laid out, as in a reopened adjustment; it is
		// then not built again.
		if (sheet.getCell(0, 0).getUserObject("entitysign") == null) {
			int col = 0;
			List<Map<String, Object>> header = new ArrayList<>();
			for (SpreadDimensionEntry entry : model.getSpreadDimensionEntries()) {
				Dimension d = entry.getDimension();
				// The dimension columns come first, then the value columns. With all three
				// dimensions, Account is column 0, ChangeType 2, debit 3 and calculatecontent 17
				// (3 + 15 columns).
				Cell cell = sheet.getCell(0, col++);
				cell.setValue(d.getName());
				cell.setUserObject("entitysign", d.getMemberEntityNumber());
				cell.addDimension(new kd.fi.bcm.spread.model.Dimension(d.getName(), d.getNumber(), d.getShortNumber()));
			}
			for (String[] column : VALUE_COLUMNS) {
				Cell cell = sheet.getCell(0, col++);
				// The resource key is the column's sign, e.g. "AdjustOffsetEntryPlugin_debit"; the
				// Chinese title is the default text.
				cell.setValue(ResManager.loadKDString(column[1], "AdjustOffsetEntryPlugin_" + column[0], "fi-bcm-formplugin"));
				cell.setUserObject("entitysign", column[0]);
			}
			for (Cell cell : sheet.getCells()) {
				Map<String, Object> v = new LinkedHashMap<>();
				v.put("r", cell.getRow());
				v.put("c", cell.getCol());
				v.put("v", cell.getValue());
				header.add(v);
			}
			mergeInvokeUpdateValueCommands(header);
			// Cleared so that the index of columns by sign is built again from the new header.
			indexMap = null;
			cacheSpreadModel();
		}
		getModel().setValue("model", model.getModelId());
		// Merge id 0 leaves the org field empty instead of holding 0.
		getModel().setValue("entity", model.getMergeId() == 0L ? null : model.getMergeId());
		DynamicObject org = model.getMergeId() == 0L ? null : QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",
				new QFilter("id", "=", model.getMergeId()).toArray());
		getModel().setValue("cslscheme", org == null || org.getLong("cslscheme") == 0L ? null : org.getLong("cslscheme"));
		getModel().setValue("number", model.getNumber() == null ? "" : model.getNumber());
		getModel().setValue("name", model.getName() == null ? "" : model.getName());
		getModel().setValue("description", model.getDescription() == null ? "" : model.getDescription());
		getModel().setValue("balancetype", String.valueOf(model.getBalancetype()));
		getModel().setValue("journaltype", String.valueOf(model.getJournaltype()));
		getModel().setValue("bussnesstype", model.getBussnesstype() == null ? "" : model.getBussnesstype());
		for (CommDimensionEntry entry : model.getCommDimensionEntries()) {
			String key = sugarF7Key(entry.getDimension().getMemberEntityNumber(), entry.getDimension().getNumber());
			// Only dimensions the page has a field for are set; others are skipped.
			if (getModel().getDataEntityType().getProperties().containsKey(key)) {
				getModel().setValue(key, entry.getMember() == null ? null : entry.getMember().getId());
			}
		}
		// the input currency of the lines: the merge org's own
		String currencyKey = sugarF7Key("bcm_currencymembertree", "Currency");
		DynamicObject orgCurrency = model.getMergeId() == 0L ? null : QueryServiceHelper.queryOne("bcm_entitymembertree",
				"currency.number", new QFilter("id", "=", model.getMergeId()).toArray());
		DynamicObject currency = orgCurrency == null ? null : QueryServiceHelper.queryOne("bcm_currencymembertree", "id",
				new QFilter("model", "=", model.getModelId()).and("number", "=", orgCurrency.getString("currency.number")).toArray());
		// A currency already on the page is kept; only an empty field gets the org's currency.
		if (currency != null && getModel().getValue(currencyKey) == null) {
			getModel().setValue(currencyKey, currency.getLong("id"));
		}
		getAdjustSheetHandler().invokeCommands();
		// Editing needs read-write data permission and an edit-allowing permission class.
		setOperationPerm(PermEnum.READWRITE.getValue() == getDataPerm() && getAdjustPermClassStyle());
		lockAuditedSheet();
		setTitle();
	}

	/** Whether the user may edit the adjustment: a model administrator may, others unless its permission class gives them none or read only. */
	private boolean getAdjustPermClassStyle() {
		// 模型管理员直接有权限
		if (MemberPermHelper.getLimitedModelListByUser().contains(getModelId())) {
			return true;
		}
		ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_rptadjust", String.valueOf(getModelId()),
				String.valueOf(getUserId()));
		long id = getAdjustModel().getId();
		// ArrayListMultimap.get gives an empty list for an absent key, so an adjustment under
		// neither "1" nor "2" stays editable.
		return !map.get("1").contains(id) && !map.get("2").contains(id);
	}
}
