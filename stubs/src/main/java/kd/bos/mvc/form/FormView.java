package kd.bos.mvc.form;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import kd.bos.form.operate.FormOperate;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.EntityOperate;
import kd.bos.dataentity.OperateOption;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.Listbox;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.cache.PageCache;

/**
 * Stand-in of the host's form view: one open form in memory, with its plug-ins, data model, page
 * cache and controls, and what the host would send to the browser: messages, confirm boxes, forms
 * shown, visible and enabled flags, client actions and control metadata.
 * <p>
 * {@link #open} runs the opening events in the host's order: preOpenForm, initialize,
 * registerListener, getEntityType (when the model is made), afterCreateNewData (afterLoadData when
 * a bill parameter names an object of the form's entity), beforeBindData, the binding of the entry
 * grids, afterBindData, then the lists read their rows. A plug-in gets only the events it overrides. The data model and the
 * type it holds are described in {@link AbstractFormDataModel}.
 * <p>
 * The control of a key is made on first use; a plug-in may put its own in onGetControl. Its class
 * is, in order: the one the code declared (a toolbar for item-click listeners); the one declared in
 * the class-path files {@value #CONTROLS_RESOURCE} (lines "FORMID KEY CLASS", FORMID may be "*",
 * CLASS a simple name of the stand-in's controls or a full class name); from the form's field or
 * entry of the key (entry grid, reference or multi-value reference field, field editor); from the
 * key's name (toolbar, billlist, tabpage, tree, entry/grid, search, splitcontainer, attachment,
 * markdown, listbox, custom, tab, label/title, panel/flex/fieldset, btn/button); else a plain
 * control.
 * The main list of a list form (key "billlistap") sends its filter, column and row events to the
 * form's list plug-ins.
 * <p>
 * A line of {@value #CONTROLS_RESOURCE} may carry a fourth column, what the form's layout gives the
 * control: for a list the entity it lists, for a container (a tab) the keys of the controls in it,
 * in order, separated by commas.
 */
public class FormView implements IFormView {

	public static final String CONTROLS_RESOURCE = "bos/controls.txt";

	private static final Map<String, FormView> VIEWS = Collections.synchronizedMap(new LinkedHashMap<>());
	private static Map<String, Map<String, String>> declaredControls;
	private static final Map<String, Map<String, String>> DECLARED_ARGS = new HashMap<>();

	private static final Object[][] NAME_RULES = {
			{"toolbar", Toolbar.class}, {"billlist", BillList.class}, {"tabpage", TabPage.class},
			{"tree", TreeView.class}, {"entry", EntryGrid.class}, {"grid", EntryGrid.class},
			{"search", Search.class}, {"splitcontainer", SplitContainer.class},
			{"attachment", AttachmentPanel.class}, {"markdown", Markdown.class}, {"listbox", Listbox.class},
			{"custom", CustomControl.class}, {"tab", Tab.class}, {"label", Label.class}, {"title", Label.class},
			{"panel", Container.class}, {"flex", Container.class}, {"fieldset", Container.class},
			{"btn", Button.class}, {"button", Button.class}};

	private static final Class<?>[] CONTROL_CLASSES = {Control.class, Button.class, Toolbar.class, Label.class,
			Search.class, SplitContainer.class, TreeView.class, EntryGrid.class, AttachmentPanel.class,
			Container.class, FormRoot.class, Tab.class, TabPage.class, FieldEdit.class, TextEdit.class,
			ComboEdit.class, MulComboEdit.class, BasedataEdit.class, MulBasedataEdit.class, BillList.class,
			CustomControl.class, Listbox.class, Markdown.class};

	/** A confirm box waiting for its answer. */
	public static final class PendingConfirm {
		final String message;
		final MessageBoxOptions options;
		final ConfirmCallBackListener listener;

		PendingConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
			this.message = message;
			this.options = options;
			this.listener = listener;
		}

		public String getCallBackId() {
			return listener == null ? null : listener.getCallBackId();
		}

		@Override
		public String toString() {
			return "[" + getCallBackId() + "] " + options + ": " + message;
		}
	}

	private final FormShowParameter parameter;
	private final String pageId;
	private final List<IFormPlugin> plugins;
	private final FormView parent;
	private final PageCache pageCache;
	private AbstractFormDataModel model;
	private boolean makingModel;
	private final Map<String, Control> controls = new LinkedHashMap<>();
	private final Map<String, Class<? extends Control>> declared = new HashMap<>();
	private final Map<Class<?>, Object> services = new HashMap<>();
	private final Map<String, Boolean> visible = new LinkedHashMap<>();
	private final Map<String, Boolean> enabled = new LinkedHashMap<>();
	private final Map<String, Map<String, Object>> metadata = new LinkedHashMap<>();
	private final List<String> messages = new ArrayList<>();
	private final List<String> clientActions = new ArrayList<>();
	/** The call-backs the browser makes once the request ends (a sheet's JSON asked for). */
	private final List<Runnable> clientCallbacks = new ArrayList<>();
	private final List<FormShowParameter> shownForms = new ArrayList<>();
	private final List<PendingConfirm> confirms = new ArrayList<>();
	private FormRoot root;
	private String title;
	private Object returnData;
	private boolean returned;
	private boolean closed;
	/** Whether the plug-ins' listeners are being registered (they live as long as the form). */
	private boolean registering;

	private FormView(FormShowParameter parameter, List<IFormPlugin> plugins, FormView parent) {
		this.parameter = parameter;
		if (parameter.getPageId() == null) {
			parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
		}
		if (parent != null) {
			parameter.setParentPageId(parent.pageId);
		}
		this.pageId = parameter.getPageId();
		this.plugins = new ArrayList<>(plugins);
		this.parent = parent;
		this.pageCache = new PageCache(pageId);
	}

	/** Opens a form: makes the view and runs the opening events. */
	public static FormView open(FormShowParameter parameter, List<IFormPlugin> plugins, FormView parent) {
		FormView v = new FormView(parameter, plugins, parent);
		for (IFormPlugin p : v.plugins) {
			p.setView(v);
		}
		PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
		v.fire("preOpenForm", PreOpenFormEventArgs.class, p -> p.preOpenForm(pre));
		VIEWS.put(v.pageId, v);
		v.registering = true;
		v.fire("initialize", null, IFormPlugin::initialize);
		EventObject e = new EventObject(v);
		v.fire("registerListener", EventObject.class, p -> p.registerListener(e));
		v.registering = false;
		AbstractFormDataModel m = v.model();
		Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
		if (pk != null && m.hasTable()) {
			DynamicObject loaded = kd.bos.orm.impl.EntityStore.loadSingle(m.getEntityId(), pk);
			if (loaded == null) {
				throw new IllegalArgumentException("no " + m.getEntityId() + " of id " + pk);
			}
			m.loadData(loaded);
			v.fire("afterLoadData", EventObject.class, p -> p.afterLoadData(e));
		} else {
			v.fire("afterCreateNewData", EventObject.class, p -> p.afterCreateNewData(e));
		}
		v.fire("beforeBindData", EventObject.class, p -> p.beforeBindData(e));
		v.bindGrids();
		v.fire("afterBindData", EventObject.class, p -> p.afterBindData(e));
		v.refreshLists();
		m.setDataChanged(false);
		return v;
	}

	/** Binds the entry grids made so far, as the host does when it sends the form's data. */
	private void bindGrids() {
		for (Control c : new ArrayList<>(controls.values())) {
			if (c instanceof EntryGrid) {
				((EntryGrid) c).bindData();
			}
		}
	}

	/** Reads the rows of the lists made so far, as the client asks for them once the form shows. */
	private void refreshLists() {
		for (Control c : new ArrayList<>(controls.values())) {
			if (c instanceof BillList) {
				((BillList) c).refresh();
			}
		}
	}

	// ---------------------------------------------------------------- events to the plug-ins

	/** True when the plug-in's class overrides the event's method of the stand-in's bases. */
	private static boolean overrides(IFormPlugin plugin, String method, Class<?> argType) {
		if (!(plugin instanceof AbstractFormPlugin)) {
			return true;
		}
		try {
			Method m = argType == null ? plugin.getClass().getMethod(method)
					: plugin.getClass().getMethod(method, argType);
			Class<?> c = m.getDeclaringClass();
			return c != AbstractFormPlugin.class && c != AbstractListPlugin.class;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	private void fire(String method, Class<?> argType, Consumer<IFormPlugin> call) {
		for (IFormPlugin p : new ArrayList<>(plugins)) {
			if (overrides(p, method, argType)) {
				call.accept(p);
			}
		}
	}

	private AbstractFormDataModel model() {
		if (model == null) {
			if (makingModel) {
				throw new IllegalStateException("the data model of " + getEntityId() + " is asked for in getEntityType");
			}
			makingModel = true;
			String formId = parameter.getFormId();
			MainEntityType tableType = AbstractFormDataModel.tableType(formId);
			MainEntityType type = tableType == null ? AbstractFormDataModel.memoryType(formId)
					: AbstractFormDataModel.copyOf(tableType);
			GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(type);
			try {
				fire("getEntityType", GetEntityTypeEventArgs.class, p -> p.getEntityType(args));
			} finally {
				makingModel = false;
			}
			if (args.getNewEntityType() != null) {
				type = args.getNewEntityType();
			}
			model = new AbstractFormDataModel(formId, type, tableType != null);
			model.setListener(new AbstractFormDataModel.Listener() {
				@Override
				public void propertyChanged(PropertyChangedArgs e) {
					fire("propertyChanged", PropertyChangedArgs.class, p -> p.propertyChanged(e));
				}

				@Override
				public void afterAddRow(AfterAddRowEventArgs e) {
					fire("afterAddRow", AfterAddRowEventArgs.class, p -> p.afterAddRow(e));
				}
			});
		}
		return model;
	}

	/**
	 * Runs an operation as the host's form does: beforeDoOperation (a plug-in may cancel it); the
	 * entity's operation on the form's data when the form has a table (a form without one only fires
	 * the events); afterDoOperation with the result. The result's errors are shown as messages.
	 */
	@Override
	public OperationResult invokeOperation(String operateKey) {
		AbstractFormDataModel m = model();
		Object source = m.hasTable() ? EntityOperate.of(getEntityId(), operateKey) : new FormOperate(operateKey);
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source);
		fire("beforeDoOperation", BeforeDoOperationEventArgs.class, p -> p.beforeDoOperation(before));
		OperationResult result = new OperationResult();
		if (before.isCancel()) {
			result.setSuccess(false);
			return result;
		}
		if (source instanceof EntityOperate) {
			result = ((EntityOperate) source).execute(new DynamicObject[]{m.getDataEntity()}, OperateOption.create());
		} else {
			result.setSuccess(true);
		}
		for (OperateErrorInfo info : result.getAllErrorInfo()) {
			messages.add("error: " + info.getMessage());
		}
		if ("refresh".equals(operateKey) && m.hasTable() && result.isSuccess()) {
			// the host's refresh reads the form's saved object again from the database
			DynamicObject loaded = kd.bos.orm.impl.EntityStore.loadSingle(m.getEntityId(), m.getDataEntity().getPkValue());
			if (loaded != null) {
				m.loadData(loaded);
			}
		}
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(source, operateKey, result);
		fire("afterDoOperation", AfterDoOperationEventArgs.class, p -> p.afterDoOperation(after));
		return result;
	}

	/** Sends the closedCallBack of a child form to the plug-in (or class, or every plug-in) it names. */
	public void closedCallBack(CloseCallBack callBack, Object data) {
		ClosedCallBackEvent evt = new ClosedCallBackEvent(this, callBack.getActionId(), data);
		for (IFormPlugin p : new ArrayList<>(plugins)) {
			boolean target = callBack.getPlugin() != null ? p == callBack.getPlugin()
					: callBack.getClassName() == null || p.getClass().getName().equals(callBack.getClassName());
			if (target && overrides(p, "closedCallBack", ClosedCallBackEvent.class)) {
				p.closedCallBack(evt);
			}
		}
	}

	/**
	 * Answers a shown child form without opening it: its call-back (the one of the action id, else
	 * the last one shown) gets the data.
	 */
	public void answerChild(String actionId, Object data) {
		for (int i = shownForms.size() - 1; i >= 0; i--) {
			CloseCallBack cb = shownForms.get(i).getCloseCallBack();
			if (cb != null && (actionId == null || actionId.equals(cb.getActionId()))) {
				shownForms.remove(i);
				closedCallBack(cb, data);
				return;
			}
		}
		throw new IllegalStateException("no child form waits for an answer"
				+ (actionId == null ? "" : " with action id " + actionId));
	}

	/** True when a shown child form has a call-back with this action id. */
	public boolean hasChildCallBack(String actionId) {
		for (FormShowParameter p : shownForms) {
			if (p.getCloseCallBack() != null && p.getCloseCallBack().getActionId().equals(actionId)) {
				return true;
			}
		}
		return false;
	}

	/** Takes the last shown form of a form id out of the shown forms, to open it; null when none. */
	public FormShowParameter takeShownForm(String formId) {
		for (int i = shownForms.size() - 1; i >= 0; i--) {
			if (formId.equals(shownForms.get(i).getFormId())) {
				return shownForms.remove(i);
			}
		}
		return null;
	}

	/** Answers a confirm box (the one of the call-back id, else the last one shown). */
	public void answerConfirm(String callBackId, MessageBoxResult result) {
		for (int i = confirms.size() - 1; i >= 0; i--) {
			PendingConfirm c = confirms.get(i);
			if (callBackId == null || callBackId.equals(c.getCallBackId())) {
				confirms.remove(i);
				if (c.listener == null) {
					return;
				}
				MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, c.getCallBackId(), result);
				IFormPlugin target = c.listener.getPlugin();
				for (IFormPlugin p : new ArrayList<>(plugins)) {
					if ((target == null || p == target) && overrides(p, "confirmCallBack", MessageBoxClosedEvent.class)) {
						p.confirmCallBack(evt);
					}
				}
				return;
			}
		}
		throw new IllegalStateException("no confirm box waits for an answer"
				+ (callBackId == null ? "" : " with call-back id " + callBackId));
	}

	/** Sends a custom control's event to the plug-ins. */
	public void customEvent(kd.bos.form.events.CustomEventArgs e) {
		fire("customEvent", kd.bos.form.events.CustomEventArgs.class, p -> p.customEvent(e));
	}

	// ---------------------------------------------------------------- IFormView

	@Override
	public String getPageId() {
		return pageId;
	}

	@Override
	public String getEntityId() {
		return parameter.getFormId();
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	@Override
	public IDataModel getModel() {
		return model();
	}

	@Override
	public IPageCache getPageCache() {
		return pageCache;
	}

	/** Declares the class of a key's control before it is made. */
	public void declareControl(String key, Class<? extends Control> kind) {
		if (!controls.containsKey(key)) {
			declared.put(key, kind);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		Control c = controls.get(key);
		if (c == null) {
			c = newControl(key, controlClass(key));
			controls.put(key, c);
			String layout = declaredArg(key);
			if (layout != null && c instanceof BillList) {
				((BillList) c).setBillFormId(layout);
			} else if (layout != null && c instanceof Container) {
				for (String item : layout.split(",")) {
					((Container) c).getItems().add(getControl(item.trim()));
				}
			}
			OnGetControlArgs args = new OnGetControlArgs(this, key, c);
			fire("onGetControl", OnGetControlArgs.class, p -> p.onGetControl(args));
			if (args.getControl() != c && args.getControl() != null) {
				c = args.getControl();
				if (c.getKey() == null) {
					c.setKey(key);
				}
				c.setView(this);
				c.setModel(model());
				controls.put(key, c);
			}
			if (c instanceof BillList && "billlistap".equals(key)) {
				boolean was = registering;
				registering = true;
				for (IFormPlugin p : plugins) {
					if (p instanceof AbstractListPlugin) {
						BillList list = (BillList) c;
						list.addSetFilterListener((AbstractListPlugin) p);
						list.addCreateListColumnsListener((AbstractListPlugin) p);
						list.addListRowClickListener((AbstractListPlugin) p);
					}
				}
				registering = was;
			}
		}
		return (T) c;
	}

	/** The controls made so far, by key. */
	public Map<String, Control> getControls() {
		return Collections.unmodifiableMap(controls);
	}

	private Control newControl(String key, Class<? extends Control> kind) {
		try {
			Control c = kind.getDeclaredConstructor().newInstance();
			c.setKey(key);
			c.setView(this);
			c.setModel(model());
			return c;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot make control " + key + " of " + kind.getName(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Control> controlClass(String key) {
		Class<? extends Control> kind = declared.get(key);
		if (kind != null) {
			return kind;
		}
		Map<String, Map<String, String>> all = declaredControls();
		String name = null;
		if (all.containsKey(getEntityId())) {
			name = all.get(getEntityId()).get(key);
		}
		if (name == null && all.containsKey("*")) {
			name = all.get("*").get(key);
		}
		if (name != null) {
			for (Class<?> c : CONTROL_CLASSES) {
				if (c.getSimpleName().equals(name)) {
					return (Class<? extends Control>) c;
				}
			}
			try {
				return (Class<? extends Control>) Class.forName(name);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("no control class " + name + " for " + key + " in " + CONTROLS_RESOURCE, e);
			}
		}
		IDataEntityProperty p = model().getProperty(key);
		if (p instanceof DynamicCollectionProperty) {
			return ((DynamicCollectionProperty) p).isMultiValue() ? MulBasedataEdit.class : EntryGrid.class;
		}
		if (p instanceof DynamicComplexProperty) {
			return BasedataEdit.class;
		}
		if (p != null) {
			return FieldEdit.class;
		}
		String k = key.toLowerCase(Locale.ROOT);
		for (Object[] rule : NAME_RULES) {
			if (k.contains((String) rule[0])) {
				return (Class<? extends Control>) rule[1];
			}
		}
		return Control.class;
	}

	/** The declarations of the files {@value #CONTROLS_RESOURCE}: form id, then key, then class. */
	private static synchronized Map<String, Map<String, String>> declaredControls() {
		if (declaredControls == null) {
			Map<String, Map<String, String>> all = new HashMap<>();
			try {
				Enumeration<URL> urls = FormView.class.getClassLoader().getResources(CONTROLS_RESOURCE);
				while (urls.hasMoreElements()) {
					try (BufferedReader r = new BufferedReader(
							new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8))) {
						String line;
						while ((line = r.readLine()) != null) {
							String t = line.trim();
							if (t.isEmpty() || t.startsWith("#")) {
								continue;
							}
							String[] parts = t.split("\\s+");
							if (parts.length == 3 || parts.length == 4) {
								all.computeIfAbsent(parts[0], f -> new HashMap<>()).put(parts[1], parts[2]);
							}
							if (parts.length == 4) {
								DECLARED_ARGS.computeIfAbsent(parts[0], f -> new HashMap<>()).put(parts[1], parts[3]);
							}
						}
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("cannot read " + CONTROLS_RESOURCE, e);
			}
			declaredControls = all;
		}
		return declaredControls;
	}

	/** The fourth column of the key's line of {@value #CONTROLS_RESOURCE} for this form (or "*"); null when none. */
	private String declaredArg(String key) {
		declaredControls();
		synchronized (FormView.class) {
			Map<String, String> own = DECLARED_ARGS.get(getEntityId());
			if (own != null && own.containsKey(key)) {
				return own.get(key);
			}
			Map<String, String> any = DECLARED_ARGS.get("*");
			return any == null ? null : any.get(key);
		}
	}

	@Override
	public Container getRootControl() {
		if (root == null) {
			root = (FormRoot) newControl(getEntityId(), FormRoot.class);
		}
		return root;
	}

	@Override
	public IFormView getParentView() {
		return parent;
	}

	@Override
	public IFormView getMainView() {
		FormView v = this;
		while (v.parent != null) {
			v = v.parent;
		}
		return v;
	}

	@Override
	public IFormView getView(String id) {
		return VIEWS.get(id);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> type) {
		if (type == IClientViewProxy.class) {
			return (T) new IClientViewProxy() {
				@Override
				public void addAction(String action, Object param) {
					clientActions.add(action + " " + param);
				}

				@Override
				public void invokeControlMethod(String key, String method, Object... args) {
					clientActions.add(key + "." + method + Arrays.deepToString(args));
					if ("getSpreadJson".equals(method) && args.length > 0 && args[0] instanceof Map) {
						// the browser's spreadsheet answers with its JSON: it calls the method the form named
						Object invoke = ((Map<?, ?>) args[0]).get("invokemethod");
						kd.bos.form.spread.event.ISpreadAction spread = (kd.bos.form.spread.event.ISpreadAction) services
								.get(kd.bos.form.spread.event.ISpreadAction.class);
						if (invoke != null && spread != null) {
							clientCallbacks.add(() -> spread.invokeAction(invoke.toString(),
									com.alibaba.fastjson.JSON.toJSONString(java.util.Collections.singletonMap("cells", spread.getCells()))));
						}
					}
				}
			};
		}
		if (type == FormViewPluginProxy.class) {
			return (T) new FormViewPluginProxy(plugins);
		}
		return (T) services.get(type);
	}

	@Override
	public void addService(Class<?> type, Object service) {
		services.put(type, service);
	}

	@Override
	public void showForm(FormShowParameter p) {
		if (p.getPageId() == null) {
			p.setPageId(UUID.randomUUID().toString().replace("-", ""));
		}
		shownForms.add(p);
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		BeforeClosedEvent e = new BeforeClosedEvent(this);
		fire("beforeClosed", BeforeClosedEvent.class, p -> p.beforeClosed(e));
		if (e.isCancel()) {
			return;
		}
		closed = true;
		EventObject release = new EventObject(this);
		fire("pageRelease", EventObject.class, p -> p.pageRelease(release));
		VIEWS.remove(pageId);
		if (parent != null && parameter.getCloseCallBack() != null) {
			parent.closedCallBack(parameter.getCloseCallBack(), returnData);
		}
	}

	public boolean isRegistering() {
		return registering;
	}

	/**
	 * Ends a request of the user: the host makes the plug-ins anew for each request, so the list
	 * listeners they added while handling it are gone (those of initialize and registerListener are
	 * added again).
	 */
	public void endRequest() {
		for (Control c : controls.values()) {
			if (c instanceof BillList) {
				((BillList) c).endRequest();
			}
		}
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public void returnDataToParent(Object data) {
		returnData = data;
		returned = true;
	}

	@Override
	public void setReturnData(Object data) {
		returnDataToParent(data);
	}

	@Override
	public void activate() {
		clientActions.add("activate " + pageId);
	}

	@Override
	public void sendFormAction(IFormView view) {
		clientActions.add("sendFormAction " + view.getPageId());
	}

	@Override
	public void updateView() {
		bindGrids();
		refreshLists();
	}

	@Override
	public void updateView(String key) {
		Control c = controls.get(key);
		if (c instanceof EntryGrid) {
			((EntryGrid) c).bindData();
		} else if (c instanceof BillList) {
			((BillList) c).refresh();
		}
	}

	/**
	 * The row index is ignored in this stub, so the whole grid or list is bound or read again; the
	 * host updates only that row.
	 */
	@Override
	public void updateView(String key, int rowIndex) {
		updateView(key);
	}

	@Override
	public void addCustomControls(String key) {
		clientActions.add("addCustomControls " + key);
	}

	@Override
	public void updateControlMetadata(String key, Map<String, Object> meta) {
		metadata.put(key, meta);
	}

	@Override
	public void setFormTitle(LocaleString formTitle) {
		title = formTitle == null ? null : formTitle.getLocaleValue();
	}

	@Override
	public void setVisible(Boolean flag, String... keys) {
		for (String k : keys) {
			visible.put(k, flag);
		}
	}

	@Override
	public void setEnable(Boolean flag, String... keys) {
		for (String k : keys) {
			enabled.put(k, flag);
		}
	}

	@Override
	public void setEnable(Boolean flag, int rowIndex, String... keys) {
		for (String k : keys) {
			enabled.put(rowIndex < 0 ? k : k + "#" + rowIndex, flag);
		}
	}

	@Override
	public void showTipNotification(String message) {
		messages.add("tip: " + message);
	}

	/**
	 * The delay is ignored in this stub, and the tip is recorded as if none were given; the host
	 * shows the tip for that time.
	 */
	@Override
	public void showTipNotification(String message, Integer delay) {
		showTipNotification(message);
	}

	@Override
	public void showSuccessNotification(String message) {
		messages.add("success: " + message);
	}

	/**
	 * The delay is ignored in this stub, and the message is recorded as if none were given; the
	 * host shows it for that time.
	 */
	@Override
	public void showSuccessNotification(String message, Integer delay) {
		showSuccessNotification(message);
	}

	@Override
	public void showErrorNotification(String message) {
		messages.add("error: " + message);
	}

	@Override
	public void showMessage(String message) {
		messages.add("message: " + message);
	}

	@Override
	public void showMessage(String message, String detail, MessageTypes type) {
		messages.add("message: " + message + (detail == null ? "" : " | " + detail));
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
		PendingConfirm c = new PendingConfirm(message, options, listener);
		confirms.add(c);
		messages.add("confirm: " + c);
	}

	@Override
	public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
			ConfirmCallBackListener listener) {
		showConfirm(detail == null ? message : message + " | " + detail, options, listener);
	}

	@Override
	public void showLoading(LocaleString message) {
		messages.add("loading: " + (message == null ? "" : message.getLocaleValue()));
	}

	@Override
	public void hideLoading() {
		messages.add("loading done");
	}

	// ---------------------------------------------------------------- state for the shell

	/** Every message shown on the form, in order ("tip: ...", "error: ...", "confirm: ..."). */
	public List<String> getMessages() {
		return Collections.unmodifiableList(messages);
	}

	public List<String> getClientActions() {
		return Collections.unmodifiableList(clientActions);
	}

	/** Takes the call-backs the browser is to make after the request (each a request of its own). */
	public List<Runnable> takeClientCallbacks() {
		List<Runnable> taken = new ArrayList<>(clientCallbacks);
		clientCallbacks.clear();
		return taken;
	}

	/** The forms shown from this one that were not opened or answered yet. */
	public List<FormShowParameter> getShownForms() {
		return Collections.unmodifiableList(shownForms);
	}

	public List<PendingConfirm> getPendingConfirms() {
		return Collections.unmodifiableList(confirms);
	}

	public Map<String, Boolean> getVisibleFlags() {
		return Collections.unmodifiableMap(visible);
	}

	public Map<String, Boolean> getEnableFlags() {
		return Collections.unmodifiableMap(enabled);
	}

	public Map<String, Map<String, Object>> getControlMetadata() {
		return Collections.unmodifiableMap(metadata);
	}

	public String getTitle() {
		return title;
	}

	public boolean hasReturnData() {
		return returned;
	}

	public Object getReturnData() {
		return returnData;
	}
}
