/*
 * Validates the dimension members on each adjustment's default-currency rows that need checking.
 * For every such row it resolves the process member and then each dimension's member, skipping
 * members not found. It rejects label-type members, non-leaf members outside Entity, and leaf
 * organizations under DADJ or DEJE. Dimension-specific rules follow: for related processes Entity
 * must lie under the merge node; Account must not be calculated, text, date or enum typed or lack
 * a debit/credit direction, and must satisfy the account's validity settings; MyCompany must not
 * be a variable member. Errors are recorded on the row, and most of them skip that row's remaining
 * rules for the current dimension.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;

/**
 * <h1>维度校验器<h1/>
 */
public class AdjustCheckDimMemValidator extends AbstractValidator {

	@Override
	protected void beforeValidate() {
	}

	@Override
	protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
		final String modelNum = getModelNum();
		final List<Dimension> dimensions = getCtx().getSctx().getDimensions();
		// Lookup cache keyed by member id alone, shared by all dimensions and rows of this
		// adjustment and also used for merge nodes; sized as rows times dimensions times two.
		Map<Long, IDNumberTreeNode> memberMap = new HashMap<>(adjustDataList.size() * dimensions.size() * 2);
		adjustDataList.forEach(rowData -> {
			if (rowData.getBoolean("isdefaultcurrency") && needCheck(rowData)) {
				IDNumberTreeNode processNode = MemberReader.findProcessMemberById(modelNum,
						AdjustmentServiceHelper.transformDimid(rowData, "process"));
				// Decides whether the Entity member must later be matched against the merge node.
				final boolean relaProcess = OrgRelaProcessMembPool.isRelaProcess(processNode.getNumber());
				for (Dimension dim : dimensions) {
					final Long memberId = AdjustmentServiceHelper.transformDimid(rowData, dim.getFieldmapped());
					// computeIfAbsent stores nothing when the lookup returns null, so a null
					// result is looked up again on the next row.
					IDNumberTreeNode dimTree = memberMap.computeIfAbsent(memberId, k ->
							MemberReader.findMemberById(modelNum, dim.getMembermodel(), memberId)
					);
					if (dimTree == null || IDNumberTreeNode.NotFoundTreeNode.equals(dimTree)) {
						continue;
					}
					//判断维度是不是标签类型
					if(StorageTypeEnum.LABEL == dimTree.getStorageType()) {
						addRowErrorMsg(rowData, String.format(labelTextMessage(),dim.getName()));
						continue;
					}
					//组织以外的维度成员必须是明细
					if ("Entity".equals(dim.getNumber())) {
						//不允许DADJ和DEJE存在明细组织成员
						if (dimTree.isLeaf() && ("DADJ".equals(processNode.getNumber())
								|| "DEJE".equals(processNode.getNumber()))) {
							addRowErrorMsg(rowData, ResManager.loadKDString("DADJ和DEJE业务类型下不能存在明细组织，请检查。",
									"AdjustCheckDimMemValidator_5", "fi-bcm-business", new Object[0]));
							continue;
						}
					} else {
						if (!dimTree.isLeaf()) {
							addRowErrorMsg(rowData, String.format(ResManager.loadKDString("%1$s维度不能存在非明细成员：%2$s",
									"AdjustCheckDimMemValidator_6", "fi-bcm-business", new Object[0]), dim.getName(), dimTree.getName()));
							continue;
						}
					}
					//不同维度有特殊校验
					if ("Entity".equals(dim.getNumber())) {
						//是否是关联过程
						if (relaProcess) {
							Long mergeId = AdjustmentServiceHelper.transformDimid(rowData, "merge");
							IDNumberTreeNode mergeTree = memberMap.computeIfAbsent(mergeId, k ->
									MemberReader.findEntityMemberById(modelNum, mergeId)
							);
							// Passes when "!" plus the merge node number plus "!" occurs in the
							// entity's long number; e.g. long number "R!G1!C01" with merge node
							// "G1" matches "!G1!", while merge node "G2" reports both long
							// numbers. A merge member that is not found is not checked.
							if (mergeTree != null && !IDNumberTreeNode.NotFoundTreeNode.equals(mergeTree) &&
									!dimTree.getLongNumber().contains("!" + mergeTree.getNumber() + "!")) {
								addRowErrorMsg(rowData, String.format(ResManager.
												loadKDString("组织编码和合并节点不匹配,其中明细分录组织为%1$s,合并节点组织为%2$s。",
														"AdjustCheckDimMemValidator_4", "fi-bcm-business", new Object[0]),
										rowData.getString("entity.longnumber"), mergeTree.getLongNumber()));
							}
						}
					} else if ("Account".equals(dim.getNumber())) {
						//科目下不允许存在计算类型科目成员
						if ((boolean) ObjectConverter.convert(dimTree.getProperty("iscaltype"), Boolean.class, false)) {
							addRowErrorMsg(rowData, calAcctTextMessage());
							continue;
						}
						//科目属性下不允许存在文本、日期、枚举类型
						DataTypeEnum accountType = DataTypeEnum.getDataTypeEnumByIndex((String) dimTree.getProperty("datatype"));
						if (DataTypeEnum.TXT == accountType || DataTypeEnum.DATETP == accountType
								|| DataTypeEnum.ENUMTP == accountType) {
							addRowErrorMsg(rowData, String.format(ResManager.
											loadKDString("%1$s是%2$s成员，不可进行操作。","AdjustCopyOperation_3", "fi-bcm-business", new Object[0])
									, dimTree.getNumber(), accountType.getName()));
							continue;
						}

						//科目借贷方向不能为无
						if (DrCRDirectEnum.NONE.getOIndex().equals(dimTree.getProperty("drcrdirect"))) {
							addRowErrorMsg(rowData, acctDirectTextmessage());
							continue;
						}

						// checkAccountDimVal adds its own row error when the row breaks the
						// account's validity settings.
						if (!checkAccountDimVal(dimTree.getId(), rowData)) {
						}
					} else if ("MyCompany".equals(dim.getNumber())) {
						//我的公司是否是变量成员
						if (SystemVarsEnum.isDimVars(dimTree.getNumber())) {
							addRowErrorMsg(rowData, String.format(varTestMessage(), dim.getName()));
						}
					}
				}
			}
		});
	}

	/**
	 * <h2>校验科目的有效性</h2>
	 */
	private boolean checkAccountDimVal(Long accId, DynamicObject rowData) {
		//全局缓存map（科目配置的维度以及维度成员编码）
		Map<String, Set<String>> accountDimValMap = loadFromCache(getValidatorKey().concat("-").concat(accId.toString()), () -> {
					// Built once per account through loadFromCache under the key
					// "AdjustCheckDimMemValidator-<account id>". It turns the account's
					// dimension-to-member-id configuration into dimension number to allowed member
					// numbers; an account with no configuration yields an empty map.
					Map<String, Set<String>> accResult = new HashMap<>(16);
					Map<String, Set<Long>> acc = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId, getModelId());
					if (acc != null && acc.size() > 0) {
						acc.forEach((dimNum, ids) -> {
							accResult.put(dimNum, ids.stream().map(id -> {
										return MemberReader.findMemberById(getModelId(), DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum), id).getNumber();
									}).collect(Collectors.toSet())
							);
						});
					}
					return accResult;
				}
		);
		// An empty map means the account restricts no dimension, so the row passes.
		if (accountDimValMap.size() > 0) {
			Set<String> noCheckDimSet = new HashSet<>(16);
			//数据当前行的维度成员
			Map<String, Long> dimMemMap = this.getSctx().getDimensions()
					.stream()
					.collect(Collectors.toMap(Dimension::getNumber,
							dim -> AdjustmentServiceHelper.transformDimid(rowData, dim.getFieldmapped())));
			// For each restricted dimension the row's member number must be in the allowed set;
			// e.g. allowed {"M1","M2"} with row member "M3" adds that dimension's name. A member
			// not found in its tree is skipped, and all failing dimensions go into one message.
			for (Map.Entry<String, Set<String>> enrty : accountDimValMap.entrySet()) {
				String dimNum = enrty.getKey();
				Long memId = dimMemMap.get(dimNum);
				IDNumberTreeNode memNode = MemberReader.findMemberById(getModelNum(),
						DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum), memId);
				if (memNode != IDNumberTreeNode.NotFoundTreeNode) {
					//不在合法成员值范围内，那么不满足校验
					if (!enrty.getValue().contains(memNode.getNumber())) {
						noCheckDimSet.add(this.getSctx().getDimensionByNumber(dimNum).getName());
					}
				}
			}
			if (noCheckDimSet.size() > 0) {
				addRowErrorMsg(rowData,
						String.format(ResManager.loadKDString("%s下的维度成员不符合科目有效性设置,请检查。",
								"AdjustCheckDimMemValidator_0", "fi-bcm-business", new Object[0]), noCheckDimSet));
				noCheckDimSet.clear();
				return false;
			}
		}

		return true;
	}

	@Override
	protected String getValidatorKey() {
		// Also serves as the prefix of the per-account cache key in checkAccountDimVal.
		return "AdjustCheckDimMemValidator";
	}

	/**
	 * <h2>借贷方向信息提示</h2>
	 */
	public static String acctDirectTextmessage() {
		return ResManager.loadKDString("科目不存在借贷算法,请检查。", "AdjustCheckDimMemValidator_2",
				"fi-bcm-business", new Object[0]);
	}

	/**
	 * <h2>科目是计算类提示</h2>
	 */
	public static String calAcctTextMessage() {
		return ResManager.loadKDString("包含计算类科目,请检查。", "AdjustCheckDimMemValidator_1",
				"fi-bcm-business", new Object[0]);
	}

	/**
	 * <h2>标签类提示</h2>
	 */
	public static String labelTextMessage() {
		// Returns a format string with one %s, which callers fill with the dimension name.
		return ResManager.loadKDString("%s下的维度成员不能为标签类成员,请检查。", "AdjustCheckDimMemValidator_3",
				"fi-bcm-business", new Object[0]);
	}

	/**
	 * <h2>变量不能解析提示</h2>
	 */
	public static String varTestMessage() {
		// Also a format string with one %s for the dimension name.
		return ResManager.loadKDString("%s下的维度成员无法解析,请检查。", "AdjustCheckDimMemValidator_3",
				"fi-bcm-business", new Object[0]);
	}


}
