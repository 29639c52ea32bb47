/*
 * Runs business rules for an intelligent scheduling task. After a permission check and setting the
 * year and period, it turns the entity JSON into member ids and applies the no-permission handling
 * and checkPeriodStatus. It then executes rules for the remaining entities and the selected
 * processes.
 */
package kd.fi.bcm.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.business.computing.BizRuleExecuteHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 规则操作符
 */
public class RuleComputeOperator extends Operator {

    @Override
    public boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
        DynamicObject param = getExecParams(operator);

        checkPermission(getModelId(), "bcm_form_list", "4730fc9f000025ae");

        calYearAndPeriod(param);

        String entityJson = param.getString("entity");

        List<Map<String, String>> list = SerializationUtils.fromJsonStringToList(entityJson, Map.class);
        Set<Long> memberIds = QueryMemberDetailsHelper.queryMemberIdsByListData(getModelId(), "bcm_entitymembertree", list);
        dealNoPermOrg(memberIds);
        // When no entities are left, the task ends with false rather than an exception.
        if (CollectionUtils.isEmpty(memberIds)) {
            return false;
        }
        List<Long> entityIds = new ArrayList<>(memberIds);
        // checkPeriodStatus receives the mutable list, and the emptiness check after it decides
        // whether any entity is left to run.
        checkPeriodStatus(entityIds);
        if (CollectionUtils.isEmpty(entityIds)) {
            return false;
        }
        String processJson = param.getString("process");

        List<Long> processIds = getEntityIds(processJson, "bcm_processmembertree").stream().collect(Collectors.toList());
        BizRuleExecuteHelper.executeBizRule(getModelId(), entityIds, getScenarioId(), getYearId(), getPeriodId(), processIds);

        return true;
    }

}
