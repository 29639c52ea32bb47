package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicRefIdProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host's list of an entity's rows. The entity is the one set (setBillFormId or
 * setEntityId), else the billFormId of the form's list parameter, else the form's own id. On
 * refresh it builds its columns (the entity's fields; the create-columns listeners may change
 * them), asks the set-filter listeners for their filters and reads the rows through the ORM with
 * its filter parameter, its filter and theirs. It keeps the rows read, the rows selected and the
 * current row (in its list cache) and sends row clicks to its listeners. A set-filter listener
 * added while a request of the user is handled (not in initialize or registerListener) lives for
 * that request only, as the host's plug-ins do.
 */
public class BillList extends Control {

	/** Stand-in of the list's context: the entries whose rows the list would show. */
	public static class ListContext {

		private final List<Object> entryEntityDtos = new ArrayList<>();

		public List<Object> getEntryEntityDtos() {
			return entryEntityDtos;
		}
	}

	private String billFormId;
	private String entryEntity;
	private FilterParameter filterParameter = new FilterParameter();
	private QFilter filter;
	private String orderBy;
	private final ListCache listCache = new ListCache();
	private final ListContext context = new ListContext();
	private List<IListColumn> columns;
	private DynamicObjectCollection rows;
	private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
	/** The set-filter listeners added while a request was handled: they go when it ends. */
	private final List<SetFilterListener> requestFilterListeners = new ArrayList<>();
	private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
	private final List<CreateListColumnsListener> createColumnsListeners = new ArrayList<>();
	private final List<PagerClickListener> pagerListeners = new ArrayList<>();
	private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
	private final List<Consumer<EventObject>> afterBindDataListeners = new ArrayList<>();

	/** The entity listed. */
	public String getBillFormId() {
		if (billFormId != null) {
			return billFormId;
		}
		FormShowParameter p = getView().getFormShowParameter();
		if (p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null) {
			return ((ListShowParameter) p).getBillFormId();
		}
		return getView().getEntityId();
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public void setEntityId(String entityId) {
		this.billFormId = entityId;
	}

	public void setEntryEntity(String entryEntity) {
		this.entryEntity = entryEntity;
	}

	public String getEntryEntity() {
		return entryEntity;
	}

	public MainEntityType getEntityType() {
		return EntityStore.type(getBillFormId());
	}

	public ListContext getContext() {
		return context;
	}

	public void setFilterParameter(FilterParameter filterParameter) {
		this.filterParameter = filterParameter == null ? new FilterParameter() : filterParameter;
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	/** Goes to a page: the rows are read again when the list was read before. */
	public void setPageIndex(int pageIndex) {
		// The page index is ignored in this stub, which reads every row again; the host's list
		// shows the page asked for.
		if (rows != null) {
			refresh();
		}
	}

	public void addSetFilterListener(SetFilterListener listener) {
		setFilterListeners.add(listener);
		if (getView() instanceof FormView && !((FormView) getView()).isRegistering()) {
			requestFilterListeners.add(listener);
		}
	}

	/** Drops the set-filter listeners added while the request that ends was handled. */
	public void endRequest() {
		setFilterListeners.removeAll(requestFilterListeners);
		requestFilterListeners.clear();
	}

	public void addListRowClickListener(ListRowClickListener listener) {
		if (!rowClickListeners.contains(listener)) {
			rowClickListeners.add(listener);
		}
	}

	public void addCreateListColumnsListener(CreateListColumnsListener listener) {
		createColumnsListeners.add(listener);
	}

	public void addPagerClickListener(PagerClickListener listener) {
		if (!pagerListeners.contains(listener)) {
			pagerListeners.add(listener);
		}
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		if (!hyperListeners.contains(listener)) {
			hyperListeners.add(listener);
		}
	}

	/** Listeners called after the list bound its rows. */
	public void addAfterBindDataListener(Consumer<EventObject> listener) {
		afterBindDataListeners.add(listener);
	}

	/** The filters the list reads with: its filter parameter, its filter and the list parameter's. */
	private List<QFilter> baseFilters() {
		List<QFilter> all = new ArrayList<>(filterParameter.allFilters());
		if (filter != null) {
			all.add(filter);
		}
		FormShowParameter p = getView().getFormShowParameter();
		if (p instanceof ListShowParameter && getBillFormId().equals(((ListShowParameter) p).getBillFormId())) {
			all.addAll(((ListShowParameter) p).getListFilterParameter().allFilters());
		}
		return all;
	}

	private List<IListColumn> columns() {
		if (columns == null) {
			List<IListColumn> cols = new ArrayList<>();
			for (IDataEntityProperty p : getEntityType().getProperties()) {
				if (p instanceof DynamicCollectionProperty || p instanceof DynamicRefIdProperty || "id".equals(p.getName())) {
					continue;
				}
				ListColumn c = new ListColumn();
				c.setKey(p.getName());
				c.setFieldName(p.getName());
				c.setListFieldKey(p instanceof DynamicComplexProperty ? p.getName() + "_id" : p.getName());
				c.setCaption(p.getDisplayName());
				cols.add(c);
			}
			BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, cols);
			for (CreateListColumnsListener l : new ArrayList<>(createColumnsListeners)) {
				l.createListColumns(args);
			}
			columns = cols;
		}
		return columns;
	}

	/** Reads the rows again, with the filters of the listeners; the selection is cleared. */
	public void refresh() {
		List<QFilter> filters = baseFilters();
		SetFilterEvent evt = new SetFilterEvent(this, filters);
		for (SetFilterListener l : new ArrayList<>(setFilterListeners)) {
			l.setFilter(evt);
		}
		List<QFilter> all = new ArrayList<>();
		for (QFilter f : evt.getQFilters()) {
			if (f != null) {
				all.add(f);
			}
		}
		for (QFilter f : evt.getCustomQFilters()) {
			if (f != null) {
				all.add(f);
			}
		}
		String order = evt.getOrderBy() != null ? evt.getOrderBy()
				: orderBy != null ? orderBy : filterParameter.getOrderBy();
		StringBuilder fields = new StringBuilder("id");
		for (IListColumn c : columns()) {
			fields.append(',').append(c.getListFieldKey());
		}
		// The limit -1 reads all rows at once in this stub, unlike the host's list, which reads
		// one page.
		rows = EntityStore.query(getBillFormId(), fields.toString(), all.toArray(new QFilter[0]),
				order == null ? "id" : order, -1);
		DynamicObjectType t = getEntityType();
		boolean hasNumber = t.getProperty("number") != null;
		boolean hasName = t.getProperty("name") != null;
		Set<String> columnKeys = new LinkedHashSet<>();
		for (IListColumn c : columns()) {
			columnKeys.add(c.getListFieldKey());
		}
		ListSelectedRowCollection list = new ListSelectedRowCollection();
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject row = rows.get(i);
			list.add(new ListSelectedRow(row.get("id"), i,
					hasNumber && columnKeys.contains("number") ? row.getString("number") : null,
					hasName && columnKeys.contains("name") ? row.getString("name") : null));
		}
		listCache.setCurrentListAllRowCollection(list);
		EventObject bound = new EventObject(this);
		for (Consumer<EventObject> l : new ArrayList<>(afterBindDataListeners)) {
			l.accept(bound);
		}
	}

	/** The rows read on the last refresh (read now when the list was never refreshed). */
	public ListSelectedRowCollection getCurrentListAllRowCollection() {
		if (rows == null) {
			refresh();
		}
		return listCache.getCurrentListAllRowCollection();
	}

	public int getRealCount() {
		return getCurrentListAllRowCollection().size();
	}

	public ListSelectedRowCollection getSelectedRows() {
		ListSelectedRowCollection copy = new ListSelectedRowCollection();
		copy.addAll(listCache.getSelectedRows());
		return copy;
	}

	public ListSelectedRow getCurrentSelectedRowInfo() {
		return listCache.getCurrentSelectedRow();
	}

	/** Selects the rows of the given row keys. */
	public void selectRows(int[] rowKeys) {
		listCache.getSelectedRows().clear();
		for (int key : rowKeys) {
			for (ListSelectedRow r : getCurrentListAllRowCollection()) {
				if (r.getRowKey() == key) {
					listCache.getSelectedRows().add(r);
				}
			}
		}
		if (!listCache.getSelectedRows().isEmpty()) {
			listCache.setCurrentSelectedRow(listCache.getSelectedRows().get(0));
		}
	}

	public void selectRows(int rowKey) {
		selectRows(new int[]{rowKey});
	}

	public void clearSelection() {
		listCache.getSelectedRows().clear();
		listCache.setCurrentSelectedRow(null);
	}

	/** A click on a row by the user: the row is selected and current; the listeners get it. */
	public void rowClick(int rowKey) {
		selectRows(rowKey);
		ListSelectedRow row = listCache.getCurrentSelectedRow();
		if (row == null) {
			throw new IndexOutOfBoundsException("no row " + rowKey + " in list " + getKey());
		}
		ListRowClickEvent evt = new ListRowClickEvent(this, row);
		for (ListRowClickListener l : new ArrayList<>(rowClickListeners)) {
			l.listRowClick(evt);
		}
	}

	/** A click on a hyperlink cell of a row: the row is selected; the hyperlink listeners get it. */
	public void hyperLinkClick(int rowKey, String field) {
		selectRows(rowKey);
		HyperLinkClickEvent evt = new HyperLinkClickEvent(this, field, rowKey);
		for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
			l.hyperLinkClick(evt);
		}
	}

	/** A click on the pager: the listeners get the page asked for; the list reads its rows again. */
	public void pagerClick(int page) {
		// Rows per page is always 0 in this stub; the host's event carries the list's page size.
		PagerClickEvent evt = new PagerClickEvent(this, page, 0);
		for (PagerClickListener l : new ArrayList<>(pagerListeners)) {
			l.pagerClick(evt);
		}
		refresh();
	}

	/**
	 * A search in the list's filter container: the list plug-ins get the quick filters entered
	 * (the text searched in the number and name of the rows), then the list reads its rows again.
	 */
	public void filterContainerSearch(String text) {
		List<QFilter> fast = new ArrayList<>();
		if (text != null && !text.trim().isEmpty()) {
			fast.add(new QFilter("number", "like", "%" + text.trim() + "%").or("name", "like", "%" + text.trim() + "%"));
		}
		kd.bos.form.events.FilterContainerSearchClickArgs args = new kd.bos.form.events.FilterContainerSearchClickArgs(this, fast);
		for (SetFilterListener l : new ArrayList<>(setFilterListeners)) {
			if (l instanceof kd.bos.list.plugin.AbstractListPlugin) {
				((kd.bos.list.plugin.AbstractListPlugin) l).filterContainerSearchClick(args);
			}
		}
		refresh();
	}

	@Override
	public String describe() {
		if (rows == null) {
			return "entity=" + getBillFormId() + " (not read)";
		}
		StringBuilder sb = new StringBuilder("entity=" + getBillFormId() + ", rows=" + rows.size());
		StringBuilder head = new StringBuilder("  # | id");
		for (IListColumn c : columns()) {
			head.append(" | ").append(c.getListFieldKey());
		}
		sb.append('\n').append(head);
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject row = rows.get(i);
			StringBuilder line = new StringBuilder("  " + i);
			for (int j = 0; j < row.getDynamicObjectType().getProperties().size(); j++) {
				line.append(" | ").append(row.get(j));
			}
			sb.append('\n').append(line);
		}
		if (!listCache.getSelectedRows().isEmpty()) {
			List<Integer> keys = new ArrayList<>();
			for (ListSelectedRow r : listCache.getSelectedRows()) {
				keys.add(r.getRowKey());
			}
			sb.append("\n  selected=").append(keys);
		}
		return sb.toString();
	}
}
