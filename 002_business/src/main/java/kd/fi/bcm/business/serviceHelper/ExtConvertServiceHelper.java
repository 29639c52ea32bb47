package kd.fi.bcm.business.serviceHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.ExtRateTypeEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Converts the extension data of an org along its conversion path: the rows of each enabled
 * extension data model of the model (bcm_extenddata for common groups, bcm_extenddata_bus for the
 * others) of the org, scenario, year and period in the org's currency are copied into the next
 * currency of the path, replacing the rows there. A number field (DataTypeEnum: an amount or a
 * number) is converted as its extension
 * field's exchange setting says (ExtRateTypeEnum: DEFAULT at the period-end rate, CUR at the
 * average rate, NUM or none kept as it is; rounded to 2 decimals); other fields are copied. The
 * rates are those of the org's rate plan (ExchangeQueryService.queryExchange).
 */
public final class ExtConvertServiceHelper {

	private ExtConvertServiceHelper() {
	}

	/**
	 * Converts as the parameters (ExecuteContext.getExtConvertParams) say: the first currency of
	 * "path" into the second; a path of fewer than two currencies, or of the same one twice, has
	 * nothing to convert. The number of rows written; a rate that a field needs and the plan lacks
	 * is refused.
	 */
	@SuppressWarnings("unchecked")
	public static int convertByPathOfExtendModel(Map<String, Object> params) {
		List<String> path = (List<String>) params.get("path");
		// Same currency on both sides: there is nothing to convert, and this returns before any
		// query.
		if (path == null || path.size() < 2 || path.get(0) == null || path.get(1) == null || path.get(0).equals(path.get(1))) {
			return 0;
		}
		String source = path.get(0);
		String target = path.get(1);
		long modelId = LongUtil.toLong(params.get("modelId"));
		Map<String, String> dims = new LinkedHashMap<>();
		for (DynamicObject d : QueryServiceHelper.query("bcm_dimension", "number,fieldmapped", new QFilter[] { new QFilter("model", "=", modelId) })) {
			String mapped = d.getString("fieldmapped");
			// A dimension without a field mapping uses its number in lower case as its column.
			dims.put(d.getString("number"), mapped == null || mapped.isEmpty() ? d.getString("number").toLowerCase(Locale.ENGLISH) : mapped);
		}
		String entityCol = column(dims, PresetConstant.ENTITY_DIM);
		String yearCol = column(dims, PresetConstant.FY_DIM);
		String periodCol = column(dims, PresetConstant.PERIOD_DIM);
		String sceneCol = column(dims, PresetConstant.SCENE_DIM);
		String currencyCol = column(dims, PresetConstant.CURRENCY_DIM);
		RateModel rate = null;
		// The rate is read at most once for all extension models, and only when a field needs it;
		// the flag stops a null result from being queried again.
		boolean rateRead = false;
		int written = 0;
		for (DynamicObject ext : QueryServiceHelper.query("bcm_extendsmodel", "id,number,extendsgroup.grouptype",
				new QFilter[] { new QFilter("model", "=", modelId), new QFilter("enable", "=", "1") }, "number")) {
			// Common groups keep their rows in bcm_extenddata; every other group type uses
			// bcm_extenddata_bus.
			String entity = ExtendDimGroupType.COMMON.getIndex().equals(ext.getString("extendsgroup.grouptype")) ? "bcm_extenddata" : "bcm_extenddata_bus";
			Map<String, ExtRateTypeEnum> numbers = new LinkedHashMap<>();
			for (DynamicObject f : QueryServiceHelper.query("bcm_extmodelfield", "extfield.fieldmapped,extfield.datatype,extfield.exchange",
					new QFilter[] { new QFilter("extmodelid", "=", ext.getLong("id")) }, "sequence")) {
				// Only amount and number fields are converted; every other field is copied as it
				// is.
				if (DataTypeEnum.CURRENCY.getOIndex().equals(f.getString("extfield.datatype"))
						|| DataTypeEnum.NUMBER.getOIndex().equals(f.getString("extfield.datatype"))) {
					numbers.put(f.getString("extfield.fieldmapped"), ExtRateTypeEnum.of(f.getString("extfield.exchange")));
				}
			}
			// Loaded in full, so every property of a row can be copied.
			DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "*",
					scope(ext.getLong("id"), params, entityCol, yearCol, periodCol, sceneCol).and(currencyCol, "=", source).toArray());
			List<DynamicObject> copies = new ArrayList<>();
			for (DynamicObject row : rows) {
				DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(entity);
				for (kd.bos.dataentity.metadata.IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
					// The id is not copied, so each copy is saved as a new row.
					if (!"id".equals(p.getName())) {
						copy.set(p.getName(), row.get(p.getName()));
					}
				}
				copy.set(currencyCol, target);
				for (Map.Entry<String, ExtRateTypeEnum> n : numbers.entrySet()) {
					Object value = row.get(n.getKey());
					// Null values and NUM fields keep the value copied from the source.
					if (value == null || n.getValue() == ExtRateTypeEnum.NUM) {
						continue;
					}
					if (!rateRead) {
						rate = ExchangeQueryService.queryExchange(modelId, LongUtil.toLong(params.get("scenarioId")),
								LongUtil.toLong(params.get("yearId")), LongUtil.toLong(params.get("periodId")),
								LongUtil.toLong(params.get("orgId")), source, target);
						rateRead = true;
					}
					// CUR uses the average rate; every other setting uses the period-end rate.
					BigDecimal r = rate == null ? null : n.getValue() == ExtRateTypeEnum.CUR ? rate.getAverageRate() : rate.getPeriodendRate();
					// A missing rate throws here, after the rows of earlier extension models have
					// already been saved by this method.
					if (r == null) {
						throw new KDBizException(String.format(ResManager.loadKDString("找不到%1$s的%2$s，原币：%3$s，目标币：%4$s。",
								"ExtConvertServiceHelper_0", "fi-bcm-business", new Object[0]), params.get("org"), n.getValue().getName(), source, target));
					}
					// Read through its text, so that any numeric type of the field gives an exact
					// BigDecimal.
					BigDecimal v = new BigDecimal(value.toString());
					// Division keeps 15 decimals before the final rounding to 2: 100 / 7 gives
					// 14.285714285714286, then 14.29; 100 × 6.5 gives 650.00.
					copy.set(n.getKey(), (rate.isMultiply() ? v.multiply(r) : v.divide(r, 15, RoundingMode.HALF_UP)).setScale(2, RoundingMode.HALF_UP));
				}
				copies.add(copy);
			}
			// Target rows are deleted even when the source has none, so an empty source clears the
			// target; deleting after the copies are built and before saving keeps the new rows.
			DeleteServiceHelper.delete(entity, scope(ext.getLong("id"), params, entityCol, yearCol, periodCol, sceneCol)
					.and(currencyCol, "=", target).toArray());
			if (!copies.isEmpty()) {
				SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
			}
			// The count covers rows saved for every extension model.
			written += copies.size();
		}
		return written;
	}

	/** The rows of the extension model of the org, year, period and scenario of the parameters. */
	private static QFilter scope(long extModelId, Map<String, Object> params, String entityCol, String yearCol, String periodCol, String sceneCol) {
		QFilter f = new QFilter("extmodel", "=", extModelId);
		f.and(entityCol, "=", params.get("org"));
		f.and(yearCol, "=", params.get("year"));
		f.and(periodCol, "=", params.get("period"));
		f.and(sceneCol, "=", params.get("scenario"));
		return f;
	}

	private static String column(Map<String, String> dims, String dim) {
		// A dimension the model lacks falls back to its number in lower case.
		return dims.getOrDefault(dim, dim.toLowerCase(Locale.ENGLISH));
	}
}
