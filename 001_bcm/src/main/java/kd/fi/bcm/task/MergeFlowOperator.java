/*
 * Runs one merge-control action for a dispatched task. It loads the task's execution parameters,
 * resolves the year and period, and turns the stored entity selection into organization ids, then
 * uses the mergeflowstatus code to choose submit, return, archive or cancel-archive. Each action
 * checks its permission item, builds a FixedItem context of model, scenario, year, period and
 * organizations, calls MergeControlService, and copies the returned messages into the inherited
 * warning set. calYearAndPeriod must run before getEntitySet and getFixedItem, because both read
 * the resolved year and period ids.
 */
package kd.fi.bcm.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;

public class MergeFlowOperator extends Operator {

    /**
     * One shared service instance serves every action in this class.
     */
    private final MergeControlService mergeService = MergeControlService.getInstance();


    @Override
    protected boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
        DynamicObject paramEntity = getExecParams(operator);
        calYearAndPeriod(paramEntity);
        String entityStr = paramEntity.getString("entity");
        Set<Long> entityIdSet = getEntitySet(entityStr);
        // Every id may have been dropped for being ineffective, lacking write permission, or
        // having a closed period. The reasons are already in the warning set, so the task reports
        // failure without calling the service.
        if (entityIdSet.isEmpty()) {
            return false;
        }
        int mergeflowstatus = paramEntity.getInt("mergeflowstatus");
        // Only codes 1 to 4 do anything. Any other value returns true without touching the merge
        // flow.
        switch (mergeflowstatus) {
            case 1:
                return stageAppr(entityIdSet, paramEntity.getString("comfortablecurrency"));
            case 2:
                return stageBack(entityIdSet, paramEntity.getString("comfortablecurrency"));
            case 3:
                return archiveStatus(entityIdSet);
            case 4:
                return cancelArchiveStatus(entityIdSet);
            default:
                return true;
        }
    }

    /**
     * Submits the stage with includeson "1" and an empty opinion. isEc "0" selects "EC", and any
     * other value, including null, selects "PC".
     */
    private boolean stageAppr(Set<Long> orgIdSet, String isEc) {
        checkPermission(getModelId(), "bcm_mergecontrollist", "804f6478000000ac");
        FixedItem fixedItem = getFixedItem(orgIdSet);
        Map<String, Object> resultMap = new HashMap<>(10);
        resultMap.put("stepid", null);
        resultMap.put("opinion", "");
        resultMap.put("includeson", "1");
        resultMap.put("stageoptype", StageOpTypeEnum.COMMIT.getCode());
        if ("0".equals(isEc)) {
            resultMap.put("isEc", "EC");
        } else {
            resultMap.put("isEc", "PC");
        }
        ResultBox result = mergeService.stageOp(fixedItem, resultMap);
        List<String> msg = result.getMessageList().stream().map(MessageInfo::getMessage).collect(Collectors.toList());
        getWarningMsg().addAll(msg);
        // Success means the service returned no messages at all. Any message, whatever its kind,
        // makes the result false.
        return msg.isEmpty();
    }

    /**
     * Same request as stageAppr, but with the BACK operation type and without a stepid entry.
     */
    private boolean stageBack(Set<Long> orgIdSet, String isEc) {
        checkPermission(getModelId(), "bcm_mergecontrollist", "4730fc9f000000ae");
        FixedItem fixedItem = getFixedItem(orgIdSet);
        Map<String, Object> resultMap = new HashMap<>(10);
        resultMap.put("opinion", "");
        resultMap.put("includeson", "1");
        resultMap.put("stageoptype", StageOpTypeEnum.BACK.getCode());
        if ("0".equals(isEc)) {
            resultMap.put("isEc", "EC");
        } else {
            resultMap.put("isEc", "PC");
        }
        ResultBox result = mergeService.stageOp(fixedItem, resultMap);
        List<String> msg = result.getMessageList().stream().map(MessageInfo::getMessage).collect(Collectors.toList());
        getWarningMsg().addAll(msg);
        return msg.isEmpty();
    }

    private boolean archiveStatus(Set<Long> orgIdSet) {
        checkPermission(getModelId(), "bcm_mergecontrollist", "/=N=NAA4+3V2");
        ResultBox result = mergeService.archive(getFixedItem(orgIdSet));
        List<String> msg = result.getMessageList().stream().map(MessageInfo::getMessage).collect(Collectors.toList());
        getWarningMsg().addAll(msg);
        return msg.isEmpty();
    }

    private boolean cancelArchiveStatus(Set<Long> orgIdSet) {
        checkPermission(getModelId(), "bcm_mergecontrollist", "/=N=Y++CAOOZ");
        ResultBox result = mergeService.cancelArchive(getFixedItem(orgIdSet));
        List<String> msg = result.getMessageList().stream().map(MessageInfo::getMessage).collect(Collectors.toList());
        getWarningMsg().addAll(msg);
        return msg.isEmpty();
    }

    /**
     * The scenario, year and period numbers are read from the member cache of the model's number.
     * Organizations whose cache lookup returns id -1 are left out, so the org list can be empty
     * even when orgIdSet is not.
     */
    private FixedItem getFixedItem(Set<Long> orgIdSet) {
        Long modelId = getModelId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        FixedItem ctx = FixedItem.newOne(SimpleItem.newOne(modelId, modelNum),
                SimpleItem.newOne(getScenarioId(), MemberReader.findScenaMemberById(modelNum, getScenarioId()).getNumber()),
                SimpleItem.newOne(getYearId(), MemberReader.findFyMemberById(modelNum, getYearId()).getNumber()),
                SimpleItem.newOne(getPeriodId(), MemberReader.findPeriodMemberById(modelNum, getPeriodId()).getNumber()));
        List<SimpleItem> orgItem = new ArrayList<>(orgIdSet.size());
        orgIdSet.forEach(orgId -> {
            IDNumberTreeNode orgMember = MemberReader.findEntityMemberById(modelNum, orgId);
            // 跳过缓存中找不到的组织成员
            if (orgMember.getId() != -1) {
                orgItem.add(SimpleItem.newOne(orgId, orgMember.getNumber()));
            }
        });
        ctx.setOrgList(orgItem);
        return ctx;
    }
}
