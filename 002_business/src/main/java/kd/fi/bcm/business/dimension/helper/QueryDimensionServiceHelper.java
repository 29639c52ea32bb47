package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads a model's dimensions (bcm_dimension).
 */
public class QueryDimensionServiceHelper {

	/** The member-tree entity of the user-defined dimensions. */
	private static final String USERDEFINED_TREE = "bcm_userdefinedmembertree";

	private QueryDimensionServiceHelper() {
	}

	/** The model's user-defined dimensions (id, number, name, shortnumber), in the dimensions' order. */
	public static List<DynamicObject> getUserDefineDim(Long modelId) {
		// The rows are copied into a new list, kept in the dimensions' dseq order.
		return new ArrayList<>(QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber",
				new QFilter[]{new QFilter("model", "=", modelId), new QFilter("membermodel", "=", USERDEFINED_TREE)},
				"dseq"));
	}

	/**
	 * The number of the model's dimension whose number is the one given in any case ("ud1" gives
	 * "UD1"); the number given when the model has no such dimension.
	 */
	public static String getDimNumberEgnoreCase(String dimNumber, long modelId) {
		// All of the model's dimensions are read and compared in Java. The first case-insensitive
		// match wins.
		for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number",
				new QFilter[]{new QFilter("model", "=", modelId)})) {
			if (dim.getString("number").equalsIgnoreCase(dimNumber)) {
				return dim.getString("number");
			}
		}
		// When nothing matches, the input comes back unchanged, including a null.
		return dimNumber;
	}

	/** The number of the model with the id, or null. */
	public static String getModelNumber(long modelId) {
		DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter("id", "=", modelId).toArray());
		return model == null ? null : model.getString("number");
	}

	/**
	 * The dimension with the number of a financial data model's source model (id, number, name,
	 * shortnumber, membermodel): of the dimension entity given (bcm_dimension, or epm_dimension for
	 * a budget model); null when the model has none.
	 */
	public static DynamicObject getDMDimByNumber(String dimNumber, Long modelId, String dimEntity) {
		// A null dimension entity means bcm_dimension.
		return QueryServiceHelper.queryOne(dimEntity == null ? "bcm_dimension" : dimEntity,
				"id,number,name,shortnumber,membermodel",
				new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber)});
	}

	/** The dimension of the id (its number and member-tree entity among its fields), or null. */
	public static DynamicObject getMsgByDimId(Long dimId) {
		return BusinessDataServiceHelper.loadSingleFromCache(dimId, "bcm_dimension");
	}

	/**
	 * Whether the model's orgs trade with each other: some org of its entity tree is an inner org
	 * (isinnerorg), so the inter-company dimension is in use.
	 */
	public static boolean checkIcEnt(long modelId) {
		// Only the existence of one inner org in the model's entity tree is checked.
		return kd.bos.servicehelper.QueryServiceHelper.exists("bcm_entitymembertree", new kd.bos.orm.query.QFilter[] {
				new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("isinnerorg", "=", Boolean.TRUE) });
	}
}
