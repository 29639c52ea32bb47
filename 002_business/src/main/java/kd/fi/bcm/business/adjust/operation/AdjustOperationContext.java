/*
 * Carries per-operation state for adjustment processing, scoped by model, scenario, year and
 * period held in AbstractContext. Several members are built lazily on first use and then reused
 * for the life of the context: the scheme context, a user object, the open loss-carry schemes and
 * the entry sources barred from automatic operations. A string-keyed multimap holds arbitrary
 * values, and its loader helpers fill it, or the thread or global cache, on a miss.
 * Scheme-to-scheme references are gathered as a graph and searched depth-first for cycles, and
 * names found on a cycle are remembered until clear() is called.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 调整单操作上下文
 */
public class AdjustOperationContext extends AbstractContext implements Cloneable {

    /**
     * Built on first getSctx call from the model id alone, and then reused.
     */
    private SchemeContext sctx = null;

    private DynamicObject user;             // 用户对象

    private Long cslId;

    /**
     * Taken once when the context is constructed, so every getNowTime call on this context, and on
     * its clones, returns the same instant.
     */
    private final Date now = TimeServiceHelper.now();

    //操作类型
    private AdjustOperTypeEnum operTypeEnum;

    //方案引用关系：方案名称 -> 被引用的方案名称
    private final HashMultimap<String, String> refPathParserPool = HashMultimap.create();


    //用于缓存解析出的循环引用数据
    private final Set<String> circularRefSet = new HashSet<>();

    /**
     * Because this is a multimap, one key can hold several distinct values, and adding an equal
     * value twice keeps only one.
     */
    private final HashMultimap<String, Object> userObject = HashMultimap.create();

    private List<LossCarryScheme> lossCarrySchemes;//集团亏损结转方案

    /**
     * Null until the first checkCanOperAutoElim call, which builds it once, so later config
     * changes are not seen by this context.
     */
    private List<Integer> entrySourceList;//不允许自动操作的分录来源


    public AdjustOperationContext(Long modelId) {
        super(modelId, 0L, 0L, 0L);
    }

    public AdjustOperationContext(long modelId, long scenarioId, long fyId, long periodId) {
        super(modelId, scenarioId, fyId, periodId);
    }


    public void setOperTypeEnum(AdjustOperTypeEnum operTypeEnum) {
        this.operTypeEnum = operTypeEnum;
    }

    public AdjustOperTypeEnum getOperTypeEnum() {
        return operTypeEnum;
    }

    public SchemeContext getSctx() {
        if (sctx == null) {
            sctx = new SchemeContext(getModelId());
        }
        return sctx;
    }

    /**
     * 交易规则循环引用解析方法---交易规则引用交易规则的调整单，方案与方案之间的循环引用情况
     * pool的 key、set的 value均为 方案名称   Map<方案名称,Set<方案名称>>
     */
    public boolean addExrToRefPosPool(String srcPos, String tarPos) {
        // The edge is stored before the check and stays in the pool even when it closes a cycle.
        // For example, after A->B, adding B->A searches from B: A is added to the path, then B,
        // then A is found on the path, so A and B are put in circularRefSet and the call returns
        // false.
        refPathParserPool.put(srcPos, tarPos);

        List<String> pahList = new ArrayList<>(16);
        if (checkCircularReference(srcPos, pahList)) {
            circularRefSet.add(srcPos);
            return false;
        }
        return true;
    }

    /**
     * pahList is the current depth-first path without the start name, and a cycle is found when a
     * referenced name is already on it. Entries are popped after each branch, so sibling branches
     * don't see each other's names.
     */
    private boolean checkCircularReference(String tarPos, List<String> pahList) {

        // A name already marked as circular ends the search at once, so any later reference that
        // reaches it is also reported as a cycle.
        if (circularRefSet.contains(tarPos)) {
            return true;
        }

        Set<String> refPosSet = refPathParserPool.get(tarPos);
        if (CollectionUtils.isEmpty(refPosSet)) {
            return false;
        }
        for (String refPos : refPosSet) {
            if (pahList.contains(refPos)) {
                circularRefSet.add(refPos);
                return true;
            }
            pahList.add(refPos);
            if (checkCircularReference(refPos, pahList)) {
                circularRefSet.add(refPos);
                pahList.remove(pahList.size() - 1);
                return true;
            }
            pahList.remove(pahList.size() - 1);
        }
        return false;
    }

    /**
     * Only the reference graph and the cycle marks are reset, and user objects and cached lists
     * stay.
     */
    public void clear() {
        circularRefSet.clear();
        refPathParserPool.clear();
    }

    public void addUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    public HashMultimap<String, Object> getUserObject() {
        return userObject;
    }

    public Set<Object> getUserObject(String key) {
        return userObject.get(key);
    }

    public <T> T getProperty(String key) {
        // With several values under the key, which one is returned is unspecified. The cast is
        // unchecked, so a wrong T fails with ClassCastException at the caller.
        return getUserObject(key) != null && !getUserObject(key).isEmpty() ? (T) getUserObject(key).iterator().next() : null;
    }

    /**
     * Only non-null results are stored, so a loader that returns null runs again on every call.
     */
    public <T> T getUserObject(String key, CacheLoader<T> loader) {
        T value = getProperty(key);
        if (value == null) {
            value = loader.load();
            if (value != null) {
                addUserObject(key, value);
            }
        }
        return value;
    }

    public <T> T getUsetObjectFromCache(final String key, GlobalCacheServiceHelper.ILoader<T> loader) {
        // The thread cache is checked first. On a miss, a thread with a "cache_node_prefix" value
        // goes to the shared common cache under "<prefix>_<key>", and otherwise the loader runs
        // directly.
        return ThreadCache.get(key, () -> {
            String processId = (String) ThreadCache.get("cache_node_prefix");
            if (StringUtils.isEmpty(processId)) {
                return loader.load();
            } else {
                return GlobalCacheServiceHelper.getCommonCache().getOrLoad(processId.concat("_").concat(key), loader);
            }
        });
    }

    public DynamicObject getUser() {
        if (user == null) {
            // A new, unsaved user object is built that carries only the current request's user id.
            user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", RequestContext.get().getUserId());
        }
        return user;
    }

    public boolean isOpenVersionedOrg(Long orgId) {
        // The result is memoized per thread under a key made of the model, scenario, year, period
        // and org, so the same org in another period is looked up again.
        return ThreadCache.get("isOpenVerOrg_" + getModelId() + "_" + getScenarioId() + "_" + getFyId() + "_" + getPeriodId() + "_" + orgId, () -> MergeControlHelper.isVersionedOrg(getModelId(), getScenarioId(), getFyId(), getPeriodId(), orgId));
    }

    public boolean isOpenVersionedScene(Long scene) {
        // Not cached, so every call asks MergeControlHelper.
        return MergeControlHelper.isQuoteScene(getModelId(), scene);
    }

    public void initLossCarrySchemes() {
        lossCarrySchemes = AdjustmentServiceHelper.getLossCarrySchemes(getSctx());
        // Only open schemes are kept, and until this runs, getLossCarrySchemes returns an empty
        // list.
        lossCarrySchemes.removeIf(lossCarryScheme -> !lossCarryScheme.isOpen());
    }

    public List<LossCarryScheme> getLossCarrySchemes() {
        if (lossCarrySchemes == null) {
            lossCarrySchemes = new ArrayList<>();
        }
        return lossCarrySchemes;
    }

    public boolean checkCanOperAutoElim(int entrysource) {
        if (entrySourceList == null) {
            entrySourceList = new ArrayList<>(4);
            // When a CM003 child switch is off, its entry sources are barred, and RULECREATE is
            // barred in every case. For example, with all three switches on, the list is just
            // [RULECREATE], so RULECREATE returns false and AUTOCREATE returns true.
            if (!ConfigServiceHelper.getBoolChildParam(getModelId(), "CM003", ChildConfigEnum.INVAUTOCREATE.getBusinesstypevalue())) {
                entrySourceList.add(EntrySourceEnum.INVAUTOCREATE.getValue());
                entrySourceList.add(EntrySourceEnum.INVLINKAGECREATE.getValue());
            }
            if (!ConfigServiceHelper.getBoolChildParam(getModelId(), "CM003", ChildConfigEnum.INTEGRATIONAUTOCREATE.getBusinesstypevalue())) {
                entrySourceList.add(EntrySourceEnum.AUTOCREATE.getValue());
            }
            if (!ConfigServiceHelper.getBoolChildParam(getModelId(), "CM003", ChildConfigEnum.CHECKAUTOCREATE.getBusinesstypevalue())) {
                entrySourceList.add(EntrySourceEnum.CHECKAUTOCREATE.getValue());
                entrySourceList.add(EntrySourceEnum.CHECKLINKAGECREATE.getValue());
            }
            entrySourceList.add(EntrySourceEnum.RULECREATE.getValue());

        }
        return !entrySourceList.contains(entrysource);
    }


    public Date getNowTime() {
        return now;
    }

    public Long getCslId() {
        return cslId;
    }

    public void setCslId(Long cslId) {
        this.cslId = cslId;
    }

    /**
     * Object.clone copies fields shallowly, so a clone shares the reference pool, the cycle set,
     * the user-object multimap and the cached lists with its original.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // A fresh context for model 0 is returned in place of a copy.
            return new AdjustOperationContext(0L);
        }
    }

    /** Moves the context to the fiscal year (keeping its scenario and period). */
    public void setFyId(long fyId) {
        resetScope(getScenarioId(), fyId, getPeriodId());
    }

    /** Moves the context to the period (keeping its scenario and year). */
    public void setPeriodId(long periodId) {
        resetScope(getScenarioId(), getFyId(), periodId);
    }

    /** Moves the context to the scenario (keeping its year and period). */
    public void setScenarioId(long scenarioId) {
        resetScope(scenarioId, getFyId(), getPeriodId());
    }
}
