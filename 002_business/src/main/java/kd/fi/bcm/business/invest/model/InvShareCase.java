package kd.fi.bcm.business.invest.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * A share case of a model (bcm_invsharecase): a set of shareholding relations with the scope of
 * the users who may work on it.
 */
public class InvShareCase {

	/** Who may work on a case: every user, or the users its permission class allows. */
	public enum ScopeEnum {
		ALL("1", "全部用户"),
		PERM_CLASS("2", "权限分类");

		private final String value;
		private final String name;

		ScopeEnum(String value, String name) {
			this.value = value;
			this.name = name;
		}

		/** The value the scope field keeps. */
		public String getValue() {
			return value;
		}

		public String getName() {
			// The resource key is built from the value, e.g. InvShareCase_1 for ALL; a new scope
			// needs a key in that form.
			return ResManager.loadKDString(name, "InvShareCase_" + value, "fi-bcm-business");
		}
	}

	private final long id;
	private final long modelId;
	private final String scope;
	private final DynamicObject dynamicObject;

	/**
	 * The row must carry id, model and scope, whether it is a loaded case or a query row.
	 */
	private InvShareCase(DynamicObject dynamicObject) {
		this.dynamicObject = dynamicObject;
		this.id = dynamicObject.getLong("id");
		this.modelId = dynamicObject.getLong("model");
		this.scope = dynamicObject.getString("scope");
	}

	/** The case of a row (a loaded case or a query row with id, model and scope). */
	public static InvShareCase genEntityBy(DynamicObject dynamicObject) {
		return new InvShareCase(dynamicObject);
	}

	/**
	 * One case per row, in row order; an empty collection gives an empty list.
	 */
	public static List<InvShareCase> genEntityBy(DynamicObjectCollection rows) {
		List<InvShareCase> cases = new ArrayList<>(rows.size());
		for (DynamicObject row : rows) {
			cases.add(new InvShareCase(row));
		}
		return cases;
	}

	public long getId() {
		return id;
	}

	public long getModelId() {
		return modelId;
	}

	public String getScope() {
		return scope;
	}

	/** The row the case was made from. */
	public DynamicObject getDynamicObject() {
		return dynamicObject;
	}
}
