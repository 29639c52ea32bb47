/*
 * Declares the step-based paged query contract and its shared constants: the three step names, the
 * four status and message columns whose positions queryData tracks, and the "_s" value-column
 * suffix.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDIDataQueryService {

	String F_MATCHINGSTATUS = "fmatchingstatus";
	String F_DATAFOM = "fdatafrom";
	String F_OLAPSTATUS = "folapstatus";
	String F_MSG = "fmsg";
	String STEP1 = "step1";
	String STEP2 = "step2";
	String STEP3 = "step3";
	String FILED_SOURCE = "_s";

	/**
	 * Implementations fill colNames as a side effect and return only the requested page of rows.
	 */
	List<List<Object>> queryData(String sql, Object[] params, List<String> colNames, int start, int pageRow,
								 String curStep, Map<String, String> label);

	/**
	 * 获取隐藏字段
	 */
	Set<String> getHideFiled(String curStep,Map<String, String> filterEndsMap);



	/**
	 * 构建查询sql
	 */
	String buildDataSql(String curStep, String extendsTable, String extendsTableCp, Long executeId, String otherFilter);


	/**
	 * 构建查询count 的sql
	 */
	String buildCountSql(String curStep, String extendsTable, String extendsTableCp, Long executeId, String otherFilter);


	/**
	 * 构建过滤条件
	 */
    List<String> getFilterFild(Long schemeId, String curStep, String extendsTable, String extendsTableCp);

}
