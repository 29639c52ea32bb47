/*
 * Recalculates shareholding relations for one merge organisation in an intelligent scheduling
 * task. After the permission check, it reads whether dynamic or static stock is wanted, along with
 * the calculation type and range. It resolves the organisation and, for the include-sub range, its
 * non-leaf descendants, then filters that set by permission and effectiveness.
 * InvCalculateShareRelaService validates first and then calculates, and the run is recorded
 * through InvRelationLogService. A failed check throws before calculation, so nothing is
 * calculated or logged.
 */
package kd.fi.bcm.task;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.invest.invstructuretable.InvDynamicStockService;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.invest.shareholder.InvCalculateShareRelaService;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 持股关系计算操作符
 */
public class ShareHoldingCalcOprator extends Operator {

    /**
     * 任务对应方案表单唯一标识
     */
    private static final String TASK_DIM_FORM_ID = "bcm_invrelation_search";

    /**
     * 持股关系计算参数id集合
     */
    private static final String GEN_DYNAMIC_STOCK_FIELD = "dynamicstock";
    private static final String GEN_STATIC_STOCK_FIELD = "staticstock";
    private static final String RE_CALCULATE_MODE_FIELD = "caltype";
    private static final String RE_CALCULATE_RANGE_FIELD = "calrange";

    /**
     * 对应智能调度方案持股关系计算
     */
    @Override
    protected boolean doOperation( DynamicObject operator, Map<String, Object> paramMap ) {

        // The permission check runs before any parameter is read, so a caller without it fails
        // even when nothing would be calculated.
        checkPermission(getModelId(), TASK_DIM_FORM_ID, "4715a0df000000ac");

        // 1 参数提取
        DynamicObject param = getExecParams(operator);
        boolean isCalcDynamicStock = param.getBoolean(GEN_DYNAMIC_STOCK_FIELD);
        boolean isCalcStaticStock = param.getBoolean(GEN_STATIC_STOCK_FIELD);
        int calcType = param.getInt(RE_CALCULATE_MODE_FIELD);
        int calcRange = param.getInt(RE_CALCULATE_RANGE_FIELD);

        // 2 不满足计算条件
        if (!isCalcDynamicStock && !isCalcStaticStock) {
            return true;
        }

        calYearAndPeriod(param);

        //3 校验组织
        Long orgId = AdjustmentServiceHelper.transformDimid(param, "mergeentity");
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), orgId);

        // An unknown organisation is detected by comparing against the NotFoundTreeNode constant,
        // and it aborts the task.
        if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
            throw new KDBizException(ResManager.loadKDString("组织成员不存在", "IntelligentSchedulePlan_6", "fi-bcm-business", new Object[]{}));
        }

        //4 构造子成员
        Set<Long> orgSet;
        if (calcRange == InvDynamicStockService.CalcRangeEnum.includeSub.getCode()) {
            QFBuilder orgQf = new QFBuilder("model", "=", getModelId());
            orgQf.add("isleaf", "=", "0");
            // Long numbers are joined with "!", so for an organisation with long number A!B this
            // matches A!B!C and A!B!C!D but not A!BC or A!B itself; only members flagged isleaf
            // "0" are returned.
            orgQf.add("longnumber", "like", orgNode.getLongNumber() + "!%");
            orgSet = QueryServiceHelper.queryPrimaryKeys("bcm_entitymembertree",
                            orgQf.toArray(), null, -1)
                    .stream()
                    .map(LongUtil::toLong)
                    .collect(Collectors.toSet());
            // The organisation itself is added because the like pattern never matches its own long
            // number.
            orgSet.add(orgId);
        } else {
            orgSet = Sets.newHashSet(orgId);
        }

        dealNoPermOrg(orgSet);
        // 过滤无效组织
        orgSet = getEffectiveEntity(orgSet);

        // 5 计算入参
        InvRelationSearchConfig config =
                new InvRelationSearchConfig(getModelId(), getScenarioId(), getYearId(), getPeriodId(), orgId);
        // The search config is built around the root orgId, while the filtered orgSet is passed
        // separately as the set to calculate.
        InvCalculateShareRelaService reCalService =
                new InvCalculateShareRelaService(config, isCalcStaticStock, isCalcDynamicStock, calcType, calcRange, orgSet);

        //6 检查
        List<String> checkRs = reCalService.doCheck();
        // All check messages are reported together, one per line, in a single exception.
        if (!checkRs.isEmpty()) {
            throw new KDBizException(String.join("\n", checkRs));
        }

        // 7 计算
        reCalService.doCalculate();

        // 8 日志
        InvRelationLogContext logContext = new InvRelationLogContext(
                getModelId(),
                getScenarioId(),
                getYearId(),
                getPeriodId(),
                MemberReader.findEntityMemberById(getModelId(), orgId).getBaseTreeNode().getId());
        // The log context takes the id of the organisation's base tree node, looked up by model
        // id, rather than orgId directly.
        InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
        invRelationLogService.logReCalculate(
                isCalcStaticStock,
                isCalcDynamicStock,
                calcType,
                calcRange,
                reCalService.isSupportRuleExc());
        // The recorded entries are saved under the dispatch-calculation operation type.
        invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.DISPATCH_CALCULATE);
        return true;
    }

}
