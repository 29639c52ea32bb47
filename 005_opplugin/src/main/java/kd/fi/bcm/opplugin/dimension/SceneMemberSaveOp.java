/*
 * Save operation for scene members that keeps OLAP rate references in step with a member's version
 * settings. beginOperationTransaction reads the stored tree record of the first entity. It copies
 * a changed period list onto the members that quote this one, and it records the previous quote in
 * oldScenequote. endOperationTransaction then compares that stored quote with the incoming one to
 * create, move or drop the aggregation factor and the org piecewise records. The two hooks share
 * oldScenequote, so begin must run before end on the same instance.
 */
package kd.fi.bcm.opplugin.dimension;

import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * 场景成员表保存
 *
 */

public class SceneMemberSaveOp extends DimensionMemberSaveOp {
    /**
     * Quote id and number read from the stored record in beginOperationTransaction. It stays null
     * when no stored record exists or its quote id is 0, and endOperationTransaction treats null
     * as a member with no previous quote.
     */
    Pair<Long, String> oldScenequote;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SceneMemberSaveValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the first entity of the batch is examined. Its stored copy is loaded from the tree
        // entity so that the old quote and period list can be compared with the incoming values.
        DynamicObject dot = e.getDataEntities()[0];
        DynamicObject old = BusinessDataServiceHelper.loadSingle(getTreeModelType(), "scenequote.id, scenequote.number, sceneperiod",
                new QFilter("id", "=", dot.get("id")).toArray());
        // A null result means no stored record has this id, as with a new member, so neither the
        // period sync nor the quote capture happens.
        if (old != null) {
            DynamicObjectCollection oldSceneperiods = old.getDynamicObjectCollection("sceneperiod");
            compareAndSyncSceneperiod(oldSceneperiods, dot);
            // A quote id of 0 means no quote was set, so oldScenequote stays null.
            if (old.getLong("scenequote.id") != 0) {
                oldScenequote = Pair.onePair(old.getLong("scenequote.id"), old.getString("scenequote.number"));
            }
        }
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dys = e.getDataEntities();
        for (DynamicObject dy : dys) {
            SaveDimMemberHelper.saveLog(dy);
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject dot = e.getDataEntities()[0];

        long modelId = dot.getLong("model.id");
        String modelNumber = dot.getString("model.number");
        String dimNumber = dot.getString("dimension.number");
        String number = dot.getString("number");

        try {
            // A versioned member gets an aggregation factor on its quote plus org piecewise
            // records. A non-versioned member can only lose a previous factor.
            if (dot.getBoolean("isversioned")) {
                DynamicObject scenequote = dot.getDynamicObject("scenequote");
                long quoteId = scenequote.getLong("id");
                String quoteNumber = scenequote.getString("number");


                // With no previous quote the factor is created first. If creating the piecewise
                // records or adding the org scope then fails, the factor just created is dropped
                // and the exception rethrown, so it ends up in the outer catch.
                if (oldScenequote == null) {
                    //new create

                    //汇率引用创建
                    OlapServiceHelper.createAggFactor(modelNumber, dimNumber, quoteNumber, 1, number);

                    // 存储类型可动态计算
                    OlapServiceHelper.alterMemberStorageType(modelNumber, dimNumber, number, MemberStorageTypes.DynamicCalc);
                    try {
                        // 创建所有汇率记录
                        OlapServiceHelper.createOrgPiecewise(modelNumber, number, quoteNumber);
                        // 向所有汇率记录中加入所有组织
                        OlapServiceHelper.addOrgPointScope(modelNumber, number, OrgServiceHelper.getAllRateOrgPairList(modelId));
                    } catch (Exception ex) {
                        // 创建汇率记录失败，
                        OlapServiceHelper.dropAggFactor(modelNumber, dimNumber, quoteNumber, 1, number);
                        throw ex;
                    }

                } else {
                    // When the quote changed, for example from old id 10 to new id 12, the factor
                    // on the old quote number is dropped and one on the new quote number is
                    // created. The same id leaves the factor as it is.
                    if (quoteId != oldScenequote.p1) {
                        //汇率有变化的时候 删除上一个成员引用，创建新的汇率引用
                        OlapServiceHelper.dropAggFactor(modelNumber, dimNumber, oldScenequote.p2, 1, number);

                        OlapServiceHelper.createAggFactor(modelNumber, dimNumber, quoteNumber, 1, number);
                    }
                    // 存储类型可动态计算
                    OlapServiceHelper.alterMemberStorageType(modelNumber, dimNumber, number, MemberStorageTypes.DynamicCalc);

                    //检查原有的汇率分段是否存在，如果存在，不做操作
                    boolean isExists = OlapServiceHelper.findOrgPiecewise(modelNumber, dimNumber, number);
                    // Piecewise records are created and filled with the rate orgs only when
                    // findOrgPiecewise reports none, so saving the same member again does not
                    // create them twice.
                    if (!isExists) {
                        OlapServiceHelper.createOrgPiecewise(modelNumber, number, quoteNumber);
                        OlapServiceHelper.addOrgPointScope(modelNumber, number, OrgServiceHelper.getAllRateOrgPairList(modelId));
                    }

                }


            } else {

                // Versioned to non-versioned with a stored quote: only the old factor is dropped.
                // Storage type and piecewise records are not changed here.
                if (oldScenequote != null) {
                    // 更改为不带版本的
                    // 改为非版本成员时删除之前的汇率映射
                    OlapServiceHelper.dropAggFactor(modelNumber, dimNumber, oldScenequote.p2, 1, number);
                }

            }
        } catch (Exception ex) {
            // Any failure, including the one rethrown above, surfaces as a KDBizException that
            // carries only the original message.
            throw new KDBizException(ex.getMessage());
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    @Override
    public String getModelType() {
        return "bcm_scenemember";
    }

    @Override
    public String getTreeModelType() {
        return "bcm_scenemembertree";
    }


    /**
     * Compares the old and new period id sets, first by size and then by membership. Equal sizes
     * with every old id present mean the sets are equal and nothing is done. For example, old
     * {1,2} against new {1,3} fails on 2, and old {1,2} against new {1,2,3} fails on size.
     */
    private void compareAndSyncSceneperiod(DynamicObjectCollection oldSceneperiods, DynamicObject dot) {
        DynamicObjectCollection sceneperiods = dot.getDynamicObjectCollection("sceneperiod");
        Set<Long> oldIds = oldSceneperiods.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
        Set<Long> ids = sceneperiods.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
        boolean flag = false;
        if (oldIds.size() == ids.size()) {
            //存在删除和修改的情况重新计算
            for (Long oldNumber : oldIds) {
                if (!ids.contains(oldNumber)) {
                    flag = true;
                    break;
                }
            }
        } else {
            flag = true;
        }

        if (flag) {
            //同步
            long id = dot.getLong("id");
            // The targets are tree records whose scenequote points at this member's id. Each
            // target's period list is cleared and refilled from the incoming list.
            QFilter qf = new QFilter("scenequote", "=", id);
            DynamicObject[] load = BusinessDataServiceHelper.load("bcm_scenemembertree", "id, sceneperiod", qf.toArray());
            // With no referencing records the method returns before saving and before setting the
            // sync flag.
            if (load == null || load.length == 0) {
                return;
            }
            for (DynamicObject dynamicObject : load) {
                DynamicObjectCollection sceneperiod = dynamicObject.getDynamicObjectCollection("sceneperiod");
                sceneperiod.clear();
                //克隆数据
                DynamicObjectCollection dys = new DynamicObjectCollection();
                for (DynamicObject sp : sceneperiods) {
                    // Each target receives its own clones of the incoming rows rather than sharing
                    // the same row objects.
                    dys.add((DynamicObject) OrmUtils.clone(sp, true, true));
                }
                sceneperiod.addAll(dys);
            }

            SaveServiceHelper.save(load);
            // Puts "success" under sync_msg in ThreadCache only after the referencing records have
            // been saved.
            ThreadCache.put("sync_msg", "success");

        }
    }
}
