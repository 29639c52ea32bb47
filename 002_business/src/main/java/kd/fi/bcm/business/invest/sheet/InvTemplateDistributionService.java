/*
 * Works out which paper templates are distributed to an entity member and lists members that are
 * neither leaves, exchange-rate members nor independent organisations. For template lookup,
 * getStorageId resolves the member to its copy-from source. collectIdsAndLongNumbersAndPros then
 * loads the source and its copies, with their long numbers and property values. Templates come
 * from assignment records on those members, plus records on their ancestors or ancestor property
 * values whose range covers subordinates. enableTemplate keeps only templates in effect at the
 * period's end date. Every member query adds nonDependentParentQF, and the class keeps no state
 * between calls.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetDistributeConstant;
import kd.fi.bcm.common.constant.invest.invtemplate.InvDistributeConstant;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang3.tuple.MutableTriple;
import org.apache.commons.lang3.tuple.Triple;

public class InvTemplateDistributionService {

    private static final String ID = "id";

    private static final String COPY_FROM = "copyfrom";

    private static final String IS_LEAF = "isleaf";

    private static final String IS_INDEPENDENT_ORG = "isindependentorg";

    private static final String IS_EXCHANGE_RATE = "isexchangerate";

    /**
     * Joined with an index from 1 to 10 and ".id" to form a member's property field, e.g. index 3
     * gives "dpropertyid3.id".
     */
    private static final String PROPERTY_ID_PREFIX = "dpropertyid";

    private static final String LONG_NUMBER = "longnumber";

    private static final String TEMPLATE_NUMBER = "template.number";

    /**
     * Zero marks an absent id, an unset property slot, or a year or period that was not supplied.
     */
    private static final int ZERO = 0;

    /**
     * Only static methods are offered, so instances are never created.
     */
    private InvTemplateDistributionService() {
    }

    public static DynamicObjectCollection queryTemplateByEntityId(long modelId, long entityId, long year, long period,
        long scenario) {
        // A null entity type selects the default assignment-record entity and the
        // independent-legal-person range used for parent records.
        Set<String> distributionTmpNumbers = queryTemplateByEntityId(modelId, entityId, null);

        return enableTemplate(modelId, year, period, scenario, distributionTmpNumbers);
    }

    // get distribute templates of the current entity and its parents
    public static Set<String> queryTemplateByEntityId(long modelId, long entityId, String entityType) {
        Set<String> emptySet = Collections.emptySet();
        if (Objects.isNull(entityId)) {
            return emptySet;
        }
        long storageId;
        // Zero means the member fails the non-independent non-leaf filter; otherwise the id is the
        // member's copy-from source, or the member itself when it is not a copy.
        if ((storageId = getStorageId(entityId)) == ZERO) {
            return emptySet;
        }
        // The source and every member copied from it share the lookup, so a template assigned to
        // any copy reaches all of them.
        Triple<Set<Object>, Set<String>, Set<Long>> objects = collectIdsAndLongNumbersAndPros(storageId);
        Set<Object> entityIds = objects.getLeft();
        Set<String> longNumbers = objects.getMiddle();
        Set<Long> pros = objects.getRight();
        // 当前成员自身
        Set<String> distributionTmpNumbers = getCurrentLevelDistributeTemplate(entityIds, pros, modelId, entityType);
        // 父成员
        Set<Long> upParentEntityIds = findParentByLongNumber(longNumbers, modelId, "bcm_entitymembertree");
        // 父属性
        Set<Long> parentProIds = findParentProIds(pros, modelId);
        // 父成员包含下级
        distributionTmpNumbers.addAll(parentIncludeSonDistribute(modelId, upParentEntityIds, parentProIds, entityType));

        // The early returns give the immutable empty set, while this path returns a mutable
        // HashSet.
        return distributionTmpNumbers;
    }

    /**
     * 自定义属性值对应的非独立出表的非叶子成员
     */
    public static List<SimpleItem> getSelfNonIndependentParentByCustom(String entityNum, Long cusPropId,
            Object modelId) {
        List<SimpleItem> result = new ArrayList<>();
        String propertyN = "propertyid.propertyn";
        // Reads the field name stored on the property definition, which is then used as a field on
        // entityNum to match members whose value equals cusPropId; at most one row is fetched.
        DataSet ds = QueryServiceHelper.queryDataSet("getSelfNonIndependentParentByCustom",
                "bcm_definedpropertyvalue", propertyN,
                new QFilter[] {new QFilter(ID, QCP.equals, cusPropId)}, null, 1);
        try {
            if (ds.hasNext()) {
                Row row = ds.next();
                QFBuilder qfBuilder = new QFBuilder(row.getString(propertyN), QCP.equals, cusPropId)
                        .and(new QFilter("model", QCP.equals, modelId));
                queryFromDB(entityNum, result, () -> qfBuilder);
            }
        } finally {
            // Closing in finally releases the DataSet even when building the filter or the member
            // query throws.
            if (ds != null) {
                ds.close();
            }
        }
        return result;
    }

    /**
     * Appends to the caller's list rather than replacing it, and always narrows the supplied
     * filter with nonDependentParentQF.
     */
    private static void queryFromDB(String entityNum, List<SimpleItem> resultCollection,
            Supplier<QFBuilder> qFBuilderSupplier) {
        DynamicObjectCollection result = QueryServiceHelper.query(entityNum, "id,number",
                qFBuilderSupplier.get().and(nonDependentParentQF()).toArray());
        for (DynamicObject e : result) {
            resultCollection.add(SimpleItem.newOne(e.get(ID), e.getString("number")));
        }
    }

    /**
     * 当前成员是否为非独立出表的非叶子成员
     */
    public static boolean isSelfNonIndependentParent(String entityNum, Long entityId) {
        return QueryServiceHelper.exists(entityNum,
                new QFilter[] {new QFilter(ID, QCP.equals, entityId), nonDependentParentQF()});
    }

    /**
     * 自定义维度实例下的所有非独立出表的本级子级
     */
    public static List<SimpleItem> getAllChildNonIndependentParentByCustom(String entityNum, Object cusPropId,
            String cusPropLongNum, Object modelId, boolean isIncludeSelf) {
        List<SimpleItem> result = new ArrayList<>();
        List<Object> propIds = new ArrayList<>();
        // The value itself goes in first so that its members are returned alongside those of its
        // descendants.
        if (isIncludeSelf) {
            propIds.add(cusPropId);
        }
        DynamicObject cusPropDyna = QueryServiceHelper.queryOne("bcm_definedpropertyvalue",
                "propertyid.propertyn,dimension", new QFilter[] {new QFilter(ID, QCP.equals, cusPropId)});
        if (cusPropDyna == null) {
            return result;
        }
        String dimId = cusPropDyna.getString("dimension");
        // Descendants are values whose long number starts with the parent's long number plus "!"
        // in the same dimension, e.g. "A!B" matches "A!B!C" but not "A!BC".
        DynamicObjectCollection children = QueryServiceHelper.query(
                "bcm_definedpropertyvalue", ID,
                new QFilter[] {new QFilter(LONG_NUMBER, QCP.like, cusPropLongNum + '!' + "%"),
                        new QFilter("dimension", QCP.equals, ConvertUtil.convertStrToLong(dimId))});
        children.forEach(e -> propIds.add(e.get(ID)));
        // The list is empty only when there are no descendants and isIncludeSelf is false; the
        // member query is skipped then.
        if (!propIds.isEmpty()) {
            QFBuilder qfBuilder = new QFBuilder(cusPropDyna.getString("propertyid.propertyn"), QCP.in,
                    propIds.toArray()).and("model", QCP.equals, modelId);
            queryFromDB(entityNum, result, () -> qfBuilder);
        }
        return result;
    }

    /**
     * 成员实例下的所有非独立出表的本级子级
     */
    public static List<SimpleItem> getAllChildNonIndependentParent(String entityNum, Long entityId, Object modelId,
            boolean isIncludeSelf) {
        // The whole tree of entityNum for the model is loaded, and the node is found by id.
        Map<Long, IDNumberTreeNode> nodes = TreeStructureServiceHelper.getAllNode(entityNum, modelId);
        IDNumberTreeNode node = nodes.get(entityId);
        List<SimpleItem> result = new ArrayList<>();
        Set<Long> allNode = new HashSet<>();
        // An id missing from the tree yields no descendants, so with isIncludeSelf only the id
        // itself is queried.
        if (node != null) {
            node.getAllChildren().forEach(e -> allNode.add(e.getId()));
        }
        if (isIncludeSelf) {
            allNode.add(entityId);
        }
        if (!allNode.isEmpty()) {
            // No model filter is added here because the ids already come from that model's tree.
            QFBuilder qfBuilder = new QFBuilder(ID, QCP.in, allNode.toArray());
            queryFromDB(entityNum, result, () -> qfBuilder);
        }
        return result;
    }

    /**
     * 分配模板启用状态过滤
     * 
     * @param modelId
     *            模型主键
     * @param year
     *            年
     * @param period
     *            期间
     * @param scene
     *            场景主键
     * @param tmpNumbers
     *            模板编号
     * @return 分配模板集合
     */
    private static DynamicObjectCollection enableTemplate(long modelId, long year, long period, long scene,
        Set<String> tmpNumbers) {
        // An empty number set or a zero year or period returns an empty collection without
        // querying.
        if (tmpNumbers.isEmpty() || (year == ZERO || period == ZERO)) {
            return new DynamicObjectCollection();
        }

        // 期间结束日期：生效日期 < 结束日期 <= 失效日期
        Date endDate = PeriodUtils.calcStartAndEndDate(ZERO, year, period)[1];
            // A null expiring date counts as never expiring, so the template stays usable.
            QFilter expiringFilter = new QFilter("expiringdate", ">=", endDate).or(new QFilter("expiringdate", "is null", null));
            QFilter[] qFilters = new QFBuilder().add("number", "in", tmpNumbers)
                .and("model", "=", modelId)
                .and("scenario", "=", scene)
                // 过期日期为空默认可以用
                .and("effectivedate", "<", endDate)
                    .and(expiringFilter)
                .toArray();

        // These are the template fields that callers receive in each returned row.
        String selectFields =
            new StringJoiner(",").add(ID).add("name").add("number").add("spreadjson").add("data").add("spreadtype").add("versionnumber")
                .add("templatecatalog").add("extdimid").add("process").add("process.number").add("floatfieldorder").add("status").toString();

        return QueryServiceHelper.query("bcm_papertemplate", selectFields, qFilters);
    }

    private static Set<String> parentIncludeSonDistribute(long modelId, Set<Long> upParentEntityIds,
        Set<Long> parentProIds, String entityType) {
        // With no entity type the range code comes from the sheet-distribution enum. Otherwise the
        // template-distribution code is converted to a string, so records are matched against one
        // range code only.
        String[] rang = entityType == null ?
                new String[]{InvSheetDistributeConstant.MemRangeComboEnum.INDEPENDENT_LEGAL_PERSON_ALL_SUB.getCode()}
                : new String[]{String.valueOf(InvDistributeConstant.MemRangeComboEnum.ALL_SUB_NONBASE.getCode())};
        entityType = entityType == null ? "bcm_templateassignrecord" : entityType;
        Set<String> tmpNumbers = new HashSet<>(16);
        // Returning early here avoids passing the null filter that buildEntityProQFilter gives for
        // two empty sets.
        if (upParentEntityIds.isEmpty() && parentProIds.isEmpty()) {
            return tmpNumbers;
        }

        // 父成员或父属性上范围包含下级的分配模板
        QFilter[] filters = new QFBuilder().add("range", "in", rang)
            .and("model", "=", modelId)
            .and(buildEntityProQFilter(upParentEntityIds, parentProIds))
            .toArray();

        // Several assignment records may name the same template; the set keeps each number once.
        Collection<DynamicObject> dynamicObjects =
            BusinessDataServiceHelper.loadFromCache(entityType, TEMPLATE_NUMBER, filters).values();

        for (DynamicObject value : dynamicObjects) {
            tmpNumbers.add(value.getString(TEMPLATE_NUMBER));
        }

        return tmpNumbers;
    }

    /**
     * Returns null when both sets are empty. The caller skips the query in that case.
     */
    private static QFilter buildEntityProQFilter(Set<Long> upParentEntityIds, Set<Long> parentProIds) {
        // When both sets are present, a record matches if its entity is an ancestor or its
        // property value is an ancestor value.
        QFilter qFilter = null;
        if (!upParentEntityIds.isEmpty()) {
            qFilter = new QFilter("entity", QCP.in, upParentEntityIds);
        }
        if (!parentProIds.isEmpty()) {
            if (qFilter == null) {
                qFilter = new QFilter("propertyvalue", QCP.in, parentProIds);
            } else {
                qFilter.or("propertyvalue", QCP.in, parentProIds);
            }
        }
        return qFilter;
    }

    private static Set<String> getCurrentLevelDistributeTemplate(Set<Object> entityIds, Set<Long> pros, long modelId,
        String entityType) {
        // Records are loaded from the assignment-record entity and reduced to template numbers, so
        // duplicates across records collapse.
        Set<String> tmpNumbers = new HashSet<>(16);
        QFBuilder qfBuilder = new QFBuilder("entity", QCP.in, entityIds)
            .and("model", QCP.equals, modelId);

        if (!pros.isEmpty()) {
            qfBuilder.or("propertyvalue", QCP.in, pros);
        }
        // Defaulting here lets callers pass null, as the year and period overload does.
        entityType = entityType == null ? "bcm_templateassignrecord" : entityType;
        Collection<DynamicObject> dynamicObjects =
            BusinessDataServiceHelper.loadFromCache(entityType, TEMPLATE_NUMBER,
                qfBuilder.toArray()).values();

        for (DynamicObject value : dynamicObjects) {
            tmpNumbers.add(value.getString(TEMPLATE_NUMBER));
        }

        return tmpNumbers;
    }

    private static Triple<Set<Object>, Set<String>, Set<Long>> collectIdsAndLongNumbersAndPros(
        long storageId) {
        // Together with end the loops run from 1 to 10, covering ten property slots on each
        // member.
        final int start = 1;
        final int end = 11;
        Set<Long> pros = new HashSet<>(16);
        // Despite its name this holds the long numbers of the loaded members, which later derive
        // the ancestors.
        Set<String> parentEntityIds = new HashSet<>(16);
        // Matches the source member and every member copied from it, keeping only non-independent
        // non-leaf rows.
        QFilter[] qFilters1 = new QFBuilder()
            .add(nonDependentParentQF())
            .and(new QFilter(ID, QCP.equals, storageId).or(COPY_FROM, QCP.equals, storageId))
            .toArray();
        StringJoiner selectFieldsJoiner = new StringJoiner(",").add(LONG_NUMBER);
        for (int i = start; i < end; i++) {
            selectFieldsJoiner.add(buildPropertyIdFieldName(i));
        }
        String selectFields1 = selectFieldsJoiner.toString();
        Map<Object, DynamicObject> objectDynamicObjectMap =
            BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", selectFields1, qFilters1);
        // The cache map is keyed by primary key, so its keys serve as the member ids.
        Set<Object> entityIds = objectDynamicObjectMap.keySet();
        for (DynamicObject dy : objectDynamicObjectMap.values()) {
            String parent = dy.getString(LONG_NUMBER);
            parentEntityIds.add(parent);
            for (int i = start; i < end; i++) {
                long propertyId = dy.getLong(buildPropertyIdFieldName(i));
                // A zero id means the slot holds no property value, so it is skipped.
                if (propertyId != ZERO) {
                    pros.add(propertyId);
                }
            }
        }

        return new MutableTriple<>(entityIds, parentEntityIds, pros);
    }

    private static String buildPropertyIdFieldName(int i) {
        return PROPERTY_ID_PREFIX + i + "." + ID;
    }

    private static long getStorageId(long entityId) {
        QFilter[] qFilters = new QFBuilder(ID, QCP.equals, entityId)
            .and(nonDependentParentQF())
            .toArray();

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree",
                "copyfrom", qFilters);
        if (Objects.isNull(dynamicObject)) {
            return ZERO;
        }
        // A zero copy-from id means the member is not a copy, so the member's own id is used.
        long copyFromId = dynamicObject.getLong(COPY_FROM + "." + ID);
        if (copyFromId != ZERO) {
            return copyFromId;
        }
        return entityId;
    }

    private static Set<Long> findParentByLongNumber(Set<String> longNumbers, long modelId, String entityName) {
        Set<String> parentLongNumbers = new HashSet<>(16);
        for (String longNumber : longNumbers) {
            // Each proper prefix becomes an ancestor long number, e.g. "A!B!C" yields "A" and
            // "A!B"; the full number is left out, so the member itself is not its own parent.
            String[] split = longNumber.split("!");
            for (int i = 0; i < split.length - 1; i++) {
                StringJoiner parentLongNumber = new StringJoiner("!");
                for (int j = 0; j <= i; j++) {
                    parentLongNumber.add(split[j]);
                }
                parentLongNumbers.add(parentLongNumber.toString());
            }
        }

        // Ancestors are resolved by long number within the model in the given entity, which serves
        // both member trees and property values.
        QFilter[] qFilters2 = new QFBuilder().add(LONG_NUMBER, "in", parentLongNumbers)
            .and("model", "=", modelId)
            .toArray();

        return BusinessDataServiceHelper.loadFromCache(entityName, ID, qFilters2).keySet()
            .stream()
            .map(Long.class::cast)
            .collect(Collectors.toSet());
    }

    private static Set<Long> findParentProIds(Set<Long> pros, long modelId) {
        Set<String> longNumbers = new HashSet<>(16);
        // Property values are loaded by id in the model so their long numbers can derive ancestor
        // values.
        QFilter[] qFilters = new QFBuilder().add(ID, "in", pros).add("model", "=", modelId).toArray();
        Collection<DynamicObject> values =
            BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue", LONG_NUMBER, qFilters).values();
        for (DynamicObject dynamicObject : values) {
            String longNumber = dynamicObject.getString(LONG_NUMBER);
            longNumbers.add(longNumber);
        }

        return findParentByLongNumber(longNumbers, modelId, "bcm_definedpropertyvalue");
    }

    /**
     * 非独立出表的非叶子成员过滤条件
     */
    private static QFilter nonDependentParentQF() {
        // All three flags must be "0": not a leaf, not an exchange-rate member and not an
        // independent organisation.
        return new QFilter(IS_LEAF, QCP.equals, "0").and(IS_EXCHANGE_RATE, QCP.equals, "0")
                .and(IS_INDEPENDENT_ORG, QCP.equals, "0");
    }
}
