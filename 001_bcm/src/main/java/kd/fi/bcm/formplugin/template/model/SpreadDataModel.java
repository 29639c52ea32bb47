package kd.fi.bcm.formplugin.template.model;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;

/**
 * The service a spreadsheet plug-in registers for the host: it takes the sheet's actions into the
 * plug-in's sheet model and fires the plug-in's events around them. A value typed fires
 * UPDATE_VALUE with the cell as source, values pasted UPDATE_MULVALUE with the posted data (whose
 * list the before-listeners may shorten); each before-event may cancel the action, else the model
 * takes the values and the after-event follows. A selection is kept on the plug-in (CELL_SELECT);
 * rows and columns inserted or removed fire their events with an AskExcuteInfo (the after-listeners
 * take them into the model, see SpreadBasePlugin.updateRowAndCol). Picker clicks and items go to the
 * plug-in; a call-back of the browser calls the plug-in's public method of its name.
 */
public class SpreadDataModel implements ISpreadAction {

	private final SpreadBasePlugin plugin;

	public SpreadDataModel(SpreadBasePlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public void updateValue(SpreadPostDataInfo data) {
		// If nothing is posted, no event fires and the model is untouched.
		if (data.getValues().isEmpty()) {
			return;
		}
		// Only the first posted value is taken; a paste of several goes through updateValues.
		Map<String, Object> v = data.getValues().get(0);
		// This cell only serves as the before-event's source. The model is read again after the
		// event, so a model the listeners cached meanwhile is the one that takes the value.
		Cell cell = plugin.getSpreadModel().getBook().getSheet(0).getCell(toInt(v.get("r")), toInt(v.get("c")));
		if (!plugin.fireBeforeEvent(new NotifyEvent(cell, ActionName.UPDATE_VALUE, data))) {
			return;
		}
		SpreadManager sm = plugin.getSpreadModel();
		cell = sm.getBook().getSheet(0).getCell(toInt(v.get("r")), toInt(v.get("c")));
		cell.setValue(v.get("v"));
		plugin.cacheSpreadModel(sm);
		plugin.fireAfterEvent(new NotifyEvent(cell, ActionName.UPDATE_VALUE, data));
	}

	@Override
	public void updateValues(SpreadPostDataInfo data) {
		if (!plugin.fireBeforeEvent(new NotifyEvent(data, ActionName.UPDATE_MULVALUE, data))) {
			return;
		}
		SpreadManager sm = plugin.getSpreadModel();
		Sheet sheet = sm.getBook().getSheet(0);
		// The values are read after the before-event, so entries the listeners removed from the
		// list are not set.
		for (Map<String, Object> v : data.getValues()) {
			sheet.getCell(toInt(v.get("r")), toInt(v.get("c"))).setValue(v.get("v"));
		}
		plugin.cacheSpreadModel(sm);
		plugin.fireAfterEvent(new NotifyEvent(data, ActionName.UPDATE_MULVALUE, data));
	}

	@Override
	public void selectCells(SpreadPostDataInfo data) {
		if (!plugin.fireBeforeEvent(new NotifyEvent(data, ActionName.CELL_SELECT, data))) {
			return;
		}
		List<SpreadSelector.Selection> areas = new ArrayList<>();
		for (Map<String, Object> v : data.getValues()) {
			// A selection posted without counts is a single cell: rc and cc default to 1.
			areas.add(new SpreadSelector.Selection(toInt(v.get("r")), toInt(v.get("c")),
					v.get("rc") == null ? 1 : toInt(v.get("rc")), v.get("cc") == null ? 1 : toInt(v.get("cc"))));
		}
		plugin.cacheSelection(new SpreadSelector(areas), data.getSelRows());
		plugin.fireAfterEvent(new NotifyEvent(data, ActionName.CELL_SELECT, data));
	}

	@Override
	public void changeRowCol(String action, List<Integer> indexes) {
		// An action name the enum does not have throws IllegalArgumentException here, before any
		// event fires.
		ActionName name = ActionName.valueOf(action);
		AskExcuteInfo info = new AskExcuteInfo(name, indexes);
		if (!plugin.fireBeforeEvent(new NotifyEvent(info, name, indexes))) {
			return;
		}
		// Nothing here changes the model; the after-listeners take the rows and columns in.
		plugin.fireAfterEvent(new NotifyEvent(info, name, indexes));
	}

	/** A formula typed: the cell takes it and UPDATE_FORMULA fires around it (the cell the source). */
	@Override
	public void updateFormula(SpreadPostDataInfo data) {
		if (data.getValues().isEmpty()) {
			return;
		}
		Map<String, Object> v = data.getValues().get(0);
		Cell cell = plugin.getSpreadModel().getBook().getSheet(0).getCell(toInt(v.get("r")), toInt(v.get("c")));
		if (!plugin.fireBeforeEvent(new NotifyEvent(cell, ActionName.UPDATE_FORMULA, data))) {
			return;
		}
		SpreadManager sm = plugin.getSpreadModel();
		cell = sm.getBook().getSheet(0).getCell(toInt(v.get("r")), toInt(v.get("c")));
		// A null posted value is passed as a null formula, not as the text "null".
		cell.setFormula(v.get("v") == null ? null : v.get("v").toString());
		plugin.cacheSpreadModel(sm);
		plugin.fireAfterEvent(new NotifyEvent(cell, ActionName.UPDATE_FORMULA, data));
	}

	@Override
	public void showFormulaPanel(int row, int col) {
		plugin.showFormulaPanel(row, col);
	}

	@Override
	public void f7Click(int row, int col) {
		plugin.spreadF7Click(row, col);
	}

	@Override
	public void lookUpData(LookUpDataArgs args) {
		plugin.spreadF7LookUpData(args);
	}

	@Override
	public void setF7Item(F7ItemFillBackArgs args) {
		plugin.setSpreadF7Item(args);
	}

	@Override
	public void invokeAction(String method, Object arg) {
		Method target = null;
		// When several public one-argument methods share the name, the last one getMethods lists
		// wins, and that order is not specified. The argument must fit its parameter type, else
		// invoke throws IllegalArgumentException.
		for (Method m : plugin.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == 1) {
				target = m;
			}
		}
		if (target == null) {
			throw new IllegalArgumentException("the plug-in has no call-back " + method);
		}
		try {
			target.invoke(plugin, arg);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// A runtime exception of the plug-in reaches the caller unwrapped; a checked one is
			// wrapped in IllegalStateException.
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getCells() {
		List<Map<String, Object>> cells = new ArrayList<>();
		for (Cell cell : plugin.getSpreadModel().getBook().getSheet(0).getCells()) {
			// Cells with neither a value nor a formula are left out; a formula cell is sent even
			// when its value is null.
			if (cell.getValue() == null && !cell.hasFormula()) {
				continue;
			}
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("r", cell.getRow());
			m.put("c", cell.getCol());
			m.put("v", cell.getValue());
			if (cell.hasFormula()) {
				m.put("f", cell.getFormula());
			}
			cells.add(m);
		}
		return cells;
	}

	private static int toInt(Object o) {
		// Takes numbers and numeric text with spaces around it. A fractional number is cut, so 2.7
		// gives 2. Null or other text throws (NullPointerException, NumberFormatException).
		return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(o.toString().trim());
	}
}
