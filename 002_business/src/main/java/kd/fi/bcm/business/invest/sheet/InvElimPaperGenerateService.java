package kd.fi.bcm.business.invest.sheet;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.invest.extdim.InvExtDataSaveService;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * The investment work papers of a merge node in a model's scenario, year and period: their layout
 * read from the sheet, the business rules their templates run, and the save of their values as
 * extension data (bcm_invextdata, see InvExtDataSaveService). The shareholding services log under
 * its name.
 */
public class InvElimPaperGenerateService {

	public static final String EXT_DATA = "bcm_invextdata";
	public static final String SPREAD_TYPE = "spreadtype";
	public static final String EID = "eid";

	private final long modelId;
	private final Long scenarioId;
	private final Long yearId;
	private final Long periodId;
	private final Long orgId;

	public InvElimPaperGenerateService(long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
		this.modelId = modelId;
		this.scenarioId = scenarioId;
		this.yearId = yearId;
		this.periodId = periodId;
		this.orgId = orgId;
	}

	/** Whether the service works on the papers of the template; every template by default. */
	public boolean idCheck(long templateId) {
		return true;
	}

	/**
	 * How the paper's relation units float: the sheet's own spread type, else its template's, else
	 * as columns.
	 */
	public static String getSpreadType(Sheet sheet, Long templateId) {
		Object own = sheet.getUserObject(SPREAD_TYPE);
		// An empty spread type on the sheet counts as none.
		if (own != null && !own.toString().isEmpty()) {
			return own.toString();
		}
		DynamicObject template = templateId == null ? null
				: QueryServiceHelper.queryOne("bcm_papertemplate", "spreadtype", new QFilter("id", "=", templateId).toArray());
		String type = template == null ? null : template.getString("spreadtype");
		return type == null || type.isEmpty() ? InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode() : type;
	}

	/**
	 * Sets the id, number and name of the extension member on each member cell of the paper that
	 * names a member of the model (by number), and drops them from a cell whose member the model no
	 * longer has.
	 */
	public static void getSheetExtMember(Sheet sheet, long modelId, Long templateId) {
		InvPaperSheetIteratorService layout = new InvPaperSheetIteratorService(sheet, getSpreadType(sheet, templateId));
		Map<String, Cell> cells = new HashMap<>();
		layout.iterationAccCell(cell -> {
			Object number = cell.getUserObject("number");
			if (number != null && !number.toString().isEmpty()) {
				cells.put(number.toString(), cell);
			}
		});
		// Stops before querying with an empty number list.
		if (cells.isEmpty()) {
			return;
		}
		Map<String, DynamicObject> members = new HashMap<>();
		for (DynamicObject member : QueryServiceHelper.query("bcm_structofextend", "id,number,name",
				new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "in", cells.keySet()) })) {
			members.put(member.getString("number"), member);
		}
		cells.forEach((number, cell) -> {
			DynamicObject member = members.get(number);
			// Only the id is removed; a name set earlier stays on the cell.
			if (member == null) {
				cell.removeUserObject("id");
			} else {
				cell.setUserObject("id", member.getLong("id"));
				cell.setUserObject("name", member.getString("name"));
			}
		});
	}

	/**
	 * The enabled business rules the templates run for the kind of run (exectype: execwhenopen or
	 * manual; fields id, number, content), each once, in the order the templates list them.
	 */
	public List<DynamicObject> getTemplateAssignRule(List<Long> templateIds, String execType) {
		List<DynamicObject> rules = new ArrayList<>();
		Set<Long> seen = new HashSet<>();
		for (DynamicObject row : QueryServiceHelper.query("bcm_papertemplate",
				"id,ruleentry.bizrule.id,ruleentry.bizrule.number,ruleentry.bizrule.content,ruleentry.bizrule.status,"
						+ "ruleentry.bizrule.deletestatus,ruleentry.exectype",
				new QFilter[] { new QFilter("id", "in", templateIds), new QFilter("ruleentry.exectype", "=", execType) },
				"ruleentry.seq")) {
			long ruleId = row.getLong("ruleentry.bizrule.id");
			// Id 0 is a template entry without a rule; seen keeps only the first row of each rule
			// in ruleentry.seq order, even when several templates share it.
			if (ruleId == 0L || !seen.add(ruleId)) {
				continue;
			}
			rules.add(row);
		}
		return rules;
	}

	/**
	 * Runs the rules (those enabled and not deleted) in the model's cube for the merge node in the
	 * scenario, year and period and the template's process, a run record each (bcm_brexecuteinfoentity,
	 * its state: success or failed). The records, none when no rule may run.
	 */
	public Object[] excBizRule(DynamicObject template, String processNumber, List<DynamicObject> rules) {
		List<DynamicObject> runnable = new ArrayList<>();
		for (DynamicObject rule : rules) {
			// Status "1" means enabled and deletestatus "1" deleted, as tested here.
			if ("1".equals(rule.getString("ruleentry.bizrule.status"))
					&& !"1".equals(rule.getString("ruleentry.bizrule.deletestatus"))) {
				runnable.add(rule);
			}
		}
		if (runnable.isEmpty()) {
			return new Object[0];
		}
		String modelNumber = MemberReader.findModelNumberById(modelId);
		BizRuleExecParam param = new BizRuleExecParam(modelNumber);
		IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNumber, orgId);
		param.addCommonParamPair("Entity", orgId, org.getNumber());
		param.addCommonParamPair("Year", yearId, MemberReader.findFyMemberById(modelNumber, yearId).getNumber());
		param.addCommonParamPair("Period", periodId, MemberReader.findPeriodMemberById(modelNumber, periodId).getNumber());
		param.addCommonParamPair("Scenario", scenarioId, MemberReader.findScenaMemberById(modelNumber, scenarioId).getNumber());
		// Without a process number the rules run with no Process parameter.
		if (processNumber != null && !processNumber.isEmpty()) {
			IDNumberTreeNode process = MemberReader.findProcessMemberByNum(modelNumber, processNumber);
			param.addCommonParamPair("Process", process.getId(), processNumber);
		}
		if (org.getCurrency() != null) {
			IDNumberTreeNode currency = MemberReader.findCurrencyMemberByNum(modelNumber, org.getCurrency());
			// A currency the model does not know is left out rather than passed on.
			if (currency != IDNumberTreeNode.NotFoundTreeNode) {
				param.addCommonParamPair("Currency", currency.getId(), currency.getNumber());
			}
		}
		param.setPaperTemplateNumber(template.getString("number"));
		Object[] ruleIds = new Object[runnable.size()];
		for (int i = 0; i < runnable.size(); i++) {
			DynamicObject rule = runnable.get(i);
			ruleIds[i] = rule.getLong("ruleentry.bizrule.id");
			param.addBizRuleList(Pair.onePair(rule.getLong("ruleentry.bizrule.id"), rule.getString("ruleentry.bizrule.content")));
		}
		// Records are made before the run so every rule has one; their state is set from the
		// failed map afterwards.
		DynamicObject[] records = BizRuleUtil.createExecRecord(ruleIds, modelId);
		Map<Long, String> failed = RuleExecuteServiceHelper.excuteScript4ReportParams(modelNumber,
				Collections.singletonList(param), ApplicationTypeEnum.CM, true);
		for (DynamicObject record : records) {
			// bizrule can read as the loaded rule or as its bare id; both become the id looked up
			// in failed.
			long ruleId = LongUtil.toLong(record.get("bizrule") instanceof DynamicObject
					? ((DynamicObject) record.get("bizrule")).getPkValue() : record.get("bizrule"));
			record.set("execstatus", failed.containsKey(ruleId) ? BRExecStatusEnum.FAILED.getIndex()
					: BRExecStatusEnum.SUCCESS.getIndex());
		}
		SaveServiceHelper.save(records);
		List<Object> result = new ArrayList<>();
		// Read back after the save so the caller gets id, bizrule and execstatus as stored,
		// ordered by id.
		for (DynamicObject record : QueryServiceHelper.query("bcm_brexecuteinfoentity", "id,bizrule,execstatus",
				new QFilter("id", "in", idsOf(records)).toArray(), "id")) {
			result.add(record);
		}
		return result.toArray();
	}

	private static List<Object> idsOf(DynamicObject[] objects) {
		List<Object> ids = new ArrayList<>();
		for (DynamicObject o : objects) {
			ids.add(o.getPkValue());
		}
		return ids;
	}

	/**
	 * Saves the paper's values as extension data of the template's extension model: first takes
	 * away the data of the relation units, lines and single values the user deleted (unless the
	 * delete info says to keep it: the model is shared with other templates), then writes each value of a complete unit
	 * (shareholder, investee) on a member line into the field of the member's data type (a blank
	 * value takes its row away) and marks the value cell with the row's id (eid). A template
	 * without an extension model, or one the service does not work on (idCheck), saves nothing.
	 */
	public void saveExtData(DynamicObject template, SpreadManager spreadManager, InvSheetDeleteInfo deleteInfo) {
		if (template == null || !idCheck(template.getLong("id"))) {
			return;
		}
		long extModelId = template.getLong("extdimid");
		if (extModelId == 0L) {
			return;
		}
		// Removals run before the existing rows are loaded, so a unit or value deleted and then
		// entered again on the paper gets a new row instead of updating the one just deleted.
		deleteRemoved(extModelId, deleteInfo);

		Sheet sheet = spreadManager.getBook().getSheet(0);
		long templateId = template.getLong("id");
		String defaultRelationType = PaperTemplateService.getDefaultRelationTypeNumber(templateId);
		Map<Long, String> dataTypes = new HashMap<>();
		for (DynamicObject field : QueryServiceHelper.query("bcm_extmodelfield", "extfield.id,extfield.datatype",
				new QFilter("extmodelid", "=", extModelId).toArray())) {
			dataTypes.put(field.getLong("extfield.id"), field.getString("extfield.datatype"));
		}
		Map<String, DynamicObject> existing = new HashMap<>();
		for (DynamicObject row : BusinessDataServiceHelper.load(EXT_DATA,
				"id,extfield,relakey,unitorg,shareholder,investee,invrelatype,categorized,numext,textext,dateext",
				scope(extModelId).toArray())) {
			// The key is extension member id, "#", unit key; the lookup in the loop below must
			// build it the same way.
			existing.put(row.getLong("extfield.id") + "#" + row.getString("relakey"), row);
		}
		List<DynamicObject> saves = new ArrayList<>();
		List<Object> deletes = new ArrayList<>();
		List<Cell> marked = new ArrayList<>();
		new InvPaperSheetIteratorService(sheet, getSpreadType(sheet, templateId)).iterationValueCellAxis(
				(rltCell, orgCell, shareholderCell, investedCell, accCell, valueCell) -> {
					Object shareholder = shareholderCell.getUserObject("number");
					Object investee = investedCell.getUserObject("number");
					long extFieldId = LongUtil.toLong(accCell.getUserObject("id"));
					// Units missing a shareholder or investee, and members that are not fields of
					// this extension model, are left untouched.
					if (shareholder == null || investee == null || extFieldId == 0L || !dataTypes.containsKey(extFieldId)) {
						return;
					}
					String unitOrg = Objects.toString(orgCell.getUserObject("number"), "");
					String relationType = Objects.toString(rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName()), defaultRelationType);
					String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
					String relaKey = InvElimSpreadGenerateService.packRelaKey(unitOrg, shareholder.toString(), investee.toString(),
							relationType, categorized);
					DynamicObject row = existing.get(extFieldId + "#" + relaKey);
					Object value = valueCell.getValue();
					// A blank or whitespace-only value deletes the stored row and the cell's eid,
					// so paper and data stay in step.
					if (value == null || value.toString().trim().isEmpty()) {
						if (row != null) {
							deletes.add(row.getPkValue());
						}
						valueCell.removeUserObject(EID);
						return;
					}
					// Scope fields are set only on new rows; an existing row keeps its own and
					// only the unit parts and the value are rewritten.
					if (row == null) {
						row = BusinessDataServiceHelper.newDynamicObject(EXT_DATA);
						row.set("model", modelId);
						row.set("scenario", scenarioId);
						row.set("year", yearId);
						row.set("period", periodId);
						row.set("entity", orgId);
						row.set("extmodel", extModelId);
						row.set("extfield", extFieldId);
						row.set("relakey", relaKey);
					}
					row.set("unitorg", unitOrg);
					row.set("shareholder", shareholder.toString());
					row.set("investee", investee.toString());
					row.set("invrelatype", relationType);
					row.set("categorized", categorized);
					setValue(row, InvExtDataSaveService.getValueField(dataTypes.get(extFieldId)), value);
					saves.add(row);
					marked.add(valueCell);
				});
		// Deletes go before saves; each call is skipped when its list is empty.
		if (!deletes.isEmpty()) {
			DeleteServiceHelper.delete(EXT_DATA, new QFilter("id", "in", deletes).toArray());
		}
		if (!saves.isEmpty()) {
			DynamicObject[] saved = SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
			for (int i = 0; i < saved.length; i++) {
				// saved is read by index against marked, so this relies on the save returning the
				// rows in the order of saves; marked and saves always grow together.
				marked.get(i).setUserObject(EID, saved[i].getPkValue());
			}
		}
	}

	/** The extension data of the merge node in the scenario, year and period for the extension model. */
	private QFilter scope(long extModelId) {
		return new QFilter("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
				.and("period", "=", periodId).and("entity", "=", orgId).and("extmodel", "=", extModelId);
	}

	private void deleteRemoved(long extModelId, InvSheetDeleteInfo deleteInfo) {
		// Without the clear flag nothing is deleted here, not even the removed units.
		if (deleteInfo == null || !deleteInfo.isClearExtData()) {
			return;
		}
		Set<String> relaKeys = new LinkedHashSet<>();
		for (Object key : deleteInfo.getDeleteRelas()) {
			// Keys may come as link-id keys; unpacking turns "U1|S1|I1|T1|0|eid" into
			// "U1|S1|I1|T1|0", the relakey stored on the rows.
			relaKeys.add(InvElimSpreadGenerateService.unpackEid(Objects.toString(key)));
		}
		if (!relaKeys.isEmpty()) {
			DeleteServiceHelper.delete(EXT_DATA, new QFilter[] { scope(extModelId), new QFilter("relakey", "in", relaKeys) });
		}
		if (!deleteInfo.getDeleteExts().isEmpty()) {
			List<Long> extIds = new ArrayList<>();
			deleteInfo.getDeleteExts().forEach(id -> extIds.add(LongUtil.toLong(id)));
			// Drops every row of these extension members for the merge node, whatever the unit.
			DeleteServiceHelper.delete(EXT_DATA, new QFilter[] { scope(extModelId), new QFilter("extfield", "in", extIds) });
		}
		for (Object cell : deleteInfo.getDeleteCells()) {
			Object extId;
			Object relaKey;
			// A deleted cell comes either as a Pair of extension member id and unit key, or as a
			// map with keys p1 and p2; anything else is skipped.
			if (cell instanceof Pair) {
				extId = ((Pair<?, ?>) cell).p1;
				relaKey = ((Pair<?, ?>) cell).p2;
			} else if (cell instanceof Map) {
				extId = ((Map<?, ?>) cell).get("p1");
				relaKey = ((Map<?, ?>) cell).get("p2");
			} else {
				continue;
			}
			DeleteServiceHelper.delete(EXT_DATA, new QFilter[] { scope(extModelId),
					new QFilter("extfield", "=", LongUtil.toLong(extId)),
					new QFilter("relakey", "=", InvElimSpreadGenerateService.unpackEid(Objects.toString(relaKey))) });
		}
	}

	private static void setValue(DynamicObject row, String field, Object value) {
		// All three value fields are cleared first, so a row whose member changed data type holds
		// one value only.
		row.set(InvExtDataSaveService.NUM_FIELD, null);
		row.set(InvExtDataSaveService.TEXT_FIELD, null);
		row.set(InvExtDataSaveService.DATE_FIELD, null);
		if (InvExtDataSaveService.NUM_FIELD.equals(field)) {
			// A text that is not a number throws NumberFormatException and stops the whole save.
			row.set(field, value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim()));
		} else if (InvExtDataSaveService.DATE_FIELD.equals(field)) {
			row.set(field, value instanceof Date ? value : parseDate(value.toString().trim()));
		} else {
			row.set(field, value.toString());
		}
	}

	private static Date parseDate(String text) {
		try {
			// SimpleDateFormat is not thread-safe, so one is made per call; it parses leniently,
			// so an out-of-range day rolls over instead of failing.
			return new SimpleDateFormat("yyyy-MM-dd").parse(text);
		} catch (ParseException e) {
			// Any text without a leading yyyy-MM-dd date ends the save with the text as the
			// message.
			throw new IllegalArgumentException(text, e);
		}
	}
}
