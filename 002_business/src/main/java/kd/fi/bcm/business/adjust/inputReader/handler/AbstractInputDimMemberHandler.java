/*
 * Turns raw input values, either a member id or formula text, into member nodes of one dimension.
 * initInputHandler loads every non-shared member of the dimension into a table with trimmed number
 * as row and trimmed name as column. Lookups by number or by name read a row or a column of that
 * table and memoise the resulting id sets per text. Ids become DimMemberNode objects once and are
 * then cached, with display flags taken from the model's spread style settings, which are cached
 * per thread. Subclasses add dimension-specific data to each node through dealDimMemberNode.
 * initInputHandler must run before resolving, or the table lookups find nothing.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.common.util.StringUtil;

public abstract class AbstractInputDimMemberHandler implements IInputHandler<Set<DimMemberNode>> {
    protected AdjustOperationContext ctx;
    protected final String dimNum;
    protected final String entitysign;
    /**
     * <编码, <名称,维度成员>
     */
    protected final Table<String, String, IDNumberTreeNode> dimNodeTable = HashBasedTable.create();
    private final Map<Long, DimMemberNode> id2MemberMap = new HashMap<>(50);
    /**
     * Empty id sets are stored too, so a text that matched nothing is not searched in the table
     * again.
     */
    protected final Map<String, Set<Long>> number2IdMap = new HashMap<>(16);
    protected final Map<String, Set<Long>> name2IdMap = new HashMap<>(16);

    AbstractInputDimMemberHandler(AdjustOperationContext ctx, String dimNum) {
        this.dimNum = dimNum;
        this.ctx = ctx;
        this.entitysign = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);
    }

    @Override
    public void initInputHandler() {
        // Shared members are skipped. A later member with the same number and name replaces the
        // earlier one in its cell.
        Collection<IDNumberTreeNode> nodeList = MemberReader.getAllNodeByDimNum(dimNum, ctx.getModelNum());
        for (IDNumberTreeNode node : nodeList) {
            if (!node.isShare()) {
                dimNodeTable.put(node.getNumber().trim(), node.getName().trim(), node);
            }
        }
    }


    /**
     * 处理入参。
     */
    @Override
    public Set<DimMemberNode> resolveInputValue(Object inputValue) {
        if (inputValue == null) {
            return Collections.emptySet();
        }
        Set<DimMemberNode> result = new HashSet<>(6);
        // A Long is treated as a member id and looked up directly. Any other type goes through its
        // string form.
        if (inputValue instanceof Long) {
            result.add(searchDimMemberById((Long)inputValue));
        } else {
            String input = inputValue.toString();
            //长度为0，返回空Set
            if (StringUtil.isEmptyString(input)) {
                return Collections.emptySet();
            }
            //公式中维度成员以“|”分隔名称与编码，则取编码做精确查找；否则编码名称都查找
            if (input.contains("|")) {
                // For example, Cash|1001 looks up members numbered 1001 and then keeps only those
                // whose trimmed name is Cash.
                String[] name2number = input.split("\\|");
                result.addAll(searchDimMemberByNum(name2number[1]));
                result.removeIf(p -> !p.getName().trim().equals(name2number[0].trim()));
            } else {
                // Without a bar, both number and name matches are added. One id always maps to the
                // same cached node, so a member matching both ways appears once.
                result.addAll(searchDimMemberByNum(input));
                result.addAll(searchDimMemberByName(input));
            }
        }
        // Misses map to the sentinel, so removing it leaves only members that were found. An empty
        // result means nothing matched.
        result.remove(DimMemberNode.notFoundNode);
        return result;
    }

    protected List<DimMemberNode> searchDimMemberByNum(String number) {
        // The memo key is the trimmed number, and the ids come from that table row.
        Set<Long> memIdSet = this.number2IdMap.computeIfAbsent(number.trim(), a -> dimNodeTable.row(number.trim()).values().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        // The organisation fallback uses the untrimmed number, and its result is not written back
        // to the memo, so it runs again on each call while the table has no match.
        if (memIdSet.isEmpty() && DimTypesEnum.MYCOMPANY.getNumber().equals(this.dimNum)) {
            //组织维度时按编码在组织成员中查找
            IDNumberTreeNode node = MemberReader.findMemberByNumber(this.ctx.getModelNum(), DimTypesEnum.MYCOMPANY.getNumber(), number);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                memIdSet = Sets.newHashSet(node.getId());
            }
        }
        return memIdSet.stream().map(this::searchDimMemberById).collect(Collectors.toList());
    }

    protected List<DimMemberNode> searchDimMemberByName(String name) {
        Set<Long> memIdSet = this.name2IdMap.computeIfAbsent(name.trim(), a -> dimNodeTable.column(name.trim()).values().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        if (memIdSet.isEmpty() && DimTypesEnum.MYCOMPANY.getNumber().equals(this.dimNum)) {
            //组织维度时按名称在组织成员缓存中查找
            Optional<IDNumberTreeNode> first = MemberReader.getDimVariables("bcm_mycompanymembertree").values().stream().filter(e -> e.getName().equals(name)).findFirst();
            if (first.isPresent()) {
                memIdSet = Sets.newHashSet(first.get().getId());
            }
        }
        return memIdSet.stream().map(this::searchDimMemberById).collect(Collectors.toList());
    }

    protected DimMemberNode searchDimMemberById(Long memId) {
        // Misses are cached as the sentinel as well, so each id reaches the member reader at most
        // once per handler.
        return id2MemberMap.computeIfAbsent(memId, r -> {
            IDNumberTreeNode memNode = MemberReader.findMemberById(this.ctx.getModelId(), this.entitysign, memId);
            if (IDNumberTreeNode.NotFoundTreeNode != memNode) {
                DimMemberNode node = new DimMemberNode(memNode.getId(), memNode.getName(), memNode.getNumber());
                node.setLeaf(memNode.isLeaf());
                node.setStorageType(memNode.getStorageType());
                // If the style settings have no row for this dimension, the lookup gives null and
                // the node keeps both flags on, showing name|number.
                node.setShowStyleType(getDimShowTypeMap().get(this.dimNum));
                dealDimMemberNode(node, memNode);
                return node;
            } else {
                return DimMemberNode.notFoundNode;
            }
        });
    }

    protected abstract void dealDimMemberNode(DimMemberNode node, IDNumberTreeNode memNode);


    public AdjustOperationContext getCtx() {
        return this.ctx;
    }

    private Map<String, Pair<Boolean, Boolean>> getDimShowTypeMap() {
        // The cache key is the model number plus _adjustShowtype, so every handler of the same
        // model in the same thread shares one query result.
        return ThreadCache.get(ctx.getModelNum().concat("_").concat("adjustShowtype") , () -> {
            Map<String, Pair<Boolean, Boolean>> styleMap = new HashMap<>(16);
            DynamicObjectCollection spreadStyles = QueryServiceHelper.query("bcm_spreadstyle", "dimension.number,isshownumber, isshowname", new QFilter("model", "=", this.ctx.getModelId()).toArray());
            for(DynamicObject spreadStyle : spreadStyles){
                styleMap.put(spreadStyle.getString("dimension.number"), Pair.onePair(spreadStyle.getBoolean("isshownumber"),spreadStyle.getBoolean("isshowname")));
            }
            return  styleMap;
        });
    }
}
