package kd.fi.bcm.business.faranalysis.model;

import java.util.List;

/**
 * The query settings of an analysis (its queryConfig): the parameters, dimensions and variables,
 * it is queried with.
 */
public class QueryData implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The parameters in the order the configuration keeps them; null when it has none.
	 */
	private List<ParamData> dimList;

	public List<ParamData> getDimList() {
		return dimList;
	}

	public void setDimList(List<ParamData> dimList) {
		this.dimList = dimList;
	}
}
