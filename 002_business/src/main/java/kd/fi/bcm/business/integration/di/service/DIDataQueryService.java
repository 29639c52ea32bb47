/*
 * Builds the SQL and column lists for each of three steps of one data-integration execution, then
 * returns one page of rows from that SQL. buildDataSql picks the table and columns for the step.
 * queryData runs the SQL, fills the caller's header list and returns the page as strings.
 * getHideFiled and getFilterFild give the step's hidden and filterable columns. Step1 reads
 * extendsTable, while step2 and step3 read extendsTableCp.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.common.util.StringUtil;

public class DIDataQueryService extends AbstractDIDataQueryService {

	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DIDataQueryService.class);

	/**
	 * colNames is an out-parameter: names are added only when the result has rows, and each one
	 * first goes through getOlapColumnName with lableMap and curStep. start is a 1-based page
	 * number: with start 2 and pageRow 10, rows 10 to 19 (0-based) are kept and the loop stops at
	 * row 20. start 0 or pageRow 0 gives an empty list.
	 */
	@Override
	public List<List<Object>> queryData(String sql, Object[] params, List<String> colNames, int start, int pageRow,
										String curStep, Map<String, String> lableMap) {

		List<List<Object>> results = new ArrayList<List<Object>>(10);
		DataSet dataSet = null;
		try {
			dataSet = DB.queryDataSet("DI", BCMConstant.DBROUTE, sql, params);
			RowMeta meta = dataSet.getRowMeta();
			int colNum = meta.getFieldCount();
			// 循环列，存入元素
			String columnName = null;
			// Positions of the four status and message columns, passed with every cell to
			// setSpecialData so it can tell those columns by index.
			Map<Integer, String> specialIndex = new HashMap<Integer, String>(16);
			if (!dataSet.isEmpty()) {
				for (int i = 0; i < colNum; i++) {
					columnName = meta.getFieldName(i);
					if (F_DATAFOM.equals(columnName) || F_MATCHINGSTATUS.equals(columnName)
							|| F_OLAPSTATUS.equals(columnName) || F_MSG.equals(columnName)) {
						specialIndex.put(i, columnName);
					}
					columnName = getOlapColumnName(lableMap, curStep, columnName);
					colNames.add(columnName);
				}
			}
			int i = -1;
			while (dataSet.hasNext()) {
				Row next = dataSet.next();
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
					// A null cell reaches setSpecialData as an empty string.
					row.add(setSpecialData(specialIndex, n, next.get(n) == null ? "" : next.get(n).toString()));

				}
				results.add(row);
			}

			return results;

		} catch (Exception e) {
			// Any failure, including bad SQL, is logged and rethrown as a business exception with
			// a localized no-data message; finally still closes the data set.
			log.error("executeSql failed.", e);
			throw new KDBizException(ResManager.loadKDString("未查询到数据。", "IDIDataQueryService_0", "fi-bcm-formplugin"));

		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
	}

	/**
	 * 构建sql
	 */
	@Override
	public String buildDataSql(String curStep, String extendsTable, String extendsTableCp, Long executeId, String otherFilter) {
		// Step1 reads the original extension table; every other step value reads the copy table.
		String tableName = extendsTableCp;
		if (STEP1.equals(curStep)){
			tableName = extendsTable;

		}
		//构建查询列
		List<String> columnNames =getColumnNames(curStep, executeId, tableName);
		String attrStr = String.join(",", columnNames);
		String idAttr = getIdAttr(tableName);
		//构建sql
		String sql = "select " + attrStr + " from " + tableName + " where " + idAttr + " = " + executeId;
		// otherFilter is appended with no separator, so it must carry its own leading space and
		// keyword, e.g. " and fmsg <> ''".
		if (StringUtils.isNotEmpty(otherFilter)) {
			sql += otherFilter;
		}
		return sql;
	}

	private List<String> getColumnNames(String curStep, Long executeId, String tableName) {
		if (STEP1.equals(curStep))
			return getColumnNamesStep1(executeId, tableName);
		if (STEP2.equals(curStep))
			return getColumnNamesStep2(executeId, tableName);
		if (STEP3.equals(curStep))
			return getColumnNamesStep3(executeId, tableName);
		return null;
	}


	/**
	 * With execution id 0 or the label table, every column is returned unchanged. Otherwise the
	 * list is the first list of the mapping pair, then the scheme's money and text fields prefixed
	 * "f" when set (singlemetric "amount" gives "famount"), then fdatafrom.
	 */
	private List<String> getColumnNamesStep1(Long executeId, String tableName) {
		//获取列
		List<String> columnNames = getColumnNames(tableName);
		if (executeId != 0l && !"t_di_tablelabel".equals(tableName)) {
			DynamicObject scheme = getScheme(executeId);
			List<String> fieldList = getFieldListByDimMapping(columnNames, scheme.getLong("id")).p1;
			String singlemetric = scheme.getString("singlemetric");
			if (!StringUtil.isEmptyString(singlemetric)) {
				fieldList.add("f" + singlemetric);
			}
			String textfield = scheme.getString("textfield");
			if (!StringUtil.isEmptyString(textfield)) {
				fieldList.add("f" + textfield);
			}
			fieldList.add("fdatafrom");
			return fieldList;

		}
		return columnNames;
	}

	/**
	 * Step3 columns are fidnew, the second mapping list, the money and text fields suffixed
	 * "_sum_s" (e.g. "famount_sum_s"), then fmsg and folapstatus. It falls back to all columns as
	 * step1 does.
	 */
	private List<String> getColumnNamesStep3(Long executeId, String tableName) {
		//获取列
		List<String> columnNames = getColumnNames(tableName);
		if (executeId != 0l && !"t_di_tablelabel".equals(tableName)) {
			DynamicObject scheme = getScheme(executeId);
			Pair<List<String>, List<String>> fieldList = getFieldListByDimMapping(columnNames, scheme.getLong("id"));
			List<String> resList = new ArrayList<>();
			resList.add("fidnew");
			resList.addAll(fieldList.p2);
			String singlemetric = scheme.getString("singlemetric");
			if (!StringUtil.isEmptyString(singlemetric)) {
				resList.add("f" + singlemetric + "_sum" + FILED_SOURCE);
			}
			String textfield = scheme.getString("textfield");
			if (!StringUtil.isEmptyString(textfield)) {
				resList.add("f" + textfield + "_sum" + FILED_SOURCE);
			}
			resList.add("fmsg");
			resList.add("folapstatus");
			return resList;

		}
		return columnNames;
	}

	/**
	 * Step2 columns are fidnew, both mapping lists in order, the money and text fields suffixed
	 * "_s" (e.g. "famount_s"), then fmsg and fmatchingstatus.
	 */
	private List<String> getColumnNamesStep2(Long executeId, String tableName) {
		//获取列
		List<String> columnNames = getColumnNames(tableName);
		if (executeId != 0l && !"t_di_tablelabel".equals(tableName)) {
			DynamicObject scheme = getScheme(executeId);
			Pair<List<String>, List<String>> fieldList = getFieldListByDimMapping(columnNames, scheme.getLong("id"));
			List<String> resList = new ArrayList<>();
			resList.add("fidnew");
			resList.addAll(fieldList.p1);
			resList.addAll(fieldList.p2);
			String singlemetric = scheme.getString("singlemetric");
			if (!StringUtil.isEmptyString(singlemetric)) {
				resList.add("f" + singlemetric +FILED_SOURCE);
			}
			String textfield = scheme.getString("textfield");
			if (!StringUtil.isEmptyString(textfield)) {
				resList.add("f" + textfield +FILED_SOURCE);
			}
			resList.add("fmsg");
			resList.add("fmatchingstatus");
			return resList;

		}
		return columnNames;
	}


	/**
	 * Adds to the base hidden set the value-column form the step does not select. With moneyAttr
	 * "amount", step2 adds "famount_sum_s" and step3 adds "famount_s".
	 */
	@Override
	public Set<String> getHideFiled(String curStep, Map<String, String> filterEndsMap) {
		String singlemetric = filterEndsMap.get("moneyAttr");
		String textfield = filterEndsMap.get("textAttr");
		Set<String> hideSet = super.getHideFiled(curStep);
		if (STEP2.equals(curStep)) {
			hideSet.add("f" + singlemetric + "_sum" + FILED_SOURCE);
			hideSet.add("f" + textfield + "_sum" + FILED_SOURCE);
		}else if (STEP3.equals(curStep)) {
			hideSet.add("f" + singlemetric + FILED_SOURCE);
			hideSet.add("f" + textfield + FILED_SOURCE);
		}
		return hideSet;
	}

	/**
	 * Gives the data-query column lists without fidnew and without the money and text value
	 * columns. An unknown step gives null.
	 */
	@Override
	public List<String> getFilterFild(Long schemeId, String curStep, String extendsTable, String extendsTableCp) {
		if (STEP1.equals(curStep)) {
			List<String> columnNames = getColumnNames(extendsTable);
			List<String> resList = getFieldListByDimMapping(columnNames, schemeId).p1;
			resList.add("fdatafrom");
			return resList;
		}else if (STEP2.equals(curStep)) {
			List<String> columnNames = getColumnNames(extendsTableCp);
			Pair<List<String>, List<String>> fieldList = getFieldListByDimMapping(columnNames, schemeId);
			List<String> resList = new ArrayList<>();
			resList.addAll(fieldList.p1);
			resList.addAll(fieldList.p2);
			resList.add("fmsg");
			resList.add("fmatchingstatus");
			return resList;
		}else if(STEP3.equals(curStep)) {
			List<String> columnNames = getColumnNames(extendsTableCp);
			Pair<List<String>, List<String>> fieldList = getFieldListByDimMapping(columnNames, schemeId);
			List<String> resList = new ArrayList<>();
			resList.addAll(fieldList.p2);
			resList.add("fmsg");
			resList.add("folapstatus");
			return resList;
		}
		return null;
	}


}
