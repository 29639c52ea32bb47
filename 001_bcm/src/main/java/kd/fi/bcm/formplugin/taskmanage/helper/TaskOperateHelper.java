/*
 * Completes or reverts an activity inside a task's per-member work item, then carries the change
 * up to the work item and the task record and writes everything in a new transaction. The public
 * finish entry point checks the ids and the user's write permission on the member. It then
 * delegates to doFinish or doCancel, which run each activity's related process operation through
 * doRelevantop and return only the activities that succeeded. From that list finish derives the
 * new work-item and record statuses and the next activity, and saveStatus persists them. Separate
 * helpers build and save a user-selection model from the task's filter members, and resolve the
 * business app id from the thread cache.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.business.taskmanage.status.AbstractStatus;
import kd.fi.bcm.business.taskmanage.status.StatusContext;
import kd.fi.bcm.business.taskmanage.status.TaskOperateResult;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.MethodOpProxy;
import kd.fi.bcm.formplugin.mergecontrol.MergeControlListPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 任务活动节点业务处理：完成、退回
 */
public class TaskOperateHelper {
    /**
     * Key read from ThreadCache by getBizAppId; when no non-empty value is stored under it, "cm"
     * is used instead.
     */
    public static final String KEY_APPID = "appId";

    /**
     * Parses the request user id as a long, so a non-numeric id throws NumberFormatException;
     * every modifier field written here gets this value.
     */
    private static long getUserId(){
        return Long.parseLong(RequestContext.get().getUserId());
    }

    /**
     * 完成或取消完成活动
     *
     * @param usertaskId   任务id
     * @param usertaskinfoId 任务活动id
     * @param isFinishOper 是否完成活动
     * @return 任务状态与活动状态处理结果
     */
    public static TaskOperateResult finish(Long usertaskId, Long usertaskinfoId,
                                           boolean isFinishOper) {
        // Invalid ids return a fresh result before anything is loaded, so no status is changed or
        // saved.
        if (!LongUtil.isvalidLong(usertaskId) || !LongUtil.isvalidLong(usertaskinfoId)) {
            return TaskOperateResult.of();
        }

        UserTaskInfoModel usertaskinfo = UserTaskInfoModel.dynToModel(usertaskinfoId);
        UserTaskModel userTaskModel = UserTaskModel.dynToModel(usertaskId);
        // The task record is needed up front because its model id scopes the permission check and
        // later the fixed dimension members.
        TaskRecordModel taskRecord = UserTaskHelper.loadTaskRecord(userTaskModel.getTaskrecord());

        // 权限校验逻辑
        Set<Long> hasPermIds = PermissionServiceImpl.getInstance().matchWritePermMembers(
                taskRecord.getModelId(), userTaskModel.getDimension(), userTaskModel.getDimensiontype(),
                Collections.singletonList(userTaskModel.getMember()));
        // Only the work item's own member is checked; if the returned write-permission set lacks
        // it, a message is added and the method returns before any activity is touched.
        if (!hasPermIds.contains(userTaskModel.getMember())) {
            TaskOperateResult result = TaskOperateResult.of();
            result.getResult().add(String.format(
                    ResManager.loadKDString("当前用户无此维度成员“%s”的写入权限，不能操作。",
                            "TaskOperateHelper_3", "fi-bcm-formplugin"),
                    userTaskModel.getMemberName()));
            return result;
        }

        TaskOperateResult result;
        List<UserTaskInfoModel> usertaskinfoList = null;
        // Captured before doFinish/doCancel run, so the decisions below compare against the stored
        // work-item status, not the in-memory changes.
        String usertaskStatus = userTaskModel.getStatus();
        String newUsertaskStatus = "";
        String newRecordStatus = "";

        if (isFinishOper) {
            // 执行完成活动
            result = doFinish(taskRecord, userTaskModel, usertaskinfo);
            // This is the prefix of unfinished same-sequence activities whose related operation
            // succeeded; it can be shorter than expected, or empty, when one operation fails.
            usertaskinfoList = result.getSuccessList();
            
            // 完成活动涉及的任务需要处理状态的活动完成，且当前任务状态不是完成状态的，需要考虑调整任务/任务组织的状态
            if (CollectionUtils.isNotEmpty(usertaskinfoList) &&
                    !Objects.equals(usertaskStatus, TaskStatusEnum.FINISH.getCode())) {
                // 调整任务组织的状态
                boolean usertaskFinish = UserTaskHelper.userTaskFinish(usertaskId, usertaskinfoList);
                // The record is only checked for completion when the work item itself completes;
                // otherwise both new statuses stay empty and saveStatus leaves the statuses
                // unchanged.
                newUsertaskStatus = usertaskFinish ? TaskStatusEnum.FINISH.getCode(): "";

                // 调整任务的状态
                boolean recordFinish = usertaskFinish ? UserTaskHelper.taskRecordFinish(usertaskId, userTaskModel.getTaskrecord()) : false;
                newRecordStatus = recordFinish ? TaskStatusEnum.FINISH.getCode(): "";
            }
        } else {
            // 执行取消完成活动
            result = doCancel(taskRecord, userTaskModel, usertaskinfo);
            usertaskinfoList = result.getSuccessList();
            
            // 取消完成活动涉及的任务需要处理状态的活动完成，且当前任务状态是完成状态的，需要考虑调整任务/任务组织的状态
            if (CollectionUtils.isNotEmpty(usertaskinfoList) && Objects.equals(usertaskStatus, TaskStatusEnum.FINISH.getCode())) {
                // Reverting an activity of a finished work item reopens both the work item and the
                // task record; when the work item was not finished, both strings stay empty.
                newUsertaskStatus = TaskStatusEnum.PROCESSING.getCode();
                newRecordStatus = TaskStatusEnum.PROCESSING.getCode();
            }
        }

        // 保存状态变更数据
        if (CollectionUtils.isEmpty(usertaskinfoList)) {
            // Nothing succeeded, so the result carries only the error message or the failing
            // status result and no data is written.
            return result;
        }
        // The last successful activity becomes the current one: for a finish it is the furthest
        // activity processed in sequence order, for a cancel it is the single reverted activity.
        UserTaskInfoModel curUsertaskinfo = usertaskinfoList.get(usertaskinfoList.size() - 1);
        Long curActivityId = curUsertaskinfo.getActivity();
        Long nextUsertaskinfoId = null;
        if (isFinishOper) {
            // On finish, the first activity of the next execution sequence becomes the work item's
            // current activity and is set to processing in saveStatus; if there is none, the last
            // finished activity stays current.
            List<UserTaskInfoModel> nextList = UserTaskHelper.nextUserTaskInfo(userTaskModel.getId(),
                    curUsertaskinfo.getExecuteseq());
            if (CollectionUtils.isNotEmpty(nextList)) {
                curActivityId = nextList.get(0).getActivity();
                nextUsertaskinfoId = nextList.get(0).getId();
            }
        }
        saveStatus(userTaskModel, usertaskinfoList, curActivityId, newUsertaskStatus,
                newRecordStatus, nextUsertaskinfoId);
        result.setNewRecordStatus(newUsertaskStatus);
        result.setCurActivityId(curActivityId);
        // The description keeps one %s placeholder so the caller can fill in the outcome text.
        result.setOperDescriotion(getOpDescriotion(taskRecord, userTaskModel, usertaskinfoList));
        return result;
    }

    /**
     * 完成活动处理，将同顺序的依赖活动完成
     *
     * @param taskRecord     任务记录
     * @param usertask       任务组织
     * @param curUsertaskinfo 任务活动
     * @return 处理结果
     */
    private static TaskOperateResult doFinish(TaskRecordModel taskRecord, UserTaskModel usertask,
                                              UserTaskInfoModel curUsertaskinfo) {
        String errorMsg = null;
        TaskOperateResult result = TaskOperateResult.of();
        // An activity whose status is already finished is rejected with a message and an empty
        // success list.
        if (Objects.equals(TaskStatusEnum.FINISH.getCode(), curUsertaskinfo.getStatus())) {
            // 校验当前活动状态，若已完成，不能再完成
            errorMsg = ResManager.loadKDString("当前活动已完成。",
                    "TaskOperateHelper_0", "fi-bcm-formplugin");
            result.getResult().add(errorMsg);
            return result;
        }

        // 校验依赖活动状态，存在依赖且未完成，当前活动不能被完成
        List<UserTaskInfoModel> usertaskinfoList = UserTaskHelper.loadUserTaskInfo(usertask.getId(),
                curUsertaskinfo.getExecuteseq());
        // Loads every activity of the work item that shares the current activity's execution
        // sequence, the current one included; an empty list returns a result with no success list.
        int length = usertaskinfoList.size();
        if (length == 0) {
            return result;
        }

        // 筛选未完成的活动，校验其中的依赖活动
        List<UserTaskInfoModel> noFinishList = usertaskinfoList.stream()
                .filter(info -> !Objects.equals(TaskStatusEnum.FINISH.getCode(), info.getStatus()))
                .collect(Collectors.toList());
        // The dependency check only matters when another unfinished activity exists. For example,
        // if current A and B are both unfinished and B has isdependlast "1", the message asks to
        // finish B first and nothing is processed.
        if (noFinishList.size() > 1) {
            for (UserTaskInfoModel info : noFinishList) {
                // 若存在依赖且未完成，当前活动不能被完成
                if (!Objects.equals(info.getId(), curUsertaskinfo.getId())
                        && Objects.equals("1", info.getActivityModel().getIsdependlast())
                        && !Objects.equals(TaskStatusEnum.FINISH.getCode(), info.getStatus())) {
                    errorMsg = String.format(ResManager.loadKDString("请先完成活动“%s”。",
                            "TaskOperateHelper_1", "fi-bcm-formplugin"),
                            ((OrmLocaleValue) info.getActivityModel().getActName()).getLocaleValue());
                    break;
                }

            }
        }
        // A dependency error stops the whole operation before any related process operation runs.
        if (StringUtils.isNotEmpty(errorMsg)) {
            result.getResult().add(errorMsg);
            return result;
        }

        // Counts how many activities in noFinishList were completed in order; it becomes the end
        // bound of the success sublist.
        int index = 0;
        // One context is shared by the loop: the entity member and fixed members are set once, and
        // init switches it to each activity's model.
        StatusContext ctx = new StatusContext();
        ctx.setEntityMemberId(getEntityMemberId(usertask));
        setFixedItem(ctx, usertask, taskRecord);

        // 调用活动的流程服务，若存在错误，不继续向前处理
        for (UserTaskInfoModel info : noFinishList) {
            // Activities with no related operation skip the process service and are marked
            // finished directly.
            TaskRelaOperEnum operEnum = info.getActivityModel().getRelevantop();
            if (operEnum != TaskRelaOperEnum.NULL) {
                ctx.init(info.getActivityModel(), null);
                ResultBox statusResult = doRelevantop(ctx, operEnum, true,
                        arg -> AbstractStatus.getInstance(ctx).finish());
                result.setLastStatusResult(statusResult);
                result.setOperName(operEnum.getName());
                // 若存在错误，不继续向前处理
                if (null == statusResult.getData() || !(Boolean) statusResult.getData()) {
                    break;
                }
            }

            // 成功处理的活动赋值完成状态
            info.setStatus(TaskStatusEnum.FINISH.getCode());
            index++;
        }

        // 列示成功处理的活动
        result.setSuccessList(noFinishList.subList(0, index));
        return result;
    }

    /**
     * 取消完成活动处理
     *
     * @param taskRecord     任务记录
     * @param usertask       任务组织
     * @param curUsertaskinfo 任务活动
     * @return 处理结果
     */
    private static TaskOperateResult doCancel(TaskRecordModel taskRecord, UserTaskModel usertask,
                                              UserTaskInfoModel curUsertaskinfo) {
        // Unlike doFinish, only the current activity is reverted; other activities with the same
        // sequence are left as they are.
        TaskOperateResult result = TaskOperateResult.of();

        // 调用活动的流程服务，若存在错误，不继续向前处理
        TaskRelaOperEnum operEnum = curUsertaskinfo.getActivityModel().getRelevantop();
        if (operEnum != TaskRelaOperEnum.NULL) {
            StatusContext ctx = new StatusContext();
            ctx.setEntityMemberId(getEntityMemberId(usertask));
            setFixedItem(ctx, usertask, taskRecord);

            ctx.init(curUsertaskinfo.getActivityModel(), null);
            ResultBox statusResult = doRelevantop(ctx, operEnum, false,
                    arg -> AbstractStatus.getInstance(ctx).cancel());
            result.setLastStatusResult(statusResult);
            result.setOperName(operEnum.getName());
            // 若存在错误，不继续向前处理
            if (null == statusResult.getData() || !(Boolean) statusResult.getData()){
                return result;
            }
        }

        // 成功处理的活动赋值处理中状态
        curUsertaskinfo.setStatus(TaskStatusEnum.PROCESSING.getCode());
        List<UserTaskInfoModel> list = new ArrayList<>(1);
        list.add(curUsertaskinfo);

        // 列示成功处理的活动
        result.setSuccessList(list);
        return result;
    }

    /**
     * 保存任务状态，发生错误，回滚动作
     *
     * @param userTaskModel       任务组织
     * @param usertaskinfoModelList 任务活动列表，需要保存状态的活动
     * @param curActivityId       当前任务的活动id
     * @param newUsertaskStatus   任务组织状态
     * @param newRecordStatus     任务状态
     * @param nextUsertaskinfoId  下一个任务活动id
     */
    private static void saveStatus(UserTaskModel userTaskModel,
                                   List<UserTaskInfoModel> usertaskinfoModelList,
            Long curActivityId, String newUsertaskStatus, String newRecordStatus, Long nextUsertaskinfoId) {

        // 保存任务活动状态
        Set<Long> usertaskinfoIds = usertaskinfoModelList.stream().map(info -> info.getId()).collect(Collectors.toSet());
        // Maps each activity id to its new in-memory status; Collectors.toMap would throw
        // IllegalStateException if the same id appeared twice.
        Map<Long, String> updateStatusMap = usertaskinfoModelList.stream().collect(Collectors.toMap(info -> info.getId(),
                info -> info.getStatus()));
        // Only the fields to be changed are loaded; each row then receives the current user, the
        // current time and its mapped status.
        DynamicObject[] usertaskinfoList = BusinessDataServiceHelper.load("bcm_usertaskinfo",
                "id,status,modifier,modifytime", new QFilter("id", "in", usertaskinfoIds).toArray());
        for (DynamicObject dyn : usertaskinfoList) {
            dyn.set("modifier", getUserId());
            dyn.set("modifytime", TimeServiceHelper.now());
            dyn.set("status", updateStatusMap.get(dyn.getLong("id")));
        }

        DynamicObject nextUsertaskinfo = null;
        if (null != nextUsertaskinfoId) {
            // The next activity is opened by setting it to processing; it is saved in the same
            // transaction as the others.
            nextUsertaskinfo = BusinessDataServiceHelper.loadSingle(nextUsertaskinfoId, "bcm_usertaskinfo",
                    "id,status,modifier,modifytime");
            nextUsertaskinfo.set("modifier", getUserId());
            nextUsertaskinfo.set("modifytime", TimeServiceHelper.now());
            nextUsertaskinfo.set("status", TaskStatusEnum.PROCESSING.getCode());
        }

        // 组织完成进度更新
        int recordFinishnumUpdate = 0;
        Pair<Integer, Integer> recordProgress = null;
        // The sign comes from the first successful activity's status: finished lists add their
        // size, a cancel subtracts it. Finishing two activities gives +2, a cancel gives -1.
        int usertaskFinishnumUpdate = Objects.equals(TaskStatusEnum.FINISH.getCode(),
                usertaskinfoModelList.get(0).getStatus()) ? usertaskinfoModelList.size() : -usertaskinfoModelList.size();

        // The current finished count p1 is read before any save, so the new value is stored count
        // plus delta, e.g. 3 + 2 = 5.
        Pair<Integer, Integer> progress = UserTaskHelper.getUserTaskFinishProgress(userTaskModel.getId());
        DynamicObject usertaskDyn = BusinessDataServiceHelper.loadSingle(userTaskModel.getId(), "bcm_usertask",
                "id,activity,status,modifier,modifytime,finishnum");
        usertaskDyn.set("activity", curActivityId);
        usertaskDyn.set("finishnum", progress.p1 + usertaskFinishnumUpdate);
        usertaskDyn.set("modifier", getUserId());
        usertaskDyn.set("modifytime", TimeServiceHelper.now());
        // The work-item status, the record's ±1 finish count change and the loading of the
        // record's progress all happen only when the work-item status actually changes.
        if (StringUtils.isNotEmpty(newUsertaskStatus)) {
            usertaskDyn.set("status", newUsertaskStatus);
            recordFinishnumUpdate = Objects.equals(TaskStatusEnum.FINISH.getCode(), newUsertaskStatus) ? 1 : -1;
            recordProgress = UserTaskHelper.getTaskRecordFinishProgress(userTaskModel.getTaskrecord());
        }

        // 任务进度更新
        DynamicObject recordDyn = null;
        // The record is written only when the work-item status changed; its finish count is
        // adjusted even when its own status stays the same, e.g. +1 when the work item completes
        // but the record does not.
        if (null != recordProgress) {
            recordDyn = BusinessDataServiceHelper.loadSingle(userTaskModel.getTaskrecord(),
                    "bcm_taskrecord", "id,status,modifier,modifytime,finishnum");
            if (StringUtils.isNotEmpty(newRecordStatus)) {
                recordDyn.set("status", newRecordStatus);
            }
            recordDyn.set("finishnum", recordProgress.p1 + recordFinishnumUpdate);
            recordDyn.set("modifier", getUserId());
            recordDyn.set("modifytime", TimeServiceHelper.now());
        }

        // 开启独立事务保存，保存失败时回滚
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(usertaskinfoList);
                if (null != nextUsertaskinfo) {
                    SaveServiceHelper.save(new DynamicObject[] { nextUsertaskinfo });
                }
                SaveServiceHelper.save(new DynamicObject[] { usertaskDyn });
                if (null != recordDyn) {
                    SaveServiceHelper.save(new DynamicObject[] { recordDyn });
                }
            } catch (Throwable e){
                // Marks the new transaction for rollback so none of the saves persists, then
                // rethrows the cause as a KDBizException with its message.
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
    }

    /**
     * 获取任务/组织实体维度成员id
     *
     * @param usertaskObj 任务/组织
     * @return 实体维度成员id
     */
    public static Long getEntityMemberId(Object usertaskObj) {
        // Returns the member id only when the dimension type is the entity member tree; any other
        // type, another object class or null gives 0.
        long defValue =0L;
        if (usertaskObj instanceof DynamicObject){
            DynamicObject usertask = (DynamicObject) usertaskObj;
            return Objects.equals(usertask.getString("dimensiontype"), SysDimensionEnum.Entity.getMemberTreemodel())
                    ? usertask.getLong("member_id") : defValue;
        }

        if (usertaskObj instanceof UserTaskModel){
            UserTaskModel usertask = (UserTaskModel) usertaskObj;
            return Objects.equals(usertask.getDimensiontype(), SysDimensionEnum.Entity.getMemberTreemodel())
                    ? usertask.getMember() : defValue;
        }
        return defValue;
    }

    /**
     * 根据任务信息，设置活动中的固定成员信息
     *
     * @param ctx         活动上下文
     * @param usertask    任务组织
     * @param taskRecord  任务
     */
    private static void setFixedItem(StatusContext ctx, UserTaskModel usertask, TaskRecordModel taskRecord) {
        // 设置固定维度成员，包括过滤成员、组织维度成员
        Long modelId = taskRecord.getModelId();
        // The model number, the work item's member and the record's filter members (requested with
        // true) fill the context's fixed item, which doRelevantop later reads for the model
        // number.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        SimpleItem orgItem = SimpleItem.newOne(usertask.getMember(), usertask.getMemberNumber());
        ctx.setFilterMembers(modelId, taskRecord.getFilterMemberInfo(true), modelNumber, orgItem);
    }

    /**
     * 执行流程服务，需要校验日志处理
     *
     * @param ctx          活动上下文
     * @param operEnum     活动流程服务类型
     * @param isFinishOper 是否完成活动
     * @param status       状态处理
     * @return 流程服务处理结果
     */
    private static ResultBox doRelevantop(StatusContext ctx, TaskRelaOperEnum operEnum, boolean isFinishOper,
            Function<Object, ResultBox> status) {
        ResultBox result;
        // Watchable operations run through MethodOpProxy as a commit stage on finish or a back
        // stage on cancel, using the business app id and the context's model number; others call
        // the status function directly with a null argument.
        if (operEnum.isWatchable()) {
            StageOpTypeEnum stageOpEnum = isFinishOper ? StageOpTypeEnum.COMMIT : StageOpTypeEnum.BACK;
            // 可监控的流程服务通过操作代理执行
            result = MethodOpProxy.createInstance(getBizAppId(),  ctx.getFixedItem().getModelNum(),
                    MergeControlListPlugin.class, stageOpEnum.getItem()).executeWithResult(
                    () -> status.apply(null));
        } else {
            result = status.apply(null);
        }
        return result;
    }

    /**
     * 获取业务应用id
     *
     * @return 业务应用id
     */
    public static String getBizAppId() {
        // Falls back to "cm" when the thread cache holds no app id or an empty one.
        String appId = (String) ThreadCache.get(KEY_APPID);
        return StringUtils.isNotEmpty(appId) ? appId : "cm";
    }

    /**
     * 获取活动完成结果日志描述前缀
     *
     * @param usertask      任务组织
     * @param usertaskinfoList  完成活动
     * @return 完成活动结果描述前缀
     */
    private static String getOpDescriotion(TaskRecordModel taskRecord, UserTaskModel usertask,
            List<UserTaskInfoModel> usertaskinfoList) {
        // The fourth argument is "%s" followed by the success status name, so the formatted text
        // still holds one placeholder; activity names are joined with "|", e.g. "A|B".
        String opDescriotion = ResManager.loadKDString("任务[%1$s] 组织[%2$s] 活动[%3$s]，%4$s",
                "TaskOperateHelper_2", "fi-bcm-formplugin");
        String templateName = taskRecord.getTaskTemplateModel().getName();
        String orgName = usertask.getMemberName();
        String actNames = org.apache.commons.lang3.StringUtils.join(usertaskinfoList.stream().map(
                info -> info.getActivityModel().getActNameString()).collect(Collectors.toList()), "|");
        return String.format(opDescriotion, templateName, orgName, actNames, "%s" + ResultStatusEnum.SUCCESS.getName());
    }

    /**
     * 构建 UserSelectModel
     * @param formView 表单视图
     * @param modelId 模型id
     * @param usertaskinfo 任务活动
     * @return 用户选择模型
     */
    public static UserSelectModel builtUserSelectModel(IFormView formView, Long modelId, UserTaskInfoModel usertaskinfo) {
        // The work item and its task record are reloaded from the activity, because the filter
        // members (requested with false) supply scenario, year and period.
        UserTaskModel userTaskModel = UserTaskModel.dynToModel(usertaskinfo.getUsertask());
        TaskRecordModel taskRecord = UserTaskHelper.loadTaskRecord(userTaskModel.getTaskrecord());
        usertaskinfo.getUserTaskModel();
        String modelIdStr = String.valueOf(modelId);
        // The org is set only for an entity-dimension work item; otherwise it stays null and the
        // consolidation scheme is not looked up.
        String entityId = Objects.equals(SysDimensionEnum.Entity.getMemberTreemodel(), userTaskModel.getDimensiontype())
                ? String.valueOf(userTaskModel.getMember()) : null;
        String cslScheme = null;
        Map<String, Tuple<Long, String, String>> filterMemberMap = taskRecord.getFilterMemberInfo(false);
        String sceneId = getMemberId(filterMemberMap, SysDimensionEnum.Scenario);
        String yearId = getMemberId(filterMemberMap, SysDimensionEnum.Year);
        String periodId = getMemberId(filterMemberMap, SysDimensionEnum.Period);
        if (StringUtils.isNotEmpty(entityId)){
            // The consolidation scheme id is read from the cached entity node's "cslscheme.id"
            // property for the chosen model.
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, Long.valueOf(entityId));
            cslScheme = String.valueOf((Long) node.getProperty("cslscheme.id"));
        }
        UserSelectModel userModel = new UserSelectModel();
        userModel.setApplication(ModelUtil.queryApp(formView));
        userModel.setModel(modelIdStr);
        userModel.setScene(sceneId);
        userModel.setPeriod(periodId);
        userModel.setYear(yearId);
        userModel.setOrg(entityId);
        userModel.setCslScheme(cslScheme);
        // getOrCreate is used here, unlike getUserId, which calls RequestContext.get.
        userModel.setModifier(RequestContext.getOrCreate().getUserId());
        return userModel;
    }

    private static String getMemberId(Map<String, Tuple<Long, String, String>> filterMemberMap, SysDimensionEnum dimensionEnum){
        // Filter members are keyed by dimension number; a dimension without a filter member yields
        // null, and its tuple's p1 is the id otherwise.
        Tuple<Long, String, String> t = filterMemberMap.get(dimensionEnum.getNumber());
        return null != t ? String.valueOf(t.p1) : null;
    }

    /**
     * 保存用户选择器
     * @param userModel 用户选择模型
     */
    public static void saveUserSelect(UserSelectModel userModel){
        // 保存用户选择器
        UserSelectUtil.savetUserSelect(userModel);
        // 保存实体成员
        Long modelId = Long.valueOf(userModel.getModel());
        // The user selection is saved first; the entity default is stored only when an org is
        // present, and a non-numeric model string makes Long.valueOf throw.
        String entityId = userModel.getOrg();
        if (StringUtils.isNotEmpty(entityId)){
            UserSelectServiceHelper.setEntity(getUserId(), modelId, entityId);
        }
    }
}
