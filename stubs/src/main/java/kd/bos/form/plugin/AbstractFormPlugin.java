package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mvc.form.FormView;

/**
 * Stand-in of the host's base of form plug-ins: access to the view, its data model, page cache and
 * controls, registration of click and item-click listeners, and the form's events, which do nothing
 * unless a plug-in overrides them (the view only sends a plug-in the events it overrides).
 */
public class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {

	private IFormView view;

	public IFormView getView() {
		return view;
	}

	@Override
	public void setView(IFormView view) {
		this.view = view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}

	public <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	/** The value of a field of the form's data model. */
	public Object getValue(String key) {
		return getModel().getValue(key);
	}

	/** Sets a field of the form's data model (fires propertyChanged). */
	public void setValue(String key, Object value) {
		getModel().setValue(key, value);
	}

	/** Registers this plug-in for clicks on the controls of the keys. */
	public void addClickListeners(String... keys) {
		for (String key : keys) {
			Control c = view.getControl(key);
			c.addClickListener(this);
		}
	}

	/** Registers this plug-in for clicks on the items of the toolbars of the keys. */
	public void addItemClickListeners(String... keys) {
		for (String key : keys) {
			if (view instanceof FormView) {
				((FormView) view).declareControl(key, Toolbar.class);
			}
			Control c = view.getControl(key);
			if (!(c instanceof Toolbar)) {
				throw new IllegalStateException("control " + key + " of form " + view.getEntityId() + " is a "
						+ c.getClass().getSimpleName() + ", not a toolbar");
			}
			((Toolbar) c).addItemClickListener(this);
		}
	}

	@Override
	public void click(EventObject evt) {
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
	}

	@Override
	public void initialize() {
	}

	@Override
	public void registerListener(EventObject e) {
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
	}

	@Override
	public void afterCreateNewData(EventObject e) {
	}

	@Override
	public void afterLoadData(EventObject e) {
	}

	@Override
	public void afterCopyData(EventObject e) {
	}

	@Override
	public void beforeBindData(EventObject e) {
	}

	@Override
	public void afterBindData(EventObject e) {
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
	}

	@Override
	public void customEvent(CustomEventArgs e) {
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
	}

	@Override
	public void pageRelease(EventObject e) {
	}
}
