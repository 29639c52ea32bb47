package kd.fi.bcm.business.integration.di.util;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/**
 * Helpers of the data-integration (DI) execution: the plan tables of a scheme, the source table
 * its data comes from, and the checks of which schemes serve an org or a member.
 * <p>
 * A scheme keeps its data of one year and period in two plan tables: the import table
 * ("t_di_SCHEME_YEAR_PERIOD", the rows taken from the source) and its comparison copy (the same
 * name with "_cp", the rows converted into model members). A DI product (the DI platform or its
 * middle library) hands its rows over in the middle table "t_di_mid_SCHEME"; any other source in
 * the scheme's extension table.
 */
public class DIIntegrationUtil {

	private static final String PLAN_PREFIX = "t_di_";
	private static final String MIDDLE_PREFIX = "t_di_mid_";
	private static final String COPY_SUFFIX = "_cp";

	private DIIntegrationUtil() {
	}

	/**
	 * The plan tables (import table, comparison table) of the scheme for the year and period;
	 * refused when nothing was imported into them yet.
	 */
	public static Pair<String, String> getImportedTables(long schemeId, String yearNum, String periodNum) {
		Pair<Boolean, Pair<String, String>> tables = getLevelTable(schemeId, yearNum, periodNum);
		if (!tables.p1) {
			throw new KDBizException(ResManager.loadKDString("请先导入数据。", "DIDataConvertService_0", "fi-bcm-business"));
		}
		return tables.p2;
	}

	/**
	 * The plan tables of the scheme for the year and period: whether both exist yet, and their
	 * names (import table, comparison table).
	 */
	public static Pair<Boolean, Pair<String, String>> getLevelTable(long schemeId, String yearNum, String periodNum) {
		DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "number",
				new QFilter("id", "=", schemeId).toArray());
		// A scheme that cannot be found is named by its id, so a name is still built; its tables
		// are then looked up under that name.
		String schemeNum = scheme == null ? String.valueOf(schemeId) : scheme.getString("number");
		// Scheme "S-01", year "FY1" and period "P3" give "t_di_s_01_fy1_p3" and
		// "t_di_s_01_fy1_p3_cp".
		String table = tableName(PLAN_PREFIX + schemeNum + "_" + yearNum + "_" + periodNum);
		String copy = table + COPY_SUFFIX;
		// Only both tables count as imported; one without the other reports false.
		return Pair.onePair(existsTable(table) && existsTable(copy), Pair.onePair(table, copy));
	}

	/** The table the scheme's source rows are read from. */
	public static String getSourceTable(DynamicObject scheme) {
		DynamicObject src = scheme.getDynamicObject("issrc");
		// A scheme without a source system is read from the middle table, as a DI product's would
		// be.
		if (src == null || IntegrateProductEnum.isDIProduct(src.getString("number"))) {
			return tableName(MIDDLE_PREFIX + scheme.getString("number"));
		}
		// A scheme without an extension table gives "", which existsTable reports as missing.
		return tableName(scheme.getString("extendstable"));
	}

	/** A table name as the database keeps it: lower case, any character but a letter, digit or "_" as "_". */
	private static String tableName(String name) {
		// "A.b-1" gives "a_b_1"; different names can give the same table name.
		return name == null ? "" : name.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9_]", "_");
	}

	/** Whether the table exists. */
	public static boolean existsTable(String tableName) {
		if (tableName == null || tableName.isEmpty()) {
			return false;
		}
		// A table counts as existing when the catalogue lists at least one column of it.
		return DB.query(BCMConstant.DBROUTE, "select 1 from ksql_usercolumns where ksql_col_tabname = ?",
				new Object[]{tableName.toLowerCase(Locale.ENGLISH)}, rs -> rs.next());
	}

	/** Drops the table when it exists. */
	public static void dropTable(String tableName) {
		if (existsTable(tableName)) {
			DB.execute(BCMConstant.DBROUTE, "drop table " + tableName(tableName));
		}
	}

	/** Whether the scheme's special mapping is switched on (its special dimension mappings are used). */
	public static boolean getSpecialMappingStatus(long schemeId) {
		DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "specialmapping",
				new QFilter("id", "=", schemeId).toArray());
		// A scheme that cannot be found counts as switched off.
		return scheme != null && scheme.getBoolean("specialmapping");
	}

	/** The schemes among the ids, of the model, that the org with the number is assigned to. */
	public static Set<Long> filterSchemeAssignOrg(long modelId, List<Long> schemeIds, String orgNumber) {
		QFilter qf = new QFilter("id", "in", schemeIds).and("model", "=", modelId)
				.and("orgentry.org.number", "=", orgNumber);
		return ids(QueryServiceHelper.query("bcm_isscheme", "id", qf.toArray()), "id");
	}

	/**
	 * The schemes among the ids whose member mappings map a source member to the member with the
	 * number of the dimension.
	 */
	public static Set<Long> filterSchemeByDimNumber(long modelId, Long dimensionId, String number, List<Long> schemeIds) {
		QFilter qf = new QFilter("scheme", "in", schemeIds).and("scheme.model", "=", modelId)
				.and("targetdim", "=", dimensionId).and("targetnumber", "=", number).and("srcnumber", "!=", "");
		return ids(QueryServiceHelper.query("bcm_ismembermap", "scheme", qf.toArray()), "scheme");
	}

	/**
	 * The schemes among the ids that have the member with the number as a default: a member
	 * mapping with no source member, taken whatever the source rows hold.
	 */
	public static Set<Long> filterSchemeByDimNumberDef(long modelId, String number, List<Long> schemeIds) {
		QFilter qf = new QFilter("scheme", "in", schemeIds).and("scheme.model", "=", modelId)
				.and("targetnumber", "=", number).and("srcnumber", "=", "");
		return ids(QueryServiceHelper.query("bcm_ismembermap", "scheme", qf.toArray()), "scheme");
	}

	private static Set<Long> ids(DynamicObjectCollection rows, String field) {
		// A scheme with several matching rows appears once.
		Set<Long> ids = new HashSet<>();
		for (DynamicObject row : rows) {
			ids.add(row.getLong(field));
		}
		return ids;
	}

	/** The scheme with the fields the DI services read. */
	public static DynamicObject loadScheme(long schemeId) {
		return BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
	}
}
