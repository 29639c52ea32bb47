package kd.fi.bcm.business.innertrade.model;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

/**
 * What an inner-trade merge runs for: the model, scenario, year and period (id and number), the
 * merge org (id, number and long number), the inner-trade report template, and whether the merge
 * is a smart merge (values kept as numbers, members not turned into their names).
 */
public class IntrMergeParam {

	/**
	 * Each pair holds the id first and the number second.
	 */
	private final Pair<Long, String> model;
	private final Pair<Long, String> scenario;
	private final Pair<Long, String> year;
	private final Pair<Long, String> period;
	private final Tuple<Long, String, String> entity;
	private final long templateId;
	/**
	 * The only field set after construction; it stays false until setSmartMerge is called.
	 */
	private boolean smartMerge;

	public IntrMergeParam(Pair<Long, String> model, Pair<Long, String> scenario, Pair<Long, String> year, Pair<Long, String> period,
			Tuple<Long, String, String> entity, long templateId) {
		this.model = model;
		this.scenario = scenario;
		this.year = year;
		this.period = period;
		this.entity = entity;
		this.templateId = templateId;
	}

	public Pair<Long, String> getModel() {
		return model;
	}

	public String getModelNumber() {
		// The model's number is the pair's second part, so a null model throws
		// NullPointerException here.
		return model.p2;
	}

	public Pair<Long, String> getScenario() {
		return scenario;
	}

	public Pair<Long, String> getYear() {
		return year;
	}

	public Pair<Long, String> getPeriod() {
		return period;
	}

	/** The merge org: id, number and long number. */
	public Tuple<Long, String, String> getEntity() {
		return entity;
	}

	public long getTemplateId() {
		return templateId;
	}

	public boolean isSmartMerge() {
		return smartMerge;
	}

	public void setSmartMerge(boolean smartMerge) {
		this.smartMerge = smartMerge;
	}
}
