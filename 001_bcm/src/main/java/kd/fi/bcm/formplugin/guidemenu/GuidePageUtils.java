package kd.fi.bcm.formplugin.guidemenu;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.model.UserSelectModel;

/**
 * The guide pages: a form opened from a guide menu comes with the selection made there (custom
 * parameter {@value #GUIDE_SELECT} of the form or of its parent: the ids of model, scenario,
 * year, period, entity, currency, org view and the page settings "config"), which a form takes
 * before the user's last selection.
 */
public class GuidePageUtils {

	/** The custom parameter that carries a guide page's selection. */
	public static final String GUIDE_SELECT = "guideSelect";

	private GuidePageUtils() {
	}

	/** The guide page's selection the form was opened with, or null when it was not opened from one. */
	public static UserSelectModel getUserSelectAfterCreateNewData(IFormView view) {
		Object param = null;
		// This walks up through the parent views and stops at the nearest one that carries the
		// parameter, so a form's own selection wins over its parent's.
		for (IFormView v = view; v != null && param == null; v = v.getParentView()) {
			param = v.getFormShowParameter() == null ? null : v.getFormShowParameter().getCustomParam(GUIDE_SELECT);
		}
		if (param == null) {
			return null;
		}
		// The parameter may arrive as a Map or as JSON text; both give the same JSONObject.
		JSONObject json = param instanceof Map ? new JSONObject((Map<String, Object>) param) : JSON.parseObject(param.toString());
		UserSelectModel m = new UserSelectModel();
		m.setModel(json.getString("model"));
		m.setScene(json.getString("scenario"));
		m.setYear(json.getString("year"));
		m.setPeriod(json.getString("period"));
		m.setOrg(json.getString("entity"));
		m.setCurrency(json.getString("currency"));
		m.setCslScheme(json.getString("cslscheme"));
		// The modifier is the current user, whoever made the guide selection.
		m.setModifier(RequestContext.get().getUserId());
		JSONObject config = json.getJSONObject("config");
		// Without "config", the model keeps its own default config.
		if (config != null) {
			m.setConfig(config);
		}
		return m;
	}
}
