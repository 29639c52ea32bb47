package kd.fi.bcm.formplugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The project's base of list plug-ins (and of dialogs built on them): the model the form works in
 * and the current user. It listens for the F7 selections of the reference fields a plug-in
 * registers it on; a plug-in that filters an F7 overrides {@link #beforeF7Select}.
 */
public class AbstractBaseListPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

	/** The page-cache key (and custom-parameter key) of the id of the model the form works in. */
	protected static final String KEY_MODEL_ID = "KEY_MODEL_ID";

	/**
	 * The id of the model the form works in: the one kept in the page cache under
	 * {@value #KEY_MODEL_ID}; else the one the form was shown with under that key (then kept in the
	 * page cache); 0 when neither names a model.
	 */
	public long getModelId() {
		String cached = getPageCache().get(KEY_MODEL_ID);
		// A blank cached entry counts as absent.
		if (cached != null && !cached.trim().isEmpty()) {
			return LongUtil.toLong(cached);
		}
		FormShowParameter parameter = getView().getFormShowParameter();
		Object param = parameter == null ? null : parameter.getCustomParam(KEY_MODEL_ID);
		long modelId = LongUtil.toLong(param);
		if (modelId != 0L) {
			// Only a non-zero id is cached, so a form without a model looks again on the next
			// call.
			getPageCache().put(KEY_MODEL_ID, String.valueOf(modelId));
		}
		return modelId;
	}

	/** The id of the current user. */
	public long getUserId() {
		return RequestContext.get().getCurrUserId();
	}

	/**
	 * Called before the F7 list of a reference field this plug-in listens on opens. The list of a
	 * single-member picker (see {@link #initSingleMemberF7}) offers the members of the form's model
	 * in the field's dimension that the user may see (only leaves for a LEAF picker).
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String json = getPageCache().get(SINGLE_MEMBER_F7);
		// The page cache maps field keys to type names as JSON. A field that is not a registered
		// picker gets a null type and its list is left as it is.
		String type = json == null ? null : JSON.parseObject(json).getString(evt.getProperty().getName());
		// The member entity is read from the reference property, so other property kinds are left
		// alone.
		if (type == null || !(evt.getProperty() instanceof DynamicComplexProperty)) {
			return;
		}
		String entityNum = ((DynamicComplexProperty) evt.getProperty()).getRefEntity();
		// The event's existing filters are copied and kept; the model filter is added to them.
		List<QFilter> filters = new ArrayList<>(evt.getCustomQFilters());
		filters.add(new QFilter("model", "=", getModelId()));
		if (SingleF7TypeEnum.LEAF.name().equals(type)) {
			filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
		}
		// The dimension is found by the form's model and the field's member entity. Without one,
		// no permission filter is added and only the model and leaf filters apply.
		DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id",
				new QFilter("model", "=", getModelId()).and("membermodel", "=", entityNum).toArray());
		QFilter perm = dim == null ? null : SingleMemberF7Util.getPermissionFilter(entityNum, dim.getLong("id"), getModelId());
		if (perm != null) {
			filters.add(perm);
		}
		evt.setCustomQFilters(filters);
	}

	// ---------------------------------------------------------------- the form's context

	/** The page-cache key of the single-member pickers of the form: field key -> what it may pick. */
	private static final String SINGLE_MEMBER_F7 = "AbstractBaseListPlugin.singleMemberF7";

	/** Puts each key, with the type of picker, into the map. */
	protected void asMapF7toType(List<String> keys, SingleF7TypeEnum type, Map<String, SingleF7TypeEnum> map) {
		for (String key : keys) {
			map.put(key, type);
		}
	}

	/**
	 * Makes the fields (keys of the map) single-member pickers of the model's dimensions: this
	 * plug-in listens for their F7 lists (see {@link #beforeF7Select}); the map tells what each may
	 * pick.
	 */
	protected void initSingleMemberF7(Map<String, SingleF7TypeEnum> map) {
		Map<String, String> types = new LinkedHashMap<>();
		// Types are kept by enum name for JSON. beforeF7Select compares against LEAF.name().
		map.forEach((key, type) -> types.put(key, type.name()));
		getPageCache().put(SINGLE_MEMBER_F7, JSON.toJSONString(types));
		// Only BasedataEdit controls get this listener. Fields with other controls get no filtered
		// list.
		for (String key : map.keySet()) {
			Object control = getView().getControl(key);
			if (control instanceof BasedataEdit) {
				((BasedataEdit) control).addBeforeF7SelectListener(this);
			}
		}
	}

	/** The application the form serves (its number, e.g. bcm). */
	public String getBizAppId() {
		return ModelUtil.queryApp(getView()).getAppnum();
	}

	/**
	 * Fills the form's model and dimension fields (keys: scenario, year, period...) as the user left
	 * them: the model is the form's (see {@link #getModelId}), else the one the user chose last in
	 * the application; the members are those the user chose last in that model (none when the user
	 * chose none). The fields are filled without change events; the user's permissions on the
	 * model's members are kept for the pickers.
	 */
	protected void refreshBillByUserSelect(List<String> dimKeys, boolean isInit) {
		ApplicationTypeEnum app = ModelUtil.queryApp(getView());
		long modelId = getModelId();
		// For example, dimKeys [scenario, year] gives the fields "model,scenario,year".
		String fields = "model," + String.join(",", dimKeys);
		DynamicObject select;
		// The form names no model, so the user's last choice in this application is used: the
		// record with formid " " that the user last modified.
		if (modelId == 0L) {
			select = UserSelectServiceHelper.queryUserSelect(fields, new QFilter[]{
					new QFilter("modifier", "=", getUserId()), new QFilter("application", "=", app.getOIndex()),
					new QFilter("formid", "=", " ")});
			modelId = select == null ? 0L : select.getLong("model");
		} else {
			select = UserSelectUtil.getUserSelectById(String.valueOf(modelId), fields, app);
		}
		// No model anywhere: the fields stay as they are, and nothing is cached.
		if (modelId == 0L) {
			return;
		}
		// Cached before the fields are filled, so getModelId gives this model from here on.
		getPageCache().put(KEY_MODEL_ID, String.valueOf(modelId));
		getModel().beginInit();
		try {
			// getProperty gives null when the form has no "model" field.
			if (getModel().getProperty("model") != null) {
				getModel().setValue("model", modelId);
			}
			for (String key : dimKeys) {
				long id = select == null ? 0L : select.getLong(key);
				// An id of 0 means the user chose no member; the field is emptied rather than set
				// to 0.
				getModel().setValue(key, id == 0L ? null : id);
			}
		} finally {
			getModel().endInit();
		}
		// The permissions are cached for isSureReturn, which checks members picked later.
		SingleMemberF7Util.cacheModelPrem(getPageCache(), modelId, app);
		SingleMemberF7Util.cacheDimPrem(getPageCache(), modelId, dimKeys);
		// On init the view is not refreshed here; after a model change it is.
		if (!isInit) {
			getView().updateView();
		}
	}

	/**
	 * After the model field changed: the form works in the new model (kept as the user's choice),
	 * and its dimension fields take the user's last choices in it.
	 */
	protected void propertyChangedModelUse(List<String> dimKeys) {
		Object model = getModel().getValue("model");
		long modelId = model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : LongUtil.toLong(model);
		// Removed first, so a cleared model field leaves no id of the old model in the page cache.
		getPageCache().remove(KEY_MODEL_ID);
		if (modelId == 0L) {
			return;
		}
		// The new model is cached before refreshBillByUserSelect, so that call fills the fields
		// from this model and not from the user's last one.
		getPageCache().put(KEY_MODEL_ID, String.valueOf(modelId));
		UserSelectUtil.saveUserSelectWhenModelChange(getView(), String.valueOf(modelId));
		refreshBillByUserSelect(dimKeys, false);
	}

	/**
	 * After a dimension field (scenario, year, period) changed: whether the member may be taken
	 * (a leaf when only leaves may be, one the user has permission on; no member only when allowed).
	 * A member taken is kept as the user's choice; one refused is put back to the user's last
	 * choice, with a message.
	 */
	protected Boolean propertyChangedDimUse(String key, DynamicObject newValue, boolean isOnlyLeaf, boolean allowEmpty) {
		// An empty field passes only when allowEmpty; nothing is saved for it.
		if (newValue == null) {
			return allowEmpty;
		}
		ApplicationTypeEnum app = ModelUtil.queryApp(getView());
		if (!SingleMemberF7Util.isSureReturn(getPageCache(), key, newValue, isOnlyLeaf)) {
			getView().showTipNotification(ResManager.loadKDString("请选择有权限的明细成员。", "AbstractBaseListPlugin_0",
					"fi-bcm-formplugin"));
			// The refused member is replaced with the user's last saved choice for this key, or
			// the field is emptied when there is none.
			DynamicObject select = UserSelectUtil.getUserSelectById(String.valueOf(getModelId()), key, app);
			getModel().beginInit();
			try {
				long id = select == null ? 0L : select.getLong(key);
				getModel().setValue(key, id == 0L ? null : id);
			} finally {
				getModel().endInit();
			}
			getView().updateView(key);
			return Boolean.FALSE;
		}
		UserSelectModel m = new UserSelectModel();
		m.setModel(String.valueOf(getModelId()));
		m.setApplication(app);
		m.setModifier(String.valueOf(getUserId()));
		String id = String.valueOf(newValue.getLong("id"));
		// Only these five keys are saved as the user's choice; members of other keys are accepted
		// but not saved.
		if ("scenario".equals(key)) {
			m.setScene(id);
		} else if ("year".equals(key)) {
			m.setYear(id);
		} else if ("period".equals(key)) {
			m.setPeriod(id);
		} else if ("entity".equals(key)) {
			m.setOrg(id);
		} else if ("currency".equals(key)) {
			m.setCurrency(id);
		}
		UserSelectUtil.savetUserSelect(m);
		return Boolean.TRUE;
	}

	// ---------------------------------------------------------------- logs and permissions

	/** Writes an operation log of the form (its entity) in the model: the operation and its result. */
	public void writeOperationLog(String opName, String opResult) {
		OperationLogUtil.writeOperationLog(opName, opResult, getModelId(), getView().getEntityId());
	}

	/** Writes the log of an operation on an object (its number) that succeeded. */
	public void writeSuccessLog(String opName, String number) {
		writeOperationLog(opName, number + " " + ResultStatusEnum.SUCCESS.getName());
	}

	/**
	 * Refuses the user's action unless the user holds the permission item of the entity (a form) in
	 * the form's application on the model.
	 */
	protected void doCheckPermission(String entityId, String permItemId) {
		AppInfo appInfo = AppMetadataCache.getAppInfo(getBizAppId());
		// When the application is not found, a null application id is passed to the permission
		// check.
		if (BcmBasePluginUtil.checkPermission(getUserId(), getModelId(), appInfo == null ? null : appInfo.getId(), entityId,
				permItemId) == 0) {
			throw new KDBizException(ResManager.loadKDString("无权限，请联系管理员。", "AbstractBaseListPlugin_1",
					"fi-bcm-formplugin"));
		}
	}

	/**
	 * Lets the form complete objects of its entity that an import or export of the form handles
	 * (fields the sheet does not hold but the form's context tells); the base adds nothing.
	 */
	public void handleDys(DynamicObject[] dys) {
	}
}
