package kd.fi.bcm.business.formula.calculate.ctx;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * The context formulas are computed in: a model by number and id, the ids of a year, a period and
 * a scenario, named values, and an optional handle each formula passes before it is computed (to
 * fill parameters the formula text leaves to its caller).
 */
public class CalContext implements ICalContext {

	private final String cubeNumber;
	private final long modelId;
	private final long yearId;
	private final long periodId;
	private final long scenarioId;
	private final Map<String, Object> properties = new HashMap<>(16);
	private Consumer<Formula> formulaHandle;
	private String org;
	private String currency;
	private String commonDimension;

	public CalContext(String cubeNumber, Long modelId, Long yearId, Long periodId, Long scenarioId) {
		this.cubeNumber = cubeNumber;
		this.modelId = modelId == null ? 0L : modelId;
		this.yearId = yearId == null ? 0L : yearId;
		this.periodId = periodId == null ? 0L : periodId;
		this.scenarioId = scenarioId == null ? 0L : scenarioId;
	}

	/**
	 * The context of an org's data in a currency: the model, year, period and scenario by number
	 * (their ids read from the members).
	 */
	public CalContext(String cubeNumber, String org, String yearNum, String periodNum, String scenarioNum, String currency) {
		this(cubeNumber, kd.fi.bcm.common.cache.MemberReader.findModelIdByNum(cubeNumber),
				kd.fi.bcm.common.cache.MemberReader.findFyMemberByNum(cubeNumber, yearNum).getId(),
				kd.fi.bcm.common.cache.MemberReader.findPeriodMemberByNum(cubeNumber, periodNum).getId(),
				kd.fi.bcm.common.cache.MemberReader.findScenaMemberByNum(cubeNumber, scenarioNum).getId());
		this.org = org;
		this.currency = currency;
	}

	@Override
	public String getCubeNumber() {
		return cubeNumber;
	}

	@Override
	public long getModelId() {
		return modelId;
	}

	@Override
	public long getYearId() {
		return yearId;
	}

	@Override
	public long getPeriodId() {
		return periodId;
	}

	@Override
	public long getScenarioId() {
		return scenarioId;
	}

	@Override
	public Object getProperty(String name) {
		return properties.get(name);
	}

	@Override
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/** The named values put, by name (the map itself). */
	public Map<String, Object> getProperties() {
		return properties;
	}

	@Override
	public String getOrg() {
		return org;
	}

	public void setOrg(String org) {
		this.org = org;
	}

	@Override
	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	@Override
	public String getCommonDimension() {
		return commonDimension;
	}

	public void setCommonDimension(String commonDimension) {
		this.commonDimension = commonDimension;
	}

	/** The year's number: the value named "year" when one was put, else the number of the year id. */
	@Override
	public String getYear() {
		return number("year", yearId, id -> kd.fi.bcm.common.cache.MemberReader.findFyMemberById(cubeNumber, id));
	}

	/** The period's number: the value named "period" when one was put, else that of the period id. */
	@Override
	public String getPeriod() {
		return number("period", periodId, id -> kd.fi.bcm.common.cache.MemberReader.findPeriodMemberById(cubeNumber, id));
	}

	/** The scenario's number: the value named "scenario" when one was put, else that of the id. */
	@Override
	public String getScenario() {
		return number("scenario", scenarioId, id -> kd.fi.bcm.common.cache.MemberReader.findScenaMemberById(cubeNumber, id));
	}

	private String number(String name, long id, java.util.function.Function<Long, kd.fi.bcm.common.cache.IDNumberTreeNode> find) {
		Object put = properties.get(name);
		if (put instanceof String) {
			return (String) put;
		}
		if (id == 0 || cubeNumber == null) {
			return null;
		}
		kd.fi.bcm.common.cache.IDNumberTreeNode node = find.apply(id);
		return node == null || node == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode ? null : node.getNumber();
	}

	/** The handle each formula passes before it is computed; null when there is none. */
	public Consumer<Formula> getFormulaHandle() {
		return formulaHandle;
	}

	public void setFormulaHandle(Consumer<Formula> formulaHandle) {
		this.formulaHandle = formulaHandle;
	}

	@Override
	public long getOrgId() {
		if (org == null) {
			return 0L;
		}
		long id = kd.fi.bcm.common.cache.MemberReader.findEntityMemberByNum(cubeNumber, org).getId();
		return Math.max(id, 0L);
	}

	@Override
	public Long getCurrencyId() {
		if (currency == null) {
			return null;
		}
		long id = kd.fi.bcm.common.cache.MemberReader.findCurrencyMemberByNum(cubeNumber, currency).getId();
		return id > 0 ? id : null;
	}

	@Override
	public Map<String, Long> getBpNumber2Id() {
		Map<String, Long> ids = new HashMap<>();
		for (kd.bos.dataentity.entity.DynamicObject process : kd.bos.servicehelper.QueryServiceHelper.query(
				"bcm_processmembertree", "id,number", new kd.bos.orm.query.QFilter("model", "=", modelId).toArray())) {
			ids.putIfAbsent(process.getString("number"), process.getLong("id"));
		}
		return ids;
	}

	@Override
	@SuppressWarnings("unchecked")
	public java.util.List<String> getProcessList() {
		Object list = getProperty("processList");
		return list == null ? new java.util.ArrayList<>() : (java.util.List<String>) list;
	}
}
