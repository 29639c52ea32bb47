package kd.fi.bcm.business.integration;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.integration.AdapterEnum;

/**
 * Reads report data for a system outside through an adapter named in the request (filter
 * "adapter"). IERP2EASCSL reads the cube of the model of the integration scheme named by
 * "scheme": the amounts of the companies ("companyNumbers", Entity), report items
 * ("rptItemNumbers", Account), data elements ("dataElementNumbers", ChangeType when the model
 * has it) and currencies ("currencyNumbers", Currency) of the year ("year", e.g. 2019 for FY2019)
 * and period ("period" with "periodType" MONTHLY, QUARTERLY or HALFYEARLY, e.g. 12 monthly for
 * M_M12), each divided by "rate" (when given) and rounded to "decimalDigits" (when given). A row
 * is a map of companyNumber, rptItemNumber, dataElementNumber, currencyNumber, year, period and
 * value.
 */
public class IntegrationServiceHelper {

	private IntegrationServiceHelper() {
	}

	public static Object execute(Map<String, Object> filter) {
		AdapterEnum adapter = AdapterEnum.of(filter.get("adapter"));
		// Any adapter other than IERP2EASCSL is refused.
		if (adapter != AdapterEnum.IERP2EASCSL) {
			throw new KDBizException(String.format(ResManager.loadKDString("不支持的集成适配器：%s。",
					"IntegrationServiceHelper_0", "fi-bcm-business"), filter.get("adapter")));
		}
		return readReport(filter);
	}

	private static List<Map<String, Object>> readReport(Map<String, Object> filter) {
		String schemeNumber = text(filter.get("scheme"));
		DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "model.number",
				new QFilter("number", "=", schemeNumber).toArray());
		if (scheme == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("集成方案%s不存在。",
					"IntegrationServiceHelper_1", "fi-bcm-business"), schemeNumber));
		}
		String modelNumber = scheme.getString("model.number");
		// The year becomes the model's year number: 2019 gives FY2019.
		String year = "FY" + text(filter.get("year"));
		String period = periodNumber(text(filter.get("period")), text(filter.get("periodType")));
		// Without a ChangeType dimension, neither its column nor the dataElementNumbers filter is
		// used, and every row's dataElementNumber is null.
		boolean hasChangeType = MemberReader.isExistChangeTypeDimension(modelNumber);

		SQLBuilder sql = new SQLBuilder(modelNumber);
		sql.addSelectField(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.ACCOUNT.getNumber(),
				DimTypesEnum.CURRENCY.getNumber());
		if (hasChangeType) {
			sql.addSelectField(DimTypesEnum.CHANGETYPE.getNumber());
		}
		sql.addFilter(DimTypesEnum.YEAR.getNumber(), year);
		sql.addFilter(DimTypesEnum.PERIOD.getNumber(), period);
		filterOn(sql, DimTypesEnum.ENTITY, filter.get("companyNumbers"));
		filterOn(sql, DimTypesEnum.ACCOUNT, filter.get("rptItemNumbers"));
		filterOn(sql, DimTypesEnum.CURRENCY, filter.get("currencyNumbers"));
		if (hasChangeType) {
			filterOn(sql, DimTypesEnum.CHANGETYPE, filter.get("dataElementNumbers"));
		}
		// rate and decimalDigits are read through toString, so numbers and text both work. A
		// non-numeric value throws NumberFormatException.
		BigDecimal rate = filter.get("rate") == null ? null : new BigDecimal(filter.get("rate").toString());
		Integer digits = filter.get("decimalDigits") == null ? null : Integer.valueOf(filter.get("decimalDigits").toString());

		MDResultSet result = OlapServiceHelper.queryData(sql);
		List<Map<String, Object>> table = new ArrayList<>(result.getCount());
		for (Row row : result.getRows()) {
			Object v = row.get(SQLBuilder.MONEY);
			// A missing amount counts as 0.
			BigDecimal value = v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
			// A zero rate is skipped, so nothing is divided by zero. Division keeps 10 decimals:
			// 100 / 3 gives 33.3333333333.
			if (rate != null && rate.signum() != 0) {
				value = value.divide(rate, 10, RoundingMode.HALF_UP);
			}
			if (digits != null) {
				// Rounding comes after the division: 33.3333333333 with 2 digits gives 33.33.
				value = value.setScale(digits, RoundingMode.HALF_UP);
			}
			Map<String, Object> line = new LinkedHashMap<>();
			line.put("companyNumber", row.getString(DimTypesEnum.ENTITY.getNumber()));
			line.put("rptItemNumber", row.getString(DimTypesEnum.ACCOUNT.getNumber()));
			line.put("dataElementNumber", hasChangeType ? row.getString(DimTypesEnum.CHANGETYPE.getNumber()) : null);
			line.put("currencyNumber", row.getString(DimTypesEnum.CURRENCY.getNumber()));
			// year and period repeat the request's values, not the model's member numbers.
			line.put("year", text(filter.get("year")));
			line.put("period", text(filter.get("period")));
			// The value is plain text without trailing zeros: 1200.00 gives "1200", not "1.2E+3".
			line.put("value", value.stripTrailingZeros().toPlainString());
			table.add(line);
		}
		return table;
	}

	private static void filterOn(SQLBuilder sql, DimTypesEnum dim, Object numbers) {
		// Only a non-empty Collection filters. null, a single string or an array leave the
		// dimension unfiltered.
		if (numbers instanceof Collection && !((Collection<?>) numbers).isEmpty()) {
			List<String> members = new ArrayList<>();
			for (Object n : (Collection<?>) numbers) {
				members.add(text(n));
			}
			sql.addFilter(dim.getNumber(), members.toArray(new String[0]));
		}
	}

	/** The model's period of an outside period: 3 monthly is M_M03, 1 quarterly Q_Q01, 2 half-yearly H_H02. */
	private static String periodNumber(String period, String periodType) {
		int n;
		try {
			n = Integer.parseInt(period);
		} catch (NumberFormatException e) {
			// A non-numeric period is taken as the model's period number as it is.
			return period;
		}
		String prefix = "QUARTERLY".equalsIgnoreCase(periodType) ? "Q_Q"
				: "HALFYEARLY".equalsIgnoreCase(periodType) ? "H_H" : "M_M";
		// Numbers under 10 get a leading zero: 3 gives M_M03 and 12 gives M_M12.
		return prefix + (n < 10 ? "0" + n : String.valueOf(n));
	}

	private static String text(Object v) {
		// null becomes an empty string, so text never returns null.
		return v == null ? "" : v.toString();
	}
}
