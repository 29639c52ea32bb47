/*
 * Works out, for the current user, which permission each member of a dimension carries in a model,
 * and turns that into yes/no checks, member subsets and query filters. Most lookups merge two
 * per-user sources, spread member permissions from MemberPermSpreadLogic and the permission-class
 * map from PermClassEntityHelper, keeping the larger value per member. Members with no record fall
 * back to the dimension's default permission. Model administrators short-circuit the checks,
 * exchange-rate accounts are treated as READWRITE, and a shared member is resolved through the
 * member it copies. Most results are memoised in ThreadCache under keys built from the model,
 * dimension and arguments, and methods without a model argument read it from an instance made by
 * getInstance(modelId).
 */
package kd.fi.bcm.business.permission.perm;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermSpreadLogic;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * Has two kinds of instance: a stateless one for methods that take the model id as an argument,
 * and per-model ones whose modelId field feeds the single-member checks, getDimPermSet and the
 * other methods that take no model id.
 */
public class PermissionServiceImpl implements PermissionService, PermHandleService {

    private final static Log log = LogFactory.getLog(PermissionService.class);

    /**
     * When more members than this are requested, the permission-class lookup runs for the whole
     * entity instead of being restricted to the given ids, so the query never carries a longer id
     * list.
     */
    private static final Integer MAX_SELECT_IN_COUNT = 5000;

    /**
     * Lazy holder: INSTANCE is created the first time getInstance() reaches this class. Its
     * modelId stays null, so only methods that receive the model as an argument fit this instance.
     */
    private static class PermissionServiceHolder {
        private static final PermissionService INSTANCE = new PermissionServiceImpl();
    }

    public static PermissionService getInstance() {
        return PermissionServiceImpl.PermissionServiceHolder.INSTANCE;
    }

    /**
     * Gives one instance per model for the current ThreadCache scope. A second call with the same
     * model id returns the cached object instead of building another.
     */
    public static PermHandleService getInstance(Long modelId) {
        return (PermHandleService) ThreadCache.get(PermCacheKey.PERM_HANDLER_SERVICE + modelId,
                () -> new PermissionServiceImpl(modelId));
    }

    /**
     * Model read by hasExpectPerm, getDimPermSet and the other methods without a model argument.
     * It is null on the instance from getInstance().
     */
    private Long modelId;

    private PermissionServiceImpl() {
    }

    private PermissionServiceImpl(Long modelId) {
        this.modelId = modelId;
    }


    /**
     * Each isAll* method passes its accepted permissions to matchPerm and times the call through
     * printLog. The answer is true only when every listed member resolves to one of those
     * permissions.
     */
    @Override
    public boolean isAllNoPerm(Long modelId, Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = matchPerm(modelId, dimensionId, entityName, memberIds,
                Sets.newHashSet(PermEnum.NOPERM));
        printLog(startTime, "isAllNoPerm", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    @Override
    public boolean isAllReadPerm(Long modelId, Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = matchPerm(modelId, dimensionId, entityName, memberIds,
                Sets.newHashSet(PermEnum.READONLY));
        printLog(startTime, "isAllReadPerm", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    @Override
    public boolean isAllWritePerm(Long modelId, Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = matchPerm(modelId, dimensionId, entityName, memberIds,
                Sets.newHashSet(PermEnum.READWRITE));
        printLog(startTime, "isAllWritePerm", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }


    /**
     * Resolves one member's effective permission and reports whether it is in permList.
     * Administrators pass only when READWRITE is asked for, and an unknown dimension or member
     * fails. Exchange-rate accounts are decided by getSpecialAccountPerm. Otherwise the merged
     * record from getRecords is used, falling back to the dimension default. Example: permList
     * {READONLY, NOPERM}, no record for the member and a READONLY default gives true.
     */
    private boolean hasExpectPerm(Long dimensionId, Long memberId, Set<PermEnum> permList) {
        if (isAdmin(this.modelId)) {
            return permList.contains(PermEnum.READWRITE);
        }
        DynamicObject dim = MemberReader.getDimensionDynById(dimensionId);
        if (Objects.isNull(dim)) {
            return false;
        }
        String entityName = dim.getString("membermodel");
        IDNumberTreeNode node = MemberReader.findMemberById(this.modelId, entityName, memberId);
        if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, node)) {
            return false;
        }
        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);
        if (isAccount) {
            Boolean specialPerm = getSpecialAccountPerm(this.modelId, entityName, node, permList);
            if (Objects.nonNull(specialPerm)) {
                return specialPerm;
            }
        }
        // Records are stored against the base member, so a shared copy is looked up through the id
        // it was copied from.
        Long id = node.isShare() ? node.getCopyfromId() : node.getId();
        // A member with no entry in the merged records takes the dimension default from
        // getDefaultPerm.
        Integer perm = getRecords(this.modelId, dimensionId).getOrDefault(id, getDefaultPerm(dimensionId));
        return permList.stream().anyMatch(t -> Objects.equals(t.getValue(), perm));
    }

    /**
     * 汇率特殊处理
     */
    private Boolean getSpecialAccountPerm(Long modelId, String entityName, IDNumberTreeNode node, Set<PermEnum> permList) {
        // Returns one of three results: null when the member is not an exchange-rate account, so
        // the caller continues with the normal records, and otherwise true only if READWRITE is
        // among the expected permissions. A shared member is judged by its source node. A share
        // whose source cannot be found yields false.
        if (node.isShare()) {
            IDNumberTreeNode copyFromNode = MemberReader.findMemberById(modelId, entityName, node.getCopyfromId());
            if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, copyFromNode)) {
                return false;
            }
            if (isRate(copyFromNode)) {
                return permList.contains(PermEnum.READWRITE);
            }
        } else {
            if (isRate(node)) {
                return permList.contains(PermEnum.READWRITE);
            }
        }
        return null;
    }

    /**
     * True when the member's number is ExchangeRate or its direct parent's number is. Deeper
     * descendants are not matched here.
     */
    private boolean isRate(IDNumberTreeNode member) {
        return Objects.equals("ExchangeRate", member.getNumber()) || (Objects.nonNull(member.getParent()) && Objects.equals("ExchangeRate", member.getParent().getNumber()));
    }

    /**
     * hasWritePerm and the other has* checks use this.modelId, so they need an instance from
     * getInstance(modelId).
     */
    @Override
    public boolean hasWritePerm(Long dimensionId, Long memberId) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = hasExpectPerm(dimensionId, memberId, Sets.newHashSet(PermEnum.READWRITE));
        printLog(startTime, "hasWritePerm", returnValue, this.modelId, dimensionId, memberId);
        return returnValue;
    }


    @Override
    public boolean hasReadPerm(Long dimensionId, Long memberId) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = hasExpectPerm(dimensionId, memberId, Sets.newHashSet(PermEnum.READONLY));
        printLog(startTime, "hasReadPerm", returnValue, this.modelId, dimensionId, memberId);
        return returnValue;
    }

    @Override
    public boolean hasNoPerm(Long dimensionId, Long memberId) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = hasExpectPerm(dimensionId, memberId, Sets.newHashSet(PermEnum.NOPERM));
        printLog(startTime, "hasNoPerm", returnValue, this.modelId, dimensionId, memberId);
        return returnValue;
    }

    @Override
    public boolean hasNoOrReadPerm(Long dimensionId, Long memberId) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = hasExpectPerm(dimensionId, memberId, Sets.newHashSet(PermEnum.READONLY, PermEnum.NOPERM));
        printLog(startTime, "hasNoOrReadPerm", returnValue, this.modelId, dimensionId, memberId);
        return returnValue;
    }

    @Override
    public boolean hasWriteOrReadPerm(Long dimensionId, Long memberId) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = hasExpectPerm(dimensionId, memberId, Sets.newHashSet(PermEnum.READONLY, PermEnum.READWRITE));
        printLog(startTime, "hasWriteOrReadPerm", returnValue, this.modelId, dimensionId, memberId);
        return returnValue;
    }

    /**
     * Cached per model and dimension for the current thread, so repeated calls in one request
     * share one PermPackageList.
     */
    @Override
    public PermPackageList getDimPermSet(Long dimensionId) {
        long startTime = System.currentTimeMillis();
        PermPackageList returnValue = ThreadCache.get(Joiner.on("#").join(PermCacheKey.GET_DIM_PERM_SET, this.modelId, dimensionId), () -> getDimPermSetFromLocal(this.modelId, dimensionId));
        printLog(startTime, "getDimPermSet", returnValue, this.modelId, dimensionId);
        return returnValue;
    }

    /**
     * Groups the merged records into one PermPackage per permission value other than the default.
     * Members without a record are left out, so a caller treats them as having the default set on
     * the list. Example: default NOPERM and records {A: READONLY, B: NOPERM} give a READONLY
     * package holding A and A's share copies, plus an empty package for each other non-default
     * value.
     */
    private PermPackageList getDimPermSetFromLocal(Long modelId, Long dimensionId) {
        Map<Long, Integer> records = getRecords(modelId, dimensionId);
        int defaultPerm = getDefaultPerm(dimensionId);
        DynamicObject dim = MemberReader.getDimensionDynById(dimensionId);
        String entityName = "";
        if (Objects.nonNull(dim)) {
            entityName = dim.getString("membermodel");
        }
        PermPackageList returnValue = new PermPackageList();
        returnValue.setDefaultPerm(PermEnum.getPermTypeByVal(defaultPerm));
        // Buckets are created even when no record uses them, so the returned list carries an
        // entry, possibly empty, for every non-default permission value.
        Map<Integer, Set<Long>> map = Maps.newHashMapWithExpectedSize(2);
        for (PermEnum value : PermEnum.values()) {
            if (value.getValue() != defaultPerm) {
                map.put(value.getValue(), Sets.newHashSetWithExpectedSize(16));
            }
        }
        for (Map.Entry<Long, Integer> entry : records.entrySet()) {
            Set<Long> ids = map.get(entry.getValue());
            // Skips records whose perm equals the default, since no bucket exists for that value.
            if (ids == null) {
                continue;
            }
            ids.add(entry.getKey());
            // Share copies land in the same bucket as the member they were copied from.
            addShareMember(modelId, entityName, ids, entry.getKey());
        }
        for (Map.Entry<Integer, Set<Long>> entry : map.entrySet()) {
            PermPackage permPackage = new PermPackage();
            permPackage.setPerm(PermEnum.getPermTypeByVal(entry.getKey()));
            permPackage.setPermSet(entry.getValue());
            returnValue.getList().add(permPackage);
        }
        // Runs after the buckets are filled so it can extend the READWRITE package that already
        // exists.
        addSpecialAccount(returnValue, entityName, modelId, dimensionId);
        return returnValue;
    }

    /**
     * 汇率特殊处理
     */
    private void addSpecialAccount(PermPackageList returnValue, String entityName, Long modelId, Long dimensionId) {
        // Acts only on the account dimension. It adds the ExchangeRate member, its share copies,
        // and each non-shared descendant with its copies to the READWRITE package.
        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);
        if (!isAccount) {
            return;
        }
        if (Objects.equals(returnValue.getDefaultPerm(), PermEnum.READWRITE)) {
            // 默认可写，所有科目都可写
            return;
        }
        Optional<PermPackage> readWriteOpt = returnValue.getList().stream().filter(t -> Objects.equals(t.perm, PermEnum.READWRITE)).findFirst();
        if (!readWriteOpt.isPresent()) {
            // 没有可写权限集合，不需要特殊处理
            return;
        }
        PermPackage permPackage = readWriteOpt.get();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String dimNum = MemberReader.getDimensionNumById(dimensionId);
        // The member is found by model number, dimension number and the fixed number ExchangeRate.
        // When it is absent nothing is added.
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimNum, "ExchangeRate");
        if (Objects.equals(memberByNumber, IDNumberTreeNode.NotFoundTreeNode)) {
            return;
        }
        Set<Long> permSet = permPackage.getPermSet();
        permSet.add(memberByNumber.getId());
        permSet.addAll(memberByNumber.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        // Every member under ExchangeRate is taken (flag 2: all descendants). Shared
        // children are skipped, while the share copies of real children are added.
        List<IDNumberTreeNode> allChildren = memberByNumber.getAllChildren(2);
        for (IDNumberTreeNode allChild : allChildren) {
            if (!allChild.isShare()) {
                permSet.add(allChild.getId());
                permSet.addAll(allChild.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
            }
        }

    }

    /**
     * 获取权限原始数据
     */
    private Map<Long, Integer> getRecords(Long modelId, Long dimensionId) {
        // Builds the merged permission map for one model and dimension, cached for the thread. An
        // unknown dimension yields an empty map, so every lookup then falls back to the default.
        // Keys are member ids as the sources list them, and share copies are not expanded here.
        return (Map<Long, Integer>) ThreadCache.get(Joiner.on("#").join(PermCacheKey.PERM_RECORD, modelId, dimensionId), () -> {
                    DynamicObject dim = MemberReader.getDimensionDynById(dimensionId);
                    if (Objects.isNull(dim)) {
                        return Collections.emptyMap();
                    }
                    String entityName = dim.getString("membermodel");

                    Map<Long, Integer> memberPerm = getMemberPerm(modelId, dimensionId, entityName);
                    Map<Long, Integer> permClass = getPermClass(modelId, entityName);
                    Map<Long, Integer> permRecords = Maps.newHashMapWithExpectedSize(memberPerm.size() + permClass.size());
                    // Both sources go into one map with the larger value kept per member, so the
                    // outcome does not depend on which is applied first. Exchange-rate accounts
                    // are written as READWRITE whichever source lists them.
                    buildPerm(permClass, permRecords, modelId, entityName);
                    buildPerm(memberPerm, permRecords, modelId, entityName);
                    return permRecords;
                }

        );
    }

    @Override
    public boolean isAllReadOrWritePerm(Long modelId, Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = matchPerm(modelId, dimensionId, entityName, memberIds,
                Sets.newHashSet(PermEnum.READONLY, PermEnum.READWRITE));
        printLog(startTime, "isAllReadOrWritePerm", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    @Override
    public boolean isAllNoOrReadPerm(Long modelId, Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = matchPerm(modelId, dimensionId, entityName, memberIds,
                Sets.newHashSet(PermEnum.READONLY, PermEnum.NOPERM));
        printLog(startTime, "isAllNoOrReadPerm", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    /**
     * The match*Members methods return the subset of memberIds whose effective permission is in
     * the accepted list, through the cached getMatchMembers.
     */
    @Override
    public Set<Long> matchNoPermMembers(Long modelId, Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        Set<Long> returnValue = getMatchMembers(modelId, dimensionId, entityName, memberIds,
                Collections.singletonList(PermEnum.NOPERM));
        printLog(startTime, "matchNoPermMembers", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    @Override
    public Set<Long> matchReadPermMembers(Long modelId, Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        Set<Long> returnValue = getMatchMembers(modelId, dimensionId, entityName, memberIds,
                Collections.singletonList(PermEnum.READONLY));
        printLog(startTime, "matchReadPermMembers", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    @Override
    public Set<Long> matchWritePermMembers(Long modelId, Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        Set<Long> returnValue = getMatchMembers(modelId, dimensionId, entityName, memberIds,
                Collections.singletonList(PermEnum.READWRITE));
        printLog(startTime, "matchWritePermMembers", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    @Override
    public Set<Long> matchReadOrWritePermMembers(Long modelId, Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        Set<Long> returnValue = getMatchMembers(modelId, dimensionId, entityName, memberIds,
                Lists.newArrayList(PermEnum.READONLY, PermEnum.READWRITE));
        printLog(startTime, "matchReadOrWritePermMembers", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    @Override
    public Set<Long> matchNoOrReadPermMembers(Long modelId, Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        Set<Long> returnValue = getMatchMembers(modelId, dimensionId, entityName, memberIds,
                Lists.newArrayList(PermEnum.READONLY, PermEnum.NOPERM));
        printLog(startTime, "matchNoOrReadPermMembers", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }


    /**
     * The get*PermFilter methods build a QFilter on filterKey for members whose permission is in
     * the accepted list. getFiltersFromLocal chooses between the in and not-in forms.
     */
    @Override
    public QFilter getNoPermFilter(Long modelId, Long dimensionId, String entityName, String filterKey) {
        long startTime = System.currentTimeMillis();
        QFilter returnValue = getFilters(modelId, dimensionId, entityName, filterKey,
                Collections.singletonList(PermEnum.NOPERM));
        printLog(startTime, "getNoPermFilter", returnValue, modelId, dimensionId);
        return returnValue;

    }

    @Override
    public QFilter getReadPermFilter(Long modelId, Long dimensionId, String entityName, String filterKey) {
        long startTime = System.currentTimeMillis();
        QFilter returnValue = getFilters(modelId, dimensionId, entityName, filterKey,
                Collections.singletonList(PermEnum.READONLY));
        printLog(startTime, "getReadPermFilter", returnValue, modelId, dimensionId);
        return returnValue;

    }


    @Override
    public QFilter getWritePermFilter(Long modelId, Long dimensionId, String entityName, String filterKey) {
        long startTime = System.currentTimeMillis();
        QFilter returnValue = getFilters(modelId, dimensionId, entityName, filterKey,
                Collections.singletonList(PermEnum.READWRITE));
        printLog(startTime, "getWritePermFilter", returnValue, modelId, dimensionId);
        return returnValue;
    }

    @Override
    public QFilter getReadOrWritePermFilter(Long modelId, Long dimensionId, String entityName, String filterKey) {
        long startTime = System.currentTimeMillis();
        QFilter returnValue = getFilters(modelId, dimensionId, entityName, filterKey,
                Lists.newArrayList(PermEnum.READONLY, PermEnum.READWRITE));
        printLog(startTime, "getReadOrWritePermFilter", returnValue, modelId, dimensionId);
        return returnValue;
    }

    /**
     * Builds a filter for members the user can see. Both branches of getHasPermIncludeIdsFromCache
     * let includeIds through whatever their own permission.
     */
    @Override
    public QFilter getHasPermFilterIncludeIds(Long modelId, Long dimensionId, String filterKey, Set<Long> includeIds) {
        long startTime = System.currentTimeMillis();
        QFilter returnValue = getHasPermFilterIncludeIdsFromCache(modelId, dimensionId, filterKey, includeIds);
        printLog(startTime, "getHasPermFilterIncludeIds", returnValue, modelId, dimensionId, filterKey, includeIds);
        return returnValue;
    }

    public QFilter getHasPermFilterIncludeIdsFromCache(Long modelId, Long dimensionId, String filterKey, Set<Long> includeIds) {
        // The key contains the whole includeIds set, so it is hashed to MD5 to keep the cache key
        // short. filterKey is left out of the key.
        String longKey = Joiner.on("#").join(PermCacheKey.GET_FILTERS_INCLUDE_IDS, modelId, dimensionId, includeIds);
        String md5Key = StringUtils.stringToMD5(longKey);
        Object value = ThreadCache.get(md5Key, () -> getHasPermIncludeIdsFromCache(modelId, dimensionId, includeIds));
        // The cached value is either a finished QFilter (administrator or unknown dimension) or a
        // Pair of operator and ids. A Pair becomes a QFilter on this call's filterKey, so callers
        // with different keys can share one cache entry.
        if (value instanceof QFilter) {
            return (QFilter) value;
        } else {
            Pair<String, Set<Long>> newPair = (Pair<String, Set<Long>>) value;
            return new QFilter(filterKey, newPair.p1, newPair.p2);
        }
    }

    /**
     * Picks the filter form from the default permission. With a NOPERM default it lists visible
     * members with in; with any other default it lists hidden members with not in.
     */
    private Object getHasPermIncludeIdsFromCache(Long modelId, Long dimensionId, Set<Long> includeIds) {
        if (isAdmin(modelId)) {
            return getAllMemberFilter();
        }
        DynamicObject dim = MemberReader.getDimensionDynById(dimensionId);
        if (Objects.isNull(dim)) {
            return getNoneMemberFilter();
        }
        String entityName = dim.getString("membermodel");
        Set<Long> ids = Sets.newHashSet();
        int defaultPerm = getDefaultPerm(dimensionId);
        Map<Long, Integer> records = getRecords(modelId, dimensionId);
        String qcp;
        // Default NOPERM: unrecorded members are hidden, so the in list holds members with a
        // non-NOPERM record, their share copies, the exchange-rate accounts and includeIds.
        if (Objects.equals(defaultPerm, PermEnum.NOPERM.getValue())) {
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if (entry.getValue() != PermEnum.NOPERM.getValue()) {
                    ids.add(entry.getKey());
                    addShareMember(modelId, entityName, ids, entry.getKey());
                }
            }
            addSpecialAccount(ids, modelId, dimensionId);

            ids.addAll(includeIds);
            qcp = "in";
        } else {
            // Any other default: unrecorded members are visible, so only NOPERM records and their
            // share copies are excluded.
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if (entry.getValue() == PermEnum.NOPERM.getValue()) {
                    ids.add(entry.getKey());
                    addShareMember(modelId, entityName, ids, entry.getKey());
                }
            }
            // Taking includeIds out of the not-in list lets them pass.
            ids.removeAll(includeIds);
            qcp = "not in";
        }
        return new Pair<>(qcp, ids);
    }

    /**
     * 汇率特殊处理
     */
    private void addSpecialAccount(Set<Long> ids, Long modelId, Long dimensionId) {
        // Same exchange-rate expansion as the PermPackageList overload, but into a plain id set
        // and without checking the default permission. The dimension number is read from the
        // dimension object here.
        DynamicObject dim = MemberReader.getDimensionDynById(dimensionId);
        if (Objects.isNull(dim)) {
            return;
        }
        String entityName = dim.getString("membermodel");
        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);
        if (!isAccount) {
            return;
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String dimNum = dim.getString("number");
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimNum, "ExchangeRate");
        if (Objects.equals(memberByNumber, IDNumberTreeNode.NotFoundTreeNode)) {
            return;
        }
        ids.add(memberByNumber.getId());
        ids.addAll(memberByNumber.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        // Walks the descendants the same way as the PermPackageList overload.
        List<IDNumberTreeNode> allChildren = memberByNumber.getAllChildren(2);
        for (IDNumberTreeNode allChild : allChildren) {
            if (!allChild.isShare()) {
                ids.add(allChild.getId());
                ids.addAll(allChild.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
            }
        }

    }

    @Override
    public QFilter getNoOrReadPermFilter(Long modelId, Long dimensionId, String entityName, String filterKey) {
        long startTime = System.currentTimeMillis();
        QFilter returnValue = getFilters(modelId, dimensionId, entityName, filterKey,
                Lists.newArrayList(PermEnum.READONLY, PermEnum.NOPERM));
        printLog(startTime, "getNoOrReadPermFilter", returnValue, modelId, dimensionId);
        return returnValue;
    }

    /**
     * The *ByNum variants work on member numbers and are not cached. For non-administrators,
     * numbers that do not resolve in the dimension are dropped.
     */
    @Override
    public Set<String> matchNoPermMembersByNum(Long modelId, Long dimensionId, String entityName, Collection<String> memberNums) {
        long startTime = System.currentTimeMillis();
        Set<String> returnValue = getMatchMembersByNum(modelId, dimensionId, entityName, memberNums,
                Collections.singletonList(PermEnum.NOPERM));
        printLog(startTime, "matchNoPermMembersByNum", returnValue, modelId, dimensionId, memberNums);
        return returnValue;
    }

    @Override
    public Set<String> matchReadPermMembersByNum(Long modelId, Long dimensionId, String entityName, Collection<String> memberNums) {
        long startTime = System.currentTimeMillis();
        Set<String> returnValue = getMatchMembersByNum(modelId, dimensionId, entityName, memberNums,
                Collections.singletonList(PermEnum.READONLY));
        printLog(startTime, "matchReadPermMembersByNum", returnValue, modelId, dimensionId, memberNums);
        return returnValue;
    }

    @Override
    public Set<String> matchWritePermMembersByNum(Long modelId, Long dimensionId, String entityName, Collection<String> memberNums) {
        long startTime = System.currentTimeMillis();
        Set<String> returnValue = getMatchMembersByNum(modelId, dimensionId, entityName, memberNums,
                Collections.singletonList(PermEnum.READWRITE));
        printLog(startTime, "matchWritePermMembersByNum", returnValue, modelId, dimensionId, memberNums);
        return returnValue;
    }

    @Override
    public Set<String> matchReadOrWritePermMembersByNum(Long modelId, Long dimensionId, String entityName, Collection<String> memberNums) {
        long startTime = System.currentTimeMillis();
        Set<String> returnValue = getMatchMembersByNum(modelId, dimensionId, entityName, memberNums,
                Lists.newArrayList(PermEnum.READONLY, PermEnum.READWRITE));
        printLog(startTime, "matchReadOrWritePermMembersByNum", returnValue, modelId, dimensionId, memberNums);
        return returnValue;
    }

    @Override
    public Set<String> matchNoOrReadPermMembersByNum(Long modelId, Long dimensionId, String entityName, Collection<String> memberNums) {
        long startTime = System.currentTimeMillis();
        Set<String> returnValue = getMatchMembersByNum(modelId, dimensionId, entityName, memberNums,
                Lists.newArrayList(PermEnum.READONLY, PermEnum.NOPERM));
        printLog(startTime, "matchNoOrReadPermMembersByNum", returnValue, modelId, dimensionId, memberNums);
        return returnValue;
    }

    /**
     * Cached per model and dimension for the current thread.
     */
    @Override
    public boolean existsNoPermMember(Long modelId, Long dimensionId) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = ThreadCache.get(Joiner.on("#").join(PermCacheKey.EXISTS_NO_PERM_MEMBER, modelId, dimensionId),
                () -> existsNoPermMemberFormCache(modelId, dimensionId));
        printLog(startTime, "existsNoPermMember", returnValue, modelId, dimensionId);
        return returnValue;
    }

    /**
     * True when some member may be hidden from the user. It is false for administrators and true
     * when the default is NOPERM. Otherwise it is true if either source holds a NOPERM entry.
     */
    private boolean existsNoPermMemberFormCache(Long modelId, Long dimensionId) {
        if (isAdmin(modelId)) {
            return false;
        }
        int defaultPerm = getDefaultPerm(dimensionId);
        if (Objects.equals(PermEnum.NOPERM.getValue(), defaultPerm)) {
            return true;
        }
        // The entity name is derived from the dimension number through DimEntityNumEnum, not read
        // from the dimension's membermodel field.
        String entityName = DimEntityNumEnum.getEntieyNumByNumber(MemberReader.getDimensionNumById(dimensionId));
        Map<Long, Integer> memberPerm = getMemberPerm(modelId, dimensionId, entityName);
        if (memberPerm.containsValue(PermEnum.NOPERM.getValue())) {
            return true;
        }
        Map<Long, Integer> permClass = getPermClass(modelId, entityName);
        if (permClass.containsValue(PermEnum.NOPERM.getValue())) {
            return true;
        }
        return false;
    }

    /**
     * 是否都符合预期的权限
     */
    private boolean matchPerm(Long modelId, Long dimensionId, String entityName, Collection<Long> memberIds, Set<PermEnum> permEnum) {
        // The key lists the accepted permission names and the member ids, so it is hashed to MD5.
        // The same inputs within one thread reuse the earlier answer.
        String longKey = Joiner.on("#").join(PermCacheKey.MATCH_PERM, permEnum.stream().map(PermEnum::getName).collect(Collectors.toList()), modelId, dimensionId, entityName, memberIds);
        String md5Key = StringUtils.stringToMD5(longKey);
        return ThreadCache.get(md5Key, () -> matchPermFromLocal(modelId, dimensionId, entityName, memberIds, permEnum));
    }

    /**
     * Maps each id to the member it is stored under, the source id for a share copy. Unknown ids
     * are dropped and duplicates collapse in the set. The result narrows the permission-class
     * query.
     */
    private Collection<Long> getBaseMemberIds(Long modelId, String entityName, Collection<Long> memberIds) {
        Set<Long> returnIds = Sets.newHashSetWithExpectedSize(memberIds.size());
        for (Long memberId : memberIds) {
            IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, memberId);
            if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, member)) {
                continue;
            }
            Long storageId = member.isShare() ? member.getCopyfromId() : memberId;
            returnIds.add(storageId);
        }
        return returnIds;
    }

    /**
     * Every member must resolve to an accepted permission, and an unknown member fails the check
     * at once. Recorded permissions are collected per requested id, and any value outside permEnum
     * gives false. If every id has a record the answer is true. Otherwise the unrecorded ids take
     * the default, which must itself be accepted. An empty memberIds leaves the map empty with
     * matching sizes, so the answer is true.
     */
    private boolean matchPermFromLocal(Long modelId, Long dimensionId, String entityName, Collection<Long> memberIds, Set<PermEnum> permEnum) {
        if (isAdmin(modelId)) {
            return permEnum.contains(PermEnum.READWRITE);
        }
        Map<Long, Integer> permRecords = Maps.newHashMapWithExpectedSize(memberIds.size());
        Map<Long, Integer> memberPerm = getMemberPerm(modelId, dimensionId, entityName);
        Map<Long, Integer> permClass;
        // 成员数量超过 in 的上限时，查询全部权限类
        if (memberIds.size() > MAX_SELECT_IN_COUNT) {
            permClass = getPermClass(modelId, entityName);
        } else {
            // Passing base ids lets the class query find entries stored against the source of a
            // shared member.
            permClass = getPermClass(modelId, entityName, getBaseMemberIds(modelId, entityName, memberIds));
        }

        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);
        for (Long memberId : memberIds) {
            IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, memberId);
            if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, member)) {
                return false;
            }

            if (isAccount) {
                Boolean specialPerm = getSpecialAccountPerm(modelId, entityName, member, permEnum);
                if (Objects.nonNull(specialPerm)) {
                    // An exchange-rate account that does not match fails the whole check. One that
                    // matches counts as READWRITE and the remaining members are still checked.
                    if (!specialPerm) {
                        return false;
                    }
                    permRecords.put(memberId, PermEnum.READWRITE.getValue());
                    continue;
                }
            }

            // Values are read under the storage id but recorded under the requested id, so a share
            // copy and its source count as separate entries.
            Long storageId = member.isShare() ? member.getCopyfromId() : memberId;
            buildPerm(permRecords, memberPerm, storageId, memberId);
            buildPerm(permRecords, permClass, storageId, memberId);
        }
        // Example: permEnum {READONLY} with records {A: READONLY, B: NOPERM} fails here, because
        // NOPERM is not accepted.
        if (!permEnum.stream().map(PermEnum::getValue).collect(Collectors.toSet()).containsAll(permRecords.values())) {
            return false;
        }
        // Sizes are compared against memberIds. Duplicate ids in a list argument make the sizes
        // differ and send the decision to the default below.
        if (Objects.equals(permRecords.size(), memberIds.size())) {
            return true;
        }
        // Example: permEnum {READONLY}, A recorded READONLY and B unrecorded: a NOPERM default
        // gives false, a READONLY default gives true.
        int defaultPerm = getDefaultPerm(dimensionId);
        return permEnum.stream().anyMatch(perm -> Objects.equals(perm.getValue(), defaultPerm));
    }


    /**
     * Writes a timing line only when the global parameter is on. params[0] must be the start time
     * in milliseconds, followed by at least a label and one value. The line holds the elapsed
     * milliseconds and then each remaining parameter as JSON, joined by " # ".
     */
    private static void printLog(Object... params) {
        // 通过全局参数 isPEnablePermTime 开启耗时日志
        if (!ConfigServiceHelper.getGlobalBoolParam("isPEnablePermTime")) {
            return;
        }
        if (Objects.isNull(params) || params.length < 3) {
            return;
        }
        long endTime = System.currentTimeMillis();
        long startTime = (long) params[0];

        StringJoiner stringJoiner = new StringJoiner(" # ");
        stringJoiner.add(String.valueOf(endTime - startTime));
        for (int i = 1; i < params.length; i++) {
            stringJoiner.add(JSON.toJSONString(params[i]));
        }
        String logStr = stringJoiner.toString();
        // Member-id collections can make the JSON very long, so the line is cut to 5000
        // characters.
        if (logStr.length() > 5000) {
            logStr = logStr.substring(0, 5000);
        }
        log.info(logStr);
    }

    /**
     * 构建权限集合
     */
    private void buildPerm(Map<Long, Integer> permRecords, Map<Long, Integer> memberPerm, Long storageId, Long id) {
        // Merges one source value into permRecords. The value is read under storageId and written
        // under id, keeping the larger integer when id already has one. Ids missing from the
        // source stay untouched, so the default can apply later.
        Integer perm = memberPerm.get(storageId);
        if (Objects.isNull(perm)) {
            return;
        }
        permRecords.compute(id, (k, v) -> {
            if (v == null) {
                return perm;
            } else {
                return Math.max(perm, v);
            }
        });
    }

    /**
     * Number-keyed form of the buildPerm above, used by getMatchMembersByNum.
     */
    private void buildPermByNumber(Map<String, Integer> permRecords, Map<Long, Integer> memberPerm, Long storageId, String number) {
        Integer perm = memberPerm.get(storageId);
        if (Objects.isNull(perm)) {
            return;
        }
        permRecords.compute(number, (k, v) -> {
            if (v == null) {
                return perm;
            } else {
                return Math.max(perm, v);
            }
        });
    }

    /**
     * Merges a whole source map (perms) into the target (permRecords): source first, target
     * second. Unknown members are skipped and exchange-rate accounts are overwritten with
     * READWRITE. Every other entry keeps the larger of its existing and new value.
     */
    private void buildPerm(Map<Long, Integer> perms, Map<Long, Integer> permRecords, Long modelId, String entityName) {
        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);

        for (Map.Entry<Long, Integer> entry : perms.entrySet()) {
            IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, entry.getKey());
            if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, member)) {
                continue;
            }
            if (isAccount && isRate(member)) {
                permRecords.put(entry.getKey(), PermEnum.READWRITE.getValue());
                continue;
            }
            permRecords.compute(entry.getKey(), (k, v) -> {
                if (v == null) {
                    return entry.getValue();
                } else {
                    return Math.max(entry.getValue(), v);
                }
            });
        }
    }

    /**
     * 获取自己期望的权限匹配的所有成员
     */
    private QFilter getFilters(Long modelId, Long dimensionId, String entityName, String filterKey, List<PermEnum> permEnum) {
        // filterKey is not in the key, so filters on different columns with the same permissions
        // share one cache entry. The Pair form lets each call apply its own key.
        String longKey = Joiner.on("#").join(PermCacheKey.GET_FILTERS, permEnum.stream().map(PermEnum::getName).collect(Collectors.toList()), modelId, dimensionId, entityName);
        String md5Key = StringUtils.stringToMD5(longKey);
        Object value = ThreadCache.get(md5Key, () -> getFiltersFromLocal(modelId, dimensionId, entityName, permEnum));
        if (value instanceof QFilter) {
            return (QFilter) value;
        } else {
            Pair<String, Set<Long>> newPair = (Pair<String, Set<Long>>) value;
            return new QFilter(filterKey, newPair.p1, newPair.p2);
        }
    }

    /**
     * Returns a QFilter for the all-members or no-members cases, otherwise a Pair of operator and
     * member ids.
     */
    private Object getFiltersFromLocal(Long modelId, Long dimensionId, String entityName, List<PermEnum> permEnum) {
        if (isAdmin(modelId)) {
            if (permEnum.contains(PermEnum.READWRITE)) {
                return getAllMemberFilter();
            } else {
                return getNoneMemberFilter();
            }
        }
        int defaultPerm = getDefaultPerm(dimensionId);
        Map<Long, Integer> permRecords = Maps.newHashMap();
        Map<Long, Integer> memberPerm = getMemberPerm(modelId, dimensionId, entityName);
        Map<Long, Integer> permClass = getPermClass(modelId, entityName);
        if (CollectionUtils.isEmpty(memberPerm) && CollectionUtils.isEmpty(permClass)) {
            // 没有针对成员设置的就等于全部都默认
            if (permEnum.stream().anyMatch(perm -> Objects.equals(perm.getValue(), defaultPerm))) {
                return getAllMemberFilter();
            } else {
                return getNoneMemberFilter();
            }
        }
        // The merge matches getRecords but does not read through its cache. The larger value wins,
        // so the order of the two sources does not matter.
        buildPerm(memberPerm, permRecords, modelId, entityName);
        buildPerm(permClass, permRecords, modelId, entityName);
        Set<Long> returnSet = Sets.newHashSet();
        // Default accepted: unrecorded members already pass, so the filter excludes recorded
        // members whose value is not accepted, with their share copies. Example: accept
        // {READONLY}, default READONLY and records {A: NOPERM, B: READONLY} give not in {A and A's
        // copies}.
        if (permEnum.stream().anyMatch(perm -> Objects.equals(perm.getValue(), defaultPerm))) {
            Set<Integer> needPerms = permEnum.stream().map(PermEnum::getValue).collect(Collectors.toSet());
            // If every recorded value is accepted, no member is excluded and the all-members
            // filter is returned instead of a not-in list.
            if (needPerms.containsAll(permRecords.values())) {
                return getAllMemberFilter();
            }
            for (Map.Entry<Long, Integer> entry : permRecords.entrySet()) {
                if (permEnum.stream().noneMatch(perm -> Objects.equals(perm.getValue(), entry.getValue()))) {
                    returnSet.add(entry.getKey());
                    addShareMember(modelId, entityName, returnSet, entry.getKey());
                }
            }
            return new Pair<>("not in", returnSet);
        } else {
            // Default not accepted: only recorded members with an accepted value pass, listed with
            // in together with their share copies.
            for (Map.Entry<Long, Integer> entry : permRecords.entrySet()) {
                if (permEnum.stream().anyMatch(perm -> Objects.equals(perm.getValue(), entry.getValue()))) {
                    returnSet.add(entry.getKey());
                    addShareMember(modelId, entityName, returnSet, entry.getKey());
                }
            }
            return new Pair<>("in", returnSet);
        }
    }


    /**
     * Constant condition 1 = 1, returned wherever every member passes.
     */
    private QFilter getAllMemberFilter() {
        return new QFilter("1", "=", 1);
    }

    /**
     * Constant condition 1 = 2, returned wherever no member passes.
     */
    private QFilter getNoneMemberFilter() {
        return new QFilter("1", "=", 2);
    }

    /**
     * Adds the ids of the member's share copies to returnList, so a list holding a base member
     * also covers its copies.
     */
    private void addShareMember(Long modelId, String entityName, Set<Long> returnList, Long memberId) {
        IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, memberId);
        if (CollectionUtils.isEmpty(member.getShareNodes())) {
            return;
        }
        returnList.addAll(member.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
    }


    /**
     * 获取自己期望的权限匹配的所有成员
     */
    private Set<String> getMatchMembersByNum(Long modelId, Long dimensionId, String entityName, Collection<String> memberNums, List<PermEnum> permEnum) {
        // Number-based counterpart of getMatchMembersFromLocal, without caching. Administrators
        // get every given number back when READWRITE is accepted, even numbers matching no member,
        // and nothing otherwise.
        if (isAdmin(modelId)) {
            if (permEnum.contains(PermEnum.READWRITE)) {
                return Sets.newHashSet(memberNums);
            } else {
                return Collections.emptySet();
            }
        }
        // Model and dimension numbers are fetched once because each member is looked up by number.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        List<Long> memberIds = Lists.newArrayListWithCapacity(memberNums.size());
        String dimNum = MemberReader.getDimensionNumById(dimensionId);
        for (String memberNum : memberNums) {
            IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNumber, dimNum, memberNum);
            if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, member)) {
                continue;
            }
            // The id of the node found by number is used directly; there is no share-to-source
            // step here.
            memberIds.add(member.getId());
        }
        Map<String, Integer> permRecords = Maps.newHashMapWithExpectedSize(memberIds.size());
        Map<Long, Integer> memberPerm = getMemberPerm(modelId, dimensionId, entityName);
        Map<Long, Integer> permClass;
        // 成员数量超过 in 的上限时，查询全部权限类
        if (memberIds.size() > MAX_SELECT_IN_COUNT) {
            permClass = getPermClass(modelId, entityName);
        } else {
            permClass = getPermClass(modelId, entityName, memberIds);
        }
        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);
        int defaultPerm = getDefaultPerm(dimensionId);
        for (Long memberId : memberIds) {
            IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, memberId);
            if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, member)) {
                continue;
            }
            // Exchange-rate accounts are recorded as READWRITE without consulting either source.
            if (isAccount && isRate(member)) {
                permRecords.put(member.getNumber(), PermEnum.READWRITE.getValue());
                continue;
            }

            buildPermByNumber(permRecords, memberPerm, member.getId(), member.getNumber());
            buildPermByNumber(permRecords, permClass, member.getId(), member.getNumber());
            // Members with no entry in either source take the dimension default, so every resolved
            // number is in permRecords and gets tested below.
            if (Objects.isNull(permRecords.get(member.getNumber()))) {
                permRecords.put(member.getNumber(), defaultPerm);
            }
        }
        Set<String> returnList = Sets.newHashSetWithExpectedSize(permRecords.size());
        for (Map.Entry<String, Integer> entry : permRecords.entrySet()) {
            if (permEnum.stream().anyMatch(perm -> Objects.equals(perm.getValue(), entry.getValue()))) {
                returnList.add(entry.getKey());
            }
        }
        return returnList;
    }


    /**
     * 获取自己期望的权限匹配的所有成员
     */
    private Set<Long> getMatchMembers(Long modelId, Long dimensionId, String entityName, Collection<Long> memberIds, List<PermEnum> permEnum) {
        // Cached like matchPerm, with the accepted permission names and member ids folded into an
        // MD5 key.
        String longKey = Joiner.on("#").join(PermCacheKey.GET_MATCH_MEMBERS, permEnum.stream().map(PermEnum::getName).collect(Collectors.toList()), modelId, dimensionId, entityName, memberIds);
        String md5Key = StringUtils.stringToMD5(longKey);
        return ThreadCache.get(md5Key, () -> getMatchMembersFromLocal(modelId, dimensionId, entityName, memberIds, permEnum));

    }


    /**
     * Returns the requested ids whose effective permission is accepted. Unknown ids are left out,
     * as are share copies in an account dimension whose source cannot be found. Exchange-rate
     * accounts and their copies count as READWRITE. The rest take the larger source value or,
     * failing both sources, the default. Example: accept {READONLY, NOPERM}, A recorded READWRITE
     * and B unrecorded with a NOPERM default give {B}.
     */
    private Set<Long> getMatchMembersFromLocal(Long modelId, Long dimensionId, String entityName, Collection<Long> memberIds, List<PermEnum> permEnum) {
        if (isAdmin(modelId)) {
            if (permEnum.contains(PermEnum.READWRITE)) {
                return Sets.newHashSet(memberIds);
            } else {
                return Collections.emptySet();
            }
        }
        Map<Long, Integer> permRecords = Maps.newHashMapWithExpectedSize(memberIds.size());
        Map<Long, Integer> memberPerm = getMemberPerm(modelId, dimensionId, entityName);
        Map<Long, Integer> permClass;
        // 成员数量超过 in 的上限时，查询全部权限类
        if (memberIds.size() > MAX_SELECT_IN_COUNT) {
            permClass = getPermClass(modelId, entityName);
        } else {
            permClass = getPermClass(modelId, entityName, getBaseMemberIds(modelId, entityName, memberIds));
        }
        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);
        int defaultPerm = getDefaultPerm(dimensionId);
        for (Long memberId : memberIds) {
            IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, memberId);
            if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, member)) {
                continue;
            }

            if (isAccount) {
                if (member.isShare()) {
                    IDNumberTreeNode copyFromNode = MemberReader.findMemberById(modelId, entityName, member.getCopyfromId());
                    if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, copyFromNode)) {
                        continue;
                    }
                    if (isRate(copyFromNode)) {
                        permRecords.put(memberId, PermEnum.READWRITE.getValue());
                        continue;
                    }
                } else {
                    if (isRate(member)) {
                        permRecords.put(memberId, PermEnum.READWRITE.getValue());
                        continue;
                    }
                }

            }

            // Values are read under the source id but stored under the requested id, so a share
            // copy is returned under its own id.
            Long storageId = member.isShare() ? member.getCopyfromId() : memberId;
            buildPerm(permRecords, memberPerm, storageId, memberId);
            buildPerm(permRecords, permClass, storageId, memberId);
            if (Objects.isNull(permRecords.get(memberId))) {
                permRecords.put(memberId, defaultPerm);
            }
        }
        Set<Long> returnList = Sets.newHashSetWithExpectedSize(permRecords.size());
        for (Map.Entry<Long, Integer> entry : permRecords.entrySet()) {
            if (permEnum.stream().anyMatch(perm -> Objects.equals(perm.getValue(), entry.getValue()))) {
                returnList.add(entry.getKey());
            }
        }
        return returnList;
    }


    /**
     * Spread member permissions of the current user for this dimension, keyed by member id.
     * MemberPermSpreadLogic computes them on each call, with no caching in this method.
     */
    private Map<Long, Integer> getMemberPerm(Long modelId, Long dimensionId, String entityName) {
        return new MemberPermSpreadLogic()
                .getDistributeMemberPerm(entityName, dimensionId, modelId, RequestContext.get().getCurrUserId());
    }

    /**
     * Flattens the current user's permission-class multimap into member id to value, using 4 minus
     * the numeric key: key "1" becomes 3 and key "3" becomes 1. A non-numeric key makes
     * Integer.parseInt throw NumberFormatException.
     */
    private Map<Long, Integer> getPermClass(Long modelId, String entityName) {
        ArrayListMultimap<String, Long> permissionMapBatch =
                PermClassEntityHelper
                        .getPermissionMapBatch(entityName, String.valueOf(modelId),
                                String.valueOf(RequestContext.get().getCurrUserId()));
        Map<Long, Integer> returnMap = Maps.newHashMap();
        // If a member id appears under several keys, each put overwrites the previous one, so the
        // key iterated last decides.
        permissionMapBatch.forEach((k, v) -> returnMap.put(v, 4 - Integer.parseInt(k)));
        return returnMap;
    }

    /**
     * Same as the two-argument overload, but the query is limited to memberIds, passed as a new
     * list.
     */
    private Map<Long, Integer> getPermClass(Long modelId, String entityName, Collection<Long> memberIds) {
        ArrayListMultimap<String, Long> permissionMapBatch =
                PermClassEntityHelper
                        .getPermissionMapBatch(entityName, String.valueOf(modelId),
                                String.valueOf(RequestContext.get().getCurrUserId()), Lists.newArrayList(memberIds));
        Map<Long, Integer> returnMap = Maps.newHashMap();
        permissionMapBatch.forEach((k, v) -> returnMap.put(v, 4 - Integer.parseInt(k)));
        return returnMap;
    }

    /**
     * Cached per model and current user for the thread.
     */
    @Override
    public boolean isAdmin(Long modelId) {
        // 校验当前用户是否为模型管理员
        final long userId = RequestContext.get().getCurrUserId();
        return ThreadCache.get(Joiner.on('-').join(PermCacheKey.CHECK_ADMIN, modelId, userId), () -> {

            // 获取所有的组ID
            Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(RequestContext.get().getCurrUserId());
            // 加入用户ID
            groupIds.add(RequestContext.get().getCurrUserId());

            // Reads every user or group entry of the model's permission rows.
            QFilter filter1 = new QFilter("model", "=", modelId);

            // model 与 用户的集合做对比
            try (DataSet ds = QueryServiceHelper.queryDataSet("MemberPermSpreadLogic.ifUserHasRootPermByModel",
                    "bcm_modelperm", "id,modelpermentry.eusers.id", new QFilter[]{filter1}, null)) {
                // The user is an administrator as soon as one entry is the user or one of the
                // user's groups. The try-with-resources block closes the DataSet, on the early
                // return as well.
                for (Row row : ds) {
                    // 只要这个 model 的用户中有一个在组中，即认为是管理员
                    if (groupIds.contains(row.getLong("modelpermentry.eusers.id"))) {
                        return true;
                    }
                }
            }
            return false;
        });
    }


    /**
     * Default permission of the dimension, cached for the current thread under a key holding only
     * the dimension id.
     */
    private int getDefaultPerm(Long dimensionId) {
        return (int) ThreadCache.get(Joiner.on('_').join(PermCacheKey.DEFAULT_PERM, dimensionId), () -> new MemberPermSpreadLogic().getDefaultPermValue(dimensionId));
    }


}
