package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleIfCondition;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleScope;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * The base of the editors of one logic entry of a visually configured business rule (the form of
 * the entry's logic type, see BizRuleUtil.getLogicForm): the entry's number, name, log text and
 * type, its condition rows (entry "entryentity": leftbracket, conddimension, operator, condmember
 * (member numbers joined by commas), rightbracket, logic) and scope rows (entry "entryentity1":
 * dimension, member, range). It fills them from the entry it is
 * shown with (custom parameter "bizruleconfig"), lets the user pick the members of a row (a click
 * on its "condmember" or "member" cell), checks what a save needs and turns the rows into conditions and scopes.
 * The buttons "btnsave" and "btnexit" call {@link #btnSave()} and {@link #btnExit()}; a button of a
 * formula function ("esp", "rate") reaches {@link #customEvent} as that function's event.
 */
public abstract class BizRuleLogicConfigBasePlugin extends AbstractBaseFormPlugin implements CellClickListener {

	protected static final String BTN_SAVE = "btnsave";
	protected static final String BTN_EXIT = "btnexit";
	/** The entry of the condition rows. */
	protected static final String CONDITION_ENTRY = "entryentity";
	/** The entry of the scope rows. */
	protected static final String SCOPE_ENTRY = "entryentity1";
	/** The call-back of the members picked for a condition row (several). */
	protected static final String CONDITION_MEMBER = "conditionmember";
	/** The call-back of the member picked for a scope row (one). */
	protected static final String SCOPE_MEMBER = "scopemember";
	/**
	 * Page-cache key of the row whose member cell was clicked; memberRow reads it back when the
	 * picker closes.
	 */
	private static final String MEMBER_ROW = "memberrow";

	/** The buttons of formula functions and the custom event each one stands for. */
	private static final Map<String, String> FUNCTION_BUTTONS = new HashMap<>();

	static {
		// Key is the button, value the custom event key: "esp" keeps its name, "rate" becomes
		// "getRate".
		FUNCTION_BUTTONS.put("esp", "esp");
		FUNCTION_BUTTONS.put("rate", "getRate");
	}

	/** Saves the logic entry; true when the save was started. */
	protected abstract boolean btnSave();

	/** Closes the editor (asking first when there are changes not saved). */
	protected abstract void btnExit();

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(BTN_SAVE, BTN_EXIT);
		for (String entry : Arrays.asList(CONDITION_ENTRY, SCOPE_ENTRY)) {
			EntryGrid grid = getControl(entry);
			// An editor form without one of the entries skips it rather than failing.
			if (grid != null) {
				grid.addCellClickListener(this);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (BTN_SAVE.equals(key)) {
			btnSave();
		} else if (BTN_EXIT.equals(key)) {
			btnExit();
		} else if (FUNCTION_BUTTONS.containsKey(key)) {
			// A function button is handled as the custom event of its mapped key, so customEvent
			// treats it as if the browser had raised that event.
			customEvent(new CustomEventArgs(evt.getSource(), key, FUNCTION_BUTTONS.get(key), null));
		}
	}

	/**
	 * Fills the editor from the logic entry it is shown with: number, name, log text, type (a new
	 * one is a calculation), its condition and scope rows; the title names the entry.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		JSONObject config = (JSONObject) getFormCustomParam("bizruleconfig");
		// Set before the parameter is read, so a new entry is a calculation; a non-empty
		// logic_type in the parameter replaces it.
		getModel().setValue("logic_type", BizRuleConstant.LOGIC_TYPE_CALCULATE);
		// Without the parameter the editor stays empty and the title is left as it is.
		if (config == null) {
			return;
		}
		for (String field : Arrays.asList("logic_number", "logic_name", "logic_log", "logic_type")) {
			// Empty values are skipped, so they never blank a field or the default type.
			if (StringUtils.isNotEmpty(config.getString(field))) {
				getModel().setValue(field, config.getString(field));
			}
		}
		String conditions = config.getString("logic_condition");
		if (StringUtils.isNotEmpty(conditions)) {
			// One row per condition, in list order; members are joined by commas, the form
			// generateCondition splits again.
			for (BizRuleIfCondition c : JSON.parseArray(conditions, BizRuleIfCondition.class)) {
				int row = getModel().createNewEntryRow(CONDITION_ENTRY);
				getModel().setValue("leftbracket", c.getLeftBracket(), row);
				getModel().setValue("conddimension", c.getDimension(), row);
				getModel().setValue("operator", c.getOperator(), row);
				getModel().setValue("condmember", String.join(",", c.getMembers()), row);
				getModel().setValue("rightbracket", c.getRightBracket(), row);
				getModel().setValue("logic", c.getLogic(), row);
			}
		}
		String scopes = config.getString("logic_scope");
		if (StringUtils.isNotEmpty(scopes)) {
			for (BizRuleScope s : JSON.parseArray(scopes, BizRuleScope.class)) {
				int row = getModel().createNewEntryRow(SCOPE_ENTRY);
				getModel().setValue("dimension", s.getDimension(), row);
				getModel().setValue("member", s.getMember(), row);
				getModel().setValue("range", s.getRange(), row);
			}
		}
		// Set after the fields, so it shows the name just loaded, e.g. display name "Logic" and
		// name "Tax" give "Logic-Tax".
		getView().setFormTitle(new LocaleString(String.format(ResManager.loadKDString("%1$s-%2$s", "BizRuleListPlugin_65", "fi-bcm-formplugin", new Object[0]),
				getModel().getDataEntityType().getDisplayName().getLocaleValue(), getModel().getValue("logic_name"))));
	}

	/** Whether the number and the name of the logic are given; a tip names the one that is not. */
	protected boolean checkNull() {
		// text trims, so a number of blanks counts as empty; the number is checked first and only
		// one tip shows.
		if (StringUtils.isEmpty(text("logic_number"))) {
			getView().showTipNotification(ResManager.loadKDString("逻辑编码不能为空。", "BizRuleLogicConfigBasePlugin_0", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(text("logic_name"))) {
			getView().showTipNotification(ResManager.loadKDString("逻辑名称不能为空。", "BizRuleLogicConfigBasePlugin_1", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * Whether the logic's number may be saved in the rule: a valid rule number that no other logic
	 * entry of the rule (one not deleted) has. A tip says why not.
	 */
	protected boolean checkBasicInfo(DynamicObject bizRule) {
		String number = text("logic_number");
		String msg = BizRuleUtil.validBizRuleNumber(number);
		if (StringUtils.isNotEmpty(msg)) {
			getView().showTipNotification(msg);
			return false;
		}
		// The edited entry's own id, from the show parameter or else the page cache, keeps it from
		// clashing with itself; with neither, every live entry counts.
		Object self = getView().getFormShowParameter().getCustomParam("id");
		if (self == null) {
			self = getPageCache().get("id");
		}
		for (DynamicObject entry : bizRule.getDynamicObjectCollection("entryentity")) {
			// Deleted entries are skipped, so their numbers can be taken again.
			if (BizRuleHelper.isDelete(entry) || (self != null && entry.getString("id").equals(self.toString()))) {
				continue;
			}
			// An exact, case-sensitive match with the trimmed number.
			if (number.equals(entry.getString("logic_number"))) {
				getView().showTipNotification(String.format(ResManager.loadKDString("逻辑编码%s已存在。", "BizRuleLogicConfigBasePlugin_2", "fi-bcm-formplugin", new Object[0]), number));
				return false;
			}
		}
		return true;
	}

	/** The conditions of the condition rows that name a dimension or members. */
	protected List<BizRuleIfCondition> generateCondition() {
		List<BizRuleIfCondition> conditions = new ArrayList<>();
		for (DynamicObject row : getModel().getEntryEntity(CONDITION_ENTRY)) {
			String dimension = row.getString("conddimension");
			String members = row.getString("condmember");
			// A row with neither dimension nor members is left out; a row with only one of them is
			// kept.
			if (StringUtils.isEmpty(dimension) && StringUtils.isEmpty(members)) {
				continue;
			}
			List<String> list = new ArrayList<>();
			// Split on commas, trimmed, empty pieces dropped: "A, ,B," gives [A, B]; no members
			// gives an empty list.
			for (String m : (members == null ? "" : members).split(",")) {
				if (StringUtils.isNotEmpty(m.trim())) {
					list.add(m.trim());
				}
			}
			// A row without an operator gets OPERATOR_IN.
			String operator = StringUtils.isEmpty(row.getString("operator")) ? BizRuleIfCondition.OPERATOR_IN : row.getString("operator");
			conditions.add(new BizRuleIfCondition(row.getString("leftbracket"), dimension, operator, list,
					row.getString("rightbracket"), row.getString("logic")));
		}
		return conditions;
	}

	/** The scopes of the scope rows that name a dimension or member (a member alone without a range is itself). */
	protected List<BizRuleScope> generateScope() {
		List<BizRuleScope> scopes = new ArrayList<>();
		for (DynamicObject row : getModel().getEntryEntity(SCOPE_ENTRY)) {
			String dimension = row.getString("dimension");
			String member = row.getString("member");
			if (StringUtils.isEmpty(dimension) && StringUtils.isEmpty(member)) {
				continue;
			}
			int range = row.getInt("range");
			// getInt gives 0 for an empty range; 0 is stored as RangeEnum.VALUE_10's value.
			scopes.add(new BizRuleScope(dimension, member, range == 0 ? RangeEnum.VALUE_10.getValue() : range));
		}
		return scopes;
	}

	/**
	 * A click on the member cell of a condition or scope row opens the member list of the row's
	 * dimension in the model (several members for a condition, one for a scope).
	 */
	@Override
	public void cellClick(CellClickEvent evt) {
		// Clicks on any other cell are ignored.
		if (!"member".equals(evt.getFieldKey()) && !"condmember".equals(evt.getFieldKey())) {
			return;
		}
		String entry = "member".equals(evt.getFieldKey()) ? SCOPE_ENTRY : CONDITION_ENTRY;
		int row = evt.getRow();
		String dimension = (String) getModel().getValue(SCOPE_ENTRY.equals(entry) ? "dimension" : "conddimension", row);
		if (StringUtils.isEmpty(dimension)) {
			getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "BizRuleLogicConfigBasePlugin_3", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// The row's dimension number is looked up in this model; its membermodel is the entity the
		// list shows.
		DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel",
				new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("number", "=", dimension)});
		if (dim == null) {
			getView().showTipNotification(String.format(ResManager.loadKDString("维度%s不存在。", "BizRuleLogicConfigBasePlugin_4", "fi-bcm-formplugin", new Object[0]), dimension));
			return;
		}
		ListShowParameter list = new ListShowParameter();
		list.setFormId("bos_listf7");
		list.setBillFormId(dim.getString("membermodel"));
		list.getOpenStyle().setShowType(ShowType.Modal);
		// Narrows the list to the members of that one dimension.
		list.getListFilterParameter().getQFilters().add(new QFilter("dimension", "=", dim.getLong("id")));
		list.setCustomParam("KEY_MODEL_ID", getModelId());
		// The action id tells the call-back which entry the pick is for: a scope row takes one
		// member, a condition row several.
		list.setCloseCallBack(new CloseCallBack(this, SCOPE_ENTRY.equals(entry) ? SCOPE_MEMBER : CONDITION_MEMBER));
		// The call-back gets no row, so the clicked row is kept in the page cache.
		getPageCache().put(MEMBER_ROW, String.valueOf(row));
		getView().showForm(list);
	}

	/** Takes the member picked for a scope row; true when the call-back was that one. */
	protected boolean controlClosedCallBack(ClosedCallBackEvent cb, String actionId) {
		// Returns false for any other call-back, so the caller can pass it to its other handlers.
		if (!SCOPE_MEMBER.equals(actionId)) {
			return false;
		}
		List<String> numbers = pickedNumbers(cb, SCOPE_ENTRY);
		if (!numbers.isEmpty()) {
			// Only the first member picked is taken; an empty pick leaves the cell as it was.
			getModel().setValue("member", numbers.get(0), memberRow());
		}
		return true;
	}

	/** Takes the members picked for a condition row (their numbers joined by commas). */
	protected void multiControlClosedCallBack(ClosedCallBackEvent cb, String actionId) {
		if (!CONDITION_MEMBER.equals(actionId)) {
			return;
		}
		List<String> numbers = pickedNumbers(cb, CONDITION_ENTRY);
		if (!numbers.isEmpty()) {
			// Replaces the whole cell with the picked numbers; an empty pick leaves it as it was.
			getModel().setValue("condmember", String.join(",", numbers), memberRow());
		}
	}

	private int memberRow() {
		String row = getPageCache().get(MEMBER_ROW);
		// With no row cached the first row is used.
		return row == null ? 0 : Integer.parseInt(row);
	}

	/** The numbers of the members picked in the list of the row's dimension, in the order picked. */
	private List<String> pickedNumbers(ClosedCallBackEvent cb, String entry) {
		List<String> numbers = new ArrayList<>();
		// A picker closed without a selection returns nothing to take.
		if (!(cb.getReturnData() instanceof ListSelectedRowCollection)) {
			return numbers;
		}
		int row = memberRow();
		// The dimension is read again from the row at close time, since the member entity depends
		// on it.
		String dimension = getModel().getEntryEntity(entry).get(row).getString(SCOPE_ENTRY.equals(entry) ? "dimension" : "conddimension");
		DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel",
				new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("number", "=", dimension)});
		if (dim == null) {
			return numbers;
		}
		List<Object> ids = new ArrayList<>();
		for (ListSelectedRow r : (ListSelectedRowCollection) cb.getReturnData()) {
			ids.add(r.getPrimaryKeyValue());
		}
		Map<Object, String> byId = new LinkedHashMap<>();
		for (DynamicObject m : QueryServiceHelper.query(dim.getString("membermodel"), "id,number",
				new QFilter[]{new QFilter("id", "in", ids)})) {
			// Keys are stored as Long and looked up through Long.valueOf of the picked key's text,
			// so a picked key of any numeric type matches.
			byId.put(m.getLong("id"), m.getString("number"));
		}
		// Walks the picked ids, not the query result, so the numbers keep the pick order; ids with
		// no member row are dropped.
		for (Object id : ids) {
			String number = byId.get(Long.valueOf(id.toString()));
			if (number != null) {
				numbers.add(number);
			}
		}
		return numbers;
	}

	private String text(String field) {
		Object value = getModel().getValue(field);
		return value == null ? "" : value.toString().trim();
	}
}
