/*
 * Looks up dimension members for script evaluation, either with cached entity queries or through
 * the member tree held by MemberReader. Lookups by number leave out shared copies when the entity
 * has a storage-type field, so a number resolves to its stored member. A missing member is
 * reported as an error. The org helpers map a shared org node to the node it was copied from and
 * then to that node's number, caching id-to-number results per thread.
 */
package kd.fi.bcm.computing.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.QFBuilder;

import org.mozilla.javascript.WrappedException;

public class TreeStructureServiceHelper {

    /**
     * 获取指定维度下的直接子成员
     *
     * @param entityNumber
     * @param pId
     * @param select 需要查询的字段
     * @return
     */
    public static Map<Object, DynamicObject> getDirectChild(String entityNumber, Object pId, String select) {
        QFBuilder qf = new QFBuilder();
        qf.add("parent", "=", pId);
        // For the entity dimension, members flagged as exchange-rate are left out of the children.
        if (entityNumber.equals(DimEntityNumEnum.ENTITY.getEntityNum())) {
            qf.add(new QFilter("isexchangerate", "!=", Boolean.TRUE));
        }

        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entityNumber,//
            select, qf.toArray());
        return map;
    };

    /**
     * 获取指定维度下的直接子成员
     *
     * @param entityNumber
     * @param pId
     * @param select 需要查询的字段
     * @return
     */
    public static List<IDNumberTreeNode> getDirectChild(String entityNumber, Object pId, String select, String modelNum) {
        // Reads the cached tree instead of querying. pId may be any object whose text is a long
        // id, such as "1001" or 1001L. A node without children yields a new empty list.
        Map<Long, IDNumberTreeNode> allNodeCache = MemberReader.getAllNodeFromCache(entityNumber, modelNum);
        IDNumberTreeNode selfNode = allNodeCache.get(Long.valueOf(pId.toString()));
        List<IDNumberTreeNode> children = selfNode.getChildren();
        return children == null ? new ArrayList<>(0) : children;
    };

    /**
     * 获取给定的一个成员DynamicObject对象
     *
     * @param dimensionNumber 可为空，为空时忽略维度
     * @param entityNum
     * @param memberNumber
     * @param modelNumber
     * @return
     */
    public static DynamicObject getSelfByNumber(String dimensionNumber, String entityNum, String memberNumber, String modelNumber, String select) {
        QFilter filter = new QFilter("number", "=", memberNumber);
        filter.and(new QFilter("model.number", "=", modelNumber));
        // A null dimension number drops this condition, so the member is matched by number and
        // model only.
        if (dimensionNumber != null) {
            filter.and(new QFilter("dimension.number", "=", dimensionNumber));
        }
        if (DataEntityUtils.isIncludeShareField(entityNum)) {
            filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        }

        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entityNum, select, filter.toArray());
        if (map.isEmpty()) {
            String message = String.format("%s%s%s%s", entityNum, ResManager.loadKDString("中找不到成员: ", "TreeStructureServiceHelper_1", "fi-bcm-computing"), memberNumber, ResManager.loadKDString("，请确认该维度或维度成员是否存在。", "TreeStructureServiceHelper_2", "fi-bcm-computing"));
            message += ResManager.loadKDString("或请检查是否正确定义了该变量。", "TreeStructureServiceHelper_3", "fi-bcm-computing");
            // The ScriptAnalyzeException is wrapped in Rhino's WrappedException. Its message names
            // the entity and member and suggests checking the variable definition.
            throw new WrappedException(new ScriptAnalyzeException(message));
        }

        // When several members match, the first value the map yields is returned.
        return map.values().iterator().next();
    }

    /**
     * 获取完整的长编码
     *
     * @param entityNum
     * @param dimension
     * @param number
     * @param modelId
     * @return
     */
    public static String getLongNumber(String entityNum, String dimension, String number, Object modelId) {
        // Matches by number, model id and dimension number. getBaseMember leaves out shared
        // copies, and a missing member raises a business error naming the dimension and number.
        DynamicObject baseMember = getBaseMember(entityNum, "longnumber", new QFilter("number", "=", number) //
                .and(new QFilter("model", "=", modelId)) //
                .and(new QFilter("dimension.number", "=", dimension)));
        if (baseMember == null)
            throw new KDBizException(String.format(ResManager.loadKDString("维度%1$s中不存在编码为%2$s的成员", "TreeStructureServiceHelper_4", "fi-bcm-computing"),
                    DimEntityNumEnum.getNumberByEntieyNum(entityNum), number));
        return baseMember.getString("longnumber");
    }

    /**
     * 获取基础成员
     *
     * @param entityNum
     * @param fileds
     * @param filter
     * @return
     */
    public static DynamicObject getBaseMember(String entityNum, String fileds, QFilter filter) {
        // Adds a not-shared storage condition when the entity has that field, then returns one
        // matching row or null.
        if (DataEntityUtils.isIncludeShareField(entityNum)) {
            filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        }
        return QueryServiceHelper.queryOne(entityNum, fileds, new QFilter[]{filter});
    }

    /**
     * 获取父合并主体的基础主体编码
     */
    public static String getParentOrgBaseNumber(String modelNum, String currentOrgNum) {
        // An ordinary stored parent's number is used directly; other parents are resolved below.
        IDNumberTreeNode orgMember = MemberReader.findEntityMemberByNum(modelNum, currentOrgNum);
        IDNumberTreeNode parent = orgMember.getParent();
        String parentOrgBaseNum = parent.getNumber();
        // For a parent that is not an ordinary stored member, the number is re-read from the
        // entity member tree by the id of the parent's base member.
        if (StorageTypeEnum.STORAGE != parent.getStorageType()) {// 非普通主体
            long baseId = getEntityBaseMemberId(parent.getId());
            Map<Long, String> baseId2Number = getEntityBaseMemberid2Numbers(Collections.singletonList(baseId));
            parentOrgBaseNum = baseId2Number.get(baseId);
        }
        return parentOrgBaseNum;
    }

    /**
     * The id of the stored org of an org node: the node it was copied from when it is a shared
     * node, else the node itself (0 when the node does not exist).
     */
    public static long getEntityBaseMemberId(long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,copyfrom,storagetype",
                new QFilter("id", "=", orgId).toArray());
        if (org == null) {
            return 0L;
        }
        // A shared node with copyfrom 42 gives 42. A shared node with copyfrom 0, or a stored
        // node, gives its own id.
        return StorageTypeEnum.isShare(org.getString("storagetype")) && org.getLong("copyfrom") != 0L
                ? org.getLong("copyfrom") : org.getLong("id");
    }

    /**
     * 获取基础主体的id和number
     */
    public static Map<Long, String> getEntityBaseMemberid2Numbers(Collection<Long> ids) {
        // Cached per thread under base_id2num plus the collection's text, such as base_id2num[5,
        // 7], so the same ids in another order form a separate entry. Ids with no row are absent
        // from the map.
        return ThreadCache.get("base_id2num" + ids, () -> {
            Map<Long, String> map = new HashMap<>();
            BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id,number", new QFilter("id", "in", ids).toArray())
                    .values().forEach(dyna -> {
                        map.put(dyna.getLong("id"), dyna.getString("number"));
                    });
            return map;
        });
    }

}
