/*
 * Resolves entity (organisation) members typed into an adjustment by number or by name, and
 * enriches each match with parent, long-number and currency properties. initInputHandler must run
 * first: it picks the org set, from the whole entity tree or from a consolidation scheme limited
 * to the merge node's subtree, and fills the shared lookup tables that both search methods read.
 * Several org ids can share one number, so every lookup expands a number to all of its ids. Names
 * come from the merge structure when fiscal year, period and scenario are all set, and otherwise
 * from the tree node.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import com.google.common.collect.HashMultimap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.lang3.tuple.Pair;

public class EntityInputDimMemberHandler extends AbstractInputDimMemberHandler {

    /**
     * Loaded lazily by getMergeNode; may hold the NotFoundTreeNode sentinel when the id in the
     * context matches no member.
     */
    private IDNumberTreeNode mergeNode;
    /**
     * Maps a trimmed member number to every org id that carries it, so a number used by several
     * orgs resolves to all of them.
     */
    private HashMultimap<String, Long> shareOrgNodeMap;

    /**
     * Org id to its name in the merge structure; stays empty unless fiscal year, period and
     * scenario ids are all non-zero.
     */
    private final Map<Long, String> orgNameMap = new HashMap<>(64);

    public EntityInputDimMemberHandler(AdjustOperationContext ctx) {
        super(ctx, "Entity");
    }

    @Override
    public void initInputHandler() {
        shareOrgNodeMap = HashMultimap.create();

        Map<Long, IDNumberTreeNode> orgNodesFromCache;

        boolean hasCslId = LongUtil.isvalidLong(this.getCtx().getCslId());
        boolean hasMergeId = getMergeNode() != null && IDNumberTreeNode.NotFoundTreeNode != getMergeNode();
        // With neither a scheme id nor a resolved merge node, every node of the model's entity
        // tree is a candidate.
        if (!hasCslId && !hasMergeId) {
            orgNodesFromCache = MemberReader.getAllNodeFromCache("bcm_entitymembertree", this.getCtx().getModelNum());
        } else {
            if (hasMergeId) {
                // A found merge node overrides the context's scheme id with its own scheme id, so
                // the query below and later users of the context see that scheme.
                this.getCtx().setCslId((Long) getMergeNode().getProperty("cslscheme.id"));
            }
            CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model",
                    ctx.getModelId());
            param.setNeedSchemeFilter(true);
            param.setNeedSchemeModelFilter(true);
            param.setCslScheme(Pair.of(this.getCtx().getCslId(), ""));
            param.setSceneId(Long.toString(this.getCtx().getScenarioId()));
            param.setYearNum(this.getCtx().getFyNum());
            param.setPeriodId(Long.toString(this.getCtx().getPeriodId()));
            // Accepts every org when there is no usable merge node; otherwise only the merge node
            // and its descendants. The "!" keeps siblings out: with merge long number "A!B",
            // "A!B!C" passes but "A!BC" does not.
            param.setFilterCondition(orgNode -> getMergeNode() == null
                    || IDNumberTreeNode.NotFoundTreeNode == getMergeNode()
                    || java.util.Objects.equals(orgNode.getId(), getMergeNode().getId())
                    || orgNode.getLongNumber()
                    .startsWith(getMergeNode().getLongNumber() + "!"));

            orgNodesFromCache = CslSchemeServiceHelper.getOrgNodesFromCache(param);
        }

        //按合并结构筛选有效组织，并取其名称
        if (ctx.getFyId() != 0L && ctx.getPeriodId() != 0L && ctx.getScenarioId() != 0L) {
            FilterOrgStructParam structParam = new FilterOrgStructParam(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyNum(), ctx.getPeriodId());
            orgNameMap.putAll(EntityVersioningUtil.filterEffectiveOrgByMergeStruct(structParam, orgNodesFromCache.keySet()));
        }

        for (IDNumberTreeNode org : orgNodesFromCache.values()) {
            Long id = org.getId();
            String number = org.getNumber();
            // Falls back to the tree name when the merge structure gave no name for this id.
            String name = orgNameMap.getOrDefault(id, org.getName());
            // Keys are trimmed so input with stray spaces still matches.
            dimNodeTable.put(number.trim(), name.trim(), org);
            shareOrgNodeMap.put(number.trim(), id);
        }
    }

    @Override
    protected List<DimMemberNode> searchDimMemberByNum(String number) {
        // An unknown number yields an empty list, because the multimap returns an empty set rather
        // than null.
        return shareOrgNodeMap.get(number.trim())
                .stream()
                .map(this::searchDimMemberById)
                .collect(Collectors.toList());
    }

    @Override
    protected List<DimMemberNode> searchDimMemberByName(String name) {

        // Cached per trimmed name; each org with this name is widened through its number to all
        // ids sharing that number.
        Set<Long> memIdSet = name2IdMap.computeIfAbsent(name.trim(), (key) -> {
            Set<Long> tempMemIdSet = new HashSet<>(4);
            for (IDNumberTreeNode orgNode : dimNodeTable.column(name.trim()).values()) {
                tempMemIdSet.addAll(shareOrgNodeMap.get(orgNode.getNumber()));
            }

            return tempMemIdSet;
        });

        return memIdSet.stream()
                .map(this::searchDimMemberById)
                .collect(Collectors.toList());

    }

    @Override
    protected void dealDimMemberNode(DimMemberNode node, IDNumberTreeNode memNode) {
        node.addProperty("parentnumber", memNode.getParent().getNumber());
        node.addProperty("longnumber", memNode.getLongNumber());
        // The node's own currency goes under the currency dimension's number.
        node.addProperty(DimTypesEnum.CURRENCY.getNumber(), resolveOrgCurrency(memNode));
        //cvtcurrency属性设置上级币种，上级为根节点时取本币
        node.addProperty("cvtcurrency", "Entity".equals(memNode.getParent().getNumber())
                ? resolveOrgCurrency(memNode)
                : resolveOrgCurrency(memNode.getParent()));
        //设置名称为合并结构中的名称
        node.setName(orgNameMap.getOrDefault(memNode.getId(), memNode.getName()));
    }

    private String resolveOrgCurrency(IDNumberTreeNode memNode) {
        return memNode.getCurrency();
    }


    private IDNumberTreeNode getMergeNode() {
        if (this.mergeNode == null) {
            // A null result is not stored, so the lookup repeats on every call until a node is
            // found.
            this.mergeNode = MemberReader.findEntityMemberById(this.getCtx().getModelNum(), (Long) getCtx().getProperty("bcm_mergenode"));
        }

        return this.mergeNode;
    }

    @Override
    public boolean needInsulateVer() {
        return true;
    }

}
