package kd.fi.bcm.business.formula.model;

import java.util.List;

import kd.fi.bcm.business.formula.param.ParamItem;

/**
 * A call of ESP(account, ..., scenario, year, period, shareholder, investee): the share a
 * shareholder holds in an investee; its arguments from the third on name where the share is read
 * and may be pinned by its caller.
 */
public class EspFormula extends Formula {

	public static final String NAME = "ESP";

	public EspFormula(List<ParamItem> params) {
		super(NAME, params);
	}
}
