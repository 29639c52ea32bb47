/*
 * Exposes an entity (organisation) dimension member to business-rule scripts. It adds script
 * properties for currencies, inner-org and independence flags and the controlling org, a
 * virtual-entity code, and parent lookup across shared placements. It also gives valid base,
 * children and descendant sets. Each valid set is read from the tree, cut by getEffectiveMembers
 * to the organisations the versioning filter keeps for the context's year, period and scenario,
 * then passed to excludeNotMergeEntity, which drops members that the model's cancel-merge data
 * excludes under this member. Both filters reach business-layer helpers by reflection through
 * InvokeUtils.
 */
package kd.fi.bcm.computing.member;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.bizabout.cach.ScriptCache;
import kd.fi.bcm.computing.datasource.IOutline;

import org.apache.commons.lang.StringUtils;

@KSObject
public class ScriptMemberEntityNode extends ScriptMember {
    public ScriptMemberEntityNode(String name, ScriptDimension dimension, long id) {
        super(name, dimension, id);
    }

    /**
     * Resolves script property names that ScriptMember does not handle itself. Names are matched
     * ignoring case, and a null, empty or unlisted name falls back to the superclass.
     */
    @Override
    public Object __getUndefinedProperty(final String propertyName) {
        if (propertyName == null || propertyName.isEmpty()) {
            return super.__getUndefinedProperty(propertyName);
        }
        // PC-父级本位币
        if ("PC".equalsIgnoreCase(propertyName))
            return getIDNumberTreeNode().getParent().getCurrency();
        // EC-本位币
        if ("EC".equalsIgnoreCase(propertyName))
            return getIDNumberTreeNode().getCurrency();
        // isIC-是否内部单位
        if ("IsIC".equalsIgnoreCase(propertyName))
            return getIDNumberTreeNode().loadAndConsumerProp("isinnerorg", dyna -> dyna.getBoolean("isinnerorg"));
        // isDependent-是否独立组织
        if ("isDependent".equalsIgnoreCase(propertyName))
            return getIDNumberTreeNode().loadAndConsumerProp("isindependentorg", dyna -> dyna.getBoolean("isindependentorg"));
        // controlOrg-控制主体
        if ("controlOrg".equalsIgnoreCase(propertyName)){
            // A ctrlorg id of 0 means there is no controlling organisation, so the property is
            // null. Otherwise the controlling org's node is found in this model's entity tree,
            // with the entity form number derived from the dimension number, and is wrapped as a
            // member of the same dimension.
            Long id = getIDNumberTreeNode().loadAndConsumerProp("ctrlorg.id", dyna -> dyna.getLong("ctrlorg.id"));
            if(id != 0){
                IDNumberTreeNode node = getIDNumberTreeNode(getOutline().getModelNum(), DimEntityNumEnum.getEntieyNumByNumber(getDimension().getNumber()), id);
                return ScriptMember.create(node.getNumber(), getDimension(), id);
            }
            else
                return null;
        }
        return super.__getUndefinedProperty(propertyName);
    }

    @KSMethod
    public String getVirtualEntity() {
        // Builds "<parent number>_<own number>", so parent P1 and member E1 give "P1_E1". A member
        // with no parent has no virtual entity and yields null.
        IDNumberTreeNode parent = getIDNumberTreeNode().getParent();
        if (parent != null)
            return parent.getNumber() + "_" + number;
        return null;
    }

    /**
     * 执行构造公式时，有效的base成员范围
     *
     * @return
     */
    @KSMethod
    public ScriptMember[] validBase() {
        // Cached in ScriptCache under "validBase_" + dimension number + member id, so each member
        // of each dimension has its own entry. Passing false as isExistPredicate makes the
        // not-merge check compare pair counts with the number of same-numbered members in the set.
        return ScriptCache.getCacheOf("validBase_" + getDimension().getNumber() + getId(), () -> {
            ScriptMember[] allMembers = base();
            ScriptMember[] members = getEffectiveMembers(allMembers, getDimension());
            return excludeNotMergeEntity(false, members, this.getNumber(), this.getDimension());
        });
    }

    /**
     * 执行构造公式时，有效的 children 成员范围
     *
     * @return
     */
    @KSMethod
    public ScriptMember[] validChildren() {
        // Same pipeline as validBase, applied to direct children and cached under its own
        // "validChildren_" key.
        return ScriptCache.getCacheOf("validChildren_" + getDimension().getNumber() + getId(), () -> {
            ScriptMember[] allMembers = children();
            ScriptMember[] members = getEffectiveMembers(allMembers, getDimension());
            return excludeNotMergeEntity(false, members, this.getNumber(), this.getDimension());
        });
    }

    /**
     * Keeps only members whose id is among the organisations returned by getEffectiveOrg. The
     * query matches by number but the filter matches by id. Input order is kept and the input
     * array itself is not changed.
     */
    public static ScriptMember[] getEffectiveMembers(ScriptMember[] allMembers, ScriptDimension dimension) {

        List<ScriptMember> list = Arrays.asList(allMembers);
        // Arrays.asList gives a fixed-size list, so a resizable copy is needed before remove can
        // be called.
        List<ScriptMember> newlist = new ArrayList<>(list);

        // 获取目前这些成员中的有效成员
        List<String> orgNumberList = Arrays.stream(allMembers).map(member -> member.getNumber())
                .collect(Collectors.toList());
        List<DynamicObject> effectiveOrg = getEffectiveOrg(orgNumberList, dimension);

        // 取有效组织
        if (effectiveOrg != null) {
            // Collectors.toMap throws IllegalStateException if two returned rows share an id.
            Map<Long/* id */, String/* number */> map = effectiveOrg.stream()
                    .collect(Collectors.toMap(org -> org.getLong("id"), org -> org.getString("number")));

            for (ScriptMember scriptNode : allMembers) {
                if (!map.containsKey(scriptNode.getId())) {
                    // List.remove drops the first element equal to scriptNode, once for each
                    // occurrence in allMembers.
                    newlist.remove(scriptNode);
                }
            }
        }

        return newlist.toArray(new ScriptMember[0]);
    }

    /**
     * 子级有效组织过滤
     *
     * @param orgNumberList
     * @param dimension
     * @return
     */
    private static List<DynamicObject> getEffectiveOrg(List<String> orgNumberList, ScriptDimension dimension) {

        // Scope comes from the computing context: p1 of each common-parameter pair is taken as the
        // id of the current year, period and scenario member.
        long modelId = MemberReader.findModelIdByNum(dimension.getOutline().getModelNum());
        long yearId = dimension.getOutline().getComputingContext().getDimMemberPairOnCommParam(PresetConstant.FY_DIM).p1;
        long periodId = dimension.getOutline().getComputingContext().getDimMemberPairOnCommParam(PresetConstant.PERIOD_DIM).p1;
        long sceneId = dimension.getOutline().getComputingContext().getDimMemberPairOnCommParam(PresetConstant.SCENE_DIM).p1;

        // Selects this model's entity members whose numbers are in the list, excludes
        // exchange-rate entries and orders by dseq. The bizchangerds fields are loaded for the
        // versioning filter.
        QFBuilder qf = new QFBuilder("number", "in", orgNumberList);
        qf.add("model", QCP.equals, modelId);
        qf.add("isexchangerate", QCP.equals, false);
        String selectStr = "id, name, number,longnumber, bizchangerds.changetype, bizchangerds.bizeffdate";
        DynamicObject[] orgs  = BusinessDataServiceHelper.load("bcm_entitymembertree", selectStr,
                qf.toArray(), "dseq");

        List<DynamicObject> orgList = new ArrayList<>(Arrays.asList(orgs));
        Object[] params = new Object[]{orgList, modelId, yearId, periodId, sceneId};
        // The helper's return value is ignored, so only changes it makes to orgList in place
        // affect the result.
        InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.dimension.util.EntityVersioningUtil", "filterVersionOrgTree",
                params);

        return orgList;
    }

    /**
     * 后代有效成员
     *
     * @return
     */
    @KSMethod
    public ScriptMember[] validDescendant() {
        // Same pipeline as validBase, applied to all descendants and cached under its own
        // "validDescendant_" key.
        return ScriptCache.getCacheOf("validDescendant_" + getDimension().getNumber() + getId(), () -> {
            ScriptMember[] allMembers = descendant();
            ScriptMember[] members = getEffectiveMembers(allMembers, getDimension());
            return excludeNotMergeEntity(false, members, this.getNumber(), this.getDimension());
        });
    }

    /**
     * 获取过滤到不合并的实体之后的结果
     *
     * @param members     成员列表
     * @param parentNum  父节点编码
     * @param dimension  维度
     * @return
     */
    public static ScriptMember[] excludeNotMergeEntity(boolean isExistPredicate, ScriptMember[] members, String parentNum, ScriptDimension dimension) {
        // Null or empty input, or no cancel-merge data for the model and the context's scenario,
        // year and period, returns members exactly as passed. Otherwise members are grouped by
        // number, whole groups are dropped by pair count, each remaining member's placements are
        // checked path by path, and the survivors are deduplicated by number.
        if (members != null && members.length > 0) {
            long modelId = MemberReader.findModelIdByNum(dimension.getOutline().getModelNum());
            long scenarioId = dimension.getOutline().getComputingContext().getDimMemberPairOnCommParam(PresetConstant.SCENE_DIM).p1;
            long yearId = dimension.getOutline().getComputingContext().getDimMemberPairOnCommParam(PresetConstant.FY_DIM).p1;
            long periodId = dimension.getOutline().getComputingContext().getDimMemberPairOnCommParam(PresetConstant.PERIOD_DIM).p1;


            Object[] params = new Object[]{modelId, scenarioId, yearId, periodId};
            // 父实体编码、不参与合并的下级实体编码
            @SuppressWarnings("unchecked")
            HashMultimap<String, Pair<String, String>> allNotMergePairs = (HashMultimap<String, Pair<String, String>>) InvokeUtils.invokeStaticMethod(
                    "kd.fi.bcm.business.mergecontrol.MergeControlHelper", "getCancelMergeDataByModel", params);

            // The cancel-merge data is read keyed by member number, and each pair's p2 is compared
            // with parent numbers below.
            if (allNotMergePairs != null && !allNotMergePairs.isEmpty()) {
                List<ScriptMember> membList = new ArrayList<>(members.length);

                HashMultimap<String, ScriptMember> mergeSet = HashMultimap.create();
                // HashMultimap stores an equal member only once per number.
                for (ScriptMember m : members) mergeSet.put(m.getNumber(), m);

                HashMultimap<String, Pair<String, String>> compareNotMergeSet = HashMultimap.create();
                // keys() repeats a key once per value, but putAll into a HashMultimap is
                // idempotent, so repeats add nothing.
                for (String membNum : mergeSet.keys()) {
                    if (allNotMergePairs.containsKey(membNum))
                        compareNotMergeSet.putAll(membNum, allNotMergePairs.get(membNum));
                }

                for (Map.Entry<String, Collection<ScriptMember>> entry : mergeSet.asMap().entrySet()) {

                    if (!compareNotMergeSet.containsKey(entry.getKey())) {
                        membList.addAll(entry.getValue());
                        continue;
                    }

                    Set<Pair<String, String>> pairSet = compareNotMergeSet.get(entry.getKey());

                    // 同名成员全部父级不合并情况，删除多余的多余成员
                    boolean isInvalidate = entry.getValue().stream().allMatch(m -> {

                        ScriptMember parent = m.parent();
                        if (parent != null) {
                            return pairSet.stream().anyMatch(p -> p.p2.equals(parent.getNumber()));
                        } else {
                            return pairSet.stream().anyMatch(p -> p.p2.equals(parentNum)
                                    || dimension.isDescendant(p.p2, parentNum));
                        }
                    });

                    // Here the pair count must equal the number of the entity's placements (main
                    // node plus share nodes) whose parent is parentNum or below it. For example,
                    // two such placements with two pairs are dropped, while two placements with
                    // one pair are kept. If the node has no share nodes, the first test alone
                    // decides.
                    if (isExistPredicate) {
                        IDNumberTreeNode currentMember = MemberReader.findEntityMemberByNum(dimension.getOutline().getModelNum(), entry.getKey());
                        if (currentMember.getShareNodes() != null) {
                            int i = 0;
                            for (IDNumberTreeNode m : currentMember.getShareNodes()) {
                                if (dimension.isDescendant(m.getParent().getNumber(), parentNum) || m.getParent().getNumber().equals(parentNum))
                                    i += 1;
                            }
                            if (dimension.isDescendant(currentMember.getParent().getNumber(), parentNum) || currentMember.getParent().getNumber().equals(parentNum))
                                i += 1;

                            isInvalidate = isInvalidate && i == pairSet.size();
                        }

                    } else
                        isInvalidate = isInvalidate && entry.getValue().size() == pairSet.size();


                    if (!isInvalidate)
                        membList.addAll(entry.getValue());

                }

                // Second pass over the kept members: each placement is checked on its own path up
                // the tree, and a member is removed only if every placement is blocked.
                Iterator<ScriptMember> it = membList.iterator();
                while (it.hasNext()){
                    ScriptMember p = it.next();

                    List<IDNumberTreeNode> list = new ArrayList<>(4);
                    IDNumberTreeNode currentMember = MemberReader.findEntityMemberByNum(dimension.getOutline().getModelNum(), p.getNumber());
                    list.add(currentMember);
                    if (currentMember.getShareNodes() != null)
                        list.addAll(currentMember.getShareNodes());

                    // Only placements whose long number contains "!parentNum!" are inside the
                    // requested subtree.
                    list.removeIf(m -> !m.getLongNumber().contains("!" + parentNum + "!"));

                    boolean isInvalidate = true;
                    for (IDNumberTreeNode m : list) {
                        boolean tempBoolean = false;
                        // Climbs from the placement while still inside parentNum's subtree. A node
                        // blocks the placement when one of its pairs names the node's own parent,
                        // and that parent is parentNum or lies below it.
                        for (IDNumberTreeNode temp = m; temp != null && temp.getParent() != null; temp = temp.getParent()) {

                            if(!isValidateMember(parentNum, dimension, temp.getNumber()))
                                break;

                            if(allNotMergePairs.containsKey(temp.getNumber())){
                                for (Pair<String, String> np: allNotMergePairs.get(temp.getNumber())){
                                    if (isValidateMember(parentNum, dimension, np.p2) && temp.getParent() != null && temp.getParent().getNumber().equals(np.p2)) {
                                        tempBoolean = true;
                                        break;
                                    }
                                }
                                if (tempBoolean) break;
                            }

                        }
                        // A member with no placement under parentNum keeps isInvalidate true and
                        // is removed as well.
                        isInvalidate = isInvalidate && tempBoolean;
                    }

                    if (isInvalidate)
                        it.remove();
                }

                // Deduplicates by number, keeping the last member seen. The returned order is the
                // HashMap's, not the input order.
                Map<String, ScriptMember> map = new HashMap<>(membList.size());
                membList.forEach(e-> map.put(e.getNumber(), e));

                return map.values().toArray(new ScriptMember[0]);
            }
        }
        return members;
    }

    /**
     * 获取父级
     *
     * @return
     */
    @KSMethod
    public ScriptMember[] parents() {
        // Same as parents with no organisation-view filter.
        return parents(null);
    }

    /**
     * Returns one parent per placement of this member, share nodes first and the main node last,
     * so the same parent may repeat. Each node must have a parent, since its number and id are
     * read.
     */
    @KSMethod
    public ScriptMember[] parents(String cslscheme){
        IOutline outline = getOutline();
        String modelNum = outline.getModelNum();
        List<IDNumberTreeNode> allNodes = getAllNodes(this.getDimension().getNumber(), modelNum, this.getNumber(), cslscheme);
        ScriptMember[] scriptMembers = new ScriptMember[allNodes.size()];
        for (int i = 0; i < allNodes.size(); i++) {
            IDNumberTreeNode parent = allNodes.get(i).getParent();
            scriptMembers[i] = ScriptMember.create(parent.getNumber(), getDimension(), parent.getId());
        }
        return scriptMembers;
    }

    /**
     * 判断实体成员是否是指定父成员中有效的中间层
     * @param parentNum 指定父成员Num
     * @param dimension 实体维度
     * @param currMembParent 当前成员的父成员Num
     * @return 判断当前成员在指定父成员中，是否是其有效的中间层
     */
    private static boolean isValidateMember(String parentNum, ScriptDimension dimension, String currMembParent) {
        return currMembParent.equals(parentNum) || dimension.isDescendant(currMembParent, parentNum);
    }

    private List<IDNumberTreeNode> getAllNodes(String dimensionNumber, String modelNum, String entityMember,String cslscheme) {
        String entityNumber = DimEntityNumEnum.getEntieyNumByNumber(dimensionNumber);
        long modelId = MemberReader.findModelIdByNum(modelNum);
        // A non-empty view code must exist in bcm_cslscheme for this model, otherwise a
        // NullPointerException with a localized message is thrown. The row itself is not used
        // further.
        if(StringUtils.isNotEmpty(cslscheme)){
            QFBuilder qf = new QFBuilder("model","=", modelId);
            qf.add("number","=", cslscheme);
            DynamicObject cslschemeDyo = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
            if(cslschemeDyo == null)
                throw new NullPointerException(ResManager.loadKDString("parents方法指定的组织视图编码不存在","ScriptMemberEntityNode_0","fi-bcm-computing",new Object[0]));
        }
        // 所有节点-主要是树的位置
        Map<String/* entity */, List<IDNumberTreeNode>> number2ShareNode = MemberReader.getAllNodeByNumber2ShareNodeFromCache(entityNumber, modelNum).get(dimensionNumber);
        Map<String, IDNumberTreeNode> number2Node = MemberReader.getAllNodeByNumberFromCache(entityNumber, modelNum).get(dimensionNumber);

        List<IDNumberTreeNode> allNodes = new ArrayList<>();

        if (number2ShareNode.containsKey(entityMember))
            allNodes.addAll(number2ShareNode.get(entityMember));

        if (number2Node.containsKey(entityMember))
            allNodes.add(number2Node.get(entityMember));

        if (StringUtils.isNotEmpty(cslscheme)) {
            // Keeps only placements whose cslscheme.number property equals the requested view
            // code.
            return allNodes.stream().filter(node -> cslscheme.equals(node.getProperty("cslscheme.number")))
                    .collect(Collectors.toList());
        }
        return allNodes;
    }


}
