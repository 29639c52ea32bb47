package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * Stand-in of the host's form plug-in: the events the host sends to the plug-ins of a form, in the
 * order of the form's life: preOpenForm, initialize, registerListener, getEntityType,
 * afterCreateNewData (or afterLoadData), beforeBindData, afterBindData; then the events of the
 * user's actions; beforeClosed and pageRelease at the end.
 */
public interface IFormPlugin {

	void setView(IFormView view);

	void preOpenForm(PreOpenFormEventArgs e);

	void initialize();

	void registerListener(EventObject e);

	void getEntityType(GetEntityTypeEventArgs e);

	void afterCreateNewData(EventObject e);

	void afterLoadData(EventObject e);

	void afterCopyData(EventObject e);

	void beforeBindData(EventObject e);

	void afterBindData(EventObject e);

	void onGetControl(OnGetControlArgs e);

	void propertyChanged(PropertyChangedArgs e);

	void afterAddRow(AfterAddRowEventArgs e);

	void customEvent(CustomEventArgs e);

	void beforeDoOperation(BeforeDoOperationEventArgs e);

	void afterDoOperation(AfterDoOperationEventArgs e);

	void closedCallBack(ClosedCallBackEvent e);

	void confirmCallBack(MessageBoxClosedEvent e);

	void beforeClosed(BeforeClosedEvent e);

	void pageRelease(EventObject e);
}
