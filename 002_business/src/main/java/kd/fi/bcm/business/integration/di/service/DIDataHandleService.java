/*
 * Builds the physical plan tables of one scheme, year and period from its source table, and
 * records a label row for each of their columns. doCreate reads the source table's column types
 * first, so each plan column mirrors the source's type and falls back to a default only when the
 * source lacks that column. It then runs the import table's DDL and primary key, asks the
 * inherited getCopyTableDdl for the comparison table built from the scheme's mapping dimensions,
 * and indexes both tables. All labels are saved in one batch at the end, and the dimension names
 * gathered while building the import table are reused for the comparison table's source-column
 * labels.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Creates the plan tables of a scheme for one year and period from the scheme's source table:
 * <ul>
 * <li>the import table: a key (fid), one column per source dimension of the scheme
 * (bcm_isbaseentlist), the measure and the text field, where a row came from (fdatafrom) and the
 * execution it belongs to (fexecuteid); the column types follow the source table's;</li>
 * <li>the comparison table (see {@link #getCopyTableDdl}): the converted rows.</li>
 * </ul>
 * Each column gets a label row (di_tablelabel) naming it for the user.
 */
public class DIDataHandleService extends DIAbstractDataHandleService {

	private static final String PK = "fid";

	@Override
	protected void doCreate(Pair<String, String> tableNames, DynamicObject scheme, String yearNum, String periodNum) {
		String sourceTable = DIIntegrationUtil.getSourceTable(scheme);
		// Stops before any DDL runs, so a missing source table leaves no half-built plan tables
		// and no labels.
		if (!DIIntegrationUtil.existsTable(sourceTable)) {
			throw new KDBizException(String.format(ResManager.loadKDString("源数据表%s不存在。", "DIDataHandleService_14",
					"fi-bcm-business"), sourceTable));
		}
		// Keys are lower-cased so the lookups in columnType match however the database reports
		// column names.
		Map<String, String> sourceTypes = new HashMap<>(16);
		for (FieldInfo field : DB.getFieldInfo(BCMConstant.DBROUTE, sourceTable)) {
			sourceTypes.put(field.getFieldName().toLowerCase(), field.getDataType());
		}
		long schemeId = scheme.getLong("id");
		long modelId = scheme.getLong("model.id");
		String singlemetric = scheme.getString("singlemetric");
		String textfield = scheme.getString("textfield");
		String metricType = columnType(sourceTypes, "f" + singlemetric, DECIMAL);
		String textType = columnType(sourceTypes, "f" + textfield, VARCHAR_200);
		// Set before the key column is appended, since the next buildSql call reads this field for
		// the key's type.
		this.impTablePkType = BIGINT;

		List<DynamicObject> labels = new ArrayList<>(16);
		String importTable = tableNames.p1;
		StringBuilder sb = new StringBuilder();
		appendCreate(sb, importTable);
		buildSql(sb, PK, impTablePkType);
		addTableLabelObj(labels, schemeId, importTable, PK, "ID");
		Map<String, String> srcNames = new HashMap<>(16);
		for (DynamicObject dim : BusinessDataServiceHelper.load("bcm_isbaseentlist", "number,name",
				new QFilter[]{new QFilter("scheme", "=", schemeId)}, "number")) {
			// Dimension numbers are lower-cased and prefixed with "f": number "Entity" gives
			// column "fentity", and srcNames is keyed by "entity" so the comparison labels below
			// can find its name.
			String column = "f" + dim.getString("number").toLowerCase();
			buildSql(sb, column, columnType(sourceTypes, column, VARCHAR_100));
			addTableLabelObj(labels, schemeId, importTable, column, dim.getString("name"));
			srcNames.put(dim.getString("number").toLowerCase(), dim.getString("name"));
		}
		if (StringUtils.isNotEmpty(singlemetric)) {
			buildSql(sb, "f" + singlemetric, metricType);
			addTableLabelObj(labels, schemeId, importTable, "f" + singlemetric, label("度量数值", "DIDataHandleService_4"));
		}
		if (StringUtils.isNotEmpty(textfield)) {
			buildSql(sb, "f" + textfield, textType);
			addTableLabelObj(labels, schemeId, importTable, "f" + textfield, label("度量文本", "DIDataHandleService_5"));
		}
		buildSql(sb, "fdatafrom", "char(1)");
		addTableLabelObj(labels, schemeId, importTable, "fdatafrom", label("来源", "DIDataHandleService_13"));
		buildSql(sb, "fexecuteid", BIGINT);
		addTableLabelObj(labels, schemeId, importTable, "fexecuteid", null);
		// Closes the column list by overwriting the statement's last character with ')', so this
		// must follow the last column appended.
		sb.setCharAt(sb.length() - 1, ')');
		DB.execute(BCMConstant.DBROUTE, sb.toString());
		// The primary key is added by a separate statement, which needs the table to exist
		// already.
		DB.execute(BCMConstant.DBROUTE, buildPkSql(importTable, PK));

		Pair<Set<String>, Collection<String>> mappingDim = getMappingDim(schemeId, modelId);
		String compareTable = tableNames.p2;
		Pair<String, String> copyDdl = getCopyTableDdl(compareTable, singlemetric, metricType, textfield, textType, mappingDim);
		// The comparison table's two statements run in order, p1 before p2, and the indexes are
		// created only after both tables exist.
		DB.execute(BCMConstant.DBROUTE, copyDdl.p1);
		DB.execute(BCMConstant.DBROUTE, copyDdl.p2);
		createIndex(importTable, compareTable);

		addTableLabelObj(labels, schemeId, compareTable, "fidnew", label("ID_转换", "DIDataHandleService_11"));
		for (String src : mappingDim.p1) {
			addTableLabelObj(labels, schemeId, compareTable, "f" + src + FILED_SOURCE, String.format(
					label("%s_源", "DIDataHandleService_2"), srcNames.getOrDefault(src, src)));
		}
		Map<String, String> dimNames = MemberReader.getDimNumberMapNameById(modelId);
		for (String target : mappingDim.p2) {
			addTableLabelObj(labels, schemeId, compareTable, "f" + target.toLowerCase() + FILED_TARGET, String.format(
					label("%s_目标", "DIDataHandleService_3"), dimNames.getOrDefault(target, target)));
		}
		addTableLabelObj(labels, schemeId, compareTable, "fmsg", label("备注_转换", "DIDataHandleService_12"));
		addTableLabelObj(labels, schemeId, compareTable, "fmatchingstatus", label("匹配状态", "DIDataHandleService_6"));
		addTableLabelObj(labels, schemeId, compareTable, "folapstatus", label("入库状态", "DIDataHandleService_7"));
		// Labels are saved only after every DDL statement has succeeded; a failing statement
		// throws before this and saves none.
		SaveServiceHelper.save(labels.toArray(new DynamicObject[0]));
	}

	/** The column type of the plan table for a source column: the source's type as DDL, else the default. */
	private String columnType(Map<String, String> sourceTypes, String column, String defaultType) {
		String type = sourceTypes.get(column.toLowerCase());
		// A missing source column yields the default as is, while a found type is turned into DDL
		// text by the inherited transformFileType; for example, with no "famount" in the source,
		// the measure "amount" gets DECIMAL.
		return type == null ? defaultType : transformFileType(type);
	}

	private static String label(String text, String key) {
		return ResManager.loadKDString(text, key, "fi-bcm-business");
	}
}
