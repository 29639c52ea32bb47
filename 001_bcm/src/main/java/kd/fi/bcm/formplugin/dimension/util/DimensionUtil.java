package kd.fi.bcm.formplugin.dimension.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Helpers of the dimension member forms and imports.
 */
public class DimensionUtil {

    private DimensionUtil() {
    }

    /**
     * Returns one more than the largest dseq among the children (query ordered by dseq), or 1 when
     * there are none. Example: children 1,2,5 give 6.
     */
    public static int getDSeq(long id, String entity) {
        QFilter filter = new QFilter("parent", "=", id);
        QFilter[] filters = {filter};
        // The query sorts by dseq ascending, so the last row holds the largest value.
        DynamicObjectCollection dcs = QueryServiceHelper.query(DimensionUtil.class.getName(), entity, "dseq", filters, "dseq");
        // A null result is treated like having no children.
        if (dcs != null) {
            if (dcs.size() == 0) {
                return 1;
            } else {
                // Gaps in the sequence are not filled.
                return dcs.get(dcs.size() - 1).getInt("dseq") + 1;
            }
        }
        return 1;
    }

    /**
     * The id (as text) of the model's node with the number in the member-tree entity, "0" when
     * the tree has none, as a new child of it then becomes a root.
     */
    public static String getParentid(String modelId, String entity, String number, String algoKey) {
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(modelId)).and("number", "=", number);
        DynamicObjectCollection nodes = QueryServiceHelper.query(algoKey, entity, "id", filter.toArray(), "id");
        // When several nodes match, the one with the smallest id is returned, since the query
        // sorts by id.
        return nodes.isEmpty() ? "0" : nodes.get(0).getString("id");
    }

    /** The ids (as text) of every node under the org node with the id, in its model's org tree. */
    public static List<String> getpks(String id, String algoKey) {
        DynamicObject node = QueryServiceHelper.queryOne("bcm_entitymembertree", "model,longnumber",
                new QFilter("id", "=", LongUtil.toLong(id)).toArray());
        List<String> ids = new ArrayList<>();
        // An unknown id gives an empty list.
        if (node == null) {
            return ids;
        }
        QFilter filter = new QFilter("model", "=", node.getLong("model"))
                .and("longnumber", "like", node.getString("longnumber") + "!%");
        for (DynamicObject child : QueryServiceHelper.query(algoKey, "bcm_entitymembertree", "id", filter.toArray(), "id")) {
            ids.add(child.getString("id"));
        }
        return ids;
    }

    /**
     * Whether a fiscal-year member is being added (the form's add action is set) from a general
     * fiscal year: the selected year node is one the user made, not one the system preset with the
     * model.
     */
    public static boolean isAddGeneralFY(String algoKey, String actionName, long selectedId) {
        // With no add action or no selected node, the answer is false.
        if (StringUtils.isEmpty(actionName) || selectedId == 0L) {
            return false;
        }
        DynamicObjectCollection selected = QueryServiceHelper.query(algoKey, "bcm_fymembertree", "issysmember",
                new QFilter("id", "=", selectedId).toArray(), null);
        // An id that is not found gives false.
        return !selected.isEmpty() && selected.get(0).getInt("issysmember") == DimMemTypeEnum.UNSYSMEM.getIndex();
    }
}
