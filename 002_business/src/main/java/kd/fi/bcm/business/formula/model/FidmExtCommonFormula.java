package kd.fi.bcm.business.formula.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * A formula of financial data on extension data: the cube (model) it reads, and, when it asks for
 * org-relative currencies (EC, DC, PC), the orgs it asks for, the currencies asked and the
 * currencies each org's code stands for (org and code to real currencies). A concrete formula
 * names itself and takes its result back.
 */
public abstract class FidmExtCommonFormula {

	private String cube;
	private Boolean useEcDcPcStr = Boolean.FALSE;
	private final List<String> pcOrgs = new ArrayList<>();
	private final List<String> currencys = new ArrayList<>();
	@SuppressWarnings("rawtypes")
	private MultiKeyMap orgCurrencymap = new MultiKeyMap();

	/** Takes the result the formula was computed to. */
	public abstract void fillBack(Map<String, Object> result);

	public abstract String getKey();

	public abstract String getName();

	public void setCube(String cube) {
		this.cube = cube;
	}

	public Boolean getUseEcDcPcStr() {
		return useEcDcPcStr;
	}

	public void setUseEcDcPcStr(Boolean useEcDcPcStr) {
		this.useEcDcPcStr = useEcDcPcStr == null ? Boolean.FALSE : useEcDcPcStr;
	}

	public void addPCOrgs(String... orgs) {
		pcOrgs.addAll(Arrays.asList(orgs));
	}

	public List<String> getCurrencys() {
		return currencys;
	}

	public void addCurrency(String... currency) {
		currencys.addAll(Arrays.asList(currency));
	}

	@SuppressWarnings("rawtypes")
	public MultiKeyMap getOrgCurrencymap() {
		return orgCurrencymap;
	}

	@SuppressWarnings("rawtypes")
	public void setOrgCurrencymap(MultiKeyMap orgCurrencymap) {
		this.orgCurrencymap = orgCurrencymap == null ? new MultiKeyMap() : orgCurrencymap;
	}
}
