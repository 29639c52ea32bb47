/*
 * Evaluates period-count formulas whose four parameters give a start year, start period, end year
 * and end period. Each is resolved to a cube member, the pairs become first-of-month dates, and
 * the whole months between them are filled back as the result. Parameters may be keywords bound to
 * the calculation context or model@dim references read from a context property map. If any of the
 * four members cannot be resolved, the result is 0.
 */
package kd.fi.bcm.business.formula.calculate;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.model.PnFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class PnCalculate extends AbstractCalculate<PnFormula> {

	/**
	 * Period number used for the startPeriod keyword.
	 */
	public static final String DEFAULT_START_PERIOD = "M_M01";

	@Override
	protected void execCalculate(List<PnFormula> formulas){
		formulas.forEach(formula ->{
			long result = 0;
			ParamList paramList = formula.getParamList();
			IDNumberTreeNode startYear = getYearNode(paramList.get(0));
			IDNumberTreeNode endYear = getYearNode(paramList.get(2));

			IDNumberTreeNode startPeriod = getPeriodNode(paramList.get(1));
			IDNumberTreeNode endPeriod = getPeriodNode(paramList.get(3));
			if (startYear != IDNumberTreeNode.NotFoundTreeNode && endYear != IDNumberTreeNode.NotFoundTreeNode && startPeriod != IDNumberTreeNode.NotFoundTreeNode && endPeriod != IDNumberTreeNode.NotFoundTreeNode) {
				// Counts whole months, negative when the end precedes the start. For example, year
				// FY2023 with expmonth 11 to year FY2024 with expmonth 2 gives 2023-11-01 to
				// 2024-02-01, which is 3.
				result = ChronoUnit.MONTHS.between(getTemporalTime(startYear, startPeriod), getTemporalTime(endYear, endPeriod));
			}
			formula.fillBack(result);
		});
	}

	private Temporal getTemporalTime(IDNumberTreeNode yearNode, IDNumberTreeNode periodNode) {

		// Strips the FY prefix from the year number and pads the period's expmonth property to two
		// digits, so FY2023 with expmonth 3 parses as 2023-03-01.
		return LocalDate.parse(String.format("%s-%02d-01", yearNode.getNumber().substring("FY".length()), Integer.parseInt(periodNode.getProperty("expmonth").toString())));
	}

	/**
	 * currentYear and startYear both mean the context's year. model@dim reads the context property
	 * named model as a map and looks up the year number stored under dim, with an absent key
	 * giving an empty number.
	 */
	private IDNumberTreeNode getYearNode(ParamItem paramItem) {
		if (paramItem == null) {
			return IDNumberTreeNode.NotFoundTreeNode;
		}
		String param = paramItem.toString();
		if ("currentYear".equals(param) || "startYear".equals(param)) {
			return MemberReader.findFyMemberById(this._ctx.getCubeNumber(), this._ctx.getYearId());
		} else if (param.contains("@")){
			String[] split = param.split("@");
			String model = split[0];
			String dim = split[1];
			Map<String, Object> syIntrRow = (Map)_ctx.getProperty(model);
			Object syStr = syIntrRow.getOrDefault(dim, "");
			return MemberReader.findFyMemberByNum(this._ctx.getCubeNumber(), syStr.toString());
		}
		return IDNumberTreeNode.NotFoundTreeNode;
	}

	/**
	 * Works like getYearNode, except that startPeriod maps to DEFAULT_START_PERIOD rather than the
	 * current period.
	 */
	private IDNumberTreeNode getPeriodNode(ParamItem paramItem) {
		if (paramItem == null) {
			return IDNumberTreeNode.NotFoundTreeNode;
		}
		String param = paramItem.toString();
		if ("currentPeriod".equals(param)){
			return MemberReader.findPeriodMemberById(this._ctx.getCubeNumber(), this._ctx.getPeriodId());
		} else if("startPeriod".equals(param)) {
			return MemberReader.findPeriodMemberByNum(this._ctx.getCubeNumber(), DEFAULT_START_PERIOD);
		} else if (param.contains("@")) {
			String[] split = param.split("@");
			String model = split[0];
			String dim = split[1];
			Map<String, Object> syIntrRow = (Map)_ctx.getProperty(model);
			Object syStr = syIntrRow.getOrDefault(dim, "");
			return MemberReader.findPeriodMemberByNum(this._ctx.getCubeNumber(), syStr.toString());
		}
		return IDNumberTreeNode.NotFoundTreeNode;
	}

	@Override
	protected void initFormula() {

	}
}
