package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's computing command: expression items (lambda or aggregation) worked out
 * over a scope (the dimension filters) on one measure (the main measure, FMONEY when none). The
 * main dimension is the dimension of left-side members written without a dimension and of the
 * aggregation items. All items of one command read the cube as it was before the command; their
 * results are written together afterwards.
 */
public class ComputingCommandInfo extends CommandInfo {

	private List<DimensionFilterItem> filter = new ArrayList<>();
	private String mainDimName;
	private String mainMeaName;
	private final List<ExpressionItem> expressionItems = new ArrayList<>();

	public List<DimensionFilterItem> getFilter() {
		return filter;
	}

	public void setFilter(List<DimensionFilterItem> filter) {
		this.filter = filter == null ? new ArrayList<>() : filter;
	}

	public String getMainDimName() {
		return mainDimName;
	}

	public void setMainDimName(String mainDimName) {
		this.mainDimName = mainDimName;
	}

	public String getMainMeaName() {
		return mainMeaName;
	}

	public void setMainMeaName(String mainMeaName) {
		this.mainMeaName = mainMeaName;
	}

	public List<ExpressionItem> getExpressionItems() {
		return expressionItems;
	}

	public void addExpression(ExpressionItem item) {
		expressionItems.add(item);
	}

	@Override
	public String toString() {
		return "compute " + mainDimName + "." + mainMeaName + " " + expressionItems + " where " + filter;
	}
}
