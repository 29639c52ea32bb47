package kd.fi.bcm.business.model;

import java.util.ArrayList;
import java.util.List;

import java.io.Serializable;

/**
 * A fixed context of data: a model, a scenario, a year, a period and an entity, each by id and
 * number. The exchange-rate jobs use it for the rate table and cube cells of one rate plan (the
 * entity) in one period; a scenario id of 0 there means the plan's shared scenarios.
 */
public class FixedItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final SimpleItem model;
	private final SimpleItem scenario;
	private final SimpleItem fy;
	private final SimpleItem period;
	private final SimpleItem entity;
	/**
	 * Never null: setOrgList turns null into an empty list. The list passed in is kept as is, not
	 * copied.
	 */
	private List<SimpleItem> orgList = new ArrayList<>();

	private FixedItem(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, SimpleItem entity) {
		this.model = model;
		this.scenario = scenario;
		this.fy = fy;
		this.period = period;
		this.entity = entity;
	}

	public static FixedItem newOne(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period,
			SimpleItem entity) {
		return new FixedItem(model, scenario, fy, period, entity);
	}

	/** A context without an entity (the orgs a job works on are set by {@link #setOrgList}). */
	public static FixedItem newOne(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period) {
		return new FixedItem(model, scenario, fy, period, null);
	}

	/** The orgs a job of the context works on (the merge control's chosen orgs). */
	public List<SimpleItem> getOrgList() {
		return orgList;
	}

	public void setOrgList(List<SimpleItem> orgList) {
		this.orgList = orgList == null ? new ArrayList<>() : orgList;
	}

	/** The org of the context: its entity, else the first of its orgs; null when it has none. */
	public SimpleItem getOrg() {
		return entity != null ? entity : orgList.isEmpty() ? null : orgList.get(0);
	}

	/**
	 * 0 when the context has neither an entity nor orgs.
	 */
	public long getOrgId() {
		return id(getOrg());
	}

	public SimpleItem getModel() {
		return model;
	}

	public SimpleItem getScenario() {
		return scenario;
	}

	public SimpleItem getFy() {
		return fy;
	}

	public SimpleItem getPeriod() {
		return period;
	}

	public SimpleItem getEntity() {
		return entity;
	}

	public long getModelId() {
		return id(model);
	}

	public long getScenarioId() {
		return id(scenario);
	}

	public long getFyId() {
		return id(fy);
	}

	public long getPeriodId() {
		return id(period);
	}

	public long getEntityId() {
		return id(entity);
	}

	public String getModelNum() {
		return number(model);
	}

	public String getScenarioNum() {
		return number(scenario);
	}

	public String getFyNum() {
		return number(fy);
	}

	public String getPeriodNum() {
		return number(period);
	}

	public String getEntityNum() {
		return number(entity);
	}

	/** The context as text for a log: "entity scenario year period ". */
	public String getInfo() {
		return number(entity) + " " + getNoEntityInfo();
	}

	/** The context without its entity, as text for a log: "scenario year period ". */
	public String getNoEntityInfo() {
		return number(scenario) + " " + number(fy) + " " + number(period) + " ";
	}

	private static long id(SimpleItem item) {
		return item == null ? 0L : item.getId();
	}

	private static String number(SimpleItem item) {
		return item == null ? null : item.getNumber();
	}

	@Override
	public String toString() {
		return number(model) + " " + getInfo().trim();
	}
}
