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

	public CalContext(String cubeNumber, Long modelId, Long yearId, Long periodId, Long scenarioId) {
		this.cubeNumber = cubeNumber;
		this.modelId = modelId == null ? 0L : modelId;
		this.yearId = yearId == null ? 0L : yearId;
		this.periodId = periodId == null ? 0L : periodId;
		this.scenarioId = scenarioId == null ? 0L : scenarioId;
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

	/** The handle each formula passes before it is computed; null when there is none. */
	public Consumer<Formula> getFormulaHandle() {
		return formulaHandle;
	}

	public void setFormulaHandle(Consumer<Formula> formulaHandle) {
		this.formulaHandle = formulaHandle;
	}
}
