package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
		implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

	/**
	 * Status values that are all displayed as audited.
	 */
	protected static final List<String> interseq = Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i");


	/**
	 * Resolves one typed member for a row by narrowing the candidates in order: lookup, account
	 * validity, storage type, write permission, then per-dimension checks. Each failure adds a row
	 * message. Returns null when nothing survives or any check fails.
	 */
	private Map<String, Object> resolveMemberMsgByInput(String input, String entitysign, String dimNumber, int row) {
		boolean ischeck = true;
		// A merge node is looked up in the entity member tree.
		List<Map<String, Object>> resultList = batchGetMsgByInput(input,
				entitysign.equals("bcm_mergenode") ? "bcm_entitymembertree" : entitysign, dimNumber);
		Map<String, Object> dimmember;
		if (resultList == null || resultList.isEmpty()) {
			if ("Account".equals(dimNumber) && kd.bos.util.StringUtils.isNotEmpty(input)) {
				boolean flag = checkAccountcaltype(entitysign, dimNumber, input);
				if (flag){
					this.getErrorCatcher().collectMsg(row, String.format(
							ResManager.loadKDString("%s为计算类成员，不可录入。", "AbstractRptAdjustDraftBasePlugin_4",
									"fi-bcm-formplugin", new Object[0]), input));
					return null;
				}
			}
			this.getErrorCatcher().collectMsg(row,
					String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 无法解析。",
							"AbstractRptAdjustDraftBasePlugin_5", "fi-bcm-formplugin", new Object[0]), dimNumber, input));
			return null;
		} else {
			// first unfiltered match, used in the messages below
			dimmember = resultList.get(0);
			// Keep only members allowed by the account's dimension validity settings on this row.
			// An empty allowed set means no restriction, so every candidate passes.
			resultList = resultList.stream().filter(member -> checkAccountDimVal(row, dimNumber, member.get("number") + ""))
					.collect(Collectors.toList());
			if (resultList.isEmpty()) {
				this.getErrorCatcher().collectMsg(row,
						String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不符合科目有效性设置。",
								"AbstractRptAdjustDraftBasePlugin_6", "fi-bcm-formplugin", new Object[0]), dimNumber,
								dimmember.get("number") + "|" + dimmember.get("name")));
				return null;
			} else {
				// Drop label-storage members. A number that is not found in the member tree is
				// kept.
				resultList = resultList.stream().filter(member -> checkDimMemberStoragetype(dimNumber, (String) member.get("number")))
						.collect(Collectors.toList());
				if (resultList.isEmpty()) {
					this.getErrorCatcher().collectMsg(row,
							String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为标签类成员。",
									"AbstractRptAdjustDraftBasePlugin_7", "fi-bcm-formplugin", new Object[0]), dimNumber,
									dimmember.get("number") + "|" + dimmember.get("name")));
					return null;
				} else {
					// If the model is in the user's limited model list, write permission is not
					// checked. Otherwise, members without write permission are removed.
					boolean modelManage = MemberPermHelper.getLimitedModelListByUser()
							.contains(this.getAdjustModel().getModelId());
					if (!modelManage) {
						Set<Long> writePermissionIds = MemberPermHelper.getWritePermissionIds(
								DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber),
								MemberReader.getDimensionIdByNum(getAdjustModel().getModelId(), dimNumber),
								getAdjustModel().getModelId());
						resultList.removeIf(member -> !writePermissionIds.contains(LongUtil.toLong(member.get("id"))));
						if (resultList.isEmpty()) {
							this.getErrorCatcher().collectMsg(row,
									String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为无权或者只读成员。",
											"AbstractRptAdjustDraftBasePlugin_8", "fi-bcm-formplugin", new Object[0]),
											dimNumber, dimmember.get("number") + "|" + dimmember.get("name")));
							return null;
						}
					}

					// Take the first remaining candidate. For an entity under a related process it
					// may be replaced below by the first candidate that sits under the parent
					// node.
					dimmember = resultList.get(0);
					boolean isleaf = (Boolean) dimmember.get("isleaf");
					String number = dimmember.get("number").toString();
					if ("bcm_entitymembertree".equals(entitysign)) {
						dimmember = resultList.get(0);
						int orgScopeType = parseOrgScope();
						// These checks set ischeck but keep going, so a row can collect several
						// messages at once.
						if ("1".equals(dimmember.get("storagetype"))) {
							this.getErrorCatcher().collectMsg(row, ResManager.loadKDString("不可选择存储类型为标签的成员。",
									"AbstractRptAdjustDraftBasePlugin_9", "fi-bcm-formplugin", new Object[0]));
							ischeck = false;
						}

						if (dimmember.get(DimTypesEnum.CURRENCY.getNumber()) == null
								|| dimmember.get("parent") == null) {
							this.getErrorCatcher().collectMsg(row,
									ResManager.loadKDString("组织成员的EC或PC无法解析。", "AbstractRptAdjustDraftBasePlugin_10",
											"fi-bcm-formplugin", new Object[0]));
							ischeck = false;
						}

						if (ischeck) {
							if (OrgRelaProcessMembPool.isRelaProcess(this.getAdjustModel().getProcess())) {
								String rowPlongnumber = null;
								// When the merge node is a sheet column, that row's longnumber
								// takes precedence over the header entity. An empty value falls
								// back to the header entity.
								if (this.getAdjustModel().isMergeinspread()) {
									Integer mergeIndex = createOrGetIndexMap().get("bcm_mergenode");
									Cell mergeCell = this.getEffectiveSheet().getCell(row, mergeIndex);
									rowPlongnumber = (String) mergeCell.getUserObject("longnumber");
								}

								String plongnumber = kd.bos.util.StringUtils.isEmpty(rowPlongnumber)
										? ((DynamicObject) this.getModel().getValue("entity")).getString("longnumber")
										: rowPlongnumber;
								// The "!" keeps the match to descendants only. With parent "A!B",
								// the prefix "A!B!" accepts "A!B!C" but rejects a sibling "A!BX"
								// and the parent "A!B" itself.
								String plongnumberS = plongnumber + "!";
								Optional<Map<String, Object>> op = resultList.stream()
										.filter(p -> p.get("longnumber").toString().startsWith(plongnumberS)).findFirst();
								if (op.isPresent()) {
									dimmember = op.get();
									isleaf = (Boolean) dimmember.get("isleaf");
								} else {
									ischeck = false;
									this.getErrorCatcher().collectMsg(row, ResManager
											.loadKDString("组织节点需为合并节点下的节点。", "AbstractRptAdjustDraftBasePlugin_11",
													"fi-bcm-formplugin", new Object[0]));
								}
							} else if (orgScopeType == 1) {
								// Under org scope type 1, only non-leaf entities are accepted.
								ischeck = !isleaf;
								if (!ischeck) {
									this.getErrorCatcher().collectMsg(row,
											ResManager.loadKDString("组织节点需为非明细节点",
													"AbstractRptAdjustDraftBasePlugin_12", "fi-bcm-formplugin",
													new Object[0]));
								}
							}
						}
					} else if ("bcm_processmembertree".equals(entitysign)) {
						String opentype = (String) this.getFormCustomParam("opentype");
						AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
						// A process member must be one of the numbers of the open type. For RPT it
						// is narrowed further by whether the row's process is only-IRpt. A null
						// answer leaves ischeck unchanged.
						if (type.getNumbers().contains(number)) {
							if (type == AdjustTypeEnum.RPT) {
								Boolean onlyirpt = this.ifProcessOnlyIRpt(row);
								if (onlyirpt != null) {
									ischeck = onlyirpt && AdjustTypeEnum.RPTLEAF.getNumbers().contains(number)
											|| !onlyirpt && AdjustTypeEnum.RPTNOLEAF.getNumbers().contains(number);
								}
							}
						} else {
							ischeck = false;
						}
					} else if (entitysign.equals("bcm_currencymembertree")) {
						// Only a leaf currency other than DC or EC (case-insensitive) passes. No
						// message is collected for this case.
						ischeck = isleaf && !number.equalsIgnoreCase("DC") && !number.equalsIgnoreCase("EC");
					} else if (entitysign.equals("bcm_accountmembertree")) {
						if (!isleaf) {
							ischeck = false;
							this.getErrorCatcher()
									.collectMsg(row,
											String.format(
													ResManager.loadKDString("%s 维度请选择明细成员。",
															"AbstractRptAdjustDraftBasePlugin_13",
															"fi-bcm-formplugin", new Object[0]),
													dimNumber));
						}

						// An account whose debit/credit direction is NONE is rejected.
						if (DrCRDirectEnum.NONE.getOIndex().equals(dimmember.get("drcrdirect"))) {
							ischeck = false;
							this.getErrorCatcher().collectMsg(row,
									AdjustCheckDimMemValidator.acctDirectTextmessage());
						}

						if ("1".equals(dimmember.get("storagetype"))) {
							ischeck = false;
							this.getErrorCatcher().collectMsg(row, String.format(
									ResManager.loadKDString("%s是标签类成员，不可编辑当前借贷方单元格。",
											"AbstractRptAdjustDraftBasePlugin_14", "fi-bcm-formplugin", new Object[0]),
									dimmember == null ? "" : dimmember.get("number")));
						}

						// Text, date and enum accounts cannot produce amount data.
						if (DataTypeEnum.TXT.index.equals(dimmember.get("datatype"))
								|| DataTypeEnum.DATETP.index.equals(dimmember.get("datatype"))
								|| DataTypeEnum.ENUMTP.index.equals(dimmember.get("datatype"))) {
							ischeck = false;
							this.getErrorCatcher().collectMsg(row,
									String.format(
											ResManager.loadKDString("%1$s是%2$s成员，不可生成数据。",
													"AbstractRptAdjustDraftBasePlugin_15", "fi-bcm-formplugin",
													new Object[0]),
											dimmember == null ? "" : dimmember.get("number"),
											DataTypeEnum.getDataTypeEnumByIndex(dimmember.get("datatype").toString())
													.getName()));
						}
					} else if (entitysign.equals("bcm_mergenode")) {
						if (dimmember.get(DimTypesEnum.CURRENCY.getNumber()) == null
								|| dimmember.get("parent") == null) {
							this.getErrorCatcher().collectMsg(row,
									ResManager.loadKDString("组织成员的EC或PC无法解析。", "AbstractRptAdjustDraftBasePlugin_10",
											"fi-bcm-formplugin", new Object[0]));
							ischeck = false;
						}

						if (isleaf) {
							ischeck = false;
							this.getErrorCatcher().collectMsg(row,
									ResManager.loadKDString("父级组织维度请选择非明细成员。",
											"AbstractRptAdjustDraftBasePlugin_16", "fi-bcm-formplugin", new Object[0]));
						}
					} else if (!isleaf) {
						ischeck = false;
						this.getErrorCatcher().collectMsg(row,
								String.format(ResManager.loadKDString("%s 维度请选择明细成员。",
										"AbstractRptAdjustDraftBasePlugin_13", "fi-bcm-formplugin", new Object[0]), dimNumber));
					}

					// Messages for every failed check have already been collected. The caller only
					// sees null.
					return ischeck ? dimmember : null;
				}
			}
		}
	}

	private boolean checkDimMemberStoragetype(String dimNumber, String number) {
		String modelNum = MemberReader.findModelNumberById(getAdjustModel().getModelId());
		IDNumberTreeNode tree = MemberReader.findMemberByNumber(modelNum, dimNumber, number);
		// A member missing from the tree counts as not being a label.
		return ((Object) IDNumberTreeNode.NotFoundTreeNode).equals(tree) || tree.getStorageType() != StorageTypeEnum.LABEL;
	}

	protected boolean checkAccountDimVal(int row, String dimNumber, String memeberNum) {
		Set<String> dimValList = this.getAccountDimValMapWithRowIndex(row, dimNumber);
		// An empty set means the account places no limit on this dimension.
		return dimValList.isEmpty() || dimValList.contains(memeberNum);
	}

	protected void handleUpdateNoDimensionValueEvent(Cell cell, String entitysign) {
		if (cell == null) {
			return;
		}
		// A null value, or a groupnum or dseq cell, always ends in the final branch, which writes
		// null.
		if (cell.getValue() != null && !"groupnum".equals(entitysign) && !"dseq".equals(entitysign)) {
			Map<String, Integer> indexmap = this.createOrGetIndexMap();
			String input = cell.getValue().toString();
			if ("description".equals(entitysign)) {
				Cell entryRowTypeCell = this.getEffectiveSheet().getCell(cell.getRow(),
						(Integer) indexmap.get("entryrowtype"));
				// Rate-difference or convert-difference text marks the row's entry type as "2".
				if (this.getRateDiffText().equals(input.trim())) {
					this.getAdjustSheetHandler().setCellValue(entryRowTypeCell.getRow(), entryRowTypeCell.getCol(),
							"2");
				} else if (this.getConvertDiffText().equals(input.trim())) {
					this.getAdjustSheetHandler().setCellValue(entryRowTypeCell.getRow(), entryRowTypeCell.getCol(),
							"2");
				}

				this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), input);
			} else if (entitysign.startsWith("credit") || entitysign.startsWith("debit")
					|| entitysign.startsWith("summoney") || entitysign.startsWith("rate")
					|| entitysign.startsWith("cvtbeforecredit") || entitysign.startsWith("cvtbeforedebit")
					|| entitysign.startsWith("cvtbeforesummoney")) {
				boolean isValidity = true;
				if (cell.getValue() == null) {
					isValidity = false;
				} else {
					// An amount is stored as BigDecimal and then rounded to the currency scale. A
					// value that can't be parsed is cleared and a tip is shown.
					BigDecimal bic = InvestUtils.convertToBigDecimal(cell.getValue());
					if (bic != null) {
						this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), bic);
						this.handleCurrencyScale(cell);
					} else {
						isValidity = false;
						this.getView().showTipNotification(ResManager.loadKDString("请填入合法的数值。",
								"AbstractRptAdjustDraftBasePlugin_17", "fi-bcm-formplugin", new Object[0]));
					}
				}

				if (!isValidity) {
					this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
				}
				
			} else if ("entryrowtype".equals(entitysign)) {
				// Only "1" or "2" is kept. Any other input clears the cell.
				if (!input.equalsIgnoreCase("1") && !input.equalsIgnoreCase("2")) {
					this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
				}
			}else if ("entrysource".equals(entitysign)) {
				// Typed input is ignored: the source is always 4 on a link page and 3 otherwise.
				this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(),
						Integer.toString(this.isLinkPage() ? 4 : 3));
			}else if ("ischanged".equals(entitysign)) {
				// Any non-empty input is stored as "1".
				this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(),
						"1");
			}
		} else {
			this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
		}
	}

	/**
	 * Clears the entity cell, and the currency cell when that column exists. Both the cell state
	 * and the view are updated in one batched command.
	 */
	private void deleteCellEntity(int row) {
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		Map<String, Integer> indexmap = this.createOrGetIndexMap();
		int column = (Integer) indexmap.get("Entity");
		Integer currcolumn = (Integer) indexmap.get("Currency");
		Cell cell = this.getEffectiveSheet().getCell(row, column);
		cell.clearAllUserObject();
		cell.setMdDataDomain(false);
		cell.setValue((Object) null);
		cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, column, null));
		if (currcolumn != null) {
			cell = this.getEffectiveSheet().getCell(row, currcolumn);
			cell.clearAllUserObject();
			cell.setMdDataDomain(false);
			cell.setValue((Object) null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, currcolumn, null));
		}

		this.mergeInvokeUpdateValueCommands(cellValues);
	}

	/**
	 * Maps the account's allowed member ids for the dimension to their numbers. The result is
	 * empty when the account has no entry for that dimension.
	 */
	protected Set<String> getAccountDimValMapWithCache(Long accId, String dimnumber) {
		Set<String> result = new HashSet<>(10);
		Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId,
				this.getModelId());
		if (accountDimValMap != null && accountDimValMap.size() > 0 && accountDimValMap.get(dimnumber) != null) {
			accountDimValMap.get(dimnumber).forEach(p -> {
				IDNumberTreeNode memNode = MemberReader.findMemberById(this.getModelId(),
						DimensionServiceHelper.getDimMembEntityNumByDimNum(dimnumber), p);
				result.add(memNode.getNumber());
			});
		}

		return result;
	}

	protected Set<String> getAccountDimValMapWithRowIndex(int row, String dimnumber) {
		// Row 0 and the Account dimension itself get an empty set, meaning no restriction. So does
		// a row whose account cell holds no member or no membid.
		if (row != 0 && !"Account".equalsIgnoreCase(dimnumber)) {
			Map<String, Integer> indexMap = this.createOrGetIndexMap();
			int accountIndex = (Integer) indexMap.get("Account");
			Cell accountCell = this.getEffectiveSheet().getCell(row, accountIndex);
			if (accountCell.getUserObject().getMemberFromUserObject() != null
					&& !accountCell.getUserObject().getMemberFromUserObject().isEmpty()) {
				Object membid = accountCell.getUserObject("membid");
				if (membid != null) {
					return this.getAccountDimValMapWithCache(Long.valueOf(membid.toString()), dimnumber);
				}
			}
		}

		return new HashSet<>(2);
	}

	@Override
	public void spreadF7Click(int row, int col) {
	}

	public void spreadF7LookUpData(LookUpDataArgs args) {
	}

	protected void spreadF7LookUpDataFilter(QFilter filter, LookUpDataArgs args) {
	}

	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		// Fill back the chosen number before the F7 handler is torn down.
		this.handleUpdateCellvalue(arg.getR(), arg.getC(), arg.getNumber());
		this.destory();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The held adjust and spread are dropped so the base setup and cacheSpreadModel do not
		// work on the previous values.
		this.adjust = null;
		this.spread = null;
		super.afterCreateNewData(e);
		this.cacheSpreadModel();
		// A value already in the page cache wins over the form parameter. The result is written
		// back even when it is null.
		String maxgroup = this.getPageCache().get("maxgroup");
		if (maxgroup == null && this.getFormCustomParam("maxgroup") != null) {
			maxgroup = this.getFormCustomParam("maxgroup").toString();
		}

		this.getPageCache().put("maxgroup", maxgroup);
		if (this.getAdjustModel() != null) {
			// Every status from "a" to "i" is shown with the audit text.
			if (interseq.contains(this.getAdjustModel().getStatus())) {
				this.setDisplayContent(RptAdjustStatusEnum.AUDIT.text());
			} else {
				this.setDisplayContent(RptAdjustStatusEnum.getStatusEnumBy(this.getAdjustModel().getStatus()).text());
			}
		}

	}

}
