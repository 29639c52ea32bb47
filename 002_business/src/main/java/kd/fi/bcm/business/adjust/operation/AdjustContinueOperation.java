/*
 * Carries audited adjustment entries of one journal type forward from a source year and period
 * into a target scenario, year and period, for a chosen set of organizations. Each constructor
 * works out the source year and period, then fills the pkid list with the ids to copy by calling
 * resolveToContinueScope. excute takes one distributed lock per organization, then hands the copy
 * to the superclass, and releases the locks in a finally block. dealElimOtherProperities tags each
 * new entry with its source id. The scope query reads that tag, so a source already continued into
 * the target is not copied again.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustContinueCheckValidator;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/***
 * 抵消分录数据的续转
 * 按体系+场景+年+期间+组织，执行续转逻辑
 *
 */
public class AdjustContinueOperation extends AdjustCopyOperation {

    /**
     * Period number that makes period-mode continuation read from the carry map instead of the
     * preceding period. It is null in the default constructor, so the equals check in
     * resolveToContinueScope is then false.
     */
    private String specialFirstPeriod;

    /**
     * When not empty, this period number replaces the preceding period as the source period in
     * period mode. The source year still comes from the preceding-period lookup.
     */
    private String specialLastPeriod;
    /**
     * Chooses between period and year continuation. It also fixes the operation type, and that
     * type is part of each lock key.
     */
    private final JournalTypeEnum journalType;
    /**
     * Held by reference; resolveToContinueScope removes quote-locked organizations from it with
     * removeIf, so the caller's set is changed and must be mutable.
     */
    private final Set<Long> selectOrgs;

    /**
     * 采用默认操作，按默认期间续转数据
     *
     * @param modelId
     * @param tarScene
     * @param tarYear
     * @param tarPeriod
     * @param selectOrgs
     */
    public AdjustContinueOperation(Long modelId, Long tarScene, Long tarYear, Long tarPeriod,
                                   Set<Long> selectOrgs, JournalTypeEnum journalType) {
        // Starts with an empty pkid list, which is filled two lines below through getPkids().
        super(modelId, tarScene, tarYear, tarPeriod, new ArrayList<>(), true);
        this.journalType = journalType;
        this.selectOrgs = selectOrgs;
        // Besides returning the ids, this sets srcYear and srcPeriod. It reads tarScene, tarYear
        // and tarPeriod as loaded objects, so those must already be set when it runs.
        getPkids().addAll(resolveToContinueScope(journalType));
        initializeOperationResult();
    }

    /**
     * 采用指定期间续转数据，允许用户指定来源期间
     *
     * @param modelId
     * @param tarScene
     * @param tarYear
     * @param tarPeriod
     * @param selectOrgs
     * @param specialFirstPeriod
     * @param specialLastPeriod
     */
    public AdjustContinueOperation(Long modelId, Long tarScene, Long tarYear, Long tarPeriod,
                                   Set<Long> selectOrgs, String specialFirstPeriod, String specialLastPeriod, JournalTypeEnum journalType) {
        super(modelId, tarScene, tarYear, tarPeriod, new ArrayList<>(), true);
        this.journalType = journalType;
        this.selectOrgs = selectOrgs;
        // Both special periods are assigned before resolveToContinueScope runs, because that
        // method reads them.
        this.specialFirstPeriod = specialFirstPeriod;
        this.specialLastPeriod = specialLastPeriod;
        getPkids().addAll(resolveToContinueScope(journalType));
        initializeOperationResult();
    }

    @Override
    protected void initSrc2TarData(Long tarScene, Long tarYear, Long tarPeriod, List<Long> pkids) {
        // Swaps the target ids for cached member objects; the source scene is always the target
        // scene id.
        this.tarScene = BusinessDataServiceHelper.loadSingleFromCache(tarScene, "bcm_scenemembertree");
        this.tarYear = BusinessDataServiceHelper.loadSingleFromCache(tarYear, "bcm_fymembertree");
        this.tarPeriod = BusinessDataServiceHelper.loadSingleFromCache(tarPeriod, "bcm_periodmembertree");
        //源场景默认与续转场景一致
        srcScene = tarScene;
    }

    /**
     * 续转操作：按照主体加锁
     */
    @Override
    public void excute() {
        // Maps organization number to lock key, so each number is locked only once. The finally
        // block then releases exactly the locks that were taken.
        Map<String, String> orgNum2LockKeys = new HashMap<>(16);
        try {
            // An empty scope fails with a localized message before any lock is taken.
            if (getPkids().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("\u4e0d\u5b58\u5728\u53ef\u5ef6\u7eed\u7684\u5206\u5f55\u3002", "AdjustContinueOperation_2", "fi-bcm-business", new Object[0]));
            }
            String modelNum = getModelNum();
            for (Long selectOrg : selectOrgs) {
                IDNumberTreeNode memNode = MemberReader.findEntityMemberById(modelNum, selectOrg);
                // Organizations not found among the entity members are skipped and get no lock.
                if (IDNumberTreeNode.NotFoundTreeNode != memNode && !orgNum2LockKeys.containsKey(memNode.getNumber())) {
                    // The parts are joined with no separator; for example
                    // "M1"+"SC"+"Y1"+"P3"+"ORG01"+operation name gives "M1SCY1P3ORG01" followed by
                    // the name.
                    String tempLockKey = String.format("%s%s%s%s%s%s", modelNum,
                            tarScene.getString("number"), tarYear.getString("number"), tarPeriod.getString("number"),
                            memNode.getNumber(), getOperationType().getName());

                    // tryLock does not wait. If another process holds the key, the exception below
                    // is thrown and the finally block releases any locks taken for earlier
                    // organizations.
                    if (DLock.create(tempLockKey).tryLock()) {
                        orgNum2LockKeys.put(memNode.getNumber(), tempLockKey);
                    } else {
                        throw new KDBizException(String
                                .format(ResManager.loadKDString("\u5f53\u671f%s\u7ec4\u7ec7\u6b63\u5728\u88ab\u5ef6\u7eed\uff0c\u8bf7\u7b49\u5f85\u5176\u4ed6\u8fdb\u7a0b\u6267\u884c\u5b8c\u5728\u64cd\u4f5c\u3002", "AdjustContinueOperation_1", "fi-bcm-business", new Object[0]), memNode.getNumber()));
                    }
                }
            }
            super.excute();
        } finally {
            // Runs on success and on failure; with no locks taken it receives an empty array.
            DLock.forceUnlock(orgNum2LockKeys.values().toArray(new String[0]));
        }
    }

    /**
     * In period mode, a target period that is neither the special first period nor the model's
     * first period reads from the preceding period, which the lookup may place in the prior year;
     * otherwise, and in every other mode, the carry map gives the source. Then quote-locked
     * organizations are dropped, audited entries are collected, and entries already continued into
     * the target are removed.
     */
    private List<Long> resolveToContinueScope(JournalTypeEnum continueType) {
        if (JournalTypeEnum.PERIOD == continueType) {
            if (!tarPeriod.getString("number").equals(specialFirstPeriod()) && !PeriodUtils.isFirstPeriod(getModelNum(), tarPeriod.getString("number"))) {
                // Returns the year number at index 0 and the period number at index 1.
                String[] yearAndPeriod = PeriodUtils.getLastPeriodIncludeYear(getModelNum(), tarYear.getString("number"), tarPeriod.getString("number"), true);
                srcYear = MemberReader.findFyMemberByNum(getModelNum(), yearAndPeriod[0]).getId();
                // For example, with specialLastPeriod "P06" the source period is P06, while
                // srcYear stays the year from the preceding-period lookup.
                srcPeriod = StringUtils.isEmpty(specialLastPeriod()) ? MemberReader.findPeriodMemberByNum(getModelNum(), yearAndPeriod[1]).getId() : MemberReader.findPeriodMemberByNum(getModelNum(), specialLastPeriod()).getId();
            } else {
                // Both values are 0 when no carry map entry matches the target year and period.
                Pair<Long, Long> carryYearPeriodSet = getCarryYearPeriodSet(getModelId(), tarScene.getLong("id"), tarYear.getLong("id"),
                        tarPeriod.getLong("id"));
                srcYear = carryYearPeriodSet.p1;
                srcPeriod = carryYearPeriodSet.p2;
            }
        } else {
            Pair<Long, Long> carryYearPeriodSet = getCarryYearPeriodSet(getModelId(), tarScene.getLong("id"), tarYear.getLong("id"),
                    tarPeriod.getLong("id"));
            srcYear = carryYearPeriodSet.p1;
            srcPeriod = carryYearPeriodSet.p2;
        }
        selectOrgs.removeIf(selectOrg -> {
            // The lock check uses the scenario, year and period ids held in actx.
            return MergeControlHelper.isQuoteLocked(getModelId(), actx.getScenarioId(), actx.getFyId(), actx.getPeriodId(), selectOrg);
        });
        Set<Object> toContinueAdjustIds = new HashSet<>(16);
        // Only entries in audit status with the matching journal type are collected.
        QFilter qf = new QFilter("adjust.journaltype", "=", continueType.getKey()).and("adjust.status", "=", RptAdjustStatusEnum.AUDIT.status());
        Map<Long, Set<Object>> continuedEntryMap = AdjustmentServiceHelper.collectAdjust(getModelId(), tarScene.getLong("id"), srcYear, srcPeriod,
                selectOrgs, qf);
        // Ids are merged across organizations into one set, which removes duplicates.
        continuedEntryMap.values().forEach(toContinueAdjustIds::addAll);
        if (toContinueAdjustIds.size() > 0) {
            // Entries already continued into this target have source type CONTINUE, and their
            // extend field holds the source id. For example, sources {101, 102} plus an existing
            // target row with extend 101 leave only 102.
            QFilter currQF = new QFilter("sourcetype", "=", Integer.toString(ElimRptAdjSourceTypeEnum.CONTINUE.getValue()));
            currQF.and("model", "=", getModelId());
            currQF.and("scenario", "=", tarScene.getLong("id"));
            currQF.and("year", "=", tarYear.getLong("id"));
            currQF.and("period", "=", tarPeriod.getLong("id"));
            DynamicObjectCollection adjustDys = QueryServiceHelper.query("bcm_rptadjust", "extend", currQF.toArray());
            adjustDys.forEach(adjustDy -> toContinueAdjustIds.remove(adjustDy.getLong("extend")));
        }
        // The order follows HashSet iteration and is not stable.
        return toContinueAdjustIds.stream().map(LongUtil::toLong).collect(Collectors.toList());
    }

    /**
     * 根据延续关系获取当前年+期间对应的来源年和期间，未配置时返回0
     */
    private Pair<Long, Long> getCarryYearPeriodSet(long modelId, long scenarioId, long currentYearId, long currentPeriodId) {
        // Loads the carry map for the model, scenario and target year. It returns the lastyear and
        // lastperiod ids of the first row whose curyear and curperiod match the target. With no
        // map, no rows or no match it returns (0, 0).
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("scenario", "=", scenarioId);
        builder.add("year", "=", currentYearId);
        DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_carrymap", "id,model,scenario,year,entryentity,"
                        + "entryentity.curyear,entryentity.curperiod,entryentity.lastyear,entryentity.lastperiod",
                builder.toArray());
        if (dyn != null) {
            DynamicObjectCollection dynamicObjectCollection = dyn.getDynamicObjectCollection("entryentity");
            if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    DynamicObject curYear = dynamicObject.getDynamicObject("curyear");
                    DynamicObject curPeriod = dynamicObject.getDynamicObject("curperiod");
                    if (curYear != null && curPeriod != null
                            && curYear.getLong("id") == currentYearId
                            && curPeriod.getLong("id") == currentPeriodId) {
                        return Pair.onePair(DynUtils.getBaseId(dynamicObject, "lastyear"),
                                DynUtils.getBaseId(dynamicObject, "lastperiod"));
                    }
                }
            }
        }
        return Pair.onePair(0L, 0L);
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        // Puts the target year and period ids into the validator context under these keys for the
        // validators to read.
        e.getCtx().addUserObject("tarYear", tarYear.getLong("id"));
        e.getCtx().addUserObject("tarPeriod", tarPeriod.getLong("id"));
        // The permission and continue checks block the operation; the dimension-member and
        // non-empty-data checks only warn.
        e.addValidator(new AdjustCheckPermValidator());
        e.addOnlyWarningValidator(new AdjustCheckDimMemValidator());
        e.addOnlyWarningValidator(new AdjustCheckDataNotNullValidator());
        e.addValidator(new AdjustContinueCheckValidator());
    }

    @Override
    protected void dealElimOtherProperities(DynamicObject adjustDy, DynamicObject newElim) {
        newElim.set("iscontinuous", 1);
        // This source id is what resolveToContinueScope later matches to skip entries already
        // continued.
        newElim.set("extend", adjustDy.getLong("id"));
        newElim.set("extendfrom", adjustDy.getString("number"));
        newElim.set("sourcetype", ElimRptAdjSourceTypeEnum.CONTINUE.getValue());
        // Model parameter CM032 decides the link-create type of each new entry.
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM032")) {
            newElim.set("linkcreatetype", AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());
        } else {
            newElim.set("linkcreatetype", AdjustLinkCreateEnum.COMMONADJUST.getStatus());
        }
    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        // YEAR maps to year continuation and every other value, including PERIOD, maps to period
        // continuation. Because the name is in the lock key, a year run and a period run on the
        // same organization use different locks.
        return this.journalType == JournalTypeEnum.YEAR
                ? AdjustOperTypeEnum.YEARCONTINUEOPERATION
                : AdjustOperTypeEnum.PERIODCONTINUEOPERATION;
    }

    public String specialFirstPeriod() {
        return this.specialFirstPeriod;
    }

    public String specialLastPeriod() {
        return this.specialLastPeriod;
    }

}
