/*
 * For one model, gives every non-deleted business rule allocation-process records
 * (bcm_bizrulealloprocess) that link it to members of the process dimension. A rule in the "admin"
 * catalog, or whose catalog number is not a leaf business-rule process, is linked to member -1 and
 * flagged iscommon. Any other rule is linked to the IRpt and EIRpt process members when they
 * exist. Links already present are preloaded into a key set to skip duplicates, and addAlloProcess
 * checks the database again. execsortMap carries the next execution order per member across calls,
 * and all new records and flagged rules are saved in two batches at the end.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;

public class NewBizRuleUpdateService extends BcmUpgradeService {

	public Map<String, Object> upgrade(Long modelid) {
		Map<Long, Integer> execsortMap = new HashMap<>(20);
		QFilter filter = new QFilter("model", QCP.equals, modelid);
		filter.and("deletestatus", QCP.equals, false);
		DynamicObject[] rules = BusinessDataServiceHelper.load("bcm_bizruleentity", "scatalog,catalog,iscommon",
						filter.toArray());
		
		// A model without active rules returns success with no changes.
		if(rules == null || rules.length == 0) {
			return success();
		}
		
		// Only leaf members flagged as business-rule processes end up in processMap, so a rule's
		// catalog counts as a process only when it matches one of these numbers.
		QFilter processfilter = new QFilter("model", QCP.equals, modelid);
		processfilter.and("isleaf", QCP.equals, true);
		processfilter.and("isbizrule", QCP.equals, true);
		DynamicObject[] processes = BusinessDataServiceHelper.load("bcm_processmembertree", "number",
						processfilter.toArray());
		
		QFilter excistsFilter = new QFilter("model", QCP.equals, modelid);
		excistsFilter.and("bizrule", QCP.in, Arrays.stream(rules).map(dot -> dot.getLong("id")).collect(Collectors.toList()));
		DynamicObject[] alloprocessed = BusinessDataServiceHelper.load("bcm_bizrulealloprocess", "bizrule,member",
						excistsFilter.toArray());
		
		// Keys join rule id and member id as text. For example, rule 12 linked to member 345 gives
		// "12345", and rule 12 linked to member -1 gives "12-1".
		Map<String, Boolean> extisMap = new HashMap<>(20);
		Arrays.stream(alloprocessed).forEach(dot -> {
			Boolean b = extisMap.put(dot.getString("bizrule.id") + String.valueOf(dot.getLong("member")), Boolean.TRUE);
		});
		
		Map<String, Long> processMap = new HashMap<>(30);
		Arrays.stream(processes).forEach(p -> {
			Long l = processMap.put(p.getString("number"), p.getLong("id"));
		});
		
		
		List<DynamicObject> alloprocess = new ArrayList<DynamicObject>(rules.length);
		List<DynamicObject> updateRules = new ArrayList<DynamicObject>(rules.length);
		// The same process dimension id is written on every new record for this model.
		long dimensionid = BizRuleUtil.getProcessDimensionId(modelid);
		for (int i = 0; i < rules.length; i++) {
			DynamicObject rule = rules[i];
			String processnumber = rule.getString("catalog.number");
			// scatalog is a multi-value field: the rule is the admin group's when one of its catalogs is "admin".
			String catalogNumber = rule.getDynamicObjectCollection("scatalog").stream().map(s -> s.getString("fbasedataid.number")).filter("admin"::equalsIgnoreCase).findFirst().orElse(null);
			Long ruleid = rule.getLong("id");
			// An admin rule is linked and flagged only when its -1 link is not already in the
			// preloaded set. Otherwise the rule is left untouched.
			if ("admin".equalsIgnoreCase(catalogNumber)) {
				String alloprocessid = "-1";
				if (!extisMap.containsKey((String.valueOf(ruleid) + String.valueOf(alloprocessid)))) {
					addAlloProcess(alloprocess, modelid, ruleid, dimensionid, Long.valueOf(alloprocessid), execsortMap);
					rule.set("iscommon", true);
					updateRules.add(rule);
				}
			} else {
				// 非管理员组
				if (StringUtils.isNotEmpty(processnumber) && processMap.get(processnumber) != null) {
					Long irptProcessId = processMap.get("IRpt");
					if (irptProcessId != null && !extisMap.containsKey((String.valueOf(ruleid) + String.valueOf(irptProcessId)))) {
						addAlloProcess(alloprocess, modelid, ruleid, dimensionid, irptProcessId, execsortMap);
					}
					Long eirptProcessId = processMap.get("EIRpt");
					if (eirptProcessId != null && !extisMap.containsKey((String.valueOf(ruleid) + String.valueOf(eirptProcessId)))) {
						addAlloProcess(alloprocess, modelid, ruleid, dimensionid, eirptProcessId, execsortMap);
					}
				} else {
					// This branch does not consult the preloaded set, so the rule is flagged
					// iscommon and resaved even when its -1 link already exists. addAlloProcess
					// still prevents a duplicate record.
					String alloprocessid = "-1";
					addAlloProcess(alloprocess, modelid, ruleid, dimensionid, Long.valueOf(alloprocessid), execsortMap);
					rule.set("iscommon", true);
					updateRules.add(rule);
				}
			}
		}
		// Records are saved only after the loop, and their execsort values were already reserved
		// in execsortMap while building them.
		if (alloprocess.size() > 0) {
			SaveServiceHelper.save(alloprocess.toArray(new DynamicObject[0]));
		}
		if (updateRules.size() > 0) {
			SaveServiceHelper.save(updateRules.toArray(new DynamicObject[0]));
		}
		return success();
	}

	/**
	 * Queries the database for an identical model, rule, dimension and member record and appends a
	 * new unsaved record only when none exists.
	 */
	private void addAlloProcess(List<DynamicObject> alloprocess, Long modelid, Long ruleid, long dimensionid,
			Long alloprocessid, Map<Long, Integer> execsortMap) {
		QFilter qFilter = new QFilter("model", "=", modelid);
		qFilter.and("bizrule", "=", ruleid);
		qFilter.and("dimension", "=", dimensionid);
		qFilter.and("member", "=", alloprocessid);
		boolean exist = QueryServiceHelper.exists("bcm_bizrulealloprocess", qFilter.toArray());
		if (exist) { // 已存在，跳过
			return;
		} else { // 不存在，添加且设置默认执行顺序
			DynamicObject tempallo = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulealloprocess");
			tempallo.set("bizrule", ruleid);
			tempallo.set("dimension", dimensionid);
			tempallo.set("member", alloprocessid);
			tempallo.set("model", modelid);
			tempallo.set("execsort", getMaxSort(modelid, alloprocessid, execsortMap));
			alloprocess.add(tempallo);
		}
		
	}
	
	/**
	 * On the first request for a process member, reads the highest stored execsort for that member
	 * in the model and returns it plus 1, or 1 when none is stored, caching the result. Later
	 * requests increment the cached value, so with a stored maximum of 4, successive new records
	 * get 5, 6, 7.
	 */
	private int getMaxSort(long modelid, Long processid, Map<Long, Integer> execsortMap) {
		Integer execsort = execsortMap.get(processid);
		if(execsort == null) {
			QFilter filter = new QFilter("member", QCP.equals, processid);
			filter.and("model", QCP.equals, modelid);
			DynamicObject[] result = BusinessDataServiceHelper.load("bcm_bizrulealloprocess", "execsort",
					filter.toArray(), "execsort desc", 1);
			if( result != null && result.length != 0) {
				execsortMap.put(processid, result[0].getInt("execsort") + 1);
				return result[0].getInt("execsort") + 1;
			}
			execsortMap.put(processid, 1);
			return 1;
		} else {
			execsortMap.put(processid, execsort + 1);
			return execsort + 1;
		}
		
	}
}
