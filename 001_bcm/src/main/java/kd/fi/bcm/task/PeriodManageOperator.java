/*
 * Runs a period-management step for an intelligent scheduling task. It reads the task's execution
 * parameters and checks the period-setting permission that matches the operation type. It then
 * resolves the selected entity scopes into member numbers and passes them, with the scenario, year
 * and period, to PeriodSettingHelper. Before the ids are mapped to numbers through the cached
 * entity member tree, the entity set goes through scope resolution, the effective-entity filter
 * and the no-permission handling.
 */
package kd.fi.bcm.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 智能调度周期管理操作符
 */
public class PeriodManageOperator extends Operator {

    @Override
    public boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {

        DynamicObject param = getExecParams(operator);
        String opType = param.getString("optype");

        // The permission item depends on optype: "1" selects the first item, and any other value,
        // including null, selects the second.
        checkPermission(getModelId(), "bcm_periodsetting", "1".equals(opType) ?
                "13X5X/B5GMEL" : "13X5Z+VF3JD+");

        calYearAndPeriod(param);

        String entityJson = param.getString("entity");
        Set<String> numbers = getEntitySet(entityJson, getModelId());
        // An empty result aborts the task with an error instead of returning false, whether the
        // selection was empty or every id was filtered out or missing from the cache.
        if (CollectionUtils.isEmpty(numbers)) {
            throw new KDBizException(ResManager.loadKDString("组织不能为空。",
                    "IntelligentSchedulePlan_6", "fi-bcm-formplugin", new Object[]{}));
        }
        PeriodSettingHelper.intelDispatchPeriodManage(getModelId(), numbers, getScenarioId(), getYearId(), getPeriodId(), opType);

        return true;
    }

    /**
     * 获取实体成员的编号集合
     *
     * @param entityStr 实体json
     * @param modelId   模型Id
     * @return  实体成员的编号集合
     */
    private Set<String> getEntitySet(String entityStr, Long modelId) {
        // 作用根据成员树id，获取成员编号
        JSONArray parseArray = JSONObject.parseArray(entityStr);
        // Ids are the map keys, so a repeated id keeps the scope of its last entry:
        // [{id:10,scope:1},{id:10,scope:2}] yields {10=2}.
        Map<Long, Integer> orgIdScopeMap = new HashMap<>(8);
        for (Object object : parseArray) {
            orgIdScopeMap.put(((JSONObject) object).getLong("id"), ((JSONObject) object).getInteger("scope"));
        }
        DimensionScope ds = new DimensionScope(Long.toString(modelId), new SchemeContext(getModelId()).getDimensionByNumber("Entity"), orgIdScopeMap);
        Set<Long> resSet = getEffectiveEntity(ds.getResolveScopeIds());
        dealNoPermOrg(resSet);
        Map<Long, IDNumberTreeNode> allNodes = MemberReader.getAllNodeFromCache("bcm_entitymembertree", getModelId());
        // A set is used, so members that share a number are reported once.
        Set<String> numbers = new HashSet<>(resSet.size());
        for (Long id : resSet) {
            // Ids absent from the cached tree are skipped rather than failing the task.
            if (Objects.isNull(allNodes.get(id))) {
                continue;
            }
            numbers.add(allNodes.get(id).getNumber());
        }
        return numbers;
    }

}
