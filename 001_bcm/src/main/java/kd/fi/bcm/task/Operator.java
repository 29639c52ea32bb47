/*
 * Base class for dispatched task operations. It holds the model, scenario, year and period ids and
 * a warning set shared by every step. initParams fills the model, scenario and offsets from the
 * plan, calYearAndPeriod then resolves the year and period, and only after that can the entity
 * helpers run, because they read all four ids. getEntitySet narrows the selected organizations in
 * three passes: validity in the period, write permission, and open period. Each pass removes ids
 * and records a warning rather than failing. Missing parameters or missing permission on the
 * scenario, year, period or operation throw KDBizException instead.
 */
package kd.fi.bcm.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ScenePeriodServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DispatchStrategyEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.util.PeriodUtils;

public abstract class Operator {

    private Long modelId;
    private Long scenarioId;
    /**
     * Offsets from the plan, applied only when the execution parameters leave the year or the
     * period unset.
     */
    private Integer yearOffset;
    private Integer periodOffset;
    protected ScenarioMemberEnum scenarioMemberEnum;
    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    protected static final String LOG_ID = "logId";

    protected void initParams(DynamicObject plan) {
        // modelId and scenarioId must be set here before any other helper runs, since the helpers
        // use them for every lookup and query.
        this.modelId = plan.getLong("model.id");
        this.scenarioId = plan.getLong("scenario.id");
        this.yearOffset = plan.getInt("yearoffset");
        this.periodOffset = plan.getInt("periodoffset");
        this.scenarioMemberEnum = setScenarioMemberEnum(plan.getString("scenario.number"), plan.getString("periodtype"));
    }

    /**
     * periodtype "1" selects MRPT and "2" selects YDRPT. Otherwise the scenario number decides:
     * only a number that maps to YDRPT gives YDRPT, and anything else, including an unknown
     * number, falls back to MRPT.
     */
    private ScenarioMemberEnum setScenarioMemberEnum(String scenario, String periodtype) {
        if ("1".equals(periodtype)) {
            return ScenarioMemberEnum.MRPT;
        } else if ("2".equals(periodtype)) {
            return ScenarioMemberEnum.YDRPT;
        }
        ScenarioMemberEnum scenarioMember = ScenarioMemberEnum.getMemberByNumber(scenario);
        return scenarioMember == ScenarioMemberEnum.YDRPT ? ScenarioMemberEnum.YDRPT : ScenarioMemberEnum.MRPT;
    }

    /**
     * Stay null until calYearAndPeriod runs.
     */
    private Long yearId;
    private Long periodId;

    /**
     * When both ids are set they are used as they are. When exactly one is set, its own offset is
     * zeroed, so only the other dimension moves. For example, with a fixed year and periodOffset
     * 2, the period moves from the year's base within that same year.
     */
    protected void calYearAndPeriod(DynamicObject param) {
        this.yearId = param.getLong("year.id");
        this.periodId = param.getLong("period.id");
        // 填充当前年期间后程序自动计算
        if (this.yearId == 0 || this.periodId == 0) {
            if (this.yearId != 0) this.yearOffset = 0;
            if (this.periodId != 0) this.periodOffset = 0;
            // 计算财年期间
            Tuple<Long, Long> newPeriod = PeriodUtils.getPeriodByOffset(
                    this.modelId, this.scenarioMemberEnum, yearId, periodId, this.yearOffset, this.periodOffset);
            // A 0 in either part of the result means the offset led outside the known years or
            // periods.
            if (newPeriod.item1 == 0 || newPeriod.item2 == 0) {
                throw new KDBizException(ResManager.loadKDString("财年或期间不存在。", "Operator_0", FI_BCM_FORMPLUGIN));
            } else if (yearId != 0 && !yearId.equals(newPeriod.item1)) {
                throw new KDBizException(ResManager.loadKDString("已指定财年时期间偏移不能跨财年。", "Operator_1", FI_BCM_FORMPLUGIN));
            }
            // 偏移后的期间必须在所选情景的适用期间中
            DynamicObject scenario = param.getDynamicObject("scenario");
            if (scenario != null) {
                String number = scenario.getString("number");
                List<Long> periodIds = ScenePeriodServiceHelper
                        .getScenePeriodByModel(this.modelId, Collections.singletonList(number))
                        .get(number);
                // A missing or empty list of periods for the scenario means no restriction
                // applies.
                if (periodIds != null && periodIds.size() > 0 && !periodIds.contains(newPeriod.item2)) {
                    throw new KDBizException(ResManager.loadKDString("偏移计算后的期间不存在于“情景”的适用期间。",
                            "Operator_10", FI_BCM_FORMPLUGIN));
                }
            }
            // The resolved ids replace the zeros in the fields, so later getYearId and getPeriodId
            // calls return them.
            yearId = newPeriod.item1;
            periodId = newPeriod.item2;
        }
        // Users of models in the limited-model list skip these three checks. Otherwise each id
        // goes into its own single-element set, which retainReadWriteMembers empties when write
        // permission is missing.
        if(!MemberPermHelper.getLimitedModelListByUser().contains(getModelId())) {
            // 当前登录人必须拥有对应情景成员的写入权限
            Set<Long> scenarioIds = Sets.newHashSet(scenarioId);
            this.retainReadWriteMembers(PresetConstant.SCENE_DIM, "bcm_scenemembertree", scenarioIds);
            if (scenarioIds.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("情景无写入权限。", "Operator_6", FI_BCM_FORMPLUGIN));
            }
            // 当前登录人必须拥有对应财年成员的写入权限
            Set<Long> yearIds = Sets.newHashSet(yearId);
            this.retainReadWriteMembers(PresetConstant.FY_DIM, "bcm_fymembertree", yearIds);
            if (yearIds.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("财年无写入权限。", "Operator_7", FI_BCM_FORMPLUGIN));
            }
            // 当前登录人必须拥有对应期间成员的写入权限
            Set<Long> periodIds = Sets.newHashSet(periodId);
            this.retainReadWriteMembers(PresetConstant.PERIOD_DIM, "bcm_periodmembertree", periodIds);
            if (periodIds.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("期间无写入权限。", "Operator_8", FI_BCM_FORMPLUGIN));
            }
        }
    }

    // 需要检查所属期间的任务或流程，传入所有有效的实体参数，多余的会被删掉
    protected void checkPeriodStatus(Collection<Long> entityIds) {
        if (CollectionUtils.isEmpty(entityIds) || !ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012")) {
            return;
        }
        Map<Long, IDNumberTreeNode> orgNodeMap = MemberReader.getAllNodeFromCache(
                "bcm_entitymembertree", MemberReader.findModelNumberById(this.getModelId()));
        HashMultimap<String, Long> orgNumber2IdMap = HashMultimap.create();
        for (Long entityId : entityIds) {
            orgNumber2IdMap.put(orgNodeMap
                    .getOrDefault(entityId, IDNumberTreeNode.NotFoundTreeNode).getNumber(), entityId);
        }
        Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(this.modelId,
                orgNumber2IdMap.keySet(), this.scenarioId, this.yearId, this.periodId, "datastatus");
        Set<String> periodClosed = new HashSet<>(orgNumber2IdMap.size());
        orgNumber2IdMap.forEach((num, id) -> {
            if (!periodOpenOrgSet.contains(num)) {
                entityIds.remove(id);
                periodClosed.add(num);
            }
        });
        if (periodClosed.size() > 0) {
            getWarningMsg().add(String.format(ResManager.loadKDString("%s数据期间已关闭或未开启，无法进行操作。",
                    "Operator_2", FI_BCM_FORMPLUGIN), periodClosed));
        }
    }

    /**
     * 前置操作状态检查
     *
     * @param strategyEnum 分发后的成功失败策略
     * @param preStatus    前置操作的成功/失败状态
     * @param seq          执行顺序
     * @return 是否可以执行当前操作
     */
    protected boolean checkOperationStatus(DispatchStrategyEnum strategyEnum, boolean preStatus, int seq) {
        // The first step always runs. SUCCESS needs the previous step to have succeeded, FAIL
        // needs it to have failed, and any other strategy always runs. For example, seq 2 with
        // FAIL and preStatus true gives false.
        if (seq == 1) return true;
        if (DispatchStrategyEnum.SUCCESS.equals(strategyEnum) && !preStatus) return false;
        if (DispatchStrategyEnum.FAIL.equals(strategyEnum) && preStatus) return false;
        return true;
    }

    /**
     * Returns normally only when the permission item is granted or the user holds root permission
     * on the model. A result of 0 without root permission throws.
     */
    protected void checkPermission(long modelId, String entityNum, String permItemId) {
        int permission = PermissionServiceHelper.checkPermission(
                Long.parseLong(RequestContext.get().getUserId()),
                "bcm_model",
                modelId,
                AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId(),
                entityNum,
                permItemId);
        if (permission == 0) {
            // 拥有根权限也行
            if(MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),String.valueOf(modelId))){
                return ;
            }
            throw new KDBizException(ResManager.loadKDString("无执行操作权限。",
                    "Operator_3", FI_BCM_FORMPLUGIN));
        }
    }

    /**
     * 获取基础成员ID
     * @param entityNum
     * @param entitySet
     * @return
     */
    protected Set<Long> toBaseId(String entityNum, Set<Long> entitySet) {
        // Shared members are replaced by the id they were copied from, and ids missing from the
        // cache are kept as they are. Because the result is a set, a shared member and its source
        // collapse into one id.
        Map<Long, IDNumberTreeNode> result = MemberReader.getAllNodeFromCache(entityNum, getModelId());
        return entitySet.stream().map(id -> {
            IDNumberTreeNode node = result.get(id);
            if (node != null && node.isShare()) {
                return node.getCopyfromId();
            } else {
                return id;
            }
        }).collect(Collectors.toSet());
    }
    protected Set<Long> getEntitySet(String entityStr) {
        // Expects a JSON array of objects with id and scope. A repeated id keeps the last scope.
        final JSONArray parseArray = JSONObject.parseArray(entityStr);
        Map<Long, Integer> orgIdScopeMap = new HashMap<Long, Integer>(8);
        for (Object object : parseArray) {
            orgIdScopeMap.put(((JSONObject) object).getLong("id"), ((JSONObject) object).getInteger("scope"));
        }
        // The scope map is expanded into concrete member ids on the Entity dimension. Those ids
        // then pass through validity, write permission and period status, in that order.
        final DimensionScope ds = new DimensionScope(Long.toString(this.getModelId()), new SchemeContext(getModelId()).getDimensionByNumber("Entity"), orgIdScopeMap);
        Set<Long> resSet = getEffectiveEntity(ds.getResolveScopeIds());
        dealNoPermOrg(resSet);
        checkPeriodStatus(resSet);
        return resSet;
    }

    /**
     * Changes the given set in place and returns that same set. Removed organizations are reported
     * by number in a single warning.
     */
    protected Set<Long> dealNoPermOrg(Set<Long> resSet) {
        if (!MemberPermHelper.getLimitedModelListByUser().contains(getModelId())) { // 非宽松模式要校验写入权限
            // 批量校验写入权限
            Set<Long> writePermissionIds = PermissionServiceImpl.getInstance().matchWritePermMembers(modelId,
                    MemberReader.getDimensionIdByNum(getModelId(), "Entity"), "bcm_entitymembertree",
                    resSet);
            // 如果resSet中有非写入权限的组织，则生成一条日志信息
            Set<String> noWritePermSet = new HashSet<>(resSet.size());
            resSet.removeIf(org -> {
                if (!writePermissionIds.contains(org)) {
                    noWritePermSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), org).getNumber());
                    return true;
                } else {
                    return false;
                }
            });
            if (noWritePermSet.size() > 0) {
                getWarningMsg().add(String.format(ResManager.loadKDString("执行人无组织成员%s写入权限，请联系管理员。"
                        , "Operator_5", FI_BCM_FORMPLUGIN), noWritePermSet));
            }
        }
        return resSet;
    }

    /**
     * 过滤掉组织机构中在对应财年期间无效的组织
     * @param resSet
     * @return
     */
    protected Set<Long> getEffectiveEntity(Set<Long> resSet) {
        DynamicObject dyYear = getDynamicObject(getYearId(), "bcm_fymembertree");
        DynamicObject dyPeriod = getDynamicObject(getPeriodId(), "bcm_periodmembertree");
        DynamicObject dyScenario = getDynamicObject(getScenarioId(), "bcm_scenemembertree");
        Set<Long> saveRes = getResSave(dyYear, dyPeriod, dyScenario);
        Set<Long> res = new HashSet<>();
        Set<String> noEffectiveSet = new HashSet<>();
        Set<String> effectiveSet = new HashSet<>();
        resSet.forEach(entityId -> {
            if (saveRes.contains(entityId)) {
                res.add(entityId);
                effectiveSet.add(MemberReader.findEntityMemberById(
                        MemberReader.findModelNumberById(getModelId()), entityId)
                        .getNumber());
            } else {
                noEffectiveSet.add(MemberReader.findEntityMemberById(
                        MemberReader.findModelNumberById(getModelId()), entityId)
                        .getNumber());
            }
        });
        // 同一编码的成员只要有一个有效就不提示
        noEffectiveSet.removeAll(effectiveSet);
        if (noEffectiveSet.size() > 0) {
            getWarningMsg().add(String.format(ResManager.loadKDString(
                    "组织成员%s在当前财年期间已被处置/禁用，无法执行操作。",
                    "Operator_9", FI_BCM_FORMPLUGIN), noEffectiveSet));
        }
        return res;
    }

    /**
     * Loads every entity member of the model, ordered by level and dseq, and lets
     * EntityVersioningUtil drop members that are not valid for the given scenario, year number and
     * period. It returns the ids that remain. All three objects must exist, since their fields are
     * read without a null check.
     */
    private Set<Long> getResSave(DynamicObject dyYear, DynamicObject dyPeriod, DynamicObject dyScenario) {
        Set<Long> res = new HashSet<>();
        QFilter modelQf = new QFilter("model", "=", this.getModelId());
        DynamicObjectCollection orgsSave = QueryServiceHelper.query("bcm_entitymembertree",
                getSelector(), new QFilter[]{modelQf}, "level, dseq");
        FilterOrgStructParam param = new FilterOrgStructParam(this.getModelId(), dyScenario.getLong("id"),
                dyYear.getString("number"), dyPeriod.getLong("id"));
        List<DynamicObject> orgList = new ArrayList<>(orgsSave.size());
        orgsSave.forEach(org -> orgList.add(org));
        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgList);
        orgList.forEach(org -> {
            res.add(org.getLong("id"));
        });
        return res;
    }

    private String getSelector() {
        // These fields are selected so that EntityVersioningUtil can work on the queried rows.
        return "id,name,number,member,parent.id,dseq,level,longnumber,storageType,share,isleaf";
    }

    /**
     * 使用传入的维度和实体，保留有读写权限的成员
     * @param dimNum dimNum
     * @param entity entity
     * @param memberIds memberIds
     */
    protected void retainReadWriteMembers(String dimNum, String entity, Set<Long> memberIds) {
        // An empty set returns at once. Otherwise ids without write permission in the dimension
        // are removed from the caller's set.
        if (CollectionUtils.isEmpty(memberIds)) return;
        Long dimId = MemberReader.getDimensionIdByNum(getModelId(), dimNum);
        Set<Long> readWritePermissionIds = PermissionServiceImpl.getInstance()
                .matchWritePermMembers(modelId, dimId, entity, memberIds);
        memberIds.removeIf(memberId -> !readWritePermissionIds.contains(memberId));
    }

    protected Set<Long> getEntityIds(String entityJson, String entity) {
        // The JSON is read as a list of maps, which QueryMemberDetailsHelper resolves to member
        // ids of the given entity.
        List<Map<String,String>> list = (List<Map<String, String>>) SerializationUtils.fromJsonStringToList(entityJson, Map.class);
        Set<Long> memberIds= QueryMemberDetailsHelper.queryMemberIdsByListData(getModelId(),entity,list);
        // Users with root permission on the model keep every resolved id. Other users keep only
        // ids with write permission on the entity dimension.
        if(! MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),String.valueOf(getModelId()))) {
            // 无根权限时过滤掉没有写入权限的组织成员
            retainReadWriteMembers(PresetConstant.ENTITY_DIM,entity,memberIds);
        }
        return memberIds;
    }

    protected DynamicObject getExecParams(DynamicObject operator) {
        // execparamid points to a bcm_dspparamentity record. operationname is used only to name
        // the operation in the error message.
        long execParamId = operator.getLong("execparamid");
        String operationName = operator.getString("operationname");
        DynamicObject execParam = BusinessDataServiceHelper.loadSingle(execParamId, "bcm_dspparamentity");
        if (Objects.isNull(execParam)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("执行操作[%s]没有设置执行参数。"
                            , "Operator_4", FI_BCM_FORMPLUGIN), operationName)
            );
        }
        return execParam;
    }

    protected DynamicObject getDynamicObject(long entityId, String entityType) {
        return BusinessDataServiceHelper.loadSingle(entityId, entityType);
    }

    /**
     * Returns whether the operation succeeded. Subclasses report details through getWarningMsg.
     */
    protected abstract boolean doOperation(DynamicObject operator, Map<String, Object> paramMap);

    public Long getModelId() {
        return modelId;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public Long getYearId() {
        return yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    /**
     * A set, so the same warning added by several passes appears once. The getter returns the set
     * itself, and callers add to it directly.
     */
    private final Set<String> warningMsg = new HashSet<>(16);

    public Set<String> getWarningMsg() {
        return warningMsg;
    }
}
