/*
 * Builds an analytics solution entity for one model from the user's dimension choices, placing
 * each dimension on the rows, the columns or the page. buildSolution picks the row layout from the
 * type string. It then puts each remaining selected dimension on the columns and may add Year and
 * Period columns for the org, year and period types. Last, it turns each dimension not yet placed
 * into a page dimension with its common member. The shared rowColDimNumberList keeps any dimension
 * from being placed twice, and a running product of column member counts, checked against 150,
 * decides whether Year or Period columns get all members or only the current one. Two public
 * checks estimate whether a sheet would exceed 200000 cells.
 */
package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.Sheet;

import org.apache.commons.collections.CollectionUtils;

public class AnalyticsSolutionHelper {

	/**
	 * Cap on the product of column member counts. When adding all years or all periods as columns
	 * would push the product above it, only the common Year or Period member is used instead.
	 */
	private static final int initMaxColumnCount = 150;

	/**
	 * commonMemberMap holds the single member chosen for a dimension and selectDimMemberInfoMap
	 * the member sets chosen for others. Both maps are changed by the Process and AuditTrail
	 * checks below. The step order matters: rows first, then selected columns, then Year/Period
	 * columns, then page dimensions, because each step skips dimensions already recorded in
	 * rowColDimNumberList.
	 */
	public static DynamicObject buildSolution(long modelId, long userId, Map<String, Set<String>> selectDimMemberInfoMap, Map<String, String> commonMemberMap, String type) {
		String Cube = MemberReader.findModelNumberById(modelId);

		String processDimNum = DimTypesEnum.PROCESS.getNumber();
		// Runs before any layout. A single selected leaf Process member is moved from the selected
		// map into the common map, so it cannot become a column and, for the org types, is not put
		// on the rows.
		boolean needDealProcess = AnalyticsSolutionHelper.chekcNeedDealMem(commonMemberMap, selectDimMemberInfoMap, processDimNum, "Process", Cube);

		String atDimNum = DimTypesEnum.AUDITTRIAL.getNumber();
		boolean needDealAt = AnalyticsSolutionHelper.chekcNeedDealMem(commonMemberMap, selectDimMemberInfoMap, atDimNum, "AuditTrail", Cube);

		Date now = TimeServiceHelper.now();
		DynamicObject solutionDy = BusinessDataServiceHelper.newDynamicObject("bcm_analyticssoluentry");
		solutionDy.set("createuserid", userId);
		solutionDy.set("createtime", now);
		solutionDy.set("updateuserid", userId);
		solutionDy.set("updatetime", now);
		solutionDy.set("solutionnumber", CodeRuleUtil.getCodeRuleNumber("bcm_analyticssoluentry", "createtime"));
		solutionDy.set("model", modelId);
		solutionDy.set("turnstatus", 0);
        solutionDy.set("scope", '1');

		QFilter qFilter = new QFilter("model", "=", modelId);
		// Dimensions are sorted by number, descending. This is also the order of the page
		// dimensions built at the end.
		DynamicObjectCollection allDimList = QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber,issysdimension", new QFilter[] {qFilter}, "number desc");
		Map<String, DynamicObject> allDimMap = new HashMap<>();
		for (DynamicObject dim : allDimList)
			allDimMap.put(dim.getString("number"), dim);

		// 行，列维度
		List<String> rowColDimNumberList = new ArrayList<>(10);

		// 构建标题，行维度成员
		if ("Period".equalsIgnoreCase(type)) {
			solutionDy.set("solutionname", ResManager.loadKDString("本组织本年各期数", "AnalyticsSolutionHelper_1", "fi-bcm-formplugin", new Object[0]));

			// The period list depends on the scenario: the common scenario is used, else the first
			// one in the selected set.
			String sceneNumber = commonMemberMap.get("Scenario");
			if (StringUtil.isEmptyString(sceneNumber))
				sceneNumber = selectDimMemberInfoMap.get("Scenario").iterator().next();

			buildRowDimByPeriod(modelId, solutionDy, allDimMap, sceneNumber);
			rowColDimNumberList.add("Period");

		} else if ("Year".equalsIgnoreCase(type)) {
			solutionDy.set("solutionname", ResManager.loadKDString("本组织各年本期数", "AnalyticsSolutionHelper_2", "fi-bcm-formplugin", new Object[0]));

			buildRowDimByYear(modelId, solutionDy, allDimMap);
			rowColDimNumberList.add("Year");

		} else if ("ORG_PERIOD".equalsIgnoreCase(type)) {
			solutionDy.set("solutionname", ResManager.loadKDString("各组织本年各期数", "AnalyticsSolutionHelper_3", "fi-bcm-formplugin", new Object[0]));

			// 行：组织
			buildRowDimByOrg(modelId, solutionDy, allDimMap, commonMemberMap, selectDimMemberInfoMap, rowColDimNumberList,
					needDealAt, needDealProcess);

		} else if ("ORG_YEAR".equalsIgnoreCase(type)) {
			solutionDy.set("solutionname", ResManager.loadKDString("各组织各年本期数", "AnalyticsSolutionHelper_4", "fi-bcm-formplugin", new Object[0]));

			// 行：组织
			buildRowDimByOrg(modelId, solutionDy, allDimMap, commonMemberMap, selectDimMemberInfoMap, rowColDimNumberList,
					needDealAt, needDealProcess);

		} else if ("YEAR_PERIOD".equalsIgnoreCase(type)) {
			solutionDy.set("solutionname", ResManager.loadKDString("本组织各年各期数", "AnalyticsSolutionHelper_5", "fi-bcm-formplugin", new Object[0]));

			// 取所有
			buildRowDimByYear(modelId, solutionDy, allDimMap);
			rowColDimNumberList.add("Year");

		} else if ("ORG_YEAR_PERIOD".equalsIgnoreCase(type)) {
			solutionDy.set("solutionname", ResManager.loadKDString("各组织各年各期数", "AnalyticsSolutionHelper_6", "fi-bcm-formplugin", new Object[0]));

			// 行：组织
			buildRowDimByOrg(modelId, solutionDy, allDimMap, commonMemberMap, selectDimMemberInfoMap, rowColDimNumberList,
					needDealAt, needDealProcess);

		} else if ("ORG".equalsIgnoreCase(type)) {
			solutionDy.set("solutionname", ResManager.loadKDString("各组织本年本期数", "AbstractMultiReportPlugin_224", "fi-bcm-formplugin", new Object[0]));

			// 行：组织
			buildRowDimByOrg(modelId, solutionDy, allDimMap, commonMemberMap, selectDimMemberInfoMap, rowColDimNumberList,
					needDealAt, needDealProcess);
		}

		// 构建列头维度成员设置
		int total = 1;
		// total is the product of the member counts of the columns built from the selection, for
		// example sets of 2 and 3 members give 6. orderCol is the next free column order index.
		int orderCol = 0;

		List<Map.Entry<String, Set<String>>> list = new ArrayList<>(selectDimMemberInfoMap.entrySet());
		// Ascending by set size, so dimensions with fewer members get the lower column order
		// indexes. A dimension already on the rows is skipped by the loop.
		list.sort(Comparator.comparingInt(o -> o.getValue().size()));

		for (Map.Entry<String, Set<String>> entry : list) {
			if (rowColDimNumberList.contains(entry.getKey()))
				continue;

			rowColDimNumberList.add(entry.getKey());
			buildColDim(modelId, solutionDy, allDimMap, entry.getKey(), entry.getValue(), orderCol);
			orderCol++;
			total *= entry.getValue().size();
		}

		// 设置列为年或期间时，默认取本年或当前期间
		// Without a common scenario, the period columns take the periods of the first selected one.
		Map<String, String> periodMemberMap = new HashMap<>(commonMemberMap);
		if (StringUtil.isEmptyString(periodMemberMap.get("Scenario")) && selectDimMemberInfoMap.containsKey("Scenario"))
			periodMemberMap.put("Scenario", selectDimMemberInfoMap.get("Scenario").iterator().next());
		// Only these four types add extra columns. Period, Year and ORG leave the columns as
		// selected.
		if ("ORG_PERIOD".equalsIgnoreCase(type)) {
			// 各组织本年各期数
			buildPeriodColDim(modelId, solutionDy, allDimMap, rowColDimNumberList, periodMemberMap, orderCol, total);

		} else if ("ORG_YEAR".equalsIgnoreCase(type)) {
			// 各组织各年本期数
			buildYearColDim(modelId, solutionDy, allDimMap, rowColDimNumberList, commonMemberMap, orderCol, total);

		} else if ("YEAR_PERIOD".equalsIgnoreCase(type)) {
			// 本组织各年各期数
			buildPeriodColDim(modelId, solutionDy, allDimMap, rowColDimNumberList, periodMemberMap, orderCol, total);

		} else if ("ORG_YEAR_PERIOD".equalsIgnoreCase(type)) {
			// 各组织各年各期数,不管行列，都要判断年份
			if (!rowColDimNumberList.contains("Year")) {
				// Worked case: total 3 and 10 years give yearTotal 30, within 150, so all years
				// become columns and total becomes 30. With 60 years yearTotal is 180,
				// buildYearColDim keeps only the common Year, and total stays 3.
				int yearTotal = total * AnalyticsSolutionHelper.getAllYear(modelId).size();
				// The unmultiplied total is passed because buildYearColDim multiplies by the year
				// count itself and applies the same 150 test.
				buildYearColDim(modelId, solutionDy, allDimMap, rowColDimNumberList, commonMemberMap, orderCol, total);
				orderCol++;
				if (yearTotal <= AnalyticsSolutionHelper.initMaxColumnCount)
					total = yearTotal;
			}
			// When Year is added as a column, the period call gets the next orderCol and a total
			// that includes the year members. A dimension already on the rows is skipped.
			buildPeriodColDim(modelId, solutionDy, allDimMap, rowColDimNumberList, periodMemberMap, orderCol, total);

		}

		// 构建页面
		int order = 0;
		// Each dimension not on the rows or columns becomes a page dimension holding its common
		// member, numbered 0, 1, 2 in query order.
		for (DynamicObject dim : allDimList) {
			String dimNum = dim.getString("number");

			if (rowColDimNumberList.contains(dimNum))
				continue;

			String memberNumber = commonMemberMap.get(dimNum);
			buildPageDim(modelId, solutionDy, allDimMap, dimNum, memberNumber, order);
			order++;
		}

		// The solution is only built in memory; no save is made here.
		return solutionDy;
	}

	/**
	 * Decides whether a dimension counts as fixed to one leaf member. If the selection has exactly
	 * one member and it is a leaf, the dimension moves from selectDimMemberInfoMap to
	 * commonMemberMap and true is returned. A selection with several members returns false. With
	 * no selection, the leaf status of the common member is returned. dim is the map key and
	 * dimType the name passed to the member lookup.
	 */
	private static boolean chekcNeedDealMem(Map<String, String> commonMemberMap, Map<String, Set<String>> selectDimMemberInfoMap,
											String dim, String dimType, String cube) {
		boolean needDeal = false;
		if (selectDimMemberInfoMap.containsKey(dim)) {
			Set<String> dimMems = selectDimMemberInfoMap.get(dim);

			if (dimMems != null && dimMems.size() == 1) {
				String mem = new ArrayList<>(dimMems).get(0);
				IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(cube, dimType, mem);
				needDeal = memberByNumber.isLeaf();

				if (needDeal) {
					selectDimMemberInfoMap.remove(dim);
					commonMemberMap.put(dim, mem);
				}
			}

		} else {
			IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(cube, dimType, commonMemberMap.get(dim));
			needDeal = memberByNumber.isLeaf();
		}

		return needDeal;
	}

	/**
	 * Adds Year as a column only when it is not already on the rows or columns. total arrives as
	 * the product of the existing columns and is multiplied here by the number of leaf years. For
	 * example, 5 × 20 = 100 keeps all 20 years, while 8 × 20 = 160 keeps only the common Year
	 * member.
	 */
	private static void buildYearColDim(long modelId, DynamicObject solutionDy, Map<String, DynamicObject> allDimMap, List<String> rowColDimNumberList,
										Map<String, String> commonMemberMap, int orderCol, int total) {
		if (!rowColDimNumberList.contains("Year")) {
			Set<String> yearSet = new HashSet<>();
			DynamicObjectCollection allYear = AnalyticsSolutionHelper.getAllYear(modelId);
			total *= allYear.size();

			if (total > AnalyticsSolutionHelper.initMaxColumnCount)
				yearSet.add(commonMemberMap.get("Year"));
			else {
				for (DynamicObject year : allYear) {
					yearSet.add(year.getString("number"));
				}
			}
			buildColDim(modelId, solutionDy, allDimMap, "Year", yearSet, orderCol);
			rowColDimNumberList.add("Year");
		}
	}

	/**
	 * Same rule as buildYearColDim, applied to the periods of the scenario in commonMemberMap. If
	 * the scenario has no periods, the Period column is still added with an empty member set and
	 * Period is marked as placed.
	 */
	private static void buildPeriodColDim(long modelId, DynamicObject solutionDy, Map<String, DynamicObject> allDimMap, List<String> rowColDimNumberList,
										  Map<String, String> commonMemberMap, int orderCol, int total) {
		if (!rowColDimNumberList.contains("Period")) {
			DynamicObjectCollection periodCollection = AnalyticsSolutionHelper.getAllPeriod(modelId, commonMemberMap.get("Scenario"));
			Set<String> periodSet = new HashSet<>();
			if (periodCollection != null && periodCollection.size() > 0) {
				total *= periodCollection.size();

				if (total > AnalyticsSolutionHelper.initMaxColumnCount)
					periodSet.add(commonMemberMap.get("Period"));
				else {
					for (DynamicObject period : periodCollection) {
						periodSet.add(period.getString("number"));
					}
				}
			}
			buildColDim(modelId, solutionDy, allDimMap, "Period", periodSet, orderCol);
			rowColDimNumberList.add("Period");
		}
	}

	/**
	 * 行维度为期间
	 */
	private static void buildRowDimByPeriod(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap, String sceneNumber) {
		//构建期间维度
		DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, "rowdim", "Period", "rowdimid", "roworderindex", 0);

		// 构建各期间中维度成员
		DynamicObjectCollection periodCollection = AnalyticsSolutionHelper.getAllPeriod(modelId, sceneNumber);

		// Member ids are joined as id;10 pairs separated by commas, for example ids 101 and 102
		// give 101;10,102;10. The substring drops the trailing comma. Nothing is set when the
		// scenario has no periods.
		if (periodCollection != null && periodCollection.size() > 0) {
			StringBuilder stringBuilder = new StringBuilder();
			for (DynamicObject member : periodCollection)
				stringBuilder.append(member.getLong("id")).append(';').append(10).append(',');

			dimMember.set("rowmenberid", stringBuilder.substring(0, stringBuilder.length() - 1));
		}
	}

	/**
	 * Puts Entity on the rows at order 0. Process follows at order 1 unless it was fixed to a
	 * single leaf. AuditTrail goes at order 2 only if the model has that dimension and it was not
	 * fixed to a single leaf. Each placed dimension is recorded so later steps skip it.
	 */
	private static void buildRowDimByOrg(long modelId, DynamicObject solutionDy, Map<String, DynamicObject> allDimMap, Map<String, String> commonMemberMap,
										 Map<String, Set<String>> selectDimMemberInfoMap, List<String> rowColDimNumberList, boolean needDealAt, boolean needDealProcess) {
		Set<String> entitySet = AnalyticsSolutionHelper.getValueSetByDimNumber("Entity", commonMemberMap, selectDimMemberInfoMap);
		buildRowDim(modelId, solutionDy, allDimMap, "Entity", entitySet, 0);
		rowColDimNumberList.add("Entity");

		if (!needDealProcess) {
			Set<String> processSet = AnalyticsSolutionHelper.getValueSetByDimNumber("Process", commonMemberMap, selectDimMemberInfoMap);
			buildRowDim(modelId, solutionDy, allDimMap, "Process", processSet, 1);
			rowColDimNumberList.add("Process");
		}

		if (!needDealAt && MemberReader.isExistAuditTrailDimension(modelId)) {
			Set<String> auditSet = AnalyticsSolutionHelper.getValueSetByDimNumber("AuditTrail", commonMemberMap, selectDimMemberInfoMap);
			buildRowDim(modelId, solutionDy, allDimMap, "AuditTrail", auditSet, 2);
			rowColDimNumberList.add("AuditTrail");
		}

	}

	/**
	 * A common member wins and is wrapped in a one-element set. Otherwise the selected set is
	 * returned as is, which is null when the dimension was not selected.
	 */
	private static Set<String> getValueSetByDimNumber(String key, Map<String, String> commonMemberMap, Map<String, Set<String>> selectDimMemberInfoMap) {
		String value = commonMemberMap.get(key);
		if (value != null) {
			Set<String> valueSet = new HashSet<>(16);
			valueSet.add(value);
			return valueSet;
		}
		return selectDimMemberInfoMap.get(key);
	}

	/**
	 * Resolves the periods of a scenario. It loads the scenario member by number in the model,
	 * collects the period ids from its sceneperiod entries, queries those period members in dseq
	 * order, then reorders them by the model's period sort map.
	 */
	private static DynamicObjectCollection getAllPeriod(Long modelId, String sceneNumber) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("number", "=", sceneNumber);
		DynamicObject sceneDy = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "id,number,sceneperiod", new QFilter[] {qFilter});
		DynamicObjectCollection periodCollection = sceneDy.getDynamicObjectCollection("sceneperiod");

		Set<Long> periodIdSet = new HashSet<>();
		if (periodCollection != null && periodCollection.size() > 0)
			for (DynamicObject member : periodCollection)
				periodIdSet.add(member.getLong("fbasedataid_id"));

		QFilter filter1 = new QFilter("model", "=", modelId).and("id", "in", periodIdSet);
		DynamicObjectCollection periodArray = QueryServiceHelper.query("bcm_periodmembertree", "id,number", new QFilter[] {filter1}, "dseq");
		List<DynamicObject> periods = AnalyticsSolutionHelper.sortPeriodNums(modelId, DimTypesEnum.PERIOD.getNumber(), periodArray);

		DynamicObjectCollection collection = new DynamicObjectCollection();
		collection.addAll(periods);
		return collection;
	}

	/**
	 * 根据sort表中期间维度编码排序
	 */
	public static List<DynamicObject> sortPeriodNums(long modelId, String dimnum, DynamicObjectCollection periodArray) {
		// A period whose number has no entry in the sort map compares as null and goes last.
		// Stream.sorted is stable on this ordered stream, so such periods keep their dseq order.
		Map<String, Integer> periodSort = AnalyticsDimMemService.getPeriodSort(modelId, dimnum);
		return periodArray.stream()
				.sorted(Comparator.comparing(e -> periodSort.get(e.getString("number")), Comparator.nullsLast(Integer::compareTo)))
				.collect(Collectors.toList());

	}

	/**
	 * Same as buildRowDimByPeriod, but the Year row is filled with each leaf year from getAllYear,
	 * in number order.
	 */
	private static void buildRowDimByYear(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap) {
		DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, "rowdim", "Year", "rowdimid", "roworderindex", 0);

		DynamicObjectCollection members = getAllYear(modelId);

		if (CollectionUtils.isNotEmpty(members)) {
			StringBuilder stringBuilder = new StringBuilder();
			for (DynamicObject member : members)
				stringBuilder.append(member.getLong("id")).append(';').append(10).append(',');

			dimMember.set("rowmenberid", stringBuilder.substring(0, stringBuilder.length() - 1));
		}
	}

	/**
	 * Leaf fiscal-year members of the model, sorted by number, excluding the LastYear and
	 * CurrentYear members.
	 */
	private static DynamicObjectCollection getAllYear(Long modelId) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("isleaf", "=", '1');
		qFilter.and("number", "!=", "LastYear");
		qFilter.and("number", "!=", "CurrentYear");
		return QueryServiceHelper.query("bcm_fymembertree", "id,number", new QFilter[] {qFilter}, "number");
	}

	/**
	 * Adds a row dimension entry. For Entity, only the first number the set yields is stored, as
	 * number;10, and no lookup is made. For other dimensions, the member entity for that dimension
	 * is queried for the given numbers with storagetype other than 3, and the ids are joined as in
	 * buildRowDimByPeriod.
	 */
	private static void buildRowDim(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap,
									String dimNumber, Set<String> memberNumberSet, int order) {
		DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, "rowdim", dimNumber, "rowdimid", "roworderindex", order);

		if ("Entity".equalsIgnoreCase(dimNumber)) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(memberNumberSet.iterator().next()).append(';').append(10);
			dimMember.set("rowmenberid", stringBuilder);

		} else {
			QFilter qFilter = new QFilter("model", "=", modelId);
			qFilter.and("number", "in", memberNumberSet);
			qFilter.and("storagetype", "!=", "3");
			DynamicObjectCollection members = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id,number",
					new QFilter[] {qFilter}, "number");

			if (CollectionUtils.isNotEmpty(members)) {
				StringBuilder stringBuilder = new StringBuilder();
				for (DynamicObject member : members)
					stringBuilder.append(member.getLong("id")).append(';').append(10).append(',');

				dimMember.set("rowmenberid", stringBuilder.substring(0, stringBuilder.length() - 1));
			}
		}
	}

	/**
	 * Column counterpart of buildRowDim, writing to coldim through columndimid, colorderindex and
	 * columnmenberid. Members are ordered by number, not by the order of the set.
	 */
	private static void buildColDim(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap,
									String dimNumber, Set<String> memberNumberSet, int order) {
		DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, "coldim", dimNumber, "columndimid", "colorderindex", order);

		if ("Entity".equalsIgnoreCase(dimNumber)) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(memberNumberSet.iterator().next()).append(';').append(10);
			dimMember.set("columnmenberid", stringBuilder);

		} else {
			QFilter qFilter = new QFilter("model", "=", modelId);
			qFilter.and("number", "in", memberNumberSet);
			qFilter.and("storagetype", "!=", "3");
			DynamicObjectCollection members = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id,number",
					new QFilter[] {qFilter}, "number");

			if (CollectionUtils.isNotEmpty(members)) {
				StringBuilder stringBuilder = new StringBuilder();
				for (DynamicObject member : members)
					stringBuilder.append(member.getLong("id")).append(';').append(10).append(',');

				dimMember.set("columnmenberid", stringBuilder.substring(0, stringBuilder.length() - 1));
			}
		}
	}

	/**
	 * A page dimension holds one member. Entity stores the member number itself. Any other
	 * dimension stores the id of the member found by number, and the field is left unset if no
	 * member matches.
	 */
	private static void buildPageDim(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap,
									 String dimNumber, String memNumber, int order) {
		DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, "pagedim", dimNumber, "dimid", "orderindex", order);

		if ("entity".equalsIgnoreCase(dimNumber)) {
			dimMember.set("menberid", memNumber);

		} else {
			QFilter qFilter2 = new QFilter("model", "=", modelId);
			qFilter2.and("number", "=", memNumber);
			DynamicObject memDim = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id,number",
					new QFilter[] {qFilter2});
			if (memDim != null)
				dimMember.set("menberid", memDim.getLong("id"));
		}
	}

	/**
	 * Appends a new entry to one collection of the solution (rowdim, coldim or pagedim), links it
	 * to the dimension record by number and sets its order index. The field names differ per
	 * collection, so they are passed in. The dimension link is null when the number is not among
	 * the model's dimensions.
	 */
	private static DynamicObject buildSaveDimOfDimInfo(DynamicObject obj, Map<String, DynamicObject> allDimMap,
													   String dimPanel, String dimNumber, String dimIdName, String orderIndexName, int order) {
		DynamicObjectCollection dimCol = obj.getDynamicObjectCollection(dimPanel);
		DynamicObject dimMember = dimCol.addNew();
		DynamicObject dim = allDimMap.get(dimNumber);
		dimMember.set(dimIdName, dim);
		dimMember.set(orderIndexName, order);

		return dimMember;
	}

	/**
	 * 根据维度成员初步判断是否超出方案大小
	 */
	public static boolean checkSheetSize(List<IDNumberTreeNode>[] dimAndMember, Sheet sheet, boolean isH) {
		// 找到另一个轴
		int othersize = isH ? sheet.getMaxRowCount() : sheet.getMaxColumnCount();
		// 看看聚焦轴上所有成员的数量
		int focussize = 1;
		// focussize is the product of the member counts on the focus axis, for example lists of 50
		// and 10 give 500. With 1000 on the other axis the estimate is 500000, above the limit.
		for (List<IDNumberTreeNode> mems : dimAndMember)
			focussize = focussize * mems.size();
		return checkSize(othersize * focussize);
	}

	/**
	 * 判断方案大小,判断行*列
	 */
	public static boolean checkSize(int num) {
		// True means too large: the count exceeds 200000 and the current thread has no
		// isDoubleClick entry in ThreadCache. Exactly 200000 still passes.
		if (num > 200000 && !ThreadCache.exists("isDoubleClick"))
			return true;
		return false;
	}

}
