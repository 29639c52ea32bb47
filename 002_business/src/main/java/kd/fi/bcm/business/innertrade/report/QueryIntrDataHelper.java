package kd.fi.bcm.business.innertrade.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ExtendDimGroupType;

/**
 * Reads the rows of inner-trade extension data: the rows of an extension data model of a model
 * (bcm_extenddata for a common group, bcm_extenddata_bus for the others) in a scenario, year and
 * period (by number), with every column of the row (entity, internalcompany, currency, the text
 * and number fields).
 */
public final class QueryIntrDataHelper {

	private QueryIntrDataHelper() {
	}

	/**
	 * The rows the orgs (numbers) entered into a seller's or buyer's extension model. The rows of
	 * every currency are read: each org's rows count in its own currency, which the merge takes
	 * (the run's currency is the one they are converted into).
	 */
	public static DynamicObjectCollection querySellerOrBuyerData(String modelNum, String extModelNum, String scenario, String year,
			String period, String currency, Collection<String> orgNums) {
		// ext[0] is the extension model's id and ext[1] the entity its rows are kept in.
		Object[] ext = extModel(modelNum, extModelNum);
		QFilter f = scope((Long) ext[0], scenario, year, period);
		// Only rows of the given orgs are read, whatever their currency. A null collection throws
		// here.
		f.and("entity", "in", new ArrayList<>(orgNums));
		// The rows come ordered by id.
		return QueryServiceHelper.query((String) ext[1], columns((String) ext[1]), f.toArray(), "id");
	}

	/**
	 * The rows of the merge org (number) in the merge extension model: the merge table kept before
	 * (the currency each row is in is part of the row).
	 */
	public static DynamicObjectCollection queryMergeData(String modelNum, String extModelNum, String entityNum, String scenario,
			String year, String period, String currency) {
		Object[] ext = extModel(modelNum, extModelNum);
		QFilter f = scope((Long) ext[0], scenario, year, period);
		f.and("entity", "=", entityNum);
		// Only the merge org's rows are read, in every currency, ordered by id.
		return QueryServiceHelper.query((String) ext[1], columns((String) ext[1]), f.toArray(), "id");
	}

	private static QFilter scope(long extModelId, String scenario, String year, String period) {
		// The extension model, scenario, year and period must all match exactly; scenario, year
		// and period are compared as numbers.
		QFilter f = new QFilter("extmodel", "=", extModelId);
		f.and("scenario", "=", scenario);
		f.and("year", "=", year);
		f.and("period", "=", period);
		return f;
	}

	/** The extension model's id and the entity its rows are kept in; an unknown model is refused. */
	private static Object[] extModel(String modelNum, String extModelNum) {
		// The extension model is looked up by its number within the model named by modelNum.
		DynamicObject ext = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,extendsgroup.grouptype",
				new QFilter[] { new QFilter("model.number", "=", modelNum), new QFilter("number", "=", extModelNum) });
		if (ext == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("拓展模型%s不存在。", "QueryIntrDataHelper_0",
					"fi-bcm-business", new Object[0]), extModelNum));
		}
		// Only a group type equal to COMMON's index reads bcm_extenddata. Any other group type, or
		// none, reads bcm_extenddata_bus.
		String entity = ExtendDimGroupType.COMMON.getIndex().equals(ext.getString("extendsgroup.grouptype")) ? "bcm_extenddata" : "bcm_extenddata_bus";
		return new Object[] { ext.getLong("id"), entity };
	}

	private static String columns(String entity) {
		StringJoiner cols = new StringJoiner(",");
		// Every property of the entity is selected except model and extmodel, so a field added to
		// the entity is read with no change here.
		for (IDataEntityProperty p : BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType().getProperties()) {
			if (!"model".equals(p.getName()) && !"extmodel".equals(p.getName())) {
				cols.add(p.getName());
			}
		}
		return cols.toString();
	}
}
