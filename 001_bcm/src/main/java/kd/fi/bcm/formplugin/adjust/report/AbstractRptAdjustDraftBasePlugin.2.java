package kd.fi.bcm.formplugin.adjust.report;

import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;

/**
 * 报表调整--分录录入基类
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
		implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

	@Override
	protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
		super.handleDealCol2RowAfterEvent(e);
		// If the event was cancelled during the superclass handling, amounts are not recalculated
		// and the form is not flagged as modified.
		if (e.isCancel()) {
			return;
		}
		calMoney();
		this.setModifyStatus(true);
		this.destory();
	}
	
	@Override
	public String getSpreadKey() {
		return "adjustreport";
	} 
	
	
	/**
	 * 标记录入格修改信息
	 */
	@Override
	protected void addChangeDataSign(Integer... row) {
		super.addChangeDataSign(row);
		// 未设置数据来源的行：联查页面标记为4，否则为3
		for (int r : row) {
			// Only rows without a data source are stamped: 4 on the linked page, 3 otherwise. A
			// source that is already set is kept.
			if (getAdjustSheetHandler().getCellValue(r, createOrGetIndexMap().get("entrysource"),Integer.class) == null) {
				getAdjustSheetHandler().setCellValue(r, createOrGetIndexMap().get("entrysource"), Integer.toString(isLinkPage() ? 4 : 3));
			}
		}
		// Totals are recalculated after the rows are marked, so they include the changed rows.
		calMoney();
		this.setModifyStatus(true);
	}

	
	@Override
	public void updateRowAndCol(AskExcuteInfo excuteinfo) {
		super.updateRowAndCol(excuteinfo);
		this.setModifyStatus(true);
	}
	

	private void doUpMergeCellAfterOperation(Cell mergeCell, DimMemberNode dimMemNode) {
		if (dimMemNode == null) {
			// A null node clears the dependent Entity value of the row.
			handleUpdateDimensionValue("Entity", mergeCell.getRow(), null);
		} else {
			DimMemberNode defCurNode = getInputMemberReader().resolveSingleDimMemInputValue("Currency",dimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
			if (defCurNode != null) {
				// "ec" holds "id_number" and "orgCurrency" holds the id alone.
				mergeCell.setUserObject("ec", defCurNode.getId() + "_" + defCurNode.getNumber());
				mergeCell.setUserObject("orgCurrency", defCurNode.getId());
			}
			
			String entityOldValue = getAdjustSheetHandler().getCellValue(mergeCell.getRow(), createOrGetIndexMap().get("Entity"), String.class);
			handleUpdateDimensionValue("Entity", mergeCell.getRow(), entityOldValue);
			
		}
	}
	
	private void doUpEntityCellAfterOperation(Cell orgCell, DimMemberNode dimMemNode) {
		if (dimMemNode == null) {
			// A null organisation clears the row's currency.
			handleUpdateDimensionValue("Currency", orgCell.getRow(), null);
		} else {
			// 币别解析
			DimMemberNode defCurNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.CURRENCY.getNumber(),dimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
			if (defCurNode != null) {
				orgCell.setUserObject("ec", defCurNode.getId() + "_" + defCurNode.getNumber());
				orgCell.setUserObject("orgCurrency", defCurNode.getId());
			}
			DimMemberNode cvtCurNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.CURRENCY.getNumber(),dimMemNode.getProperty("cvtcurrency"));
			if (cvtCurNode != null) {
				orgCell.setUserObject("pc", cvtCurNode.getId() + "_" + cvtCurNode.getNumber());
			}

			// 合并节点同步
			// 合并节点单元格为空时，按组织的上级更新合并节点
			if (getAdjustModel().isMergeinspread()) {
				// The merge node is filled from the organisation's parent only when the cell is
				// empty, so a value the user entered is never overwritten.
				if (this.getEffectiveSheet().getCell(orgCell.getRow(), createOrGetIndexMap().get("bcm_mergenode")) == null) {
					handleUpdateDimensionValue("bcm_mergenode", orgCell.getRow(), dimMemNode.getProperty("parentnumber"));
				}
			}

			// 币别同步
			if (isCurrInSpread()) {
				// In the related process, the row currency follows the merge node's currency
				// rather than the organisation's.
				if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
					DimMemberNode mergeNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.ENTITY.getNumber(),getAdjustModel().getMergeId());
					if (mergeNode != null) {
						handleUpdateDimensionValue("Currency", orgCell.getRow(), mergeNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
					}

				} else {
					handleUpdateDimensionValue("Currency", orgCell.getRow(), dimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
				}
			}
		}
	}

	private DimMemberNode getMyCompanyVarValue(DimMemberNode dimMemberNode, int row) {
		if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(dimMemberNode.getNumber())) {
			Cell entityHeader = getHeaderBySign("bcm_entitymembertree");
			Cell cell = getEffectiveSheet().getCell(row, entityHeader.getCol());
			Long orgId = (Long) cell.getUserObject("membid");

			// If no organisation is chosen on the row, the variable is returned unchanged and the
			// caller then filters it out.
			if (orgId == null || orgId == 0) {
				return dimMemberNode;
			}

			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelId(), orgId);

			IDNumberTreeNode t = MemberReader
					.findMemberByNumber(MemberReader.findModelNumberById(getModelId()),DimTypesEnum.MYCOMPANY.getNumber(), orgNode.getNumber());

			DimMemberNode node = new DimMemberNode(t.getId(), t.getName(), t.getNumber());
			node.setLeaf(t.isLeaf());
			node.setStorageType(t.getStorageType());
			node.setShowName(dimMemberNode.isShowName());
			node.setShowNumber(dimMemberNode.isShowNumber());
			return node;
		}
		return dimMemberNode;
	}

	private DimMemberNode resolveMemberMsgByInput(int row, String dimNum, String entitySign, Object input) {
		Set<DimMemberNode> dimMemSet = getInputMemberReader().resolveDimMemInputValue(dimNum, input);
		// 支持重定向的维度转换为重定向成员
		if (!isInitPage && AdjustDimRedirectHelper.isSupportRedirct(dimNum)) {
			dimMemSet = dimMemSet.stream().map(e -> e.getRedirectMemberNode(getModelId(), dimNum)).collect(Collectors.toSet());
		}
		// 变量场景在此判断然后remove,避免最后截取
		if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum)) {
			// The related-entity variable is swapped for the MyCompany member whose number matches
			// the row's organisation. Any system variables still left are dropped, so an
			// unresolved variable ends in the "cannot be resolved" error.
			dimMemSet = dimMemSet.stream().map(e -> getMyCompanyVarValue(e, row)).filter(e -> !SystemVarsEnum.isDimVarsByNumber(e.getNumber())).collect(Collectors.toSet());
		}

		if (dimMemSet.isEmpty()) {
			getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 无法解析。", "AbstractRptAdjustDraftBasePlugin_5", "fi-bcm-formplugin", new Object[0]), dimNum,
					input));
			return null;
		}
		// Taken before any filtering, so the error messages below can still name a member after
		// the set has been emptied.
		DimMemberNode tempNode = dimMemSet.iterator().next();

		// 先判断存储类型，然后再判断
		if (!validateInputValue(dimMemSet, (dimMemberNode) -> {
			return dimMemberNode.getStorageType() != StorageTypeEnum.LABEL;
		})) {
			getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为标签类成员。", "AbstractRptAdjustDraftBasePlugin_7", "fi-bcm-formplugin", new Object[0]),
					dimNum, tempNode.getNumber()));
			return null;
		}

		// Entity is exempt from the leaf rule because the DADJ/DEJE processes below require a
		// non-leaf organisation.
		if (!"Entity".equals(dimNum) && !validateInputValue(dimMemSet, DimMemberNode::isLeaf)) {
			getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%s 维度请选择明细成员。", "AbstractRptAdjustDraftBasePlugin_13", "fi-bcm-formplugin", new Object[0]), dimNum));
			return null;
		}

		// Precedence is (entity sign && related process) || permission check. When the first part
		// holds, the permission filter never runs and members are not removed for lack of rights.
		if ("bcm_entitymembertree".equals(entitySign) && OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())
				|| validateInputValue(dimMemSet, (dimMemberNode) -> checkDimMemPerm(dimNum, dimMemberNode.getId()))) {
			// 按维度分别校验成员
			if ("Account".equals(dimNum)) {
				if (!validateInputValue(dimMemSet, (dimMemberNode) -> !ConfigServiceHelper.resolverConfigParam(dimMemberNode.getProperty("iscaltype")))) {
					getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%s为计算类成员，不可录入。", "AbstractRptAdjustDraftBasePlugin_4", "fi-bcm-formplugin", new Object[0]),
							tempNode.getNumber()));
					return null;
				} else if (!validateInputValue(dimMemSet, (dimMemberNode) -> !DataTypeEnum.TXT.index.equals(dimMemberNode.getProperty("datatype"))
						&& !DataTypeEnum.DATETP.index.equals(dimMemberNode.getProperty("datatype")) && !DataTypeEnum.ENUMTP.index.equals(dimMemberNode.getProperty("datatype")))) {
					getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s是%2$s成员，不可生成数据。", "AbstractRptAdjustDraftBasePlugin_15", "fi-bcm-formplugin", new Object[0]),
							tempNode.getNumber(), DataTypeEnum.getDataTypeEnumByIndex((String) tempNode.getProperty("datatype")).getName()));
					return null;
				} else if (!validateInputValue(dimMemSet, (dimMemberNode) -> !DrCRDirectEnum.NONE.getOIndex().equals(dimMemberNode.getProperty("drcrdirect")))) {
					getErrorCatcher().collectMsg(row, AdjustCheckDimMemValidator.acctDirectTextmessage());
					return null;
				}

			} else if ("Entity".equals(dimNum)) {

				// An organisation needs both a currency and a conversion currency, because the
				// entity cell handling reads them as EC and PC.
				if (!validateInputValue(dimMemSet, (dimMemberNode) -> dimMemberNode.getProperty(DimTypesEnum.CURRENCY.getNumber()) != null
						&& dimMemberNode.getProperty("cvtcurrency") != null)) {
					getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织成员的EC或PC无法解析。", "AbstractRptAdjustDraftBasePlugin_10", "fi-bcm-formplugin", new Object[0]));
					return null;

				} else if (!OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
					// In the DADJ and DEJE processes, only non-leaf organisation nodes are kept.
					if (("DADJ".equals(getAdjustModel().getProcess()) || "DEJE".equals(getAdjustModel().getProcess()))
							&& !validateInputValue(dimMemSet, (dim) -> !dim.isLeaf())) {
						getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织节点需为非明细节点", "AbstractRptAdjustDraftBasePlugin_12", "fi-bcm-formplugin", new Object[0]));
						return null;
					}
					// Organisations that are quote-locked for the current scenario, year and
					// period are rejected.
					if (!validateInputValue(dimMemSet,
							(dimMemberNode) -> !MergeControlHelper.isQuoteLocked(getAdjustModel().getModelId(), getAdjustModel().getScenarioId(), getAdjustModel().getYearId(),
									getAdjustModel().getPeriodId(), dimMemberNode.getId()))) {
						getErrorCatcher().collectMsg(row, AdjustSceneVersionValidator.packErrorMsg(tempNode == null ? input : tempNode.getNumber(), getCtx().getFyNum(),
								getCtx().getPeriodNum()));
						return null;
					}
				} else {
					// 启用关联配置时校验组织范围
					String plongnumber = ((DynamicObject) getModel().getValue("entity")).getString("longnumber");
					if (!validateInputValue(dimMemSet,
							(dimMemberNode) -> dimMemberNode.getProperty("longnumber").toString().startsWith(plongnumber + '!'))) {
						getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织节点需为合并节点下的节点。", "AbstractRptAdjustDraftBasePlugin_11", "fi-bcm-formplugin", new Object[0]));
						return null;
					}
				}

			} else if ("AuditTrail".equals(dimNum)) {
				// 只能录入数据来源为分录调整 的数据
				if (!validateInputValue(dimMemSet, (dimMemberNode) -> "3".equals(dimMemberNode.getProperty("datasource").toString()))) {
					getErrorCatcher().collectMsg(row, ResManager.loadKDString("只能录入数据来源为分录调整的审计线索。", "AbstractRptAdjustDraftBasePlugin_101", "fi-bcm-formplugin", new Object[0]));
					return null;
				}
				if (!validateInputValue(dimMemSet, (dimMemberNode) -> checkAccountDimVal(row, dimNum, dimMemberNode.getNumber()))) {
					getErrorCatcher().collectMsg(row,
							String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不符合科目有效性设置。", "AbstractRptAdjustDraftBasePlugin_6", "fi-bcm-formplugin", new Object[0]), dimNum,
									tempNode.getNumber()));
					return null;
				}
			} else if ("Currency".equals(dimNum)) {
				// Only leaf currencies are accepted, excluding the PC, EC and DC members; the DC
				// match ignores case.
				if (!validateInputValue(dimMemSet, (dimMemberNode) -> dimMemberNode.isLeaf() && !dimMemberNode.getNumber().equals("PC") && !dimMemberNode.getNumber().equals("EC")
						&& !dimMemberNode.getNumber().equalsIgnoreCase("DC"))) {
					getErrorCatcher().collectMsg(row, ResManager.loadKDString("当前币别不能为EC DC PC", "AbstractRptAdjustDraftBasePlugin_100", "fi-bcm-formplugin", new Object[0]));
					return null;
				}
			} else {
				if (!validateInputValue(dimMemSet, (dimMemberNode) -> checkAccountDimVal(row, dimNum, dimMemberNode.getNumber()))) {
					getErrorCatcher().collectMsg(row,
							String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不符合科目有效性设置。", "AbstractRptAdjustDraftBasePlugin_6", "fi-bcm-formplugin", new Object[0]), dimNum,
									tempNode.getNumber()));
					return null;
				}
			}
			// When several members survive, the one returned is the first in the set's iteration
			// order.
			return dimMemSet.isEmpty() ? null : dimMemSet.iterator().next();
		} else {
			getErrorCatcher().collectMsg(row,
					String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为无权或者只读成员。", "AbstractRptAdjustDraftBasePlugin_8", "fi-bcm-formplugin", new Object[0]), dimNum,
							tempNode.getNumber()));
			return null;
		}
	}

	private Boolean checkDimMemPerm(String dimNum, Long id) {
		// In the related process, entity members need only read or write permission; every other
		// case requires write permission.
		if ("Entity".equalsIgnoreCase(dimNum) && OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
			return PermissionServiceImpl.getInstance(getModelId()).hasWriteOrReadPerm(MemberReader.getDimensionIdByNum(getModelId(), dimNum), id);
		}
		return PermissionServiceImpl.getInstance(getModelId()).hasWritePerm(MemberReader.getDimensionIdByNum(getModelId(), dimNum), id);
	}

	/**
	 * 校验录入元素规则，移除不符合规则的成员
	 * 
	 * @return true //符合规则的，false //不符合规则的
	 */
	private boolean validateInputValue(Set<DimMemberNode> dimMemSet, Function<DimMemberNode, Boolean> func) {
		// Removes every member the rule rejects from the caller's set, so each later check in
		// resolveMemberMsgByInput sees only the members that passed the earlier ones. Returns
		// false once the set is empty.
		dimMemSet.removeIf(dimMemberNode -> !func.apply(dimMemberNode));
		return dimMemSet.size() > 0;

	}

}
