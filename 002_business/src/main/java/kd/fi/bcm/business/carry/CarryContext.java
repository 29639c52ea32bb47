package kd.fi.bcm.business.carry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * What a change-type carry works on: a model, a scenario, a year and a period (each as id and
 * number), the orgs and accounts (numbers) carried, optionally a currency, and the change types
 * carried (all that take their opening value from last year when none are named). Members are set
 * by number (the model's first) and looked up in the model.
 */
public class CarryContext {

	private Pair<Long, String> model;
	private Pair<Long, String> scene;
	private Pair<Long, String> year;
	private Pair<Long, String> period;
	private Pair<Long, String> currency;
	private List<String> orgs = new ArrayList<>();
	private List<String> accounts = new ArrayList<>();
	private List<String> changetypes;

	/** Whether there is something to carry: a model, scenario, year and period, orgs and accounts. */
	public boolean isAvailable() {
		// Currency and change types are optional and not part of this check.
		return model != null && scene != null && year != null && period != null && !orgs.isEmpty()
				&& !accounts.isEmpty();
	}

	public Pair<Long, String> getModel() {
		return model;
	}

	public void setModel(String modelNumber) {
		// Set this first: scenario, year, period and currency are looked up in this model.
		this.model = Pair.onePair(MemberReader.findModelIdByNum(modelNumber), modelNumber);
	}

	public Pair<Long, String> getScene() {
		return scene;
	}

	public void setScene(String number) {
		this.scene = member(DimTypesEnum.SCENARIO, number);
	}

	public Pair<Long, String> getYear() {
		return year;
	}

	public void setYear(String number) {
		this.year = member(DimTypesEnum.YEAR, number);
	}

	public Pair<Long, String> getPeriod() {
		return period;
	}

	public void setPeriod(String number) {
		this.period = member(DimTypesEnum.PERIOD, number);
	}

	/** The currency carried, or null for all of them. */
	public Pair<Long, String> getCurrency() {
		return currency;
	}

	public void setCurrency(String number) {
		// Null clears the currency without a lookup.
		this.currency = number == null ? null : member(DimTypesEnum.CURRENCY, number);
	}

	public Collection<String> getOrgs() {
		return orgs;
	}

	public void setOrgs(List<String> orgs) {
		// Copied; null becomes an empty list, which makes isAvailable() false.
		this.orgs = orgs == null ? new ArrayList<>() : new ArrayList<>(orgs);
	}

	public Collection<String> getAccounts() {
		return accounts;
	}

	public void setAccounts(List<String> accounts) {
		this.accounts = accounts == null ? new ArrayList<>() : new ArrayList<>(accounts);
	}

	/** The change types carried, or null for every one that takes its opening value from last year. */
	public Collection<String> getChangetypes() {
		return changetypes;
	}

	public void setChangetypes(List<String> changetypes) {
		// Null stays null rather than becoming an empty list, since null means every change type
		// that takes its opening value from last year.
		this.changetypes = changetypes == null ? null : new ArrayList<>(changetypes);
	}

	private Pair<Long, String> member(DimTypesEnum dim, String number) {
		if (model == null) {
			// Throws IllegalStateException when no model has been set.
			throw new IllegalStateException("the model of a carry is set first");
		}
		// Looked up by the model's number (p2); the node's id is taken as it comes, with no
		// not-found check here.
		IDNumberTreeNode node = MemberReader.findMemberByNumber(model.p2, dim.getNumber(), number);
		return Pair.onePair(node.getId(), number);
	}
}
