package kd.fi.bcm.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The project's base of form plug-ins: the model the form works in and the custom parameters it
 * was shown with. It listens for the F7 selections of the reference fields a plug-in registers it
 * on ({@code edit.addBeforeF7SelectListener(this)}); a plug-in that filters an F7 overrides
 * {@link #beforeF7Select}.
 */
public class AbstractBaseFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, IOperationLog {

	protected static final Log log = LogFactory.getLog(AbstractBaseFormPlugin.class);

	/** The page-cache key (and custom-parameter key) of the id of the model the form works in. */
	protected static final String KEY_MODEL_ID = "KEY_MODEL_ID";

	/**
	 * The id of the model the form works in: the one kept in the page cache under
	 * {@value #KEY_MODEL_ID}; else the one the form was shown with under that key (which is then kept
	 * in the page cache); else the form's own "model" field when it has one. 0 when none names a
	 * model; subclasses may fall back to further places.
	 */
	public long getModelId() {
		String cached = getPageCache().get(KEY_MODEL_ID);
		// A blank cached entry counts as absent, so the lookup goes on to the next places.
		if (cached != null && !cached.trim().isEmpty()) {
			return LongUtil.toLong(cached);
		}
		long modelId = LongUtil.toLong(getFormCustomParam(KEY_MODEL_ID));
		if (modelId != 0L) {
			// Once cached, this id wins over every later place for the rest of the page, until
			// removeCache takes it out.
			getPageCache().put(KEY_MODEL_ID, String.valueOf(modelId));
			return modelId;
		}
		// Only entities that have a "model" field are read here. The field's value is not cached,
		// so a change of the field is seen on the next call.
		if (getModel().getDataEntityType().getProperties().containsKey("model")) {
			Object model = getModel().getValue("model");
			if (model instanceof DynamicObject) {
				return ((DynamicObject) model).getLong("id");
			}
			// The field may hold a raw id rather than a reference object.
			return LongUtil.toLong(model);
		}
		return 0L;
	}

	/** The number of the model the form works in (see {@link #getModelId()}); null when none. */
	public String getCurModelNumber() {
		long modelId = getModelId();
		// An id of 0 means no model, so no lookup is made and null is given.
		return modelId == 0L ? null : kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId);
	}

	/** The page cache of another form's view (this form's parent, say). */
	public kd.bos.form.IPageCache getPageCache(kd.bos.form.IFormView view) {
		return view.getPageCache();
	}

	/** Takes the key out of the form's page cache. */
	public void removeCache(String key) {
		getPageCache().remove(key);
	}

	/** A custom parameter the form was shown with, or null. */
	public Object getFormCustomParam(String key) {
		FormShowParameter parameter = getView().getFormShowParameter();
		return parameter == null ? null : parameter.getCustomParam(key);
	}

	/** A custom parameter the form was shown with, or the default when it was not given. */
	public Object getFormCustomParam(String key, Object defaultValue) {
		Object value = getFormCustomParam(key);
		return value == null ? defaultValue : value;
	}

	/** The application the form serves. */
	public kd.fi.bcm.common.enums.ApplicationTypeEnum getApplicationType() {
		return kd.fi.bcm.business.dimension.util.ModelUtil.queryApp(getView());
	}

	/** Sets a field of the form's data without change events (as the form's own setting). */
	protected void setValueOnModel(String key, Object value) {
		// Between beginInit and endInit the value is set without property-changed events. The
		// finally block ends init even when setValue throws.
		getModel().beginInit();
		try {
			getModel().setValue(key, value);
		} finally {
			getModel().endInit();
		}
		// Pushes the field to the browser once the value is set.
		getView().updateView(key);
	}

	/**
	 * After a single-member picker changed: whether the member may be taken (one the user has
	 * permission on, see SingleMemberF7Util); a member refused is taken out again, with a message.
	 */
	protected Boolean propertyChangedDimUse(String key, DynamicObject newValue) {
		// Boolean.FALSE means any member the user has permission on passes, leaf or not.
		if (kd.fi.bcm.formplugin.util.SingleMemberF7Util.isSureReturn(getPageCache(), key, newValue, Boolean.FALSE)) {
			return Boolean.TRUE;
		}
		getView().showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("没有该成员的权限。",
				"AbstractBaseFormPlugin_0", "fi-bcm-formplugin"));
		// The field is cleared without change events, so clearing it does not run this check
		// again.
		setValueOnModel(key, null);
		return Boolean.FALSE;
	}

	/** Writes an operation log of the form (its entity) in the model: the operation and its result. */
	public void writeOperationLog(String opName, String opResult) {
		kd.fi.bcm.business.util.OperationLogUtil.writeOperationLog(opName, opResult, getModelId(), getView().getEntityId());
	}

	/** The page-cache key of the fields that are single-member pickers (key -> SingleF7TypeEnum). */
	private static final String SINGLE_MEMBER_F7_KEYS = "singleMemberF7Keys";

	/** The page-cache key of the dimension (number) each single-member picker lists (key -> number). */
	private static final String F7_KEY_TO_DIM = "f7Key2Dim";

	/** The single-member pickers made for the form, by field key, made once and reused. */
	protected final java.util.Map<String, kd.bos.form.control.Control> cacheControls = new java.util.HashMap<>();

	/** The field of the form that names the model. */
	public String getModelSign() {
		return "model";
	}

	/** Whether the form shows a new object. */
	public boolean isAddNewStatus() {
		return getView().getFormShowParameter().getStatus() == kd.bos.bill.OperationStatus.ADDNEW;
	}

	/** Whether the model of the form has the change-type dimension. */
	public boolean isExistChangeTypeDimension() {
		return kd.fi.bcm.common.cache.MemberReader.isExistChangeTypeDimension(getModelId());
	}

	/** A field's value on the form's data. */
	public Object getValueOnModel(String key) {
		return getModel().getValue(key);
	}

	/** Gives the data to the form that showed this one (its call-back gets it when this one closes). */
	public void returnDataToParent(Object data) {
		getView().returnDataToParent(data);
	}

	/** An object as text the page cache can keep. */
	public String toByteSerialized(Object obj) {
		return kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized(obj);
	}

	/** The object a text of toByteSerialized stands for. */
	public Object deSerializedBytes(String text) {
		return kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(text);
	}

	/** Checks that the current user may use the button or operation of the form (its permission item). */
	public void checkPerm(String opkey) {
		checkPerm(opkey, getView().getEntityId());
	}

	/** Checks that the current user may use the button or operation of the entity (its permission item). */
	public void checkPerm(String opkey, String entityNumber) {
		kd.fi.bcm.business.permission.BcmFunPermissionHelper.checkPerm(opkey, entityNumber, getModelId(),
				kd.bos.context.RequestContext.get().getCurrUserId(), getBizAppId());
	}

	/**
	 * The three IOperationLog members name this form's entity and application, and log as
	 * writeOperationLog does.
	 */
	@Override
	public String getBizEntityNumber() {
		return getView().getEntityId();
	}

	@Override
	public String getBizAppId() {
		return getView().getFormShowParameter().getAppId();
	}

	@Override
	public void writeLog(String opName, String opDescription) {
		kd.fi.bcm.business.util.OperationLogUtil.writeOperationLog(opName, opDescription, getModelId(), getBizEntityNumber());
	}

	/** Puts each key with the type in the map. */
	protected void asMapF7toType(java.util.List<String> keys, kd.fi.bcm.common.enums.SingleF7TypeEnum type,
			java.util.Map<String, kd.fi.bcm.common.enums.SingleF7TypeEnum> map) {
		for (String key : keys) {
			map.put(key, type);
		}
	}

	/**
	 * Makes the fields of the map single-member pickers of what their type says (kept in the page
	 * cache): their controls are made in onGetControl.
	 */
	protected void initSingleMemberF7(java.util.Map<String, kd.fi.bcm.common.enums.SingleF7TypeEnum> map) {
		// Pickers registered earlier are kept. Entries of the new map override those with the same
		// key, and the LinkedHashMap keeps the order of registration.
		java.util.HashMap<String, kd.fi.bcm.common.enums.SingleF7TypeEnum> keys = new java.util.LinkedHashMap<>(getDimKeysFromCache());
		keys.putAll(map);
		getPageCache().put(SINGLE_MEMBER_F7_KEYS, toByteSerialized(keys));
	}

	/** The fields that are single-member pickers, with what they let the user pick. */
	@SuppressWarnings("unchecked")
	public java.util.Map<String, kd.fi.bcm.common.enums.SingleF7TypeEnum> getDimKeysFromCache() {
		// The page cache holds only text, so the map is kept serialized and read back on every
		// call.
		Object keys = deSerializedBytes(getPageCache().get(SINGLE_MEMBER_F7_KEYS));
		return keys == null ? new java.util.LinkedHashMap<>() : (java.util.Map<String, kd.fi.bcm.common.enums.SingleF7TypeEnum>) keys;
	}

	/** The form's part in the F7 lists of the single-member pickers of the keys: its own beforeF7Select. */
	public kd.fi.bcm.formplugin.util.SingleMemberF7Util.ISingleMemberF7Handle getSingleMemberF7Handle(java.util.List<String> keys) {
		return event -> {
			// A null property gives a null key, which matches only if the list holds null.
			if (keys.contains(event.getProperty() == null ? null : event.getProperty().getName())) {
				beforeF7Select(event);
			}
		};
	}

	/**
	 * Makes the control of a single-member picker: the picker of the dimension the page cache names
	 * for its key ("f7Key2Dim"), else of the dimension of the key's own name.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void onGetControl(kd.bos.form.events.OnGetControlArgs e) {
		java.util.Map<String, kd.fi.bcm.common.enums.SingleF7TypeEnum> keys = getDimKeysFromCache();
		String key = e.getKey();
		// Fields that are not single-member pickers keep the control the framework makes.
		if (!keys.containsKey(key)) {
			return;
		}
		// The control is made once per plug-in instance and reused for every later request for the
		// same key.
		kd.bos.form.control.Control ctrl = cacheControls.get(key);
		if (ctrl == null) {
			Object dims = deSerializedBytes(getPageCache().get(F7_KEY_TO_DIM));
			// An "f7Key2Dim" entry lets a field key differ from its dimension's number. Without an
			// entry, the key itself is taken as the dimension number.
			String dim = dims instanceof java.util.Map ? ((java.util.Map<String, String>) dims).get(key) : null;
			ctrl = kd.fi.bcm.formplugin.util.SingleMemberF7Util.getBasedataEditSingleMemberF7(getView(), getModel(),
					getModelId(), dim == null ? key : dim, key,
					ev -> getSingleMemberF7Handle(new java.util.ArrayList<>(keys.keySet())).beforeSingleMemberF7Select(ev),
					true, keys.get(key));
			cacheControls.put(key, ctrl);
		}
		e.setControl(ctrl);
	}

	/** Called before the F7 list of a reference field this plug-in listens on opens. */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
	}
}
