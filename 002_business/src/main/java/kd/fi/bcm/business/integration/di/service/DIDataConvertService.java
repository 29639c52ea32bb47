/*
 * Reads the execution's rows from the import table, resolves each target dimension's member row by
 * row, and deletes the execution's earlier comparison rows before batch-inserting one comparison
 * row per imported row. The columns that take part come from the two tables' lower-cased column
 * names: a comparison column "f<name>_s" is copied when the import table has "f<name>", and a
 * "f<name>_t" column is resolved when its name is a model dimension. DIMappingRules turns a row's
 * source values into a member, and existence checks are cached for the call. The column list built
 * for the insert and the order in which values are appended to each row must stay aligned.
 */
package kd.fi.bcm.business.integration.di.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integration.di.util.DIMappingRules;
import kd.fi.bcm.business.integrationnew.service.IntegrateContext;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.integration.di.DIOlapDescEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * The convert step of a data-integration execution: each imported row of the execution becomes a
 * row of the comparison table with its source values (columns "_s") and the model members they map
 * to (columns "_t"). The context's org, scenario, year, period and currency are the members of
 * their dimensions; any other dimension takes the member the scheme's member mappings give for the
 * row's source members (or the dimension's default). A row is matched ("1") when every dimension
 * gets a member the model has; else its message says why (DIOlapDescEnum). The rows the execution
 * had in the comparison table are replaced.
 */
public class DIDataConvertService {

	/**
	 * Column suffixes of the comparison table: "_s" holds a value taken from the source, "_t" the
	 * member it maps to.
	 */
	private static final String SOURCE = "_s";
	private static final String TARGET = "_t";

	private DIDataConvertService() {
	}

	/** Converts the execution's imported rows; returns how many rows were converted and matched. */
	public static String convert(IntegrateContext ctx) {
		IntegrateEntity entity = ctx.getEntity();
		long schemeId = ctx.getOrgScheme().getSchemeId();
		long executeId = ctx.getExecuteId();
		DynamicObject scheme = DIIntegrationUtil.loadScheme(schemeId);
		Pair<String, String> tables = DIIntegrationUtil.getImportedTables(schemeId, entity.getYear().p2,
				entity.getPeriod().p2);
		String importTable = tables.p1;
		String compareTable = tables.p2;
		String modelNumber = entity.getModel().p2;
		// The scheme's amount and text columns in lower case, or empty when unset, so they compare
		// against the lowered column names.
		String metric = lower(scheme.getString("singlemetric"));
		String text = lower(scheme.getString("textfield"));

		// Keys are lower-cased dimension numbers, as they appear inside comparison column names;
		// values are the model's own numbers, used for member lookups.
		Map<String, String> dimNumbers = new HashMap<>(16);
		for (String dim : MemberReader.getDimensionShortNumber2NumberMap(modelNumber).values()) {
			dimNumbers.put(dim.toLowerCase(Locale.ENGLISH), dim);
		}
		// Dimensions fixed by the context take their target member from here, whatever the row's
		// source values.
		Map<String, String> fixed = new HashMap<>(8);
		fixed.put(DimTypesEnum.ENTITY.getNumber(), ctx.getOrgScheme().getOrgNumber());
		fixed.put(DimTypesEnum.SCENARIO.getNumber(), entity.getScene().p2);
		fixed.put(DimTypesEnum.YEAR.getNumber(), entity.getYear().p2);
		fixed.put(DimTypesEnum.PERIOD.getNumber(), entity.getPeriod().p2);
		// A missing or zero currency id leaves the currency dimension to the mappings.
		if (entity.getCurrency() != null && entity.getCurrency().p1 != null && entity.getCurrency().p1 != 0L) {
			fixed.put(DimTypesEnum.CURRENCY.getNumber(), entity.getCurrency().p2);
		}

		List<String> compareColumns = columns(compareTable);
		List<String> importColumns = columns(importTable);
		List<String> sources = new ArrayList<>();
		List<String> targets = new ArrayList<>();
		for (String column : compareColumns) {
			// Strips the leading "f" and the two-character suffix, so "faccount_t" gives
			// "account".
			String name = column.substring(1, column.length() - 2);
			// The amount, the text and "_sum" columns are left out of the plain sources; the
			// amount and text are added separately below, and the export step fills the "_sum_s"
			// columns.
			if (column.endsWith(SOURCE) && !name.equals(metric) && !name.equals(text) && !name.endsWith("_sum")
					&& importColumns.contains("f" + name)) {
				sources.add(name);
			} else if (column.endsWith(TARGET) && dimNumbers.containsKey(name)) {
				targets.add(name);
			}
		}
		// the source columns of the comparison table, then any other source column a mapping reads
		// from the import table (an extension dimension's)
		DIMappingRules rules = DIMappingRules.of(schemeId);
		// Comparison sources come first, so index i below is both the read position and, while i <
		// sources.size(), the comparison source position.
		List<String> readSources = new ArrayList<>(sources);
		for (DIMappingRules.Rule rule : rules.getRules().values()) {
			for (String src : rule.getSources()) {
				if (!readSources.contains(src) && importColumns.contains("f" + src)) {
					readSources.add(src);
				}
			}
		}
		List<String> read = new ArrayList<>();
		read.add("fid");
		for (String s : readSources) {
			read.add("f" + s);
		}
		// The amount and text are read only when the scheme names them and the import table has
		// them; they come after all read sources.
		boolean hasMetric = StringUtils.isNotEmpty(metric) && importColumns.contains("f" + metric);
		boolean hasText = StringUtils.isNotEmpty(text) && importColumns.contains("f" + text);
		if (hasMetric) {
			read.add("f" + metric);
		}
		if (hasText) {
			read.add("f" + text);
		}
		// Ordered by id so the comparison rows are built in import order.
		List<Object[]> imported = DB.query(BCMConstant.DBROUTE, "select " + String.join(", ", read) + " from "
				+ importTable + " where fexecuteid = ? order by fid", new Object[]{executeId}, rs -> {
					List<Object[]> rows = new ArrayList<>();
					while (rs.next()) {
						Object[] row = new Object[read.size()];
						for (int i = 0; i < row.length; i++) {
							row[i] = rs.getObject(i + 1);
						}
						rows.add(row);
					}
					return rows;
				});

		// Caches, for this call, whether a dimension member exists, so a member repeated across
		// rows is looked up once.
		Map<String, Boolean> known = new HashMap<>(64);
		List<String> insertColumns = new ArrayList<>();
		insertColumns.add("fidnew");
		for (String s : sources) {
			insertColumns.add("f" + s + SOURCE);
		}
		for (String t : targets) {
			insertColumns.add("f" + t + TARGET);
		}
		if (hasMetric) {
			insertColumns.add("f" + metric + SOURCE);
		}
		if (hasText) {
			insertColumns.add("f" + text + SOURCE);
		}
		// Bookkeeping columns at the end: execution, imported row id, message, matching status and
		// cube status.
		for (String c : new String[]{"fexecuteid", "fimpid", "fmsg", "fmatchingstatus", "folapstatus"}) {
			insertColumns.add(c);
		}
		List<Object[]> converted = new ArrayList<>(imported.size());
		int matched = 0;
		for (Object[] row : imported) {
			Map<String, String> values = new LinkedHashMap<>();
			List<Object> out = new ArrayList<>(insertColumns.size());
			out.add(GlobalIdUtil.genGlobalLongId());
			// values receives every read source, including those only a mapping needs, for
			// rule.map; out takes only the comparison table's source columns.
			for (int i = 0; i < readSources.size(); i++) {
				Object v = row[i + 1];
				values.put(readSources.get(i), v == null ? null : v.toString());
				if (i < sources.size()) {
					out.add(v == null ? null : v.toString());
				}
			}
			String msg = "";
			for (String t : targets) {
				String dim = dimNumbers.get(t);
				String member = fixed.get(dim);
				if (member == null) {
					DIMappingRules.Rule rule = rules.get(dim);
					member = rule == null ? null : rule.map(values);
					// Having no rule, or no mapped member, leaves the target empty and marks the
					// row unmatched.
					if (member == null) {
						// Only a row's first problem is kept as its message.
						msg = msg.isEmpty() ? DIOlapDescEnum.NO_MEMBER_MAPPING.getIndex() : msg;
						member = "";
					} else if (!member.isEmpty() && !exists(known, modelNumber, dim, member)) {
						msg = msg.isEmpty() ? DIOlapDescEnum.NO_TARGET_MEMBER.getIndex() : msg;
					}
				}
				out.add(member);
			}
			// Skips the id and the read sources to reach the amount, then the text.
			int at = readSources.size() + 1;
			if (hasMetric) {
				Object v = row[at++];
				// Amounts are stored as BigDecimal; a value whose text is not a number throws
				// here, before the delete has run.
				out.add(v instanceof BigDecimal || v == null ? v : new BigDecimal(v.toString()));
			}
			if (hasText) {
				Object v = row[at];
				out.add(v == null ? null : v.toString());
			}
			out.add(executeId);
			out.add(row[0]);
			out.add(msg);
			// The matching status is "1" only when no message was set; every row starts with cube
			// status "0", which the export step updates.
			out.add(msg.isEmpty() ? "1" : "0");
			out.add("0");
			if (msg.isEmpty()) {
				matched++;
			}
			converted.add(out.toArray());
		}
		// The delete also runs when nothing was converted, so a re-run with no imported rows
		// clears the execution's comparison rows.
		DB.execute(BCMConstant.DBROUTE, "delete from " + compareTable + " where fexecuteid = ?", new Object[]{executeId});
		if (!converted.isEmpty()) {
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < insertColumns.size(); i++) {
				marks.append(i == 0 ? "?" : ", ?");
			}
			DB.executeBatch(BCMConstant.DBROUTE, "insert into " + compareTable + " (" + String.join(", ", insertColumns)
					+ ") values (" + marks + ")", converted);
		}
		return String.format(ResManager.loadKDString("转换%1$s条，匹配成功%2$s条。", "DIDataConvertService_1",
				"fi-bcm-business"), converted.size(), matched);
	}

	private static boolean exists(Map<String, Boolean> known, String modelNumber, String dim, String member) {
		// NotFoundTreeNode is the object MemberReader returns for an unknown number, compared here
		// by identity.
		return known.computeIfAbsent(dim + "|" + member,
				k -> MemberReader.findMemberByNumber(modelNumber, dim, member) != IDNumberTreeNode.NotFoundTreeNode);
	}

	/**
	 * Package-visible so the export step reads column names the same way, lower-cased with the
	 * English locale.
	 */
	static List<String> columns(String table) {
		List<String> list = new ArrayList<>();
		for (String c : DB.getColumnNames(BCMConstant.DBROUTE, table)) {
			list.add(c.toLowerCase(Locale.ENGLISH));
		}
		return list;
	}

	private static String lower(String s) {
		return s == null ? "" : s.toLowerCase(Locale.ENGLISH);
	}
}
