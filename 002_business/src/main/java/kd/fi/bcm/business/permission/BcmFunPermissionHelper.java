/*
 * Manages function permissions on consolidation models and the related data models. It grants
 * administrator roles and direct permission items to users, and deletes permission headers,
 * entries and role assignments for a model or for some of its users. It also works out which
 * models the current user may see for a form entity and application, and checks button operations
 * before they run. When the class loads, a static initializer checks whether the permission detail
 * table has a fuserid column; the result sets USERFIELD, which both getEntityQF overloads use to
 * filter by user. getRoleModel keeps its results in a per-request ThreadCache map, and CM admin
 * grants and CM permission removals also cover the RPT application.
 */
package kd.fi.bcm.business.permission;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.ModelServiceHelper;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.BcmDMLServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.ModelStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

/**
 * All members are static; the only non-final state is ISNEWPLATFORM and USERFIELD, which the
 * static initializer sets once at class load.
 */
public class BcmFunPermissionHelper {

    /**
     * Role id checked in needCheckMGStatus; a user who is neither model admin nor super user has
     * data status checked only when holding this role.
     */
    private static final String RPT_ADT_VSB_CTR = "34EB6C1I3ULI";
    private static final String DIM_DM_MODEL = "DIM_DM_MODEL";
    private static final String FIDM_MODEL = "fidm_model";
    private static final String DIM_TYPE = "dimtype";
    /**
     * Admin role id for each application, passed to roleAssignUserOrg. CM and DI map to the same
     * id. An application that is not a key here gives a null role id from get.
     */
    public static final Map<ApplicationTypeEnum, String> APP2ADMINROLEID = ImmutableMap.of(ApplicationTypeEnum.CM,
            "3=NR/T2I93RU", ApplicationTypeEnum.RPT,
            "3ACVTHN6T4DQ", ApplicationTypeEnum.FAR, "3ACVQ9=T0JR3", ApplicationTypeEnum.FIDM, "3ACV=1/D72Q7",
            ApplicationTypeEnum.DI, "3=NR/T2I93RU");
    public static boolean ISNEWPLATFORM = false;//新平台的权限明细表带有fuserid字段，人员过滤字段随之不同
    /**
     * User field path used in the perm_userperm filters of both getEntityQF overloads; the static
     * initializer switches it to the entry-level field when the detail table has fuserid.
     */
    public static String USERFIELD = "user.id";
    private static final String USERLD = "user.id";
    static {
        // Runs once at class load on the basedata route. The probe only returns a row when the
        // column exists, so rs.next() alone gives the answer without reading any value.
        StringBuilder existSql = new StringBuilder();
        existSql.append(
                "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 't_perm_userpermdetail' AND KSQL_COL_NAME IN ('fuserid')");
        //判断权限明细表是否存在fuserid字段
        ISNEWPLATFORM = DB.query(DBRoute.basedata, existSql.toString(), new ResultSetHandler<Boolean>() {

            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                return rs.next();
            }
        });
        if (ISNEWPLATFORM){
            USERFIELD = "entryentity.userfield";
        }
    }

    /**
     * 为用户批量新增个别报表查看权限
     *
     * @param modelId  数据模型id
     * @param entityPermItemMap  key:实体，value:权限项
     * @param userId   用户
     * @return
     */
    public static boolean addPermByModel(String modelId, Map<String, List<String>> entityPermItemMap, String userId) {
        // Looks for an existing header for this model and user, so new rows are appended to it
        // instead of creating a second header; only the first match is used. Non-numeric ids throw
        // NumberFormatException from Long.valueOf.
        DynamicObjectCollection old = QueryServiceHelper.query("perm_userperm", "id",
                new QFilter[] { new QFilter("org", "=", Long.valueOf(modelId)),
                        new QFilter("user", "=", Long.valueOf(userId)) });

        DynamicObject userPermObj = null;
        if (old != null && old.size() > 0) {
            String id = old.get(0).getString("id");
            userPermObj = BusinessDataServiceHelper.loadSingle(id, "perm_userperm");
        } else {
            // No header yet, so a new object is filled with org and user and the save below
            // inserts it.
            userPermObj = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
            userPermObj.set("org", modelId);
            userPermObj.set("user", userId);
        }

        DynamicObjectCollection userPermEntry = userPermObj.getDynamicObjectCollection("entryentity");
        // 查看有无重复数据
        for (Map.Entry<String, List<String>> entry : entityPermItemMap.entrySet()) {
            // Works on a copy so that removing items that are already granted does not change the
            // caller's lists.
            List<String> pitems = new ArrayList<String>(entry.getValue());
            // Each existing row for this entity whose item is still wanted removes that item from
            // the copy, so only missing items get new rows. For example, wanted [A, B] with A
            // already granted leaves [B].
            for (int i = 0; i < userPermEntry.size(); i++) {
                DynamicObject dynamicObject = userPermEntry.get(i);
                if (entry.getKey().equals(dynamicObject.getString("entitytype.id"))
                        && pitems.contains(dynamicObject.getString("permitem.id"))) {
                    // Removing by index drops one occurrence for each matching row.
                    pitems.remove(pitems.indexOf(dynamicObject.getString("permitem.id")));
                    // Stops scanning as soon as nothing is left to add for this entity.
                    if (pitems.size() == 0) {
                        break;
                    }
                }
            }
            for (String permitemId : pitems) {
                // 构造分录数据
                DynamicObject newRow = new DynamicObject(userPermEntry.getDynamicObjectType());
                newRow.set("entitytype", entry.getKey());
                newRow.set("permitem", permitemId);
                newRow.set("controlmode", "10");
                // 数据添加到Dynamic
                userPermEntry.add(newRow);
            }
        }
        // A single save stores the header and all appended rows; true is returned whenever save
        // returns without throwing.
        SaveServiceHelper.save(new DynamicObject[] { userPermObj });
        return true;
    }

    /**
     * 新增数据模型档案通栏管理员
     * @param modelId
     * @param userId
     */
    public static void addRootPermByUser(String modelId, String userId) {
        // Resolves the model's application from its id before delegating; the id must parse as a
        // long.
        ApplicationTypeEnum app = ModelServiceHelper.getModelApp(Long.parseLong(modelId));
        addAllRootPermByUser(modelId, userId, app);
    }

    /**
     * 新增数据模型档案通栏管理员
     * @param modelId
     * @param userId
     * @param app
     */
    public static void addAllRootPermByUser(String modelId, String userId, ApplicationTypeEnum app) {
        // Uses DIM_BCM_MODEL as the default permission dimension type.
        addAllRootPermByUser(modelId, userId, app, "DIM_BCM_MODEL");
    }

    /**
     * 新增数据模型档案通栏管理员
     * @param modelId
     * @param userId
     * @param app
     * @param permType
     */
    public static void addAllRootPermByUser(String modelId, String userId, ApplicationTypeEnum app,String permType){
        // Wraps the single user/model pair in the user-to-model-ids map that
        // adminRoleAssignUserOrg takes for bulk assignment.
        Map<Long, List<Long>> assignInfo = ImmutableMap.of(ConvertUtil.convertStrToLong(userId),
                Lists.newArrayList(ConvertUtil.convertStrToLong(modelId)));
        adminRoleAssignUserOrg(assignInfo, app, permType, Boolean.TRUE);
    }
    /**
     * 新增数据模型档案通栏管理员
     * @param modelId
     * @param userId
     * @param app
     * @param permType
     */
    public static void addAllRootPermByUser(Long modelId, Long userId, ApplicationTypeEnum app,String permType){
        // Same as the String overload, but the ids are already longs and need no conversion.
        Map<Long, List<Long>> assignInfo = ImmutableMap.of(userId, Lists.newArrayList(modelId));
        adminRoleAssignUserOrg(assignInfo, app, permType, Boolean.TRUE);
    }

    /**
     * 管理员角色批量分配用户/模型
     * @param assignInfo
     * @param app
     */
    public static void adminRoleAssignUserOrg(Map<Long, List<Long>> assignInfo, ApplicationTypeEnum app,String permType,boolean ifAdd) {
        // Looks up the application's admin role and assigns or removes it, according to ifAdd, for
        // each user on each of that user's listed models under permType.
        PermissionServiceHelper.roleAssignUserOrg(APP2ADMINROLEID.get(app), permType, assignInfo, null, ifAdd);
        // 合并应用同时分配个别报表管理员
        if (ApplicationTypeEnum.CM == app) {
            // For CM, the same users and models are also given the RPT admin role; the recursion
            // stops there because RPT is not CM.
            adminRoleAssignUserOrg(assignInfo, ApplicationTypeEnum.RPT, permType, Boolean.TRUE);
        }
    }

    /**
     * 批量新增当前模型的所有查看权限
     * @param modelId
     */
    public static void addQueryRootPermByUser(String modelId, ApplicationTypeEnum app) {

        // 获取拥有个别报表应用权限的用户
        Set<Long> userIds = PermissionServiceHelper.getAppUser(AppMetadataCache.getAppInfo("rpt").getId());
        // With no users holding the rpt application, the method throws before any grant is made.
        if (userIds == null || userIds.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("没有用户存在个别报表权限，新增公有体系失败。","BcmFunPermissionHelper_0","fi-bcm-business"));
        } else {
            // The entity-to-permission-items map comes from the shared singleton, and the same map
            // is granted to every user.
            Map<String, List<String>> map = BcmPermSingleModel.getInstance().getPermbyentity();
            // 构建实体权限项集合
            String[] entities = new String[map.size()];
            map.keySet().toArray(entities);

            // Keyed by the id of the given application, so the items are granted under that
            // application even though the users were chosen from the rpt application.
            Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>();
            appEntityPermItemMap.put(AppMetadataCache.getAppInfo(app.getAppnum()).getId(), map);
            for (Long userId : userIds) {
                // Makes one direct assignment per user on this model under DIM_BCM_MODEL.
                PermissionServiceHelper.userDirectAssignPerm(userId, "DIM_BCM_MODEL", Long.valueOf(modelId),
                        appEntityPermItemMap, true);
            }

        }
    }

    /**
     * 判断用户是否维护了某个页面权限
     *
     * @param modelId      当前模型ID
     * @param memberModel 主子页面标准Entity
     * @return
     */
    @Deprecated
    public static boolean isHasPermByUserPageModel(Object modelId, String memberModel) {

        // True when any header of the current user on this model has an entry with the given
        // entity type; the permission item itself is not checked.
        QFilter filter1 = new QFilter("user.id", "=", LongUtil.toLong(RequestContext.get().getUserId()));
        QFilter filter2 = new QFilter("org.id", "=", modelId);
        QFilter filter3 = new QFilter("entryentity.entitytype", "=", memberModel);
        return QueryServiceHelper.exists("perm_userperm", new QFilter[] { filter1, filter2, filter3 });

    }

    /**
     * 判断当前登录用户对某个模型是否有单页面权限
     *
     * @param modelId
     * @param formId
     * @return
     */
    public static boolean isHasModelFuncPermToPage(long modelId, String formId) {
        // Always uses the CM application's id, whatever the model's application; the permission
        // item id is a fixed constant.
        String appid = AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId();
        HasPermDimObjResult hasPermDimObjs = PermissionServiceHelper.getHasPermDimObjs(
                LongUtil.toLong(RequestContext.get().getUserId()), appid, formId, "47150e89000000ac");
        // A user with permission on all models passes without the id being checked; otherwise the
        // model id must be in the returned set.
        if (hasPermDimObjs.hasAllDimObjPerm()) {
            // 拥有全部模型权限
            return true;
        } else if (!CollectionUtils.isEmpty(hasPermDimObjs.getHasPermDimObjs())
                && hasPermDimObjs.getHasPermDimObjs().contains(modelId)) {
            return true;
        }
        return false;
    }

    /**
     * 依据模型ID删除个别报表权限信息
     *
     * @param modelId
     * @return
     */
    public static int delPermBymodelId(Long modelId) {
        // Deletes every perm_userperm header of the model, whatever its dimension type or user.
        QFilter qcf = new QFilter("org", "=", modelId);
        QFilter[] qFilters = { qcf };
        return DeleteServiceHelper.delete("perm_userperm", qFilters);
    }

    public static void dmDeletePermByModelId(Long modelId, String apptype){
        // Reads the detail table's columns to choose between one delete by dimension id and one
        // delete per header.
        List<String> allColuns = DB.getColumnNames(DBRoute.basedata, "t_perm_userpermdetail");
        // The default application id applies to any apptype other than FAR's appnum; getAppID
        // makes the same choice.
        String appid = "2IFNVZ0SS0W4";
        if (ApplicationTypeEnum.FAR.getAppnum().equals(apptype)) {
            appid = "2K++OWYYMS5J";
        }

        // When the table has fdimid, one statement removes all detail rows of this model for the
        // chosen application.
        if (allColuns.contains("fdimid")){
            String deleteSQL = "delete from t_perm_userpermdetail where fdimid ="+modelId+" and fbizappid = '"+appid+"'";
            DB.execute(DBRoute.basedata, deleteSQL);
        }else{
            // Otherwise it finds the model's headers with either data-model dimension type and
            // deletes their detail rows for the application one header at a time; the headers
            // themselves stay.
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(new QFilter("org", "=", modelId));
            qfBuilder.add(new QFilter(DIM_TYPE, "=", DIM_DM_MODEL).or(new QFilter(DIM_TYPE, "=", FIDM_MODEL)));
            String selectField = "id";
            DynamicObjectCollection userPerms = QueryServiceHelper.query("perm_userperm",
                    selectField,
                    qfBuilder.toArray());
            // Every matching header is handled; with none, nothing is deleted.
            for (DynamicObject userPerm : userPerms) {
                String permId = userPerm.getString("id");
                String deleSQL = "delete from t_perm_userpermdetail where fid ='"+permId+"' and fbizappid = '"+appid+"'";
                DB.execute(DBRoute.basedata, deleSQL);
            }
        }

    }

    /**
     * 删除用户分配的模型角色
     *
     * @param modelId
     * @return
     */

    public static int delPermUserRoleByModelId(Long modelId) {
        // Only role assignments with dimtype bcm_model are removed; assignments of other dimension
        // types on the same org are kept.
        QFilter orgFilter = new QFilter("org", "=", modelId);
        QFilter dimtypeFilter = new QFilter("dimtype", "=", "bcm_model");
        QFilter[] qFilters = { orgFilter, dimtypeFilter };
        return DeleteServiceHelper.delete("perm_userrole", qFilters);
    }

    public static int delDmPermUserRoleByModelId(Long modelId, String bizAppId) {
        QFilter orgFilter = new QFilter("org", "=", modelId);
        QFilter dimtypeFilter = new QFilter("dimtype", "=", FIDM_MODEL);
        // Also limits the delete to roles whose business domain is the given application, so other
        // applications' roles on the same model remain.
        QFilter bizFilter = new QFilter("role.bizdomain", "=", bizAppId);
        QFilter[] qFilters = { orgFilter, dimtypeFilter, bizFilter };
        return DeleteServiceHelper.delete("perm_userrole", qFilters);
    }

    /**
     * 删除用户分配的模型权限
     *
     * @param modelId
     * @return
     */

    public static int delPermUserByModelId(Long modelId) {
        QFilter orgFilter = new QFilter("org", "=", modelId);
        // Only DIM_BCM_MODEL headers are deleted; data-model headers are handled by
        // delDmPermUserByModelId.
        QFilter dimtypeFilter = new QFilter("dimtype", "=", "DIM_BCM_MODEL");
        QFilter[] qFilters = { orgFilter, dimtypeFilter };
        return DeleteServiceHelper.delete("perm_userperm", qFilters);
    }

    public static int delDmPermUserByModelId(Long modelId) {
        QFilter orgFilter = new QFilter("org", "=", modelId);
        // A header matches if it has either of the two data-model dimension types.
        QFilter dimtypeFilter = new QFilter("dimtype", "=", DIM_DM_MODEL).or("dimtype", "=", FIDM_MODEL);
        QFilter[] qFilters = { orgFilter, dimtypeFilter };
        return DeleteServiceHelper.delete("perm_userperm", qFilters);
    }

    public static void delPermByUser(Long modelId, List<Long> userids, String permType, String bizAppId) {
        QFilter qcf = new QFilter("org", "=", modelId);
        QFilter qcf2 = new QFilter("user", "in", userids);
        QFilter[] qFilters;
        // With a null permType, headers of every dimension type for these users on the model are
        // included.
        if (!Objects.isNull(permType)){
            QFilter qcf3 = new QFilter("dimtype", "=", permType);
            qFilters = new QFilter[] { qcf, qcf2, qcf3 };
        }else{
            qFilters = new QFilter[] { qcf, qcf2 };
        }

        // Loads complete objects with every field so that entries can be edited and saved back.
        DynamicObject[] permUserperms = BusinessDataServiceHelper.load("perm_userperm",
                String.join(",", EntityMetadataCache.getDataEntityType("perm_userperm").getAllFields().keySet()),
                qFilters);
        List<Object> deleteFids = Lists.newArrayListWithCapacity(16);
        List<DynamicObject> dys = Lists.newArrayListWithCapacity(16);
        // Each header gets one of three outcomes. With no entries, or with every entry in
        // bizAppId, the header is deleted. Otherwise only its bizAppId entries are dropped and it
        // is saved. For example, entries from applications X, X, Y with bizAppId X leave one Y
        // entry, and the header is saved.
        for (DynamicObject dy : permUserperms) {
            DynamicObjectCollection permEntrys = dy.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(permEntrys)) {
                deleteFids.add(dy.get("id"));
            } else if (permEntrys.stream().allMatch(t -> Objects.equals(t.getString("bizapp.id"), bizAppId))) {
                deleteFids.add(dy.get("id"));
            } else {
                Iterator<DynamicObject> iterator = permEntrys.iterator();
                while (iterator.hasNext()) {
                    DynamicObject e = iterator.next();
                    if (Objects.equals(e.getString("bizapp.id"), bizAppId)) {
                        iterator.remove();
                    }
                }
                dys.add(dy);
            }
        }
        // The batch delete and batch save run only when they have something to process.
        if (CollectionUtils.isNotEmpty(deleteFids)) {
            BcmDMLServiceHelper.batchDelete("perm_userperm", deleteFids, "id");
        }
        if (CollectionUtils.isNotEmpty(dys)) {
            BcmDMLServiceHelper.batchSave(dys);
        }
        // 合并应用同时删除个别报表应用的权限
        if (Objects.equals(AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId(), bizAppId)) {
            delPermByUser(modelId, userids, permType,AppMetadataCache.getAppInfo(ApplicationTypeEnum.RPT.getAppnum()).getId());
        }
    }


    /**
     * 获取当前用户拥有的所有模型集合
     *
     * @param filters    查询条件
     * @return
     */
    public static Set<Long> getAllHasPermModel(QFilter[] filters) {

        // Collects the distinct org ids of matching headers; the same model found through several
        // headers appears once, and no match gives an empty set.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("perm_userperm", "org",
                filters);
        Set<Long> sets = Sets.newHashSetWithExpectedSize(dynamicObjectCollection.size());
        if (Objects.nonNull(dynamicObjectCollection) && dynamicObjectCollection.size() > 0) {
            for (DynamicObject dy : dynamicObjectCollection) {
                Long orgId = dy.getLong("org");
                sets.add(orgId);
            }
        }
        return sets;
    }

    /**
     * Builds the model query filters: the ids of models where the current user has a header with
     * an entry for the mapped entity, plus a ReportType condition chosen by application.
     */
    private static QFilter[] getEntityQF(String entity, ApplicationTypeEnum application) {
        entity = getConnectPermEntity(entity);
        // USERFIELD selects either the header-level or the entry-level user path, as set at class
        // load.
        QFilter filter = new QFilter(USERFIELD, "=", Long.valueOf(RequestContext.get().getUserId()));
        QFilter filter2 = new QFilter("entryentity.entitytype", "=", entity);
        // 多端不走权限实体
        if ("bcm_card_myvalue".equals(entity) || "report_card_myvalue".equals(entity)
                || "report_card_financialdata".equals(entity)) {
            // A filter that is always true, so for these three entities any header of the user
            // counts, whatever its entity entries.
            filter2 = new QFilter("1","=",1);
        }
        Set<Long> set = BcmFunPermissionHelper.getAllHasPermModel(new QFilter[] { filter, filter2 });
        QFilter filter1 = new QFilter("id", "in", set);
        // Applications without a case below keep this default: any ReportType other than -1.
        QFilter qcf = new QFilter("ReportType", "!=", "-1");
        switch (application) {
            case CM:
                qcf = new QFilter("ReportType", "=", "1");
                break;
            case RPT:
                qcf = getRptAdminModelQFilter();
                break;
            case EB:
                qcf = new QFilter("ReportType", "=", "4");
                break;
            case BGMD:
            case BGM:
                qcf = new QFilter("ReportType", "=", "7");
                break;
            case BGBD:
                qcf = new QFilter("ReportType", "=", "9");
                // The chained or calls add ReportType 4 and 7 next to 9. Their result is not
                // reassigned, so this depends on or changing qcf itself.
                qcf.or("ReportType", "=", "4").or("ReportType",
                        "=", "7");
                break;
            case FIDM:
                // FIDM adds no report type condition, so the second slot of the returned array is
                // null.
                qcf = null;
                break;
            default:
                break;
        }
        return new QFilter[] { filter1, qcf };
    }

    /**
     * Overload without an application. It adds no report type condition but requires models in
     * AUDIT status, which the overload above does not.
     */
    private static QFilter getEntityQF(String entity) {
        entity = getConnectPermEntity(entity);
        Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
        QFilter filter = new QFilter(USERFIELD, "=", currentUserId);
        QFilter filter2 = new QFilter("entryentity.entitytype", "=", entity);
        // 多端不走权限实体
        if ("bcm_card_myvalue".equals(entity) || "report_card_myvalue".equals(entity)
                || "report_card_financialdata".equals(entity)) {
            // For these entities, header-level user.id is used even when USERFIELD has been
            // switched, unlike the overload above.
            filter = new QFilter("user.id", "=", currentUserId);
            filter2 = new QFilter("1","=",1);
        }
        Set<Long> set = BcmFunPermissionHelper.getAllHasPermModel(new QFilter[] { filter, filter2 });
        QFilter filter1 = new QFilter("id", "in", set);
        // 模型已启用
        filter1.and("status", "=", ModelStatusEnum.AUDIT.getValue());
        return filter1;
    }

    /**
     * 用户拥有权限所对应的模型集合
     * @param entity
     * @param application
     * @return
     */
    public static Set<Long> getEffectiveByPermModel(String entity, ApplicationTypeEnum application) {
        // FIDM applications query fidm_model and all others query bcm_model; both use the same
        // user and entity filter.
        if (ApplicationTypeEnum.isFIDM(application)){
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(FIDM_MODEL,
                    "id",
                    getEntityQF(entity, application));
            return dynamicObjectCollection.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        }
        else{
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_model",
                    "id",
                    getEntityQF(entity, application));
            return dynamicObjectCollection.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        }

    }

    /**
     * 获取实体权限下的模型列表，按应用类型(reporttype)分组
     *
     * @param entity
     * @return
     */
    public static Map<ApplicationTypeEnum, Set<Long>> getEffectiveByPermModel(String entity) {
        // Only CM, RPT and PUB are keys, each present even when its set is empty; models with any
        // other reporttype are dropped. For example, model 1 with RPT's oindex and model 2 with
        // another type give RPT={1}, CM={} and PUB={}.
        QFilter permModelFilter = getEntityQF(entity);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_model",
                "id,reporttype", new QFilter[] { permModelFilter});
        Map<ApplicationTypeEnum, Set<Long>> app2Sets = new HashMap<>(16);
        app2Sets.put(ApplicationTypeEnum.CM, new HashSet<>(16));
        app2Sets.put(ApplicationTypeEnum.RPT, new HashSet<>(16));
        app2Sets.put(ApplicationTypeEnum.PUB, new HashSet<>(16));
        for (DynamicObject dy : dynamicObjectCollection) {
            String reportType = dy.getString("reporttype");
            Long modelId = dy.getLong("id");
            if (ApplicationTypeEnum.CM.getOIndex().equals(reportType)) {
                app2Sets.get(ApplicationTypeEnum.CM).add(modelId);
            } else if (ApplicationTypeEnum.RPT.getOIndex().equals(reportType)) {
                app2Sets.get(ApplicationTypeEnum.RPT).add(modelId);
            } else if (ApplicationTypeEnum.PUB.getOIndex().equals(reportType)) {
                app2Sets.get(ApplicationTypeEnum.PUB).add(modelId);
            }
        }
        return app2Sets;

    }

    /**
     * 获取不走实体权限下的模型列表
     * 策略：拿当前登录用户拥有的模型
     *
     * @param application
     * @return
     */
    public static Set<Long> getSuperUserByPermModel(ApplicationTypeEnum application) {
        // 1. 当前用户
        QFilter filter = new QFilter("user.id", "=", RequestContext.get().getCurrUserId());
        // 当前用户拥有
        Set<Long> set = BcmFunPermissionHelper.getAllHasPermModel(new QFilter[] { filter });
        // 模型列表与有效模型列表(已经授权的要和构造模型列表取交集集合)
        set.retainAll(MemberPermHelper.getLimitedModelListByUser());

        // By default the application's own oindex is the ReportType condition; RPT, BGM and BGBD
        // replace it below.
        QFilter filter1 = new QFilter("id", "in", set);
        QFilter qcf = new QFilter("ReportType", "=", application.getOIndex());
        switch (application) {
            case RPT:
                qcf = getRptAdminModelQFilter();
                break;
            case BGM:
                qcf = new QFilter("ReportType", "=", ApplicationTypeEnum.BGMD.getOIndex());
                break;
            case BGBD:
                qcf = new QFilter("ReportType", "=", ApplicationTypeEnum.EB.index).or("ReportType",
                        "=", ApplicationTypeEnum.BGMD.index);
                break;
            default:
                break;
        }
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_model", "id",
                new QFilter[] { filter1, qcf });
        // 2. 有效模型列表
        set.clear();
        for (DynamicObject dy : dynamicObjectCollection) {
            set.add(dy.getLong("id"));
        }
        return set;
    }

    /**
     * 获取角色组模型主体
     *
     * @param userId 用户id, 当前登录用户
     * @param perType 权限类型
     * @param application 应用类型
     * @param entityNum 实体编码
     * @param permItemId 权限项id
     *
     * @return 模型集合
     */
    public static Set<Long> getRoleModel(long userId, String perType, ApplicationTypeEnum application, String entityNum, String permItemId) {

        // 实体编码处理
        if (entityNum != null) {
            // Maps list and tree form numbers to the entity that holds their permissions before
            // the number becomes part of the cache key.
            entityNum = getConnectPermEntity(entityNum);
        }
        // Starts with enabled (AUDIT) models only; each branch below adds more conditions to this
        // filter.
        QFilter qcf = new QFilter("status", "=", ModelStatusEnum.AUDIT.getValue());
        // 获取缓存
        @SuppressWarnings("unchecked")
        Map<String, Set<Long>> map = (Map<String, Set<Long>>) ThreadCache.get("bcm_funperm_modelrole",
                () -> new HashMap<String, Set<Long>>());
        // The status filter built above is unused when the cache hits.
        if (map.containsKey("" + userId + perType + application.name + entityNum + permItemId)) {
            return map.get("" + userId + perType + application.name + entityNum + permItemId);
        }
        Set<Long> publicModelIds = new HashSet<>();
        HasPermDimObjResult perResult;
        // 多端不走权限实体
        if (entityNum != null && !"bcm_card_myvalue".equals(entityNum) && !"report_card_myvalue".equals(entityNum)
                && !"report_card_financialdata".equals(entityNum)) {
            // 拥有权限的模型
            perResult = PermissionServiceHelper.getHasPermDimObjs(userId,AppMetadataCache.getAppInfo(application.getAppnum()).getId(), entityNum, permItemId);
        } else{
            // With no entity, or with one of the three mobile entities, it falls back to every
            // dimension object the user has under perType.
            perResult = PermissionServiceHelper.getUserHasPermDimObjs(userId, perType);
        }
        String entity = "bcm_model";
        // Limited permission: the result is restricted to the permitted ids and then to the report
        // types the application reads.
        if (!perResult.hasAllDimObjPerm()) {
            // 拥有权限的模型可能不是启用模型,需再按状态过滤
            publicModelIds.addAll(perResult.getHasPermDimObjs());
            qcf.and(new QFilter("id", "in", publicModelIds));
            if (ApplicationTypeEnum.RPT == application) {
                // RPT accepts RPT, CM and PUB models here, which is wider than the
                // getRptAdminModelQFilter used on the all-models branch.
                qcf.and(new QFilter("reporttype", "in",
                        new String[] { ApplicationTypeEnum.RPT.index, ApplicationTypeEnum.CM.index, ApplicationTypeEnum.PUB.index }));
            } else if (ApplicationTypeEnum.BGBD == application) {
                qcf.and(new QFilter("reporttype", "=", ApplicationTypeEnum.EB.index)
                        .or("reporttype", "=", ApplicationTypeEnum.BGMD.index));
            } else if (ApplicationTypeEnum.FIDM == application) {
                // 取实体不一样
                entity = FIDM_MODEL;
            } else if (ApplicationTypeEnum.DI == application) {
                // DI reads CM models.
                qcf.and(new QFilter("reporttype", "=", ApplicationTypeEnum.CM.index));
            } else {
                qcf.and(new QFilter("reporttype", "=", application.index));
            }
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(entity, "id",
                    new QFilter[] { qcf });
            // 2. 有效模型列表
            publicModelIds.clear();
            for (DynamicObject dy : dynamicObjectCollection) {
                publicModelIds.add(dy.getLong("id"));
            }
        } else {
            // 有全部模型权限&&模型启用
            switch (application) {
                case CM:
                    qcf.and(new QFilter("ReportType", "=", "1"));
                    break;
                case RPT:
                    qcf.and(getRptAdminModelQFilter());
                    break;
                case EB:
                    qcf.and(new QFilter("ReportType", "=", "4"));
                    break;
                case BGMD:
                    qcf.and(new QFilter("ReportType", "=", "7"));
                    break;
                case BGBD:
                    qcf.and(new QFilter("ReportType", "=", "4").or("ReportType",
                            "=", "7"));
                    break;
                case FIDM:
                    // 取实体不一样
                    entity = FIDM_MODEL;
                    break;
                default:
                    break;
            }
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(entity, "id",
                    new QFilter[] { qcf });
            if (dynamicObjectCollection != null) {
                for (DynamicObject dy : dynamicObjectCollection) {
                    publicModelIds.add(dy.getLong("id"));
                }
            }
        }
        // Stored even when empty, so an empty result is also reused within this request.
        map.put("" + userId + perType + application.name + entityNum + permItemId, publicModelIds);
        return publicModelIds;
    }
    /**
     * 获取角色组模型主体
     *
     * @param UserID
     * @param perType
     *            声明的什么权限
     * @param application
     *            应用类型
     * @return
     */
    public static Set<Long> getRoleModel(long UserID, String perType, ApplicationTypeEnum application) {
        // Passes null entity and item, so permissions come from getUserHasPermDimObjs for perType.
        return getRoleModel(UserID, perType, application, null, null);
    }

    /**
     * RPT admin views cover models whose ReportType is RPT's or PUB's oindex.
     */
    public static QFilter getRptAdminModelQFilter() {
        return new QFilter("ReportType", "in",
                Arrays.asList(ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex()));
    }

    /**
     * Numbers that are not listed pass through unchanged; for example bcm_unionperm becomes
     * bcm_auth. The entity must be non-null, because a switch on a null String throws
     * NullPointerException.
     */
    private static String getConnectPermEntity(String entity) {
        String newentity = entity;
        switch (entity)
        {
        case "bcm_datacollectlog_list":
            newentity = "bcm_datacollection";
            break;
        case "bcm_tpl_treelist":
            newentity = "bcm_cslscheme";
            break;
        case "bcm_unionperm":
            newentity = "bcm_auth";
            break;
        default:
            newentity = entity;
        }
        return newentity;
    }

    /**
     * 按钮的权限检查
     * @param opkey 按钮编码
     * @param entityNumber 按钮实体编码
     * @param modelId 模型id
     * @param userId 用户id
     * @param bizAppId 应用编码
     */
    public static void checkPerm(String opkey, String entityNumber, Long modelId, Long userId, String bizAppId) {
        // If any argument is missing, the method returns without throwing, so no check is made.
        if (StringUtils.isEmpty(opkey) || StringUtils.isEmpty(entityNumber) || modelId == null || userId == null || StringUtils.isEmpty(bizAppId)) {
            return;
        }
        // The permission configuration maps entity number to operation key to a value of the form
        // E@P, which is split below into an entity and a permission item.
        Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        Map<String, String> map = permitem.get(entityNumber);
        if (map == null || map.get(opkey) == null) {
            //未配置权限项
            return;
        }
        String[] perm = map.get(opkey).split("@");
        // A value without @ is treated as not configured, and the operation is not checked.
        if (perm.length < 2) {
            return;
        }
        //处理跨应用的权限判断
        if (ApplicationTypeEnum.BGMD.appnum.equalsIgnoreCase(bizAppId)) {
            bizAppId = ApplicationTypeEnum.EB.appnum;
        }
        int is = checkPermission(userId, modelId, AppMetadataCache.getAppInfo(bizAppId).getId(), perm[0], perm[1]);
        // A result of 0 blocks the operation unless the user is an admin of the model; any other
        // result lets it through.
        if (is == 0) {
            if (MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "MemberPermHelper_0", "fi-bcm-business"));
        }
    }

    /**
     * 权限检查
     * @param userId 用户
     * @param dimObjId 操作对象
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 权限项
     * @return
     */

    private static int checkPermission(long userId, long dimObjId, String appId, String entityNum, String permItemId){
        int is;
        // When the isGalaxySystem JVM property is true, the check targets bos_org with object id 0
        // and ignores the model id.
        String isGalaxySystem = System.getProperty("isGalaxySystem");
        if(isGalaxySystem != null && isGalaxySystem.equalsIgnoreCase("true")){
            is = PermissionServiceHelper.checkPermission(userId,"bos_org", 0L, appId, entityNum, permItemId);
        }else{
            is = PermissionServiceHelper.checkPermission(userId,"bcm_model", dimObjId, appId, entityNum, permItemId);
        }
        return is;
    }

    /**
     * 赋予用户FIDM模型管理员权限
     * @param modelId
     * @param userId
     */
    public static void addFidmAdminPermission(Long modelId, Long userId) {
        // The FIDM admin role is assigned under the fidm_model dimension type.
        addAllRootPermByUser(modelId, userId, ApplicationTypeEnum.FIDM,FIDM_MODEL);
    }

    /**
     * 赋予用户FAR模型管理员权限
     * @param modelId
     * @param userId
     */
    public static void addFarAdminPermission(Long modelId, Long userId) {
        // The FAR admin role is also assigned under the fidm_model dimension type.
        addAllRootPermByUser(modelId, userId, ApplicationTypeEnum.FAR,FIDM_MODEL);
    }

    /**
     * Any apptype other than FAR's appnum, null included, gives the default application id.
     */
    public static String getAppID(String apptype) {
        String appid = "2IFNVZ0SS0W4";
        if (ApplicationTypeEnum.FAR.getAppnum().equals(apptype)) {
            appid = "2K++OWYYMS5J";
        }
        return appid;
    }

    /**
     * 获取用户是否需要判断数据状态
     * 1、模型管理员和超级用户返回 false
     * 2、其他用户拥有 RPT_ADT_VSB_CTR 角色时返回 true，否则返回 false
     * @return
     */
    public static Boolean needCheckMGStatus(long userId, long modelId) {
        //先判断是否模型管理员
        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
        if(isAdmin){
            return false;
        }
        //判断是否超级用户：全模型
        boolean superUser = (boolean) ThreadCache.get(
                Joiner.on('-').join(modelId, userId, "check_SuperUser"),
                () -> SuperUserCache.isSuperUser(userId));
        if (superUser) {
            return false;
        } else { //不是超级用户则判断是否拥有 RPT_ADT_VSB_CTR 角色
            // True only when the user's roles on this model include RPT_ADT_VSB_CTR.
            return MemberPermHelper.getRolesByUIdMId(userId, modelId).contains(RPT_ADT_VSB_CTR);
        }
    }

}
