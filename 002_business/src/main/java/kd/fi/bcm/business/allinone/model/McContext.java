package kd.fi.bcm.business.allinone.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.model.SimpleItem;

/**
 * What a merge-control job works on: the model, scenario, year and period, the orgs chosen, and
 * the parameters of the operation (stage operations read them from the data map).
 */
public class McContext {

	private final SimpleItem model;
	private final SimpleItem scenario;
	private final SimpleItem fy;
	private final SimpleItem period;
	private final Collection<SimpleItem> orgList;
	private Map<String, Object> dataMap = new HashMap<>();
	private boolean ignoreOrgEffect;

	public McContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period,
			Collection<SimpleItem> orgList) {
		this.model = model;
		this.scenario = scenario;
		this.fy = fy;
		this.period = period;
		// Never null: a null list becomes an empty one.
		this.orgList = orgList == null ? new ArrayList<>() : orgList;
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

	public String getFyNum() {
		return fy == null ? null : fy.getNumber();
	}

	public long getPeriodId() {
		return id(period);
	}

	public String getModelNum() {
		return model == null ? null : model.getNumber();
	}

	/** The scenario's number. */
	public String getScenariodNum() {
		return scenario == null ? null : scenario.getNumber();
	}

	public String getPeriodNum() {
		return period == null ? null : period.getNumber();
	}

	public Collection<SimpleItem> getOrgList() {
		return orgList;
	}

	public Map<String, Object> getDataMap() {
		return dataMap;
	}

	public void setDataMap(Map<String, Object> dataMap) {
		// A null map becomes an empty one, so getDataMap never returns null.
		this.dataMap = dataMap == null ? new HashMap<>() : dataMap;
	}

	/** Whether the orgs' business effect dates are left unchecked. */
	public boolean isIgnoreOrgEffect() {
		return ignoreOrgEffect;
	}

	public void setIgnoreOrgEffect(boolean ignoreOrgEffect) {
		this.ignoreOrgEffect = ignoreOrgEffect;
	}

	private static long id(SimpleItem item) {
		// 0 when the item or its id is missing.
		return item == null || item.getId() == null ? 0L : item.getId();
	}
}
