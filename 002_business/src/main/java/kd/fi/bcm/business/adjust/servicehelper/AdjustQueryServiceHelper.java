/*
 * Queries adjustment entry rows of bcm_rptadjustdata by scenario, year, period, optional
 * write-back organizations and extra filters. It reduces them to adjustment IDs, belonging
 * organization numbers, or a map from organization to adjustment IDs. Every public query goes
 * through queryAdjustEntryFastDataSet, then splits the data set by group and reads only the first
 * row of each group. The belonging organization is worked out in the query: rows whose process
 * number is in the related-process pool use the adjustment's entity, and other rows use the
 * entry's own entity. Each caller closes the data set through try-with-resources.
 */
package kd.fi.bcm.business.adjust.servicehelper;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

public class AdjustQueryServiceHelper {

    /**
     * Built once at class load from the pool contents, so later pool changes do not reach this
     * expression. CONVERT gives both branches a VARCHAR(50) number, so the result is read as a
     * string.
     */
    private static final String queryBelongOrgFieldStr = new StringJoiner(" ")
            .add("case when process.number in ("
                + String.join(",", OrgRelaProcessMembPool.getRelaProcessMembPool().stream().map(p -> "'" + p + "'").collect(Collectors.toSet())) + ")")
            .add("then CONVERT(VARCHAR(50),adjust.entity.number) else CONVERT(VARCHAR(50),entity.number) end as queryBelongOrg").toString();

    /**
     * 查询符合过滤条件的调整单ID
     *
     * @param model        模型ID
     * @param scene        情景ID
     * @param year         年度ID
     * @param period       期间ID
     * @param belongOrgSet 回写组织, 可以为null
     * @param otherList    其他过滤条件
     * @return 符合条件的调整单ID
     */
    public static Set<Long> queryAdjustIds(long model, long scene, long year, long period, Set<Long> belongOrgSet, List<QFilter> otherList) {
        try (DataSet ds = queryAdjustEntryFastDataSet(model, scene, year, period, belongOrgSet, null, otherList)) {
            // The field index is looked up once so that each group's first row can be read by
            // position.
            int adjustIndex = ds.getRowMeta().getFieldIndex("adjust");

            // Grouping by adjust gives one group per adjustment ID. Only the first row of each
            // group is read, since the ID is the same across the group.
            return Arrays.stream(ds.splitByGroup("adjust"))
                         .map(p -> p.next().getLong(adjustIndex))
                         .collect(Collectors.toSet());
        }
    }

    /**
     * 查询符合条件的调整单，存在的回写组织（组织编码）
     *
     * @param model        模型ID
     * @param scene        情景ID
     * @param year         年度ID
     * @param period       期间ID
     * @param belongOrgSet 回写组织, 可以为null
     * @param otherList    其他过滤条件
     * @return 符合条件的调整单归属组织编码集合
     */
    public static Set<String> queryAdjustExistOrgSet(long model, long scene, long year, long period,
                                                     Set<Long> belongOrgSet, List<QFilter> otherList) {
        try (DataSet ds = queryAdjustEntryFastDataSet(model, scene, year, period, belongOrgSet,
                Collections.singleton(queryBelongOrgFieldStr), otherList)) {
            int queryBelongOrgIndex = ds.getRowMeta().getFieldIndex("queryBelongOrg");

            // There is one group per distinct organization number, so each number enters the set
            // once.
            return Arrays.stream(ds.splitByGroup("queryBelongOrg"))
                         .map(p -> p.next().getString(queryBelongOrgIndex))
                         .collect(Collectors.toSet());
        }
    }

    /**
     * 将符合过滤条件的调整单id，根据归属组织归类
     *
     * @param model        模型ID
     * @param scene        情景ID
     * @param year         年度ID
     * @param period       期间ID
     * @param belongOrgSet 回写组织, 可以为null
     * @param otherList    其他过滤条件
     * @return 键：组织id 值：调整单id Set
     */
    public static Map<Long, Set<Object>> queryAdjustIdsGroupByBelongOrg(long model, long scene, long year, long period,
                                                                        Set<Long> belongOrgSet, List<QFilter> otherList) {
        // Unlike the class constant, this variant yields entity IDs rather than numbers so they
        // can serve as Long map keys. It is rebuilt on each call from the current pool.
        String queryBelongOrgFieldStr = new StringJoiner(" ")
                .add("case when process.number in ("
                    + String.join(",", OrgRelaProcessMembPool.getRelaProcessMembPool().stream().map(p -> "'" + p + "'").collect(Collectors.toSet())) + ")")
                .add("then adjust.entity else entity end as queryBelongOrg").toString();
        try (DataSet ds = queryAdjustEntryFastDataSet(model, scene, year, period, belongOrgSet,
                Collections.singleton(queryBelongOrgFieldStr), otherList)) {
            int adjustIndex = ds.getRowMeta().getFieldIndex("adjust");
            int queryBelongOrgIndex = ds.getRowMeta().getFieldIndex("queryBelongOrg");
            Map<Long, Set<Object>> resultMap = new HashMap<>();
            // Grouping by both fields gives one group per adjustment and organization pair. An
            // adjustment whose entries fall under two organizations is added under both keys.
            for (DataSet g : ds.splitByGroup("adjust", "queryBelongOrg")) {
                Row temRow = g.next();
                resultMap.computeIfAbsent(temRow.getLong(queryBelongOrgIndex), key -> Sets.newHashSet())
                         .add(temRow.get(adjustIndex));
            }
            return resultMap;
        }
    }

    public static DataSet queryAdjustEntryFastDataSet(long model, long scene, long year, long period, Set<Long> belongOrgSet, Set<String> selectFields, List<QFilter> otherList) {
        QFBuilder qf = new QFBuilder();
        qf.add("scenario", QCP.equals, scene);
        qf.add("year", QCP.equals, year);
        qf.add("period", QCP.equals, period);
        // A null set means no organization filter is added.
        if (belongOrgSet != null) {
            Set<String> olapOrgSet = new HashSet<>(belongOrgSet.size());
            for (Long orgId : belongOrgSet) {
                // Each organization matches its own number plus the parent_son number of each
                // direct child. For example, org A with children B and C adds A and the
                // getParent_SonNumber values of B and C.
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(model, orgId);
                olapOrgSet.add(orgNode.getNumber());
                orgNode.getChildren().forEach(childNode -> olapOrgSet.add(childNode.getParent_SonNumber()));
            }
            qf.add("olaporg", QCP.in, olapOrgSet);
        }
        // Only default-currency rows are queried.
        qf.add("isdefaultcurrency", QCP.equals, "1");
        if (otherList != null && otherList.size() > 0) {
            qf.add(otherList);
        }

        // id and adjust are always selected. Caller fields such as the queryBelongOrg expression
        // are added, and the set drops duplicates.
        Set<String> selectField = new HashSet<>(3);
        selectField.add("id");
        selectField.add("adjust");
        if (selectFields != null) {
            selectField.addAll(selectFields);
        }
        // There is no order-by and the row limit is -1. The caller owns the returned data set and
        // must close it.
        return QueryServiceHelper.queryDataSet("queryAdjustFastDataSet", "bcm_rptadjustdata",
                String.join(",", selectField), qf.toArray(), null, -1);
    }
}
