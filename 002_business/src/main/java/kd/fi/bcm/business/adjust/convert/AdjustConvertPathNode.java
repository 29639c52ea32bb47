package kd.fi.bcm.business.adjust.convert;

import java.util.HashMap;
import java.util.Map;

/**
 * One conversion asked of the rates: the org whose rates are used, the source and target
 * currencies (ids of the Currency dimension) and the row's members by dimension number. Reused for
 * one row after another: {@link #clear()} empties it.
 */
public class AdjustConvertPathNode {

	private final Map<String, Long> dimComb = new HashMap<>();
	private Long cvtOrg;
	private Long srcCurrency;
	private Long tarCurrency;

	/**
	 * Returns the node's own map, not a copy: callers put the row's members into it, and a
	 * reference they keep stays valid across clear().
	 */
	public Map<String, Long> getDimComb() {
		return dimComb;
	}

	public Long getCvtOrg() {
		return cvtOrg;
	}

	public void setCvtOrg(Long cvtOrg) {
		this.cvtOrg = cvtOrg;
	}

	public Long getSrcCurrency() {
		return srcCurrency;
	}

	public void setSrcCurrency(Long srcCurrency) {
		this.srcCurrency = srcCurrency;
	}

	public Long getTarCurrency() {
		return tarCurrency;
	}

	public void setTarCurrency(Long tarCurrency) {
		this.tarCurrency = tarCurrency;
	}

	/** Empties the conversion for the next row. */
	public void clear() {
		dimComb.clear();
		// The ids are nulled, not kept, so a reused node never carries the previous row's org or
		// currencies.
		cvtOrg = null;
		srcCurrency = null;
		tarCurrency = null;
	}
}
