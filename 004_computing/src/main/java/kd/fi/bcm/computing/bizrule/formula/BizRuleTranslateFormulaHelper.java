/*
 * Supports a translate formula that converts one entity's data into a target currency.
 * checkParamAndSetDefault takes each dimension from the runtime scope, substitutes the given
 * entity code, resolves every member and stores the target currency node under CVT_CURRENCY.
 * translate then reads the process, entity, scenario, year and period nodes from that map to build
 * a ConvertParam. It runs the conversion service synchronously and turns the first reported error
 * into an exception.
 */
package kd.fi.bcm.computing.bizrule.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.msservice.param.ConvertParam;
import kd.fi.bcm.computing.ScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.util.BatchProcessHelper;

public class BizRuleTranslateFormulaHelper {

    /**
     * Map key for the target currency node, kept apart from the dimension-number keys so it cannot
     * overwrite the scope's own Currency entry.
     */
    public static final String CVT_CURRENCY = "CVT_CURRENCY";

    /**
     * 校验参数及取得矩阵条件对应的成员
     */
    public static Map<String,IDNumberTreeNode> checkParamAndSetDefault(IOutline outline, String entCode,String tarCurrency) {
        // 参数检查
        if (StringUtils.isEmpty(entCode) || StringUtils.isEmpty(tarCurrency)) {
            throw new IllegalArgumentException(ResManager.loadKDString("translate函数传入参数有误, 不能为空", "BizRuleTranslateFormulaHelper_0", "fi-bcm-computing", new Object[0]));
        }

        // An empty scope is passed, so every filter comes from the runtime context.
        ScopeInfo filterScope = new ScopeInfo();
        //取得矩阵中规定的维度成员或运行时的值
        filterScope = outline.getComputingContext().getRuntimeScope(filterScope);
        Map<String,List<String>> dimFilterMap = filterScope.getFilters().stream()
                .collect(Collectors.toMap(DimensionFilterItem::getName,DimensionFilterItem::getValues));

        Map<String,IDNumberTreeNode> dimAndMemberNodeMap = new HashMap<>(16);

        for (Map.Entry<String,List<String>> entry : dimFilterMap.entrySet()){
            String dimNumber = entry.getKey();
            String dimMemberNumber = entry.getValue().size()>0?entry.getValue().get(0):"";
            // The Entity member is always replaced by entCode, but only when the runtime scope has
            // an Entity filter; otherwise entCode is not validated here.
            if(dimNumber.equals("Entity")){
                dimMemberNumber = entCode;  //组织使用传入的编码
            }
            IDNumberTreeNode member = MemberReader.findMemberByNumber(outline.getModelNum(), dimNumber, dimMemberNumber);
            // The message carries both the dimension and the member number that failed to resolve.
            if(member == null || member.getId() <= 0L){
                throw new IllegalArgumentException(
		                String.format(ResManager.loadKDString("维度%1$s,无效的%2$s维度成员编码", "BizRuleTranslateFormulaHelper_1", "fi-bcm-computing", new Object[0]),
                                dimNumber, dimMemberNumber)
                );
            }
            dimAndMemberNodeMap.put(dimNumber,member);
        }

        // The target currency is checked on its own because it is not part of the runtime scope.
        IDNumberTreeNode cvtCurrencyMember = MemberReader.findMemberByNumber(outline.getModelNum(), "Currency", tarCurrency);
        if(cvtCurrencyMember == null || cvtCurrencyMember.getId() <= 0L){
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("无效的目标折算币编码%s", "BizRuleTranslateFormulaHelper_2", "fi-bcm-computing", new Object[0]), tarCurrency));
        }
        dimAndMemberNodeMap.put(CVT_CURRENCY,cvtCurrencyMember);

        return dimAndMemberNodeMap;
    }

    /**
     * 折算
     */
    public static void translate(IOutline outline,Map<String,IDNumberTreeNode> dimAndMemMap, String entCode,String tarCurrency) {
        // 折算参数公用部分赋值
        //取Process为EIRpt,ERAdj,IRpt,RAdj时不做折算
        IDNumberTreeNode processNode = dimAndMemMap.get("Process"); //Process
        String processNumber = processNode.getNumber();
        // For these four process members the call returns without converting and without an error.
        if("EIRpt".equals(processNumber) || "ERAdj".equals(processNumber) ||
                "IRpt".equals(processNumber) || "RAdj".equals(processNumber)){
            return;
        }

        IDNumberTreeNode entityNode = dimAndMemMap.get("Entity");   //Entity
        // The source currency is the entity's own currency; its member id is looked up by number
        // for the fixed currency scope.
        String sourceCurrencyNumber = entityNode.getCurrency();     //Entity的原币币别
        IDNumberTreeNode sourceCurrencyMember = MemberReader.findMemberByNumber(outline.getModelNum(), "Currency", sourceCurrencyNumber);
        IDNumberTreeNode tarCurrencyMember = dimAndMemMap.get(CVT_CURRENCY);

        String modelNum = outline.getModelNum();
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        Pair<Long, String> modelPair = Pair.onePair(modelId, modelNum);
        // The target pair combines the resolved member id with the currency number exactly as
        // passed in.
        Pair<Long, String> cvtCurrency = Pair.onePair(tarCurrencyMember.getId(), tarCurrency);

        ConvertParam cvtParam = new ConvertParam(null, cvtCurrency, modelPair);
        //监控数据状态
        cvtParam.setNeedMonitorDataStatus(true);

        // Only entity, scenario, year, period and the source currency are fixed; all other
        // dimensions are left to the conversion service.
        cvtParam.addFixScope(PresetConstant.ENTITY_DIM, dimAndMemMap.get(PresetConstant.ENTITY_DIM).getNumber(), dimAndMemMap.get(PresetConstant.ENTITY_DIM).getId());
        cvtParam.addFixScope(PresetConstant.SCENE_DIM, dimAndMemMap.get(PresetConstant.SCENE_DIM).getNumber(), dimAndMemMap.get(PresetConstant.SCENE_DIM).getId());
        cvtParam.addFixScope(PresetConstant.FY_DIM, dimAndMemMap.get(PresetConstant.FY_DIM).getNumber(), dimAndMemMap.get(PresetConstant.FY_DIM).getId());
        cvtParam.addFixScope(PresetConstant.PERIOD_DIM, dimAndMemMap.get(PresetConstant.PERIOD_DIM).getNumber(), dimAndMemMap.get(PresetConstant.PERIOD_DIM).getId());
        cvtParam.addFixScope(PresetConstant.CURRENCY_DIM, sourceCurrencyNumber, sourceCurrencyMember.getId());

        List<String> errors = new ArrayList<>(10);
        // handleSync runs the conversion and collects every error message the service returns into
        // the list.
        BatchProcessHelper.handleSync(
                () -> {
                    errors.addAll(MsServiceHelper.invokeConvertService(cvtParam));
                }
        );

        // Only the first error message is raised; any further messages are dropped.
        if(errors.size()>0){
            throw new KDBizException(errors.get(0));
        }
    }


}
