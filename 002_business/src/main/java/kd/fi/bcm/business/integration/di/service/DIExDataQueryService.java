/*
 * Runs the same paged query contract as the sibling service, but drops hidden columns inside
 * queryData and assembles the SQL per step. Step1 selects mapped dimension columns from the
 * extension table. Step2 joins the copy table to the extension table, putting each mapped source
 * value beside its copy row. Step3 reads the copy table without its "_s" columns. Result column
 * names are lowercased before the hidden-set check.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class DIExDataQueryService extends AbstractDIDataQueryService {

	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DIExDataQueryService.class);


	/**
	 * colNames is filled only when rows exist, start is a 1-based page number, and at most pageRow
	 * rows are returned. A hidden column is skipped before the status-column check.
	 */
	@Override
	public List<List<Object>> queryData(String sql, Object[] params, List<String> colNames, int start, int pageRow,
										String curStep, Map<String, String> label) {

		List<List<Object>> results = new ArrayList<List<Object>>(10);
		Set<String> hidFields= getHideFiled(curStep);
		DataSet datas = null;
		try {
			datas = DB.queryDataSet("DI", BCMConstant.DBROUTE, sql, params);
			RowMeta meta = datas.getRowMeta();
			int colNum = meta.getFieldCount();
			// 循环列，存入元素
			String columnName = null;
			// Indexes of hidden columns are checked again for each cell, so every row has as many
			// entries as colNames.
			Set<Integer> hideIndex = new HashSet<>(16);
			Map<Integer, String> specialIndex = new HashMap<>(16);
			if (!datas.isEmpty()) {
				for (int i = 0; i < colNum; i++) {
					columnName = meta.getFieldName(i).toLowerCase();
					if (hidFields.contains(columnName)) {
						hideIndex.add(i);
						continue;
					} else if (F_DATAFOM.equals(columnName) || F_MATCHINGSTATUS.equals(columnName)
							|| F_OLAPSTATUS.equals(columnName) || F_MSG.equals(columnName)) {
						specialIndex.put(i, columnName);
					}
					columnName = getOlapColumnName(label, curStep, columnName);
					colNames.add(columnName);
				}
			}
			int i = -1;
			while (datas.hasNext()) {
				Row next = datas.next();
				i++;
				if (i < (start - 1) * pageRow) {
					continue;
				}
				// 中止循环条件，不再循环后面的记录
				if (i >= start * pageRow) {
					break;
				}
				List<Object> row = new ArrayList<Object>(10);
				for (int n = 0; n < colNum; n++) {
					if(!hideIndex.contains(n)) {
						row.add(setSpecialData(specialIndex, n, next.get(n) == null ? "" : next.get(n).toString()));
					}
				}
				results.add(row);
			}

			return results;

		} catch (Exception e) {
			// All failures are logged and rethrown as a business exception with a localized
			// no-data message; the data set is closed in finally.
			log.error("executeSql failed.", e);
			throw new KDBizException(ResManager.loadKDString("未查询到数据。", "IDIDataQueryService_0", "fi-bcm-formplugin"));

		} finally {
			if (datas != null) {
				datas.close();
			}
		}
	}


	/**
	 * The filter map is not used; the hidden set depends only on the step.
	 */
	@Override
	public Set<String> getHideFiled(String curStep, Map<String, String> filterEndsMap) {
		return super.getHideFiled(curStep);
	}

	@Override
	public String buildDataSql(String curStep, String extendsTable, String extendsTableCp, Long executeId, String otherFilter) {
		if (STEP1.equals(curStep))
			return getDataSqlStep1(extendsTable, executeId, otherFilter);
		if (STEP2.equals(curStep))
			return getDataSqlStep2(extendsTable, extendsTableCp, executeId, otherFilter);
		if (STEP3.equals(curStep))
			return getDataSqlStep3(extendsTableCp, executeId, otherFilter);
		return null;
	}

	/**
	 * fidnew is added first and skipped in the loop so it appears once; every column ending in
	 * "_s" is left out.
	 */
	private String getDataSqlStep3(String tableName, Long executeId, String otherFilter) {
		//获取列
		List<String> columnNames = getColumnNames(tableName);
		List<String> newColumnNames = new ArrayList<>();


		newColumnNames.add("fidnew");
		for (String column : columnNames) {

			if(column.endsWith("_s") || "fidnew".equals(column)) {
				continue;
			}
			newColumnNames.add(column);
		}
		//构建sql
		return getDataSql(newColumnNames, tableName, executeId, otherFilter);
	}

	/**
	 * Joins the copy table (a) with the extension table (b) on a.fimpid and b's first primary key
	 * once fexecuteid is removed, so the key list needs another column. Select order is a's copy
	 * columns, then one aliased b column per mapping, then a.fmsg and a.fmatchingstatus with no
	 * trailing comma. With the label table or execution id 0 it returns the step1 SQL over
	 * extendsTable.
	 */
	private String getDataSqlStep2(String extendsTable, String extendsTableCp, Long executeId, String otherFilter) {
		StringBuilder sb = new StringBuilder();
		if (!"t_di_tablelabel".equals(extendsTable) && executeId != 0) {
			//获取方案
			DynamicObject scheme = getScheme(executeId);
			DIExtendDim4SchemeService dss = new DIExtendDim4SchemeService(scheme);
			Set<String> fieldNumber2Name = dss.getFieldNumber2Name_DT_ID().keySet();
			// Lowercased so that the startsWith match in getFieldList compares lowercase on both
			// sides.
			fieldNumber2Name = fieldNumber2Name.stream().map(String::toLowerCase).collect(Collectors.toSet());
			//获取维度和维度成员field列表
			List<Map<String, String>> fieldList = getFieldList(fieldNumber2Name, scheme.getLong("id"));
			//获取已经存在的字段
			List<String> columnNames = getCpColumnNames(extendsTableCp);
			//获取主键属性
			List<String> primaryKeys = DB.getPrimaryKeys(BCMConstant.DBROUTE, extendsTable);
			primaryKeys.remove("fexecuteid");
			//构建sql
			sb.append("select ");

			for(String column :columnNames){
				sb.append("a.").append(column).append(",");
			}
			for (Map<String, String> field : fieldList) {
				sb.append("b.f").append(field.get("key")).append(" as ").append(field.get("key")).append("_").append(field.get("value")).append(",");
			}
			//添加需要的字段
			List<String> needAddList = getNeedAddSet();
			for(int i=0;i<needAddList.size();i++){
				if(i==needAddList.size()-1){
					sb.append("a.").append(needAddList.get(i));
				}else{
					sb.append("a.").append(needAddList.get(i)).append(",");
				}
			}
			sb.append(" from ").append( extendsTableCp).append(" a left join ").append( extendsTable).append(" b");
			sb.append(" on a.fimpid = b.").append(primaryKeys.get(0));
			// Both sides are restricted to the same execution; a non-null otherFilter follows
			// after a space.
			sb.append(" where a.fexecuteid = ").append(executeId);
			sb.append(" and b.fexecuteid = ").append(executeId);
			if(otherFilter!=null){
				sb.append(" ").append(otherFilter);
			}
			return sb.toString();
		}
		return getDataSqlStep1(extendsTable, executeId, otherFilter);

	}

	private List<String> getNeedAddSet() {
		List<String> needAddList = new ArrayList<>();
		needAddList.add("fmsg");
		needAddList.add("fmatchingstatus");
		return needAddList;

	}


	/**
	 * fidnew goes first. Columns ending in "_sum", ftraceid, fmsg, fmatchingstatus and a repeated
	 * fidnew are dropped; fmsg and fmatchingstatus come back at the end of the step2 select.
	 */
	private List<String> getCpColumnNames(String extendsTableCp) {
		//获取列
		List<String> columnNames = getColumnNames(extendsTableCp);
		List<String> newColumnNames = new ArrayList<>();
		newColumnNames.add("fidnew");
		//需要隐藏的字段
		Set<String> hideSet = getHideSet();

		for (String column : columnNames) {

			if(column.endsWith("_sum") || hideSet.contains(column) || "fidnew".equals(column)) {
				continue;
			}
			newColumnNames.add(column);
		}
		return newColumnNames;
	}

    private Set<String> getHideSet() {
        Set<String> hideSet = new HashSet<>();
        hideSet.add("ftraceid");
        hideSet.add("fmsg");
        hideSet.add("fmatchingstatus");
        return hideSet;
    }


	/**
	 * Keeps each of the scheme's dimension mappings whose lowercased number starts with one of the
	 * prefixes. The first matching prefix ends the inner loop, so a mapping is added at most once.
	 * The number must contain '-': "p-q" gives key "q" and value "p", which step2 turns into "b.fq
	 * as q_p".
	 */
	private List<Map<String, String>> getFieldList(Set<String> fieldNumber2Name, Long schemeId) {
	    QFilter schemeQf = new QFilter("scheme", "=", schemeId);
        DynamicObjectCollection dimMapping = QueryServiceHelper.query("bcm_isdimmap", "id, number", new QFilter[]{schemeQf});
		List<Map<String, String>> fieldList = new ArrayList<>(16);
		Map<String, String> fieldMap = null;
		for (DynamicObject dynamicObject : dimMapping) {
			for (String preKey : fieldNumber2Name) {
				String number = dynamicObject.getString("number").toLowerCase();
				if (number.startsWith(preKey)) {
					fieldMap = new HashMap<>();
					fieldMap.put("key",number.split("-")[1].toLowerCase());
					fieldMap.put("value",number.split("-")[0].toLowerCase());
					fieldList.add(fieldMap);
					break;
				}
			}
		}
		return fieldList;
	}

	/**
	 * With a non-zero execution id and a non-label table, the select list narrows to the first
	 * mapping list plus fdatafrom; otherwise every column is selected.
	 */
	private String getDataSqlStep1(String tableName, Long executeId, String otherFilter) {
		//获取列
		List<String> columnNames = getColumnNames(tableName);
		if (executeId != 0 && !"t_di_tablelabel".equals(tableName)) {
			//获取方案
			DynamicObject scheme = getScheme(executeId);
			columnNames = getFieldListByDimMapping(columnNames, scheme.getLong("id")).p1;
			columnNames.add("fdatafrom");
			//构建sql
			return getDataSql(columnNames, tableName, executeId, otherFilter);

		}
		return getDataSql(columnNames, tableName, executeId, otherFilter);
	}

	private String getDataSql(List<String> columnNames, String tableName, Long executeId, String otherFilter) {
		String attrStr = String.join(",", columnNames);
		String idAttr = getIdAttr(tableName);
		//构建sql
		String sql = "select " + attrStr + " from " + tableName + " where " + idAttr + " = " + executeId;
		// A non-empty otherFilter is appended with no separator, so it must start with its own
		// space and keyword.
		if (StringUtils.isNotEmpty(otherFilter)) {
			sql += otherFilter;
		}
		return sql;
	}


	/**
	 * Step1 gives the mapped columns plus fdatafrom. Step2 gives the copy columns plus fmsg and
	 * fmatchingstatus, minus fidnew and folapstatus. Step3 gives every copy column except fidnew,
	 * "_s" columns and fmatchingstatus. Any other step gives null.
	 */
	@Override
	public List<String> getFilterFild(Long schemeId, String curStep, String extendsTable, String extendsTableCp) {
		if (STEP1.equals(curStep)) {
			List<String> columnNames = getColumnNames(extendsTable);
			columnNames = getFieldListByDimMapping(columnNames, schemeId).p1;
			columnNames.add("fdatafrom");
			return columnNames;
		} else if (STEP2.equals(curStep)) {
			List<String> columnNames = getCpColumnNames(extendsTableCp);
			List<String> needAddList = getNeedAddSet();
			columnNames.addAll(needAddList);
			//移除fidnew,olapstatus
			columnNames.remove("fidnew");
			columnNames.remove("folapstatus");
			return columnNames;
		} else if (STEP3.equals(curStep)) {
			List<String> columnNames = getColumnNames(extendsTableCp);
			//移除fidnew、_s结尾字段和matchingstatus
			List<String> newColumnNames = new ArrayList<>();
			for (String column : columnNames) {
				if (column.endsWith("_s") || "fidnew".equals(column))
					continue;
				newColumnNames.add(column);

			}

			newColumnNames.remove("fmatchingstatus");

			return newColumnNames;
		}
		return null;
	}

}
