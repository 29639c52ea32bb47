package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;

/**
 * Reads and keeps users' last selections (bcm_userselect). A selection row belongs to a user, an
 * application and a model (formid ' ' for the pages that share it); the latest one a user changed
 * is the one a page opens with.
 */
public class UserSelectServiceHelper {

	private static final String ENTITY = "bcm_userselect";
	/**
	 * The shared form is a single space, not empty text.
	 */
	private static final String SHARED_FORM = " ";

	private UserSelectServiceHelper() {
	}

	/** The latest selection row that passes the filters (its selected fields), or null. */
	public static DynamicObject queryUserSelect(String selectFields, QFilter[] filters) {
		// With a limit of 1, id desc breaks ties, so two rows changed at the same moment still
		// give a fixed latest row.
		DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, selectFields, filters, "modifydate desc, id desc", 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * The selection a row holds: ids as text, an empty id as none. With onlyModel only the model is
	 * taken. A missing row gives an empty selection.
	 */
	public static UserSelectModel transformDynamicObjectToUserSelect(DynamicObject row, boolean onlyModel) {
		UserSelectModel m = new UserSelectModel();
		if (row == null) {
			return m;
		}
		m.setModel(id(row, "model"));
		m.setOnlyModel(onlyModel);
		m.setModifier(id(row, "modifier"));
		if (onlyModel) {
			return m;
		}
		m.setScene(id(row, "scenario"));
		m.setYear(id(row, "year"));
		m.setPeriod(id(row, "period"));
		m.setOrg(id(row, "entity"));
		m.setCslScheme(id(row, "cslscheme"));
		m.setCurrency(id(row, "currency"));
		m.setVersion(id(row, "version"));
		return m;
	}

	/**
	 * Keeps the selection as the user's latest for its application and model: the row of the user,
	 * application and model (made when missing) takes the chosen values the selection holds; values
	 * it does not hold stay as they were.
	 */
	public static void saveUserSelect(UserSelectModel m) {
		// Without a model or application there is no row key, so nothing is kept. A null or
		// non-numeric modifier throws NumberFormatException below.
		if (m.getModel() == null || m.getApplication() == null) {
			return;
		}
		QFilter qf = new QFilter("modifier", "=", Long.valueOf(m.getModifier())).and("application", "=",
				m.getApplication().index).and("model", "=", Long.valueOf(m.getModel())).and("formid", "=", SHARED_FORM);
		DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY,
				"id,modifier,application,model,formid,onlymodel,scenario,year,period,entity,cslscheme,currency,version,spconfig,config,modifydate",
				qf.toArray());
		// The first matching row is reused. A new row is made only when none matches.
		DynamicObject row = rows.length > 0 ? rows[0] : BusinessDataServiceHelper.newDynamicObject(ENTITY);
		row.set("modifier", Long.valueOf(m.getModifier()));
		row.set("application", m.getApplication().index);
		row.set("model", Long.valueOf(m.getModel()));
		row.set("formid", SHARED_FORM);
		row.set("onlymodel", m.isOnlyModel());
		// setId leaves a field as it was when the selection holds null. Empty text sets it to 0,
		// meaning none.
		setId(row, "scenario", m.getScene());
		setId(row, "year", m.getYear());
		setId(row, "period", m.getPeriod());
		setId(row, "entity", m.getOrg());
		setId(row, "cslscheme", m.getCslScheme());
		setId(row, "currency", m.getCurrency());
		setId(row, "version", m.getVersion());
		// spconfig goes with the scene, so it is written only when a scene is chosen.
		if (m.getScene() != null) {
			row.set("spconfig", m.isSPConfig());
		}
		Map<String, Object> config = m.getConfig();
		if (config != null) {
			row.set("config", JSON.toJSONString(config));
		}
		// The fresh modifydate makes queryUserSelect return this row as the latest.
		row.set("modifydate", new Date());
		SaveServiceHelper.save(new DynamicObject[]{row});
	}

	/**
	 * Keeps the org as the one the user last chose in the model: every selection row of the user
	 * and model takes it.
	 */
	public static void setEntity(long userId, Long modelId, String entityId) {
		// Every row of the user and model takes the org, whatever its application or form.
		DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,entity,modifydate",
				new QFilter("modifier", "=", userId).and("model", "=", modelId).toArray());
		for (DynamicObject row : rows) {
			setId(row, "entity", entityId);
			row.set("modifydate", new Date());
		}
		SaveServiceHelper.save(rows);
	}

	private static void setId(DynamicObject row, String field, String id) {
		if (id != null) {
			// Non-numeric text throws NumberFormatException.
			row.set(field, id.isEmpty() ? 0L : Long.valueOf(id));
		}
	}

	private static String id(DynamicObject row, String field) {
		// A row queried with only some fields lacks the others, and a missing property reads as
		// none instead of failing.
		if (!row.getDynamicObjectType().getProperties().containsKey(field)) {
			return null;
		}
		Object v = row.get(field);
		if (v instanceof DynamicObject) {
			// A loaded row holds the referenced object and a queried row holds its id, and both
			// give the id.
			v = ((DynamicObject) v).getPkValue();
		}
		// 0 and empty both read as none, matching setId's 0 for empty text.
		if (v == null || "0".equals(v.toString()) || v.toString().isEmpty()) {
			return null;
		}
		return v.toString();
	}
}
