package kd.fi.bcm.formplugin.spread;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.event.ISpreadAction;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;

/**
 * The base of the plug-ins of forms with a spreadsheet: the sheet's model (kept in the page cache),
 * the control's key and its client proxy, the listeners of the sheet's events (registered before
 * and after each action; a before-listener may cancel it), the user's selection, the service the
 * host calls with the sheet's actions ({@link SpreadDataModel}), and the form's helpers (button
 * permissions, flags in the page cache, the current user and time).
 */
public class SpreadBasePlugin extends AbstractBaseFormPlugin {

	/** The page-cache key of the sheet's model. */
	private static final String SPREAD_MODEL = "KEY_SPREAD_MODEL";
	/** The page-cache key of the selection. */
	private static final String SELECTOR = "spread_selector";
	/** The page-cache key of the rows selected. */
	private static final String SELECT_ROWS = "spread_selectrows";
	private static final String SCENARIO_ID = "KEY_SCENARIO_ID";

	/**
	 * Listeners are kept per action, in the order they were registered.
	 */
	private final Map<EventConstant.ActionName, List<Consumer<NotifyEvent>>> beforeListeners = new EnumMap<>(EventConstant.ActionName.class);
	private final Map<EventConstant.ActionName, List<Consumer<NotifyEvent>>> afterListeners = new EnumMap<>(EventConstant.ActionName.class);

	/** The sheet's model this plug-in works on (read from the page cache once). */
	private transient SpreadManager spreadModel;

	/** The key of the form's spreadsheet control. */
	public String getSpreadKey() {
		return "spreadap";
	}

	public IClientViewProxy getClientViewProxy() {
		return getView().getService(IClientViewProxy.class);
	}

	/** The plug-in itself (its view and data). */
	public SpreadBasePlugin getPlugin() {
		return this;
	}

	/** The service the host calls with the sheet's actions. */
	protected ISpreadAction getSpreadDataModelService() {
		return new SpreadDataModel(this);
	}

	// ---------------------------------------------------------------- model

	/** The sheet's model: the one this plug-in holds, else the one in the page cache, else a new one (then cached). */
	public SpreadManager getSpreadModel() {
		// Within one plug-in instance the model is read from the page cache once. Later changes
		// reach the cache only through cacheSpreadModel.
		if (spreadModel != null) {
			return spreadModel;
		}
		Object cached = ObjectSerialUtil.deSerializedBytes(getPageCache().get(SPREAD_MODEL));
		// Anything other than a SpreadManager in the cache, such as nothing stored yet, leads to a
		// new model.
		if (cached instanceof SpreadManager) {
			spreadModel = (SpreadManager) cached;
			return spreadModel;
		}
		// A one-sheet workbook. It is cached at once, so later requests find this same model.
		SpreadManager sm = new SpreadManager("Sheet1", null);
		cacheSpreadModel(sm);
		return sm;
	}

	public void cacheSpreadModel(SpreadManager sm) {
		// spreadModel is set as well, so the rest of this request keeps working on sm and does not
		// read the cache again.
		spreadModel = sm;
		getPageCache().put(SPREAD_MODEL, ObjectSerialUtil.toByteSerialized(sm));
	}

	/** Caches the sheet's model as it is now. */
	public void cacheSpreadModel() {
		cacheSpreadModel(getSpreadModel());
	}

	/** The sheet the form works on: the first of the workbook. */
	protected Sheet getEffectiveSheet() {
		// Only sheet 0. Other sheets of the book are not worked on here.
		return getSpreadModel().getBook().getSheet(0);
	}

	/** Takes rows or columns inserted or removed into the sheet's model and caches it. */
	public void updateRowAndCol(AskExcuteInfo excuteinfo) {
		SpreadManager sm = getSpreadModel();
		Sheet sheet = sm.getBook().getSheet(0);
		// Sorted as a copy, so the info's own list keeps its order.
		List<Integer> indexes = new ArrayList<>(excuteinfo.getOperationdata());
		// removals from the last index on, so the earlier indexes stay where they are
		indexes.sort(excuteinfo.getActionname() == EventConstant.ActionName.REMOVE_ROW
				|| excuteinfo.getActionname() == EventConstant.ActionName.REMOVE_COL ? (a, b) -> b - a : Integer::compare);
		// Example: removing rows 2 and 5 goes 5, then 2. The other way round, removing 2 first
		// would move the old row 5 to 4. Inserts run in ascending order.
		for (int index : indexes) {
			switch (excuteinfo.getActionname()) {
			case ADD_ROW:
				sheet.insertRow(index);
				break;
			case REMOVE_ROW:
				sheet.removeRow(index);
				break;
			case ADD_COL:
				sheet.insertCol(index);
				break;
			case REMOVE_COL:
				sheet.removeCol(index);
				break;
			default:
				// The action is the same for every index, so another action throws at the first
				// one, before the sheet changes and before the cache is written.
				throw new IllegalArgumentException("not a row or column action: " + excuteinfo.getActionname());
			}
		}
		cacheSpreadModel(sm);
	}

	/** Caches the sheet's model at the end of the work of a request. */
	public void destory() {
		cacheSpreadModel();
	}

	// ---------------------------------------------------------------- events

	/** Listens to an action before the model takes it (the listener may cancel it). */
	protected void registerBeforeEvent(EventConstant.ActionName action, Consumer<NotifyEvent> listener) {
		beforeListeners.computeIfAbsent(action, k -> new ArrayList<>()).add(listener);
	}

	/** Listens to an action after the model took it. */
	protected void registerAfterEvent(EventConstant.ActionName action, Consumer<NotifyEvent> listener) {
		afterListeners.computeIfAbsent(action, k -> new ArrayList<>()).add(listener);
	}

	/** Gives the event to the before-listeners of its action, in order, until one cancels it; false when cancelled. */
	public boolean fireBeforeEvent(NotifyEvent event) {
		// An action with no listeners gives an empty list, so the event passes (true).
		for (Consumer<NotifyEvent> l : beforeListeners.getOrDefault(event.getActionName(), new ArrayList<>())) {
			l.accept(event);
			// Listeners after the one that cancels do not run.
			if (event.isCancel()) {
				return false;
			}
		}
		return true;
	}

	/** Gives the event to the after-listeners of its action, then to doAfterNotify. */
	public void fireAfterEvent(NotifyEvent event) {
		for (Consumer<NotifyEvent> l : afterListeners.getOrDefault(event.getActionName(), new ArrayList<>())) {
			l.accept(event);
		}
		// This runs even when no after-listener is registered for the action.
		doAfterNotify(event);
	}

	/** After the listeners of an action ran: a plug-in that acts after each action (IAfterEventHandle) does so. */
	public void doAfterNotify(NotifyEvent event) {
		// Only plug-ins that implement IAfterEventHandle get afterSpreadEventHandle. It is empty
		// here and left to subclasses.
		if (this instanceof IAfterEventHandle) {
			afterSpreadEventHandle(event.getActionName());
		}
	}

	/** Once an action of the sheet was handled. */
	public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
	}

	/** Sends a cell's value (r, c, v) to the control. */
	protected void mergeInvokeUpdateValueCommands(Map<String, Object> value) {
		List<Map<String, Object>> values = new ArrayList<>();
		values.add(value);
		// One cell is still sent as a list of one, in a single call to the control.
		mergeInvokeUpdateValueCommands(values);
	}

	/** Sends cells' values (each r, c, v) to the control. */
	protected void mergeInvokeUpdateValueCommands(List<Map<String, Object>> values) {
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), values);
	}

	/** The formula panel of a cell asked for. */
	public void showFormulaPanel(int row, int col) {
	}

	/** The picker button of a cell clicked. */
	public void spreadF7Click(int row, int col) {
	}

	/** Text typed into a picker cell. */
	public void spreadF7LookUpData(LookUpDataArgs args) {
	}

	/** An item picked for a picker cell. */
	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
	}

	// ---------------------------------------------------------------- selection

	/** Keeps what the user selected: the area and the rows. */
	public void cacheSelection(SpreadSelector selector, List<Integer> rows) {
		getPageCache().put(SELECTOR, ObjectSerialUtil.toByteSerialized(selector));
		// The rows are copied into an ArrayList, which is serializable, whatever kind of List the
		// caller passes.
		getPageCache().put(SELECT_ROWS, ObjectSerialUtil.toByteSerialized(new ArrayList<>(rows)));
	}

	/** What the user selected last (the first cell when nothing was selected). */
	public SpreadSelector getSpreadSelector() {
		Object selector = ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECTOR));
		return selector instanceof SpreadSelector ? (SpreadSelector) selector : new SpreadSelector(0, 0, 1, 1);
	}

	public int getSelectorStartRow() {
		return getSpreadSelector().getStartRow();
	}

	public int getSelectorStartCol() {
		return getSpreadSelector().getStartCol();
	}

	/** The first area selected in A1 style, start and end ("B2:C4", "B2:B2" for one cell). */
	public String getSelectorRect() {
		// Only the first selection counts. The end is the last cell inside the area: start plus
		// count minus 1. Example: an area at column 1, row 1 of 2 columns and 3 rows ends at
		// column 2, row 3.
		SpreadSelector.Selection s = getSpreadSelector().getSelections().get(0);
		String start = ExcelUtils.xy2Pos(s.getCol(), s.getRow());
		return start + ":" + ExcelUtils.xy2Pos(s.getCol() + s.getColCount() - 1, s.getRow() + s.getRowCount() - 1);
	}

	/** The rows the user selected last. */
	@SuppressWarnings("unchecked")
	public List<Integer> getSelectRows() {
		Object rows = ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECT_ROWS));
		// Anything in the cache that is not a List gives an empty list.
		return rows instanceof List ? (List<Integer>) rows : new ArrayList<>();
	}

	// ---------------------------------------------------------------- form helpers

	/** Keeps a flag in the page cache. */
	public void cacheTrueOrFalseFlag(String key, boolean flag) {
		// The flag is kept as the text "true" or "false".
		getPageCache().put(key, String.valueOf(flag));
	}

	public void removeCache(String key) {
		getPageCache().remove(key);
	}

	/** The current user. */
	public long getUserId() {
		return RequestContext.get().getCurrUserId();
	}

	public Date getCurrentSysTime() {
		return new Date();
	}

	/**
	 * The scenario the form works in: the one in the page cache, else the one the form was shown
	 * with (then cached), else the form's "scenario" field; 0 when none.
	 */
	public long getScenarioId() {
		String cached = getPageCache().get(SCENARIO_ID);
		if (cached != null && !cached.isEmpty()) {
			// The cached text was put there from a non-zero id below.
			return LongUtil.toLong(cached);
		}
		// A custom parameter of 0, or none at all, counts as absent.
		long id = LongUtil.toLong(getFormCustomParam(SCENARIO_ID));
		if (id != 0L) {
			// Only a non-zero id from the show parameter is cached. A value from the field is read
			// again on every call.
			getPageCache().put(SCENARIO_ID, String.valueOf(id));
			return id;
		}
		// The properties are checked first, so forms without a "scenario" field fall through to 0.
		if (getModel().getDataEntityType().getProperties().containsKey("scenario")) {
			Object scenario = getModel().getValue("scenario");
			// The field may hold the scenario object, whose "id" is taken, or the id itself.
			return scenario instanceof kd.bos.dataentity.entity.DynamicObject
					? ((kd.bos.dataentity.entity.DynamicObject) scenario).getLong("id") : LongUtil.toLong(scenario);
		}
		return 0L;
	}

	/** The data a child form returned: a text of toByteSerialized is the object it stands for. */
	public Object getReturnData(ClosedCallBackEvent e) {
		Object data = e.getReturnData();
		if (data instanceof String) {
			try {
				// Text that does not deserialize, or deserializes to null, is returned just as it
				// came.
				Object o = deSerializedBytes((String) data);
				return o == null ? data : o;
			} catch (RuntimeException notSerialized) {
				return data;
			}
		}
		return data;
	}

	/** The key of a member picker field of the form: the member entity and the dimension. */
	protected String sugarF7Key(String memberEntityNumber, String dimNumber) {
		// Locale.ENGLISH keeps the lowercasing independent of the server's locale. Example: ("A",
		// "Entity") gives "a_entity".
		return (memberEntityNumber + "_" + dimNumber).toLowerCase(Locale.ENGLISH);
	}

	/** Whether the user may use each button of the form: 1 yes, 0 no. */
	public Map<String, Integer> getButtonsPerm(String... buttons) {
		return getButtonsPermByPage(getBizEntityNumber(), buttons);
	}

	/** Whether the user may use each button (its permission item) of the page: 1 yes, 0 no. */
	public Map<String, Integer> getButtonsPermByPage(String page, String... buttons) {
		// The LinkedHashMap keeps the buttons in the order given. A button named twice gets one
		// entry.
		Map<String, Integer> perms = new LinkedHashMap<>();
		for (String button : buttons) {
			try {
				// A denial is signalled by a KDBizException. Any other exception propagates to the
				// caller.
				BcmFunPermissionHelper.checkPerm(button, page, getModelId(), getUserId(), getBizAppId());
				perms.put(button, 1);
			} catch (KDBizException denied) {
				perms.put(button, 0);
			}
		}
		return perms;
	}

	/** Writes the log of an operation that succeeded on the object (its number). */
	public void writeSuccessLog(String opName, String objNumber) {
		// The text is the number, a space, the operation name, then the localized word for success
		// with no space before it.
		writeLog(opName, objNumber + " " + opName + kd.bos.dataentity.resource.ResManager.loadKDString("成功", "SpreadBasePlugin_0", "fi-bcm-formplugin"));
	}
}
