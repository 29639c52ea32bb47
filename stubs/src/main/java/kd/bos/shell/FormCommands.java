package kd.bos.shell;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicRefIdProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host's user interface for forms: the shell's form actions, the user's part on
 * the forms. The forms open form a stack; every action works on the top one (the current form).
 * <pre>
 * open FORMID PLUGIN[,PLUGIN...] [KEY=VALUE ...]
 *     open a form with its plug-in classes and custom parameters, and run its opening events.
 *     KEY pkId opens that object of the form's entity (a bill), status sets ADDNEW/EDIT/VIEW,
 *     billFormId the entity of a list form (a list form also when a plug-in is a list plug-in),
 *     appId the application that serves the form.
 *     When the current form showed a form of FORMID, that form opens as its child; KEY parent names
 *     the open form that shows it otherwise (parent=FORMID).
 * set FIELD VALUE                      set a field of the current form (fires propertyChanged)
 * entry set ENTRY ROW FIELD VALUE      set a field of an entry row (rows are added up to ROW)
 * click KEY                            click a button, else an item of the toolbar that listens
 * click KEY ARG...                     a tree node (ID [check|uncheck]), a grid or list row (ROW
 *                                      [FIELD]), a tab page, a search text, a list-box item, a
 *                                      custom control's event (NAME [ARGS]), a toolbar's item,
 *                                      a grid's page (page N) or rows per page (pagerows N), a
 *                                      list's page (page N) or search (search TEXT),
 *                                      an attachment panel's upload ({"url":..,"type":..}, or
 *                                      {"file":PATH} of a file of the script's folder)
 * f7 FIELD [ROW]                       fire beforeF7Select of a reference field, print its filters
 * operate OPERATION                    run an operation of the current form (its button's): the
 *                                      plug-ins' before/afterDoOperation around the entity's
 *                                      operation on the form's data; print whether it succeeded
 * answer confirm [CALLBACKID] RESULT   answer a confirm box: Yes, No, OK, Cancel
 * answer child [ACTIONID] [DATA]       answer a shown child form: its call-back gets DATA
 *                                      (rows:ID,ID... gives list rows, as an F7 list returns;
 *                                      map:{JSON} a map, as a form returns its fields)
 * focus FORMID                         make the open form of FORMID the current one (a sub page shown
 *                                      in a container is on screen with its page)
 * message FILE [NAME]                  a page shown in the current form whose plug-in is not in this
 *                                      code base (a sub page in a container) sends the form a
 *                                      message: runs the js FILE as ScriptCommands does (NAME keeps
 *                                      its value), as a request of the user, the script seeing the
 *                                      current form's view as variable {@code view}; the script
 *                                      builds the message and hands it to the form, e.g.
 *                                      {@code PageInteraction.deliver(view, new CommandParam(...))}
 * close                                close the current form (beforeClosed may keep it open)
 * show                                 print the current form: fields, entries, page cache,
 *                                      flags, controls, messages, shown forms, confirm boxes
 * </pre>
 * Each action runs as one request of the user, in a thread of its own (the thread cache starts
 * empty); the list filter listeners added in it go when it ends. VALUE and DATA: null, true/false, whole numbers (Long), decimals, "quoted text", JSON objects
 * and arrays, $NAME the value a js script kept as NAME (see ScriptCommands), else the word as text;
 * a field whose type is known takes the text as written.
 */
public final class FormCommands {

	private final Deque<FormView> views = new ArrayDeque<>();
	/** The shell the actions run in: a file uploaded is found relative to its script. */
	private Shell shell;
	/** The form the user closed last (a form that closes itself shows what it leaves behind). */
	private FormView closedByUser;

	private FormCommands() {
	}

	/** Adds the form actions to a shell. */
	public static void register(Shell shell) {
		FormCommands c = new FormCommands();
		c.shell = shell;
		shell.addCommand("open", (s, a) -> c.after(() -> c.open(a)));
		shell.addCommand("set", (s, a) -> c.after(() -> c.set(a)));
		shell.addCommand("entry", (s, a) -> c.after(() -> c.entry(a)));
		shell.addCommand("click", (s, a) -> c.after(() -> c.click(a)));
		shell.addCommand("f7", (s, a) -> c.after(() -> c.f7(s.out(), a)));
		shell.addCommand("answer", (s, a) -> c.after(() -> c.answer(a)));
		shell.addCommand("close", (s, a) -> c.after(() -> c.close(s.out())));
		shell.addCommand("show", (s, a) -> c.after(() -> c.show(s.out())));
		shell.addCommand("operate", (s, a) -> c.after(() -> c.operate(s.out(), a)));
		shell.addCommand("focus", (s, a) -> c.after(() -> c.focus(a)));
		shell.addCommand("message", (s, a) -> c.after(() -> ScriptCommands.run(s, a, java.util.Collections.singletonMap("view", c.current()))));
		shell.addCommand("spread", (s, a) -> c.after(() -> SpreadCommands.run(s.out(), c.current(), a)));
	}

	private interface Action {
		void run() throws Exception;
	}

	/**
	 * Runs an action as one request of the user, as the host does: in a thread of its own, so that
	 * what the code keeps per request (the thread cache) starts empty. Then drops the forms that
	 * closed from the top of the stack.
	 */
	private void after(Action action) throws Exception {
		FormView top = views.peek();
		int seen = top == null ? 0 : top.getMessages().size();
		Throwable[] failure = new Throwable[1];
		Thread request = new Thread(() -> {
			try {
				action.run();
			} catch (Throwable t) {
				failure[0] = t;
			}
		}, "request");
		request.start();
		request.join();
		// the browser's call-backs asked for in the request (a sheet's JSON): each a request of its own
		for (FormView fv : new ArrayList<>(views)) {
			for (Runnable callback : fv.takeClientCallbacks()) {
				Thread answer = new Thread(() -> {
					try {
						callback.run();
					} catch (Throwable t) {
						failure[0] = failure[0] == null ? t : failure[0];
					}
				}, "request");
				answer.start();
				answer.join();
			}
		}
		for (FormView fv : views) {
			fv.endRequest();
		}
		while (!views.isEmpty() && views.peek().isClosed()) {
			FormView closed = views.pop();
			if (closed != closedByUser && closed.getParentView() == null && shell != null) {
				// a form that closed itself with no form to take its messages and returned data:
				// they are shown here
				List<String> msgs = closed.getMessages();
				for (String msg : msgs.subList(closed == top ? Math.min(seen, msgs.size()) : 0, msgs.size())) {
					shell.out().println("  " + closed.getEntityId() + " closed with " + msg);
				}
			}
			if (closed != closedByUser && closed.getParentView() == null && closed.hasReturnData() && shell != null) {
				Object data = closed.getReturnData();
				String text = format(data);
				if (data instanceof Map) {
					List<String> entries = new ArrayList<>();
					for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
						entries.add(e.getKey() + "=" + format(e.getValue()));
					}
					text = "{" + String.join(", ", entries) + "}";
				}
				shell.out().println("  " + closed.getEntityId() + " returned: " + text);
			}
		}
		if (failure[0] instanceof Exception) {
			throw (Exception) failure[0];
		}
		if (failure[0] != null) {
			throw new IllegalStateException(failure[0].toString(), failure[0]);
		}
	}

	private FormView current() {
		if (views.isEmpty()) {
			throw new IllegalStateException("no form is open");
		}
		return views.peek();
	}

	// ---------------------------------------------------------------- open

	private void open(String args) throws Exception {
		List<String> t = Shell.tokens(args);
		if (t.size() < 2) {
			throw new IllegalArgumentException("usage: open FORMID PLUGIN[,PLUGIN...] [KEY=VALUE ...]");
		}
		String formId = t.get(0);
		List<IFormPlugin> plugins = new ArrayList<>();
		boolean list = false;
		for (String name : t.get(1).split(",")) {
			Object p = Class.forName(name.trim()).getDeclaredConstructor().newInstance();
			if (!(p instanceof IFormPlugin)) {
				throw new IllegalArgumentException(name + " is not a form plug-in");
			}
			list |= p instanceof AbstractListPlugin;
			plugins.add((IFormPlugin) p);
		}
		Map<String, Object> params = new LinkedHashMap<>();
		for (String kv : t.subList(2, t.size())) {
			int eq = kv.indexOf('=');
			if (eq <= 0) {
				throw new IllegalArgumentException("not KEY=VALUE: " + kv);
			}
			params.put(kv.substring(0, eq), value(kv.substring(eq + 1)));
		}
		FormView parent = views.isEmpty() ? null : views.peek();
		FormShowParameter p = parent == null ? null : parent.takeShownForm(formId);
		Object parentForm = params.remove("parent");
		if (p == null && parentForm != null) {
			// parent=FORMID: the open form of FORMID shows this one (as a page it opens for itself)
			FormView owner = null;
			for (FormView open : views) {
				if (owner == null && parentForm.toString().equals(open.getFormShowParameter().getFormId())) {
					owner = open;
				}
			}
			if (owner == null) {
				throw new IllegalStateException("no open form " + parentForm);
			}
			parent = owner;
			p = new FormShowParameter();
			p.setFormId(formId);
		}
		if (p == null) {
			parent = null;
			Object pkId = params.remove("pkId");
			Object billFormId = params.remove("billFormId");
			if (list || billFormId != null) {
				ListShowParameter lp = new ListShowParameter();
				lp.setBillFormId(billFormId == null ? formId : billFormId.toString());
				p = lp;
			} else if (pkId != null) {
				BillShowParameter bp = new BillShowParameter();
				bp.setPkId(pkId);
				bp.setStatus(OperationStatus.EDIT);
				p = bp;
			} else {
				p = new FormShowParameter();
			}
			p.setFormId(formId);
		}
		Object status = params.remove("status");
		if (status != null) {
			p.setStatus(OperationStatus.valueOf(status.toString()));
		}
		Object appId = params.remove("appId");
		if (appId != null) {
			p.setAppId(appId.toString());
		}
		p.setCustomParams(params);
		FormView v = FormView.open(p, plugins, parent);
		views.push(v);
	}

	// ---------------------------------------------------------------- values

	/** A value as written in a script. */
	static Object value(String text) {
		String v = text.trim();
		if ("null".equals(v)) {
			return null;
		}
		if (v.startsWith("$") && ScriptCommands.has(v.substring(1))) {
			return ScriptCommands.get(v.substring(1));
		}
		if ("true".equals(v) || "false".equals(v)) {
			return Boolean.valueOf(v);
		}
		if (v.matches("-?\\d{1,18}")) {
			return Long.valueOf(v);
		}
		if (v.matches("-?\\d+\\.\\d+")) {
			return new BigDecimal(v);
		}
		if (v.startsWith("\"") || v.startsWith("{") || v.startsWith("[")) {
			return JSON.parse(v);
		}
		if (v.startsWith("map:")) {
			// the map a child form returns (the host's forms return a HashMap)
			return new java.util.HashMap<>(JSON.parseObject(v.substring(4)));
		}
		if (v.startsWith("rows:")) {
			ListSelectedRowCollection rows = new ListSelectedRowCollection();
			String[] ids = v.substring(5).split(",");
			for (int i = 0; i < ids.length; i++) {
				rows.add(new ListSelectedRow(value(ids[i]), i, null, null));
			}
			return rows;
		}
		return v;
	}

	/** A value for a field: as written when the field's type is known, else as {@link #value}. */
	private static Object fieldValue(IDataEntityProperty p, String text) {
		if (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).getPropertyType() != Object.class) {
			String v = text.trim();
			if ("null".equals(v)) {
				return null;
			}
			return v.startsWith("\"") ? JSON.parse(v) : v;
		}
		return value(text);
	}

	// ---------------------------------------------------------------- set, entry set

	private void set(String args) {
		List<String> t = Shell.tokens(args);
		if (t.size() != 2) {
			throw new IllegalArgumentException("usage: set FIELD VALUE");
		}
		AbstractFormDataModel m = (AbstractFormDataModel) current().getModel();
		m.setValue(t.get(0), fieldValue(m.getProperty(t.get(0)), t.get(1)));
	}

	private void entry(String args) {
		List<String> t = Shell.tokens(args);
		if (t.size() != 5 || !"set".equals(t.get(0))) {
			throw new IllegalArgumentException("usage: entry set ENTRY ROW FIELD VALUE");
		}
		String entry = t.get(1);
		int row = Integer.parseInt(t.get(2));
		AbstractFormDataModel m = (AbstractFormDataModel) current().getModel();
		while (m.getEntryRowCount(entry) <= row) {
			m.createNewEntryRow(entry);
		}
		DynamicObjectType item = m.getEntryEntity(entry).getDynamicObjectType();
		m.setEntryValue(entry, t.get(3), fieldValue(item.getProperty(t.get(3)), t.get(4)), row);
	}

	// ---------------------------------------------------------------- click

	private void click(String args) {
		List<String> t = Shell.tokens(args);
		if (t.isEmpty()) {
			throw new IllegalArgumentException("usage: click KEY [ARG...]");
		}
		FormView v = current();
		String key = t.get(0);
		List<String> rest = t.subList(1, t.size());
		Control c = v.getControls().get(key);
		if (c == null && !rest.isEmpty()) {
			// a grid row or tree node is clicked on the form even when no plug-in asked for its control yet
			c = v.getControl(key);
		}
		if (c != null && !rest.isEmpty()) {
			clickWith(v, c, rest);
			return;
		}
		if (c != null && !c.getClickListeners().isEmpty()) {
			c.click();
			return;
		}
		for (Control tb : v.getControls().values()) {
			if (tb instanceof Toolbar && !((Toolbar) tb).getItemClickListeners().isEmpty()) {
				((Toolbar) tb).itemClick(key);
				return;
			}
		}
		throw new IllegalStateException("no plug-in listens to clicks on " + key);
	}

	private void clickWith(FormView v, Control c, List<String> args) {
		String a = args.get(0);
		if (c instanceof TreeView) {
			TreeView tree = (TreeView) c;
			if (args.size() > 1) {
				tree.treeNodeCheck(a, "check".equals(args.get(1)));
			} else {
				kd.bos.entity.tree.TreeNode node = tree.findNode(a);
				tree.treeNodeClick(node == null ? null : node.getParentid(), a);
			}
		} else if (c instanceof EntryGrid && ("page".equals(a) || "pagerows".equals(a)) && args.size() == 2) {
			if ("page".equals(a)) {
				((EntryGrid) c).fetchPage(Integer.parseInt(args.get(1)));
			} else {
				((EntryGrid) c).setPageRows(Integer.parseInt(args.get(1)));
			}
		} else if (c instanceof EntryGrid) {
			if (args.size() > 1) {
				((EntryGrid) c).cellClick(Integer.parseInt(a), args.get(1));
			} else {
				((EntryGrid) c).rowClick(Integer.parseInt(a));
			}
		} else if (c instanceof BillList && "page".equals(a) && args.size() == 2) {
			((BillList) c).pagerClick(Integer.parseInt(args.get(1)));
		} else if (c instanceof BillList && "search".equals(a)) {
			((BillList) c).filterContainerSearch(String.join(" ", args.subList(1, args.size())));
		} else if (c instanceof BillList) {
			if (args.size() > 1) {
				((BillList) c).hyperLinkClick(Integer.parseInt(a), args.get(1));
			} else {
				((BillList) c).rowClick(Integer.parseInt(a));
			}
		} else if (c instanceof Tab) {
			((Tab) c).select(a);
		} else if (c instanceof Search) {
			((Search) c).search(String.join(" ", args));
		} else if (c instanceof Listbox) {
			((Listbox) c).itemClick(a);
		} else if (c instanceof CustomControl) {
			String eventArgs = args.size() > 1 ? String.join(" ", args.subList(1, args.size())) : null;
			v.customEvent(new CustomEventArgs(c, c.getKey(), a, eventArgs));
		} else if (c instanceof AttachmentPanel) {
			Object data = value(String.join(" ", args));
			Map<String, Object> file = new LinkedHashMap<>();
			if (data instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
					file.put(String.valueOf(e.getKey()), e.getValue());
				}
			} else {
				file.put("url", data);
			}
			Object local = file.remove("file");
			if (local != null) {
				// a file of the script's folder: the host's upload keeps it as a temporary file whose
				// download URL the panel gets
				java.nio.file.Path path = shell.resolve(local.toString());
				String name = path.getFileName().toString();
				try (java.io.InputStream in = java.nio.file.Files.newInputStream(path)) {
					String url = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in, 3600);
					file.put("url", "http://localhost/ierp/" + url + "&configKey=redis.serversConfig");
				} catch (java.io.IOException e) {
					throw new java.io.UncheckedIOException(e);
				}
				file.putIfAbsent("name", name);
				file.putIfAbsent("type", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
			}
			((AttachmentPanel) c).upload(file);
		} else if (c instanceof Toolbar) {
			((Toolbar) c).itemClick(a);
		} else {
			throw new IllegalArgumentException(c + " takes no argument");
		}
	}

	// ---------------------------------------------------------------- f7

	private void f7(PrintStream out, String args) {
		List<String> t = Shell.tokens(args);
		if (t.isEmpty()) {
			throw new IllegalArgumentException("usage: f7 FIELD [ROW]");
		}
		FormView v = current();
		String field = t.get(0);
		v.declareControl(field, BasedataEdit.class);
		Control c = v.getControl(field);
		if (!(c instanceof BasedataEdit)) {
			throw new IllegalStateException(c + " is not a reference field");
		}
		BasedataEdit edit = (BasedataEdit) c;
		IDataEntityProperty prop = v.getModel().getProperty(field);
		int row = t.size() > 1 ? Integer.parseInt(t.get(1)) : -1;
		ListShowParameter lp = new ListShowParameter();
		lp.setFormId("bos_listf7");
		lp.setBillFormId(refEntity(prop));
		BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, prop, row, lp, "click");
		edit.beforeF7Select(evt);
		if (evt.isCancel()) {
			out.println("  f7 cancelled");
			return;
		}
		List<QFilter> filters = new ArrayList<>(edit.getQFilters());
		filters.addAll(evt.getCustomQFilters());
		FormShowParameter shown = evt.getFormShowParameter();
		if (shown instanceof ListShowParameter) {
			ListShowParameter sp = (ListShowParameter) shown;
			filters.addAll(sp.getListFilterParameter().allFilters());
			for (QFilter f : sp.getTreeFilterParameter().allFilters()) {
				out.println("  tree filter: " + f);
			}
		}
		for (QFilter f : filters) {
			if (f != null) {
				out.println("  filter: " + f);
			}
		}
		if (filters.isEmpty()) {
			out.println("  no filter");
		}
		if (shown != null && !shown.getCustomParams().isEmpty()) {
			out.println("  params: " + shown.getCustomParams());
		}
		String entity = shown instanceof ListShowParameter ? ((ListShowParameter) shown).getBillFormId() : null;
		if (entity != null) {
			List<QFilter> valid = new ArrayList<>();
			for (QFilter f : filters) {
				if (f != null) {
					valid.add(f);
				}
			}
			List<Object> ids = EntityStore.queryIds(entity, valid.toArray(new QFilter[0]), "id", -1);
			out.println("  " + entity + " rows: " + ids);
		}
		if (shown != null && shown.getCloseCallBack() != null) {
			v.showForm(shown);
			out.println("  waits for: answer child " + shown.getCloseCallBack().getActionId() + " rows:ID,...");
		}
	}

	private static String refEntity(IDataEntityProperty p) {
		if (p instanceof DynamicComplexProperty) {
			return ((DynamicComplexProperty) p).getRefEntity();
		}
		if (p instanceof DynamicCollectionProperty) {
			for (IDataEntityProperty ip : ((DynamicCollectionProperty) p).getItemType().getProperties()) {
				if (ip instanceof DynamicComplexProperty) {
					return ((DynamicComplexProperty) ip).getRefEntity();
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- answer, close

	private void answer(String args) {
		List<String> t = Shell.tokens(args);
		if (t.isEmpty()) {
			throw new IllegalArgumentException("usage: answer confirm|child ...");
		}
		FormView v = current();
		List<String> rest = t.subList(1, t.size());
		if ("confirm".equals(t.get(0))) {
			if (rest.isEmpty() || rest.size() > 2) {
				throw new IllegalArgumentException("usage: answer confirm [CALLBACKID] Yes|No|OK|Cancel");
			}
			String id = rest.size() == 2 ? rest.get(0) : null;
			v.answerConfirm(id, MessageBoxResult.valueOf(rest.get(rest.size() - 1)));
		} else if ("child".equals(t.get(0))) {
			String actionId = null;
			Object data = null;
			if (rest.size() == 1) {
				if (v.hasChildCallBack(rest.get(0))) {
					actionId = rest.get(0);
				} else {
					data = value(rest.get(0));
				}
			} else if (rest.size() > 1) {
				actionId = rest.get(0);
				data = value(String.join(" ", rest.subList(1, rest.size())));
			}
			v.answerChild(actionId, data);
		} else {
			throw new IllegalArgumentException("usage: answer confirm|child ...");
		}
	}

	/** Makes the open form of the id the current one (a page and the sub pages in its containers are on screen together). */
	private void focus(String formId) {
		for (FormView v : views) {
			if (v.getEntityId().equals(formId.trim())) {
				views.remove(v);
				views.push(v);
				return;
			}
		}
		throw new IllegalStateException("no open form " + formId);
	}

	/**
	 * Runs an operation of the current form as its button of the operation does: beforeDoOperation,
	 * the entity's operation on the form's data, afterDoOperation; prints whether it succeeded.
	 */
	private void operate(PrintStream out, String args) {
		String key = args.trim();
		if (key.isEmpty()) {
			throw new IllegalArgumentException("usage: operate OPERATION");
		}
		kd.bos.entity.operate.result.OperationResult result = current().invokeOperation(key);
		out.println("  " + key + ": " + (result.isSuccess() ? "success " + result.getSuccessPkIds() : "failed"));
	}

	private void close(PrintStream out) {
		FormView v = current();
		closedByUser = v;
		v.close();
		if (!v.isClosed()) {
			out.println("  close cancelled");
		}
	}

	// ---------------------------------------------------------------- show

	private void show(PrintStream out) {
		FormView v = current();
		String title = v.getTitle() == null ? "" : " \"" + v.getTitle() + "\"";
		String parent = v.getParentView() == null ? "" : ", child of " + v.getParentView().getEntityId();
		out.println("form " + v.getEntityId() + title + " (" + v.getFormShowParameter().getStatus() + parent + ")");
		AbstractFormDataModel m = (AbstractFormDataModel) v.getModel();
		DynamicObject data = m.getDataEntity();
		out.println("fields:" + (m.getDataChanged() ? " (changed)" : ""));
		List<String> entries = new ArrayList<>();
		for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
			if (p instanceof DynamicCollectionProperty && !((DynamicCollectionProperty) p).isMultiValue()) {
				entries.add(p.getName());
			} else if (!(p instanceof DynamicRefIdProperty)) {
				out.println("  " + p.getName() + " = " + format(data.get(p.getName())));
			}
		}
		for (String entry : entries) {
			DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
			out.println("entry " + entry + " (" + rows.size() + " rows):");
			StringBuilder head = new StringBuilder("  #");
			for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
				head.append(p instanceof DynamicRefIdProperty ? "" : " | " + p.getName());
			}
			out.println(head);
			for (int i = 0; i < rows.size(); i++) {
				StringBuilder line = new StringBuilder("  " + i);
				for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
					line.append(p instanceof DynamicRefIdProperty ? "" : " | " + format(rows.get(i).get(p.getName())));
				}
				out.println(line);
			}
		}
		out.println("page cache:");
		for (Map.Entry<String, String> e : v.getPageCache().getAll().entrySet()) {
			String s = e.getValue();
			out.println("  " + e.getKey() + " = " + (s.length() > 500 ? s.substring(0, 500) + "...(" + s.length() + " chars)" : s));
		}
		if (!v.getVisibleFlags().isEmpty()) {
			out.println("visible: " + v.getVisibleFlags());
		}
		if (!v.getEnableFlags().isEmpty()) {
			out.println("enabled: " + v.getEnableFlags());
		}
		out.println("controls:");
		for (Map.Entry<String, Control> e : v.getControls().entrySet()) {
			String state = e.getValue().describe();
			out.println("  " + e.getKey() + " (" + e.getValue().getClass().getSimpleName() + ")"
					+ (state.isEmpty() ? "" : state.contains("\n") ? "\n    " + state.replace("\n", "\n    ") : ": " + state));
		}
		for (Map.Entry<String, Map<String, Object>> e : v.getControlMetadata().entrySet()) {
			out.println("metadata " + e.getKey() + " = " + JSON.toJSONString(e.getValue()));
		}
		out.println("messages:");
		for (String msg : v.getMessages()) {
			out.println("  " + msg);
		}
		for (FormShowParameter p : v.getShownForms()) {
			out.println("shown form: " + p);
		}
		for (FormView.PendingConfirm c : v.getPendingConfirms()) {
			out.println("confirm waits: " + c);
		}
		for (String a : v.getClientActions()) {
			out.println("client: " + a);
			// the user's browser downloads the file: its text is printed, a line each
			kd.bos.fileservice.FileService files = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService();
			if (a.startsWith("download ") && files.exists(a.substring(9))) {
				try (java.io.InputStream in = files.getInputStream(a.substring(9))) {
					java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0;) {
						bytes.write(buf, 0, n);
					}
					for (String line : new String(bytes.toByteArray(), java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
						out.println("  | " + line);
					}
				} catch (java.io.IOException e) {
					throw new java.io.UncheckedIOException(e);
				}
			}
		}
		if (v.hasReturnData()) {
			out.println("returned: " + format(v.getReturnData()));
		}
	}

	static String format(Object v) {
		if (v == null) {
			return "null";
		}
		if (v instanceof Object[]) {
			// an array a form returns (the pair of texts a dialog gives back)
			List<String> items = new ArrayList<>();
			for (Object item : (Object[]) v) {
				items.add(format(item));
			}
			return "[" + String.join(", ", items) + "]";
		}
		if (v instanceof DynamicObject) {
			DynamicObject o = (DynamicObject) v;
			String s = String.valueOf(o.getPkValue());
			if (o.getDynamicObjectType().getProperty("number") != null && o.get("number") != null) {
				s += " " + o.getString("number");
			}
			return s;
		}
		if (v instanceof DynamicObjectCollection) {
			List<String> items = new ArrayList<>();
			for (DynamicObject row : (DynamicObjectCollection) v) {
				Object ref = null;
				for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
					if (p instanceof DynamicComplexProperty) {
						ref = row.get(p.getName());
					}
				}
				items.add(format(ref != null ? ref : row));
			}
			return items.toString();
		}
		if (v instanceof ILocaleString) {
			return String.valueOf(((ILocaleString) v).getLocaleValue());
		}
		if (v instanceof BigDecimal) {
			BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
			return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
		}
		if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
		}
		if (v instanceof Map || v instanceof List) {
			return JSON.toJSONString(v);
		}
		return v.toString();
	}
}
