package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Base plugin for adjustment draft sheets. It resolves typed member text into dimension cells,
 * rounds amounts to the currency or account scale, and marks the form as modified after value
 * updates.
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    
    /**
     * 处理币种精度
     */
    @Override
    protected void handleCurrencyScale(Cell cell) {
        int col = cell.getCol();
        Cell cc = this.getEffectiveSheet().getCell(0, col);
        if (cc.getUserObject("entitysign") == null) return;
        // The column's role is read from the entitysign on header row 0. Columns other than
        // ischanged, rate*, entrysource and description are treated as amounts. The excluded
        // columns have their value written back unchanged.
        if (!"ischanged".equals(cc.getUserObject("entitysign")) && !cc.getUserObject("entitysign").toString().startsWith("rate")
                && !"entrysource".equals(cc.getUserObject("entitysign")) && !"description".equals(cc.getUserObject("entitysign"))) {
            Variant val = cell.getVariant();
            if (val.isNull() || val.isEmpty() || !val.isNumeric()) return;

            // An amount outside the supported range is cleared rather than rounded, and a tip
            // shows the limit of 15 integer digits and 20 decimal places.
            if(!AdjustmentServiceHelper.checkAmountOutOfRange(val.toBigDecimal().stripTrailingZeros())){
                getView().showTipNotification(ResManager.loadKDString("最大支持15位整数，20位小数的数值。","AbstractRptAdjustDraftBasePlugin_3","fi-bcm-formplugin",new Object[0]));
                //异常数值清理掉
                getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
                return;
            }
            // Rounding needs both the scenario number and the row's currency number. If either is
            // null, the cell is left as typed and nothing is written back.
            DynamicObject scenario = (DynamicObject) this.getValue(sugarF7Key("bcm_scenemembertree", "Scenario"));
            String scenarioMemberNumber = scenario.getString("number");
            if (scenarioMemberNumber == null) return;
            String currencyMemberNumber = resloveRowCurrency(cell.getRow()).p2;
            if (currencyMemberNumber == null) return;
            int scale = getCurrencyScale(scenarioMemberNumber, currencyMemberNumber);

            // A scale configured for the row's account member overrides the currency scale. For
            // example, a currency scale of 2 with an account scale of 4 gives 4. A missing membid
            // is looked up as 0.
            Map<String, Integer> accountScaleMap = CurrencyScaleHandler.getAccountScale(getAdjustModel().getModelId());
            Cell cellAccount = this.getEffectiveSheet().getCell(cell.getRow(), createOrGetIndexMap().get("Account"));
            IDNumberTreeNode tree = null;
            if (cellAccount != null) {
                tree = MemberReader.findMemberById(getAdjustModel().getModelId(), "bcm_accountmembertree", (Long) cellAccount.getUserObject("membid", 0L));
            }
            if (tree != null && (accountScaleMap.get(tree.getNumber()) !=null)) {
                scale = accountScaleMap.get(tree.getNumber());
            }
            BigDecimal result = CurrencyScaleHandler.handleByScaleEnum(val.toBigDecimal(), scale);
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), result);
        } else {
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue());
        }
    }

    /**
     * 根据场景和币种获取精度
     */
    private int getCurrencyScale(String scenario, String currency) {
        String selectFields = "scaleentry.scale as scale";
        QFilter qModelFilter = new QFilter("model", "=", getModelId());
        QFilter qFilter = new QFilter("number", "=", scenario);
        QFilter qFilterCurrency = new QFilter("scaleentry.currency.number", "=", currency);
        // The generic members Currency, EC and PC are excluded, so only an entry for a concrete
        // currency can match.
        QFilter qFilterCurrencyContain = new QFilter("scaleentry.currency.number","not in",new String[]{"Currency","EC","PC"});
        QFilter[] filters = new QFilter[]{qModelFilter, qFilter, qFilterCurrency, qFilterCurrencyContain};
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields, filters);
        // With no scale entry for this scenario and currency, amounts round to 2 decimal places.
        if (dimObj == null || dimObj.get("scale") == null) {
            return 2;
        }
        return dimObj.getInt("scale");
    }

    

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName action) {
        super.afterSpreadEventHandle(action);
        // Only value updates set the modify status; other spread actions leave it as it is.
        if (EventConstant.ActionName.UPDATE_VALUE == action) {
            this.setModifyStatus(true);
        }
    }
    
    
    /**
     * This is a no-op, so no formula panel opens for these sheets.
     */
    @Override
    public void showFormulaPanel(int row, int col) {  }

	/**
     * 单元格修改事件
     */
    @Override
    protected void handleUpdateValueEvent(Cell cell) {
        // 把之前记录清空
        cell.clearMembersOfUserObject();
        Cell header = getHeader(cell.getCol());
        if (header == null)
            return;

        String entitysign = (String) header.getUserObject("entitysign");
        // Header signs that start with "bcm_" and are not in NOT_DIMENSION are resolved as
        // dimension members. All other columns go to the non-dimension handler.
        if (!AdjustModelUtil.NOT_DIMENSION.contains(entitysign) && entitysign.startsWith("bcm_"))
            handleUpdateDimensionValueEvent(cell, entitysign, cell.getValue() == null ? null : cell.getValue().toString());
        else
            handleUpdateNoDimensionValueEvent(cell, entitysign);

        // 校验成员标签，不通过则清空单元格数据
        List<IDimMember> members = cell.getMemberFromUserObject();
        // Only the first member stored on the cell is label-checked. If the check fails, the cell
        // data is cleared.
        if (members != null && members.size() > 0) {
            IDimMember member = members.get(0);
            Map<String, String> dimMemberNumberMap = new HashMap<>(16);
            Map<String, String> dimEntityNumbermap = new HashMap<>(16);
            dimMemberNumberMap.put(member.getDimension().getNumber(), member.getNumber());
            dimEntityNumbermap.put(member.getDimension().getNumber(), entitysign);
            if (!checkLable(dimMemberNumberMap, dimEntityNumbermap)) {
                clearData(cell);
            }
        }
        // The model is cached after any clearing, so the cache holds the final cell state.
        cacheSpreadModel();
    }
    
    
    /**
     * 处理输入维度事件
     */
    protected void handleUpdateDimensionValueEvent(Cell cell, String entitysign, String input) {
        // Row 0 is the header row, so edits there are ignored.
        if (cell.getRow() == 0)
            return;

        // Previous members and user objects are dropped first, so an empty or unresolved input
        // leaves no stale member behind.
        cell.getDimensions().clear();
        cell.getUserObject().clear();
        if (StringUtils.isEmpty(input)) {
            // Emptying the entity column removes the row's entity data. Any other dimension column
            // clears only its stored value.
            if ("bcm_entitymembertree".equals(entitysign)) this.deleteCellEntity(cell.getRow());
            else AdjustModelUtil.setBigDecimalValue(cell, null);
            cell.setValue(null);
            cell.removeUserObject("entitysign");
            mergeInvokeUpdateValueCommands(Lists.newArrayList(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
        } else {
            List<Map<String, Object>> cellValues = new ArrayList<>(10);
            String dimNumber = ((IDimension) this.getEffectiveSheet().getCell(0, cell.getCol()).getDimensions().get(0)).getNumber();
            Map<String, Object> memberMap = this.resolveMemberMsgByInput(input, entitysign, dimNumber, cell.getRow());
            if (memberMap == null) {
                // 未解析到成员，清空单元格
                if ("bcm_entitymembertree".equals(entitysign)) this.deleteCellEntity(cell.getRow());
                
                cell.setValue(null);
                mergeInvokeUpdateValueCommands(Lists.newArrayList(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
                cell.removeUserObject("entitysign");
            } else {
                Dimension dim = (Dimension) getHeader(cell.getCol()).getDimension(0);
                if ("bcm_entitymembertree".equals(entitysign)) dealEntityCell(cell, memberMap, cellValues);
                else{
                    updateDimCell2UserObject(cell, entitysign, dim, memberMap);
                    if ("bcm_accountmembertree".equals(entitysign))
                        cell.setUserObject("drcrdirect", memberMap.get("drcrdirect"));
                    else if ("bcm_mergenode".equals(entitysign)) {
                        cell.setUserObject("longnumber", memberMap.get("longnumber"));
                        // Setting a merge node also clears the row's entity.
                        this.deleteCellEntity(cell.getRow());
                    }
                }
                // The display flags are cached per dimension and model in ThreadCache, so repeated
                // edits on the same thread query bcm_spreadstyle once. A missing style gives false
                // for both flags.
                Pair<Boolean,Boolean> showPair = (Pair<Boolean,Boolean>)ThreadCache.get(dim.getNumber() + getModelId() + "adjustShowtype", () -> {
                    DynamicObject spreadStyle = QueryServiceHelper.queryOne("bcm_spreadstyle","isshownumber, isshowname",
                            new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("dimension.number", "=", dim.getNumber())});
                    boolean isshownumber = spreadStyle != null && spreadStyle.getBoolean("isshownumber");
                    boolean isshowname = spreadStyle != null && spreadStyle.getBoolean("isshowname");
                     return Pair.onePair(isshownumber,isshowname);
                });
                // 根据维度的展示样式设置单元格显示值
                if (showPair.p1 && !showPair.p2) cell.setValue(cell.getUserObject("membnumber") + " ");
                else if (showPair.p2 && !showPair.p1) cell.setValue(cell.getUserObject("membname") + " ");
                else if (showPair.p2 && showPair.p1)
                    cell.setValue(cell.getUserObject("membname") + "|" + cell.getUserObject("membnumber"));
                else
                    cell.setValue(cell.getUserObject("membname") + "|" + cell.getUserObject("membnumber"));
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue()));
                mergeInvokeUpdateValueCommands(cellValues);
                // This counts resolved member inputs.
                pasteNum++;
            }
        }
    }

    /**
     * Fills the entity cell and, when needed, the merge-node cell. It then re-enters
     * handleUpdateDimensionValueEvent for the currency cell, so the row's currency follows the
     * entity.
     */
    private void dealEntityCell(Cell cell, Map<String, Object> memberMap, List<Map<String, Object>> cellValues) {
        indexMap=createOrGetIndexMap();
        Dimension dim = (Dimension) getHeader(cell.getCol()).getDimension(0);
        this.updateDimCell2UserObject(cell, "bcm_entitymembertree", dim, memberMap);
        // 获取实体维度是否显示代码
        DynamicObject spreadStyle = QueryServiceHelper.queryOne("bcm_spreadstyle", "isshownumber, isshowname",
                new QFilter[] { new QFilter("model", "=", getModelId()), new QFilter("dimension.number", "=", "Entity") });
        boolean isshownumber = spreadStyle != null && spreadStyle.getBoolean("isshownumber");
        boolean isshowname = spreadStyle != null && spreadStyle.getBoolean("isshowname");
        String mergeNum = ((DynamicObject) this.getValue("entity")).getString("number");
        // An empty merge-node cell is filled from the entity's parent. mergeNum then comes from
        // that cell instead of the form's entity field.
        if (this.getAdjustModel().isMergeinspread()) {
            Cell cellMerge = this.getEffectiveSheet().getCell(cell.getRow(), indexMap.get("bcm_mergenode"));
            if (StringUtils.isEmpty((String) cellMerge.getValue())) {
                updateDimCell2UserObject(cellMerge, "bcm_entitymembertree", dim, (Map<String, Object>) memberMap.get("parent"));
                if (isshownumber) cellMerge.setValue(cellMerge.getUserObject("membnumber"));
                else if (isshowname) cellMerge.setValue(cellMerge.getUserObject("membname"));
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(cellMerge.getRow(), cellMerge.getCol(), cellMerge.getValue()));
            }
            // 取合并节点编码
            mergeNum = cellMerge.getUserObject("membnumber").toString();
        }
        if (this.isCurrInSpread()) {
            // For the ADJ, CADJ, EJE and CCADJ processes, the currency is taken from the merge
            // node's member data rather than from the typed entity.
            boolean isAdj = "ADJ".equals(adjust.getProcess()) || "CADJ".equals(adjust.getProcess()) || "EJE".equals(adjust.getProcess()) || "CCADJ".equals(adjust.getProcess());
            if (isAdj) {
                // 调整类流程按合并节点获取币种信息
                memberMap = this.getMemberMsgByInput(mergeNum, "bcm_entitymembertree", "Entity");
            }
            Cell currCell = this.getEffectiveSheet().getCell(cell.getRow(), indexMap.get("Currency"));
            Map<String, Object> ec = (Map<String, Object>) memberMap.get(DimTypesEnum.CURRENCY.getNumber());
            Map<String, Object> pc = (Map<String, Object>) ((Map<String, Object>) memberMap.get("parent")).get(DimTypesEnum.CURRENCY.getNumber());
            // The RAdj process uses the parent currency (pc), and every other process uses the
            // entity currency (ec).
            this.handleUpdateDimensionValueEvent(currCell, "bcm_currencymembertree",
                    (String) ("RAdj".equals(this.getAdjustModel().getProcess()) ? pc : ec).get("number"));
        }
    }

    
    /**
     * 更新单元格使用数据
     */
    protected void updateDimCell2UserObject(Cell cell, String entitysign, Dimension dim, Map<String, Object> memberMap) {
        // memberMap must contain name, number and an id that parses as a long.
        String name = memberMap.get("name").toString();
        String number = memberMap.get("number").toString();
        IDimMember member = new DimMember(name, number, null, dim);
        member.setId(Long.parseLong(memberMap.get("id").toString()));
        cell.addDim2UserObject(member);
        cell.setUserObject("membid", member.getId());
        cell.setUserObject("membname", name);
        cell.setUserObject("membnumber", number);
        cell.setUserObject("entitysign", entitysign);
        cell.setValue(name + "|" + number);
        if ("bcm_entitymembertree".equals(entitysign) || "bcm_mergenode".equals(entitysign)) {
            Map<String, Object> ec = (Map<String, Object>) memberMap.get(DimTypesEnum.CURRENCY.getNumber());
            // A missing parent maps to an empty map, so pc is null and no "pc" user object is set.
            Map<String, Object> pc = (Map<String, Object>) ((Map<String, Object>) memberMap.getOrDefault("parent", Collections.emptyMap())).get(DimTypesEnum.CURRENCY.getNumber());
            if (ec != null) {
                // Stored as id_number. For example, id 12 with number CNY gives "12_CNY".
                cell.setUserObject("ec", ec.get("id") + "_" + ec.get("number"));
                if ("bcm_entitymembertree".equals(entitysign)) cell.setUserObject("orgCurrency",ec.get("id"));
            }
            if (pc != null) cell.setUserObject("pc", pc.get("id") + "_" + pc.get("number"));
        }
    }


    /**
     * 判断科目维度成员是否是汇总节点
     */
    private boolean checkAccountcaltype(String entitysign, String dimNumber, String input) {
        QFilter fmodelid = new QFilter("model", "=", getModelId());
        QFilter fdim = new QFilter("dimension.number", "=", dimNumber);
        fdim.and("number", "=", input).and("dimension.model", "=", getModelId());
        String selectStr = "id,number,iscaltype,";
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(entitysign, selectStr, new QFilter[]{fmodelid, fdim});
        if (obj != null) {
            return obj.getBoolean("iscaltype");
        }
        return false;
    }

}
