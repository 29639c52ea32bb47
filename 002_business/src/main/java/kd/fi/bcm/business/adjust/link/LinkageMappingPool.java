/*
 * Finds the linkage rules that apply to a batch of adjustment rows and hands each row its matching
 * rules. initAdjustLinkageConfig must be called first: it turns each row's account and change type
 * into an "accountNumber_changeTypeNumber" key, looks the key up in a per-thread index of rules
 * effective for the model, scenario, year and period, then loads full details of the matched
 * rules. getNeedLinkageConfig and nonLinkageConfig only read the two maps that call fills. Both
 * maps stay empty until then.
 */
package kd.fi.bcm.business.adjust.link;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.LinkageTypeEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.QFBuilder;

public class LinkageMappingPool {

	/**
	 * Fixed at construction; they pick both the rules and the per-thread cache entry.
	 */
	private Long modelId;
	private Long scenarioId;
	private Long periodId;
	private Long yearId;

	// 联动规则 科目_变动类型 -> 规则ids
	private Map<String, Set<Long>> aclinkIdMap = new HashMap<>(16);
	// 当前分录上下文中所有联动规则map <id, 规则>
	private Map<Object, DynamicObject> curLinkageConfigMap = new HashMap<>(16);

	public LinkageMappingPool(Long modelId, Long scenarioId, Long yearId, Long periodId) {
		this.modelId = modelId;
		this.scenarioId = scenarioId;
		this.yearId = yearId;
		this.periodId = periodId;
	}

	/**
	 * Groups change-type ids by account id, e.g. rows (A1,C1), (A1,C2), (A2,C1) give {A1:{C1,C2},
	 * A2:{C1}}.
	 */
	private Map<Long, Set<Long>> filterAccountAndChangetype(Collection<DynamicObject> adjustData) {
		Map<Long, Set<Long>> set = Maps.newHashMap();
		Set<Long> changetypeSet = null;
		for (DynamicObject e : adjustData) {
			changetypeSet = set.get(DynUtils.getBaseId(e, "account"));
			if (changetypeSet == null) {
				changetypeSet = new HashSet<>();
				set.put(DynUtils.getBaseId(e, "account"), changetypeSet);
			}
			changetypeSet.add(DynUtils.getBaseId(e, "changetype"));
		}
		return set;
	}

	/**
	 * Builds the key-to-rule-ids index from enabled rules of the model and scenario that have an
	 * entry of target type.
	 */
	private static Map<String, List<Long>> initAllLinkageConfig(Long modelId, Long scenarioId, Long yearId,
			Long periodId) {
		Map<String, List<Long>> res = new HashMap<>(16);
		QFBuilder qf = new QFBuilder("model", "=", modelId);
		qf.add("scenario", "=", scenarioId);
		qf.add("status", "=", "1");
		qf.add("entryentity.linkagetype", "=", LinkageTypeEnum.TARGET.getIndex());

		Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache(
				"bcm_linkagemapping",
				"id, entryentity.account, entryentity.changetype,entryentity.linkagetype,effective.effectiveyear, effective.effectiveperiod, effective.applytype, effective.yearscope",
				qf.toArray());
		// With no rules the empty map is returned and the model's year ids are never fetched.
		if (!dys.isEmpty()) {
			List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId); // 获取年维度下所有的ids
			dys.forEach((linkConfigId, dy) -> {
				// 判断每条规则的适用年，是否被选中的调整年
				DynamicObjectCollection effectives = dy.getDynamicObjectCollection("effective");
				if (ConvertDifferenceHandle.isApply(yearId, periodId, effectives, yearIdsList)) {
					DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");
					// Only entries not of target type are indexed. A rule with several such
					// entries under one key is added once per entry, so a list can repeat an id;
					// the Set in aclinkIdMap drops the repeats.
					entryentity.stream()
							.filter(e -> !LinkageTypeEnum.TARGET.getIndex().equals(e.getString("linkagetype")))
							.forEach(e -> {
								List<Long> linkageConfigIds = res.computeIfAbsent(
										getAccountAndChangeTypeKey(e.getString("account.number"),
												e.getString("changetype.number")),
										k -> new ArrayList<>(10));
								linkageConfigIds.add((Long) linkConfigId);
							});
				}
			});

		}
		return res;
	}

	private static Map<String, List<Long>> getAllLinkageConfigCache(Long modelId, Long scenarioId, Long yearId,
			Long periodId) {
		// The map is cached per thread for each model, scenario, year and period.
		return (Map) ThreadCache.get("linkageMapping-config_" + modelId + "_" + scenarioId + "_" + yearId + "_" + periodId,
				() -> initAllLinkageConfig(modelId, scenarioId, yearId, periodId));
	}

	/**
	 * 初始化当前分录上下文中相关的联动规则
	 */
	public void initAdjustLinkageConfig(Collection<DynamicObject> adjustData) {
		// 收集 科目_变动类型 键
		Set<String> keys = new HashSet<>(16);
		// Ids become member numbers because the cached index is keyed by numbers, not ids.
		filterAccountAndChangetype(adjustData).forEach((acc, changeTypeSet) -> {
			IDNumberTreeNode acctree = MemberReader.findMemberById(modelId.longValue(), "bcm_accountmembertree", acc);
			changeTypeSet.stream().forEach(changType -> {
				IDNumberTreeNode chatree = MemberReader.findMemberById(modelId.longValue(), "bcm_changetypemembertree",
						changType);
				keys.add(getAccountAndChangeTypeKey(acctree.getNumber(), chatree.getNumber()));
			});
		});

		// Union of all matched rule ids across keys, used for the single detail load below.
		Set<Long> ids = new HashSet<>(16);
		keys.stream().forEach(e -> {
			// 没有匹配到规则的键不记录
			List<Long> configs = getAllLinkageConfigCache(modelId, scenarioId, yearId, periodId).getOrDefault(e,
					Collections.emptyList());
			if (!configs.isEmpty()) {
				Set<Long> tempIds = aclinkIdMap.computeIfAbsent(e, k -> new HashSet<>(16));
				tempIds.addAll(configs);
				ids.addAll(configs);
			}
		});

		// With no matches curLinkageConfigMap is left as it was, so nonLinkageConfig still reports
		// true on a first call.
		if (!ids.isEmpty()) {
			String selector = "number, " // 编码
					+ "entryentity.id, "     // 明细ID
					+ "entryentity.template, " // 取数模板
					+ "entryentity.groupnum, " // 组号
					+ "entryentity.seq, " // 序号
					+ "entryentity.linkagetype, " // 来源类型
					+ "entryentity.weight, " // 权重
					+ "entryentity.operator, " // 运算类型
					+ "entryentity.account, " // 科目(联动目标)
					+ "entryentity.audittrial, " // 审定科目（来源参数）
					+ "entryentity.changetype, " // 变动类型(联动目标)
					+ "entryentity.mycompany, " // 本公司(联动目标)
					+ "entryentity.intercompany, " // 伙伴公司(联动目标)
					+ "entryentity.userdefined1, " // 自定义1(联动目标)
					+ "entryentity.userdefined2, " // 自定义2(联动目标)
					+ "entryentity.userdefined3, " // 自定义3(联动目标)
					+ "entryentity.userdefined4, " // 自定义4(联动目标)
					+ "entryentity.userdefined5, " // 自定义5(联动目标)
					+ "entryentity.userdefined6," // 自定义6(联动目标)
					+ "entryentity.mycompanyrange, " // 本公司范围
					+ "entryentity.intercompanyrange, " // 伙伴公司范围
					+ "entryentity.userdefinedrange1, " // 自定义1范围
					+ "entryentity.userdefinedrange2, " // 自定义2范围
					+ "entryentity.userdefinedrange3, " // 自定义3范围
					+ "entryentity.userdefinedrange4, " // 自定义4范围
					+ "entryentity.userdefinedrange5, " // 自定义5范围
					+ "entryentity.userdefinedrange6";  // 自定义6范围
			// Replaces, rather than merges, any rules loaded by an earlier call.
			curLinkageConfigMap = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", selector,
					new QFBuilder("id", "in", ids).toArray());
		}
	}

	/**
	 * 获取当前分录需要的联动规则
	 */
	public List<DynamicObject> getNeedLinkageConfig(DynamicObject adjust) {
		// Built the same way as the keys in initAdjustLinkageConfig, so a row passed there finds
		// its rule ids here.
		String acctAndChatKey = getAccountAndChangeTypeKey(modelId.longValue(), adjust);
		Set<Long> linkageConfigIds = aclinkIdMap.getOrDefault(acctAndChatKey, Collections.emptySet());
		// Ids whose rule the detail load did not return are dropped.
		return linkageConfigIds.stream().map(linkconfigId -> curLinkageConfigMap.get(linkconfigId))
				.filter(Objects::nonNull).collect(Collectors.toList());
	}

	/**
	 * 判断是否没有联动规则
	 */
	public boolean nonLinkageConfig() {
		// Also true when called before initAdjustLinkageConfig.
		return curLinkageConfigMap.isEmpty();
	}

	/**
	 * Resolves the row's account and change-type ids to member numbers; e.g. numbers "1001" and
	 * "CT01" give "1001_CT01".
	 */
	public static String getAccountAndChangeTypeKey(long model, DynamicObject dy) {
		IDNumberTreeNode acctree = MemberReader.findMemberById(model, "bcm_accountmembertree",
				DynUtils.getBaseId(dy, "account"));
		IDNumberTreeNode chatree = MemberReader.findMemberById(model, "bcm_changetypemembertree",
				DynUtils.getBaseId(dy, "changetype"));
		return acctree.getNumber().concat("_").concat(chatree.getNumber());
	}

	private static String getAccountAndChangeTypeKey(String accountNumber, String changeTypeNumber) {
		return accountNumber.concat("_").concat(changeTypeNumber);
	}
}
