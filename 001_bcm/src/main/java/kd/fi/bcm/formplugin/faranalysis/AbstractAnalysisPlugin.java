package kd.fi.bcm.formplugin.faranalysis;

import java.util.EventObject;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;

/**
 * The base of the pages that show an analysis in its designer front end (the custom control
 * {@value #VUE_CONTROL}): what is sent to the front end, the events it raises (kept by their
 * CallBackType until answered) and the member picker a dimension event opens. The picked member
 * goes to {@link #dimMemberReturn}, which sends it back to the front end.
 */
public abstract class AbstractAnalysisPlugin extends AbstractBaseDMFormPlugin {

	/** The key of the designer front end's custom control. */
	public static final String VUE_CONTROL = "analysiscustomcontrol";

	/**
	 * This prefix and the CallBackType name make the page-cache key, so there is one pending entry
	 * per event type.
	 */
	private static final String CALLBACK_PREFIX = "analysis_callback_";
	private static final String BTN_CLOSE = "btn_close";

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// The close button can come as a toolbar item (itemClick) or as a plain control (click);
		// either one closes the page.
		if (BTN_CLOSE.equals(evt.getItemKey())) {
			getView().close();
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if (BTN_CLOSE.equals(((kd.bos.form.control.Control) evt.getSource()).getKey())) {
			getView().close();
		}
	}

	/**
	 * An event of the front end: kept (its data, by its CallBackType) until answered; a dimension
	 * event (EVENT_DIM_F7) opens the member picker of the dimension its data names.
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		// Events of other custom controls are left to the base class.
		if (!VUE_CONTROL.equals(e.getKey())) {
			return;
		}
		AnalysisDesignConstants.CallBackType type;
		try {
			// valueOf throws IllegalArgumentException for a name that is not a CallBackType, so
			// unknown events are ignored here.
			type = AnalysisDesignConstants.CallBackType.valueOf(e.getEventName());
		} catch (IllegalArgumentException ex) {
			return;
		}
		// An event without data is kept as "{}", so getCallBackType gives an empty object, not
		// null, and the event still counts as pending.
		JSONObject args = e.getEventArgs() == null ? new JSONObject() : JSON.parseObject(e.getEventArgs());
		// The data is kept in the page cache before the picker opens because closedCallBack runs
		// in a later request and reads the dimension back from there. A newer event of the same
		// type replaces the older one's data.
		getPageCache().put(CALLBACK_PREFIX + type.name(), args.toJSONString());
		if (type == AnalysisDesignConstants.CallBackType.EVENT_DIM_F7) {
			showDimMemberF7(args.getJSONObject("dim"));
		}
	}

	/** Shows the member list of the dimension (its id in the source model), for one member to be picked. */
	private void showDimMemberF7(JSONObject dim) {
		// Without dim data the id is 0. That matches no dimension, so the query gives null and the
		// error below is raised.
		Long dimId = dim == null ? 0L : LongUtil.toLong(dim.get("id"));
		DynamicObject dimension = QueryServiceHelper.queryOne(getDimensionEntity(), "id,number,membermodel",
				new QFilter[] { new QFilter("id", "=", dimId) });
		if (dimension == null) {
			throw new KDBizException(ResManager.loadKDString("查询不到当前体系的维度信息。", "AbstractAnalysisPlugin_0",
					"fi-bcm-formplugin"));
		}
		ListShowParameter lp = new ListShowParameter();
		lp.setFormId("bos_listf7");
		lp.setBillFormId(dimension.getString("membermodel"));
		// Members are limited to the source model, not to the financial data model.
		lp.getListFilterParameter().getQFilters().add(new QFilter("model", "=", getSourceModelId()));
		lp.getListFilterParameter().getQFilters().add(new QFilter("dimension", "=", dimId));
		// The action id is the CallBackType name; closedCallBack matches on it to know that this
		// picker closed.
		lp.setCloseCallBack(new CloseCallBack(this, AnalysisDesignConstants.CallBackType.EVENT_DIM_F7.name()));
		getView().showForm(lp);
	}

	/** The member picked in the dimension's member list goes to {@link #dimMemberReturn}. */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if (!AnalysisDesignConstants.CallBackType.EVENT_DIM_F7.name().equals(e.getActionId())) {
			return;
		}
		Object data = e.getReturnData();
		// The picker returns either a ListSelectedRowCollection (its first row's primary key is
		// used; an empty one gives null) or the primary key itself.
		Object pk = data instanceof ListSelectedRowCollection
				? (((ListSelectedRowCollection) data).isEmpty() ? null : ((ListSelectedRowCollection) data).get(0).getPrimaryKeyValue())
				: data;
		JSONObject callBack = getCallBackType(AnalysisDesignConstants.CallBackType.EVENT_DIM_F7);
		DynamicObject member = null;
		if (pk != null && callBack != null && callBack.getJSONObject("dim") != null) {
			// The member entity comes from the dimension kept with the pending event, because only
			// the dimension id was stored.
			DynamicObject dimension = QueryServiceHelper.queryOne(getDimensionEntity(), "membermodel",
					new QFilter[] { new QFilter("id", "=", LongUtil.toLong(callBack.getJSONObject("dim").get("id"))) });
			member = dimension == null ? null
					: BusinessDataServiceHelper.loadSingle(LongUtil.toLong(pk), dimension.getString("membermodel"), "id,number,name");
		}
		// A cancelled or unmatched pick arrives here as null, and dimMemberReturn then sends
		// nothing.
		dimMemberReturn(member);
	}

	/**
	 * Takes a member picked for the front end's pending dimension event: sends it back to the front
	 * end (DATA_DIM_F7_RESULT: the dimension and the member); false when no member was picked or no
	 * dimension event waits.
	 */
	protected boolean dimMemberReturn(DynamicObject returnData) {
		JSONObject callBack = getCallBackType(AnalysisDesignConstants.CallBackType.EVENT_DIM_F7);
		if (returnData == null || callBack == null) {
			return false;
		}
		// An ordered JSONObject (true) keeps the keys in insertion order for the front end.
		JSONObject member = new JSONObject(true);
		member.put("id", returnData.getString("id"));
		member.put("number", returnData.getString("number"));
		member.put("name", returnData.getString("name"));
		JSONObject data = new JSONObject(true);
		// The dimension is sent back as the front end sent it with the event.
		data.put("dim", callBack.getJSONObject("dim"));
		data.put("member", member);
		JSONObject props = new JSONObject(true);
		props.put(AnalysisDesignConstants.KEY_DATATYPE, AnalysisDesignConstants.PropsDataType.DATA_DIM_F7_RESULT.name());
		props.put(AnalysisDesignConstants.KEY_DATA, data);
		SendToVue(props.toJSONString());
		return true;
	}

	/** The data of the front end's pending event of the type; null when none waits. */
	public JSONObject getCallBackType(AnalysisDesignConstants.CallBackType type) {
		String args = getPageCache().get(CALLBACK_PREFIX + type.name());
		return args == null ? null : JSON.parseObject(args);
	}

	/** Sends a message (JSON text) to the designer front end. */
	public void SendToVue(String data) {
		CustomControl control = getControl(VUE_CONTROL);
		control.setData(data);
	}

	/** Sends the analysis to show (a preview result, as kept by toByteSerialized) to the front end. */
	public void previewCallBack(String serializedResult) {
		Object result = deSerializedBytes(serializedResult);
		JSONObject props = new JSONObject(true);
		props.put(AnalysisDesignConstants.KEY_DATATYPE, AnalysisDesignConstants.PropsDataType.DATA_INIT.name());
		// The result's text is parsed again so the front end gets JSON data rather than a string.
		// A null result sends data as null.
		props.put(AnalysisDesignConstants.KEY_DATA, result == null ? null : JSON.parse(result.toString()));
		SendToVue(props.toJSONString());
	}

	/** Tells the front end and the user that the data could not be made. */
	public void dataError(Exception ex) {
		log.error(ex);
		// An exception without a message (for example NullPointerException) is reported by its
		// class name, so the front end never gets a null message.
		String message = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
		JSONObject props = new JSONObject(true);
		props.put(AnalysisDesignConstants.KEY_DATATYPE, AnalysisDesignConstants.PropsDataType.DATA_ERROR.name());
		props.put(AnalysisDesignConstants.KEY_MESSAGE, message);
		SendToVue(props.toJSONString());
		getView().showErrorNotification(message);
	}

	/** The id of the financial data model (fidm_model) the page shows an analysis of. */
	public Long getDmModelId() {
		return getDMModelId();
	}

	/** The id of the model the financial data model is built on (its source model); 0 when none. */
	public Long getSourceModelId() {
		// This is queried on every call. A missing fidm_model gives 0, which matches no model in
		// the member filters.
		DynamicObject dmModel = QueryServiceHelper.queryOne("fidm_model", "model",
				new QFilter[] { new QFilter("id", "=", getDmModelId()) });
		return dmModel == null ? 0L : dmModel.getLong("model");
	}

	/** The dimension entity of the source model: epm_dimension for a budget model, else bcm_dimension. */
	private String getDimensionEntity() {
		DynamicObject dmModel = QueryServiceHelper.queryOne("fidm_model", "modeltype",
				new QFilter[] { new QFilter("id", "=", getDmModelId()) });
		// A missing model, or any model type other than EB, uses bcm_dimension.
		return dmModel != null && Objects.equals(DisModelTypeEnum.EB.getType(), dmModel.getString("modeltype"))
				? "epm_dimension" : "bcm_dimension";
	}
}
