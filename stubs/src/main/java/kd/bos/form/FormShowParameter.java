/*
 * Holds the settings of a form to show: status starts as ADDNEW, the open style starts with its
 * own defaults, and custom parameters keep their insertion order. fromJsonString fills the
 * settings from a JSON object and leaves status and show type at their defaults when those keys
 * are absent. setCustomParams adds to the existing map and does not replace it.
 */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;

/**
 * Stand-in of the host's parameter of a form to show: the form id, its caption, how it is shown,
 * its custom parameters, its status and the call-back that takes its returned data.
 */
public class FormShowParameter {

	private String formId;
	private String caption;
	private String pageId;
	private String parentPageId;
	private String appId;
	private String parentFormId;
	private OperationStatus status = OperationStatus.ADDNEW;
	private final OpenStyle openStyle = new OpenStyle();
	private final Map<String, Object> customParams = new LinkedHashMap<>();
	private CloseCallBack closeCallBack;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	/** The page that shows the form. */
	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/** The application that serves the form: its app id. */
	public String getServiceAppId() {
		return appId;
	}

	public String getParentFormId() {
		return parentFormId;
	}

	public void setParentFormId(String parentFormId) {
		this.parentFormId = parentFormId;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(Map<String, Object> params) {
		customParams.putAll(params);
	}

	@SuppressWarnings("unchecked")
	public <T> T getCustomParam(String key) {
		return (T) customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	/**
	 * A parameter from its JSON: formId, caption, pageId, parentPageId, appId, parentFormId, status,
	 * showType, targetKey and customParams.
	 */
	public static FormShowParameter fromJsonString(String json) {
		JSONObject o = JSON.parseObject(json);
		FormShowParameter p = new FormShowParameter();
		p.setFormId(o.getString("formId"));
		p.setCaption(o.getString("caption"));
		p.setPageId(o.getString("pageId"));
		p.setParentPageId(o.getString("parentPageId"));
		p.setAppId(o.getString("appId"));
		p.setParentFormId(o.getString("parentFormId"));
		if (o.getString("status") != null) {
			p.setStatus(OperationStatus.valueOf(o.getString("status")));
		}
		if (o.getString("showType") != null) {
			p.getOpenStyle().setShowType(ShowType.valueOf(o.getString("showType")));
		}
		p.getOpenStyle().setTargetKey(o.getString("targetKey"));
		JSONObject params = o.getJSONObject("customParams");
		if (params != null) {
			p.setCustomParams(params);
		}
		return p;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{formId=" + formId + ", showType=" + openStyle
				+ (caption == null ? "" : ", caption=" + caption) + ", status=" + status
				+ (parentPageId == null ? "" : ", parentPageId=" + parentPageId)
				+ ", params=" + customParams
				+ (closeCallBack == null ? "" : ", callBack=" + closeCallBack.getActionId()) + "}";
	}
}
