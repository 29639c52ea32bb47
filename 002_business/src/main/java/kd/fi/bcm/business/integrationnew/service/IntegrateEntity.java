/*
 * Holds one integration task as IntegrateDispatcher2 reads it. Each context dimension is an id
 * (p1), used to filter execution records and fill logs, paired with a number (p2), used in the
 * lock key and the thread name. The dispatcher walks the org and scheme pairs in the order they
 * were added. It reads the custom parameters "executeId", "firstType" and "operation", and records
 * the schedule flag in each execution record's paramjson.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * One integration task: the context (model, scene, year, period, currency, each as id and
 * number), the org and scheme pairs it runs for, custom parameters of the step to run, and whether
 * the schedule started it.
 */
public class IntegrateEntity {

	/** An org and a scheme the task runs for. */
	public static final class OrgScheme {
		private final Long orgId;
		private final String orgNumber;
		private final Long schemeId;
		private final String schemeNumber;

		/**
		 * Package-private, so pairs are made only through addOrgSchemePair or by other code of
		 * this package.
		 */
		OrgScheme(Long orgId, String orgNumber, Long schemeId, String schemeNumber) {
			this.orgId = orgId;
			this.orgNumber = orgNumber;
			this.schemeId = schemeId;
			this.schemeNumber = schemeNumber;
		}

		public Long getOrgId() {
			return orgId;
		}

		public String getOrgNumber() {
			return orgNumber;
		}

		public Long getSchemeId() {
			return schemeId;
		}

		public String getSchemeNumber() {
			return schemeNumber;
		}

		@Override
		public String toString() {
			// Prints as number/number, e.g. "O1/S1"; the dispatcher puts this before each pair's
			// failure message.
			return orgNumber + "/" + schemeNumber;
		}
	}

	/**
	 * Model, scene, year and period stay null until set, and the dispatcher dereferences all four,
	 * so set them before submitting.
	 */
	private Pair<Long, String> model;
	private Pair<Long, String> scene;
	private Pair<Long, String> year;
	private Pair<Long, String> period;
	/**
	 * Defaults to id 0 and number "", so a task without a currency still filters and logs currency
	 * 0 and adds nothing to the lock key.
	 */
	private Pair<Long, String> currency = Pair.onePair(0L, "");
	/**
	 * Putting a key again replaces its earlier value.
	 */
	private final Map<String, Object> customParams = new HashMap<>(8);
	private final List<OrgScheme> orgSchemes = new ArrayList<>();
	private boolean fromSchedule;

	public void setModel(Long id, String number) {
		this.model = Pair.onePair(id, number);
	}

	public Pair<Long, String> getModel() {
		return model;
	}

	public void setScene(Long id, String number) {
		this.scene = Pair.onePair(id, number);
	}

	public void setScene(Pair<Long, String> scene) {
		this.scene = scene;
	}

	public Pair<Long, String> getScene() {
		return scene;
	}

	public void setYear(Long id, String number) {
		this.year = Pair.onePair(id, number);
	}

	public void setYear(Pair<Long, String> year) {
		this.year = year;
	}

	public Pair<Long, String> getYear() {
		return year;
	}

	public void setPeriod(Long id, String number) {
		this.period = Pair.onePair(id, number);
	}

	public void setPeriod(Pair<Long, String> period) {
		this.period = period;
	}

	public Pair<Long, String> getPeriod() {
		return period;
	}

	public void setCurrency(Long id, String number) {
		this.currency = Pair.onePair(id, number);
	}

	public void setCurrency(Pair<Long, String> currency) {
		this.currency = currency;
	}

	public Pair<Long, String> getCurrency() {
		return currency;
	}

	public void putCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public Object getCustomParam(String key) {
		return customParams.get(key);
	}

	public void addOrgSchemePair(Long orgId, String orgNumber, Long schemeId, String schemeNumber) {
		orgSchemes.add(new OrgScheme(orgId, orgNumber, schemeId, schemeNumber));
	}

	/**
	 * A read-only view, in insertion order; a pair added twice is run twice.
	 */
	public List<OrgScheme> getOrgSchemePairs() {
		return Collections.unmodifiableList(orgSchemes);
	}

	public void setIsFromSchedule(boolean fromSchedule) {
		this.fromSchedule = fromSchedule;
	}

	public boolean isFromSchedule() {
		return fromSchedule;
	}

	/** The key of the lock that keeps two runs of the same context apart. */
	public String getLockKey(String modelShowNumber) {
		// No separators are used, e.g. show number "M", scene "S", year "Y", period "P", currency
		// "C" gives "DIIntegrateDispatcher2.MSYPC"; a null currency or currency number adds "".
		return "DIIntegrateDispatcher2." + modelShowNumber + scene.p2 + year.p2 + period.p2
				+ (currency == null || currency.p2 == null ? "" : currency.p2);
	}

	@Override
	public String toString() {
		return model + " " + scene + " " + year + " " + period + " " + currency + " " + orgSchemes;
	}
}
