/*
 * Builds a parameterised where clause over the source table from the execution context's members,
 * reads the columns that both tables share, and then swaps those rows into the import table for
 * the execution. DIIntegrationUtil supplies the scheme, the year-and-period table pair and the
 * source table name. DIMappingRules supplies, for each dimension, the source columns and the
 * source keys that map to a member. Column names from both tables are lower-cased before use, so
 * they match the "f"-prefixed names built here. The read comes before the delete, so a failing
 * query leaves the execution's earlier rows in place.
 */
package kd.fi.bcm.business.integration.di.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integration.di.util.DIMappingRules;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Imports a scheme's source rows of one execution context: the rows whose source members the
 * scheme maps to the context's org, scenario, year, period and currency (a dimension the scheme
 * maps no source to, or gives a default member, does not restrict the rows). The rows replace the
 * execution's rows in the import table, each with a new key and "0" as where it came from.
 */
public class DIImportDataService implements IDIImportDataService {

	/**
	 * Written into fdatafrom of every row this import inserts.
	 */
	private static final String DATA_FROM_IMPORT = "0";

	@Override
	public Map<String, Object> importData(long schemeId, long executeId, long modelId, long scenarioId, long yearId,
			long periodId, long currencyId, long orgId) {
		Map<String, Object> result = new HashMap<>(4);
		DynamicObject scheme = DIIntegrationUtil.loadScheme(schemeId);
		String modelNumber = MemberReader.findModelNumberById(modelId);
		String yearNum = MemberReader.findFyMemberById(modelNumber, yearId).getNumber();
		String periodNum = MemberReader.findPeriodMemberById(modelNumber, periodId).getNumber();
		// p1 tells whether the year-and-period tables exist; p2.p1 is taken below as the import
		// table.
		Pair<Boolean, Pair<String, String>> tables = DIIntegrationUtil.getLevelTable(schemeId, yearNum, periodNum);
		String sourceTable = DIIntegrationUtil.getSourceTable(scheme);
		// If either table is missing, the call ends with a failed result and a zero count; nothing
		// is read or deleted, so earlier imported rows stay.
		if (!tables.p1 || !DIIntegrationUtil.existsTable(sourceTable)) {
			result.put("success", false);
			result.put("msg", String.format(ResManager.loadKDString("源数据表%s或导入表不存在。", "DIImportDataService_0",
					"fi-bcm-business"), sourceTable));
			result.put("total_count", 0);
			return result;
		}
		String importTable = tables.p2.p1;

		// Insertion order fixes both the order of the where clauses and the order of the bound
		// parameters, which must line up: entity, scenario, year, period, then currency.
		Map<String, String> context = new LinkedHashMap<>();
		context.put(DimTypesEnum.ENTITY.getNumber(), MemberReader.findEntityMemberById(modelNumber, orgId).getNumber());
		context.put(DimTypesEnum.SCENARIO.getNumber(), MemberReader.findScenaMemberById(modelNumber, scenarioId).getNumber());
		context.put(DimTypesEnum.YEAR.getNumber(), yearNum);
		context.put(DimTypesEnum.PERIOD.getNumber(), periodNum);
		// A zero currency id means the context has no currency, so the currency dimension puts no
		// limit on the rows.
		if (currencyId != 0L) {
			IDNumberTreeNode currency = MemberReader.findCurrencyMemberById(modelNumber, currencyId);
			context.put(DimTypesEnum.CURRENCY.getNumber(), currency.getNumber());
		}
		List<String> sourceColumns = lower(DB.getColumnNames(BCMConstant.DBROUTE, sourceTable));
		StringBuilder where = new StringBuilder();
		StringBuilder msg = new StringBuilder();
		List<Object> params = new ArrayList<>();
		DIMappingRules rules = DIMappingRules.of(schemeId);
		for (Map.Entry<String, String> c : context.entrySet()) {
			DIMappingRules.Rule rule = rules.get(c.getKey());
			// Skipped when the scheme has no rule for the dimension, the rule reads no source
			// column, or the context member is the rule's default member; in each case every
			// source row passes for this dimension.
			if (rule == null || rule.getSources().isEmpty() || c.getValue().equals(rule.getDefaultMember())) {
				continue;
			}
			StringBuilder any = new StringBuilder();
			// Each key holds the comma-joined source values of one mapping to the member. For
			// example, sources [a, b] and key "X,Y" give (fa = ? and fb = ?) with X and Y bound;
			// several keys are or-ed together.
			for (String key : rule.sourcesOf(c.getValue())) {
				// The -1 limit keeps trailing empty values, so "X," still yields two values and
				// the second column is matched against an empty string.
				String[] values = key.split(",", -1);
				StringBuilder all = new StringBuilder();
				// Stops at the shorter of the source list and the key's values, so a short key
				// constrains only its leading columns.
				for (int i = 0; i < rule.getSources().size() && i < values.length; i++) {
					String column = "f" + rule.getSources().get(i);
					// A source column the table lacks is left out of the clause instead of failing
					// the query; a key whose columns are all left out adds no alternative.
					if (!sourceColumns.contains(column)) {
						continue;
					}
					all.append(all.length() == 0 ? "" : " and ").append(column).append(" = ?");
					params.add(values[i]);
				}
				if (all.length() > 0) {
					any.append(any.length() == 0 ? "" : " or ").append('(').append(all).append(')');
				}
			}
			// A dimension whose member no source member maps to takes no row.
			where.append(" and (").append(any.length() == 0 ? "1 = 0" : any.toString()).append(')');
			// The message lists each dimension that constrained the rows, with its member and the
			// source keys used.
			msg.append(msg.length() == 0 ? "" : "; ").append(c.getKey()).append('=').append(c.getValue())
					.append(' ').append(rule.sourcesOf(c.getValue()));
		}

		List<String> importColumns = lower(DB.getColumnNames(BCMConstant.DBROUTE, importTable));
		List<String> copied = new ArrayList<>();
		for (String column : importColumns) {
			// Only columns present in both tables are copied; the id, execution and origin columns
			// get their own values in each new row.
			if (sourceColumns.contains(column) && !"fid".equals(column) && !"fexecuteid".equals(column)
					&& !"fdatafrom".equals(column)) {
				copied.add(column);
			}
		}
		// With no shared column the select still returns one row per match, so matches are counted
		// and inserted with only the id, origin and execution. The "1 = 1" lets every clause begin
		// with " and ".
		String select = "select " + (copied.isEmpty() ? "1" : String.join(", ", copied)) + " from " + sourceTable
				+ " where 1 = 1" + where;
		List<Object[]> rows = DB.query(BCMConstant.DBROUTE, select, params.toArray(), rs -> {
			List<Object[]> list = new ArrayList<>();
			while (rs.next()) {
				// The layout matches the insert: new id, the copied columns in order, the origin
				// flag, then the execution id; two copied columns give a five-element array.
				Object[] row = new Object[copied.size() + 3];
				row[0] = GlobalIdUtil.genGlobalLongId();
				for (int i = 0; i < copied.size(); i++) {
					row[i + 1] = rs.getObject(i + 1);
				}
				row[copied.size() + 1] = DATA_FROM_IMPORT;
				row[copied.size() + 2] = executeId;
				list.add(row);
			}
			return list;
		});
		// Deleting by execution after the read makes a re-run replace the execution's rows rather
		// than add to them.
		DB.execute(BCMConstant.DBROUTE, "delete from " + importTable + " where fexecuteid = ?", new Object[]{executeId});
		// With no rows the delete has still run, so the execution ends with an empty import and a
		// zero count.
		if (!rows.isEmpty()) {
			StringBuilder insert = new StringBuilder("insert into ").append(importTable).append(" (fid");
			StringBuilder marks = new StringBuilder("?");
			for (String column : copied) {
				insert.append(", ").append(column);
				marks.append(", ?");
			}
			insert.append(", fdatafrom, fexecuteid) values (").append(marks).append(", ?, ?)");
			DB.executeBatch(BCMConstant.DBROUTE, insert.toString(), rows);
		}
		result.put("success", true);
		// When no dimension constrained the rows, the message is the localized "none" text.
		result.put("msg", msg.length() == 0 ? ResManager.loadKDString("无", "DIImportDataService_1", "fi-bcm-business")
				: msg.toString());
		result.put("total_count", rows.size());
		return result;
	}

	private static List<String> lower(List<String> names) {
		List<String> list = new ArrayList<>(names.size());
		for (String n : names) {
			list.add(n.toLowerCase());
		}
		return list;
	}
}
