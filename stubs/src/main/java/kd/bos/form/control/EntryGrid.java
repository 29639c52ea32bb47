package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicRefIdProperty;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * Stand-in of the host's entry grid: the grid of an entry's rows (the entry of the same key, or the
 * one set by setEntryKey). It keeps the selected rows and the column settings made by the code, and
 * sends row, cell, hyperlink and bind events to its listeners.
 */
public class EntryGrid extends Container {

	/** Stand-in of the grid's state as the client reports it. */
	public class EntryState {

		public int[] getSelectedRows() {
			return selectRows.clone();
		}
	}

	/** Stand-in of the data the grid sends to the client: "rowcount" and "rows" (index, then values). */
	public class EntryData {

		public Map<String, Object> getData() {
			DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
			List<List<Object>> list = new ArrayList<>();
			for (int i = 0; i < rows.size(); i++) {
				DynamicObject row = rows.get(i);
				List<Object> values = new ArrayList<>();
				values.add(i);
				for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
					if (!(p instanceof DynamicRefIdProperty)) {
						values.add(row.get(p.getName()));
					}
				}
				list.add(values);
			}
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("rowcount", rows.size());
			data.put("rows", list);
			return data;
		}
	}

	private String entryKey;
	private int[] selectRows = new int[0];
	private boolean splitPage;
	private int pageRow = 100;
	private final Map<String, Object> columnProperties = new LinkedHashMap<>();
	private final Map<String, Boolean> mustInput = new LinkedHashMap<>();
	private final Map<String, int[]> rowBackcolors = new LinkedHashMap<>();
	private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
	private final List<CellClickListener> cellClickListeners = new ArrayList<>();
	private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
	private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

	/** The entry the grid shows: the one set, else the grid's own key. */
	public String getEntryKey() {
		return entryKey == null ? getKey() : entryKey;
	}

	public void setEntryKey(String entryKey) {
		this.entryKey = entryKey;
	}

	public void addRowClickListener(RowClickEventListener listener) {
		if (!rowClickListeners.contains(listener)) {
			rowClickListeners.add(listener);
		}
	}

	public void addCellClickListener(CellClickListener listener) {
		if (!cellClickListeners.contains(listener)) {
			cellClickListeners.add(listener);
		}
	}

	public void addDataBindListener(EntryGridBindDataListener listener) {
		if (!bindListeners.contains(listener)) {
			bindListeners.add(listener);
		}
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		if (!hyperListeners.contains(listener)) {
			hyperListeners.add(listener);
		}
	}

	public int[] getSelectRows() {
		return selectRows.clone();
	}

	/** Selects one row and makes it the entry's current row. */
	public void selectRows(int row) {
		selectRows(new int[]{row}, row);
	}

	/** Selects rows and makes the focus row the entry's current row. */
	public void selectRows(int[] rows, int focusRow) {
		selectRows = rows.clone();
		if (focusRow >= 0) {
			getModel().setEntryCurrentRowIndex(getEntryKey(), focusRow);
		}
	}

	public EntryState getEntryState() {
		return new EntryState();
	}

	public EntryData getEntryData() {
		return new EntryData();
	}

	public void setSplitPage(boolean splitPage) {
		this.splitPage = splitPage;
	}

	/** Rows per page. */
	public int getPageRow() {
		return pageRow;
	}

	public void setPageRows(int rows) {
		pageRow = rows;
	}

	/**
	 * The client asks for a page of a grid that pages (1-based page, rows per page): a grid that
	 * reads its rows itself does it here; true when the page is there. The rows of the entry are all
	 * in the data model, so by default there is nothing to read.
	 */
	protected boolean onFetchPageData(int pageIndex, int pageRows) {
		return true;
	}

	/** The user turns to a page of the grid (the shell's "click GRID page N"). */
	public boolean fetchPage(int pageIndex) {
		return onFetchPageData(pageIndex, pageRow);
	}

	public void setColumnProperty(String field, String property, Object value) {
		columnProperties.put(field + "." + property, value);
	}

	public void setMustInput(String field, boolean must) {
		mustInput.put(field, must);
	}

	public void setRowBackcolor(String color, int[] rows) {
		rowBackcolors.put(color, rows.clone());
	}

	/** A click on a row by the user: it becomes the selected and current row; the listeners get it. */
	public void rowClick(int row) {
		selectRows(row);
		RowClickEvent evt = new RowClickEvent(this, row);
		for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
			l.entryRowClick(evt);
		}
	}

	/** A click on a cell: the row becomes current; cell and hyperlink listeners get it. */
	public void cellClick(int row, String field) {
		selectRows(row);
		CellClickEvent evt = new CellClickEvent(this, row, field);
		for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
			l.cellClick(evt);
		}
		HyperLinkClickEvent link = new HyperLinkClickEvent(this, field, row);
		for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
			l.hyperLinkClick(link);
		}
	}

	/** Binds the rows: the bind listeners get the event. */
	public void bindData() {
		if (bindListeners.isEmpty()) {
			return;
		}
		EntryGridBindDataEvent evt = new EntryGridBindDataEvent(this, getModel().getEntryEntity(getEntryKey()));
		for (EntryGridBindDataListener l : new ArrayList<>(bindListeners)) {
			l.entryGridBindData(evt);
		}
	}

	@Override
	public String describe() {
		List<String> parts = new ArrayList<>();
		if (selectRows.length > 0) {
			parts.add("selected=" + Arrays.toString(selectRows));
		}
		if (!columnProperties.isEmpty()) {
			parts.add("columns=" + columnProperties);
		}
		if (!mustInput.isEmpty()) {
			parts.add("mustInput=" + mustInput);
		}
		for (Map.Entry<String, int[]> e : rowBackcolors.entrySet()) {
			parts.add("backcolor " + e.getKey() + "=" + Arrays.toString(e.getValue()));
		}
		return String.join(", ", parts);
	}
}
