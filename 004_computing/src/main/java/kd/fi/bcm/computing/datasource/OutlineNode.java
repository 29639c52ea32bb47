/*
 * Represents one member of a dimension outline as a tree node whose direct children are loaded on
 * demand from the member tree service and kept on the node. extendAllChildren loads a whole
 * subtree depth first; each node guards its direct-child load and its subtree load with separate
 * locks and volatile flags checked before and after locking, so a caller that finds a flag set
 * skips that load. A shared node points at its base member, which supplies its level;
 * collectNodesByLevel walks the loaded tree and groups nodes by that level, counted from leaves at
 * 0 upward. Equality and hashing use the number alone.
 */
package kd.fi.bcm.computing.datasource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.metadata.MetadataTypes;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.computing.util.TreeStructureServiceHelper;
import kd.fi.bcm.fel.common.StringUtils;

/*
 * 大纲节点
 */
public class OutlineNode {
    private long id;
    private String number;
    private String aggOprt;
    private int seq;
    private int level;
    private DimensionInfo dimensionInfo;
     private StorageTypeEnum storageType;
       private boolean isShare = false;
      /**
       * Set once direct children are loaded; volatile so the unlocked first checks see writes made
       * under the locks.
       */
      private volatile boolean hasExtend = false;
      /**
       * Set only after every descendant has been loaded; if loading throws, it stays false and the
       * next call retries.
       */
      private volatile boolean hasExtendAllChildren = false;

    private OutlineNode parent;
    /**
     * Filled only through setChildren, which rejects null; the on-demand loading here fills
     * directChildren instead.
     */
    private TreeMap<Integer, OutlineNode> children;
    /**
     * Starts empty and is filled in the order the tree service returns children.
     */
    private List<OutlineNode> directChildren = new ArrayList<>(0);
    private boolean isLeaf;
    private Object modelId;
    /**
     * For a shared node, the node it points to; extendDirectChildren sets it, and the level
     * computation fails without it.
     */
    private OutlineNode baseMember;

    private boolean isSkipAggOprt = false;
     /**
      * -100 marks the level as not yet computed; the first call computes and caches it, so later
      * child loads do not change it.
      */
     private int essBaseLevel = -100;
 	private final Lock lock = new ReentrantLock();
    private final Lock extendAllLock = new ReentrantLock();
	/**
	 * True only for nodes built with the ten-argument constructor whose entity number is
	 * bcm_accountmembertree.
	 */
	private final boolean isaccount;
    private int sibling;

    public OutlineNode getBaseMember() {
        return baseMember;
    }

    public void setBaseMember(OutlineNode baseMember) {
        this.baseMember = baseMember;
    }

    public List<OutlineNode> getDirectChildren() {
        return directChildren;
    }

    public boolean hasExtend(){
        return hasExtend;
    }

    public boolean hasExtendAllChildren() {
        return hasExtendAllChildren;
    }

    public Object getModelId() {
        return modelId;
    }

    public void setModelId(Object modelId) {
        this.modelId = modelId;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        // Null is rejected; equality and hashing use this value, so changing it on a node held in
        // a hash set breaks lookups.
        if (number == null) {
            throw new IllegalArgumentException();
        }
        this.number = number;
    }

    public String getAggOprt() {
        return aggOprt;
    }

    public boolean isSkipAggOprt() {
        return isSkipAggOprt;
    }

    public int getSeq() {
        return seq;
    }

    public int getLevel() {
        return level;
    }

    private int getEssBaseLevel() {
        if (essBaseLevel == -100) {
            essBaseLevel = builtinEssBaseLevel();
        }
        return essBaseLevel;
    }

    /**
     * Level counted up from the leaves: a leaf is 0 and a parent is one more than its highest
     * child, e.g. children at levels 0 and 1 give the parent 2. A shared node takes its base
     * member's level.
     */
    private int builtinEssBaseLevel() {
        if (isShare) {// 共享成员
            if (baseMember == null) {
                throw new RuntimeException(ResManager.loadKDString("共享节点未设置指向的节点.", "OutlineNode_0",
                        "fi-bcm-computing", new Object[0]));
            }
            return baseMember.getEssBaseLevel();
        }
        if (isLeaf) {// 当前节点为叶子节点
            return 0;
        }
        // A non-leaf node with no loaded children gets Integer.MIN_VALUE + 1, which
        // collectNodesByLevel then leaves out.
        int max = Integer.MIN_VALUE;
        for (OutlineNode node : directChildren) {
            int t = node.getEssBaseLevel();
            if (t > max) {
                max = t;
            }
        }
        return max + 1;
    }

    public String getDimension() {
        return dimensionInfo.getDimensionNumber();
    }

    public StorageTypeEnum getStorageType() {
        return storageType;
    }

    public OutlineNode getParent() {
        return parent;
    }

    public void setParent(OutlineNode parent) {
        this.parent = parent;
    }

    public TreeMap<Integer, OutlineNode> getChildren() {
        return children;
    }

    public void setChildren(TreeMap<Integer, OutlineNode> children) {
        if (children == null) {
            throw new IllegalArgumentException();
        }
        this.children = children;
    }



    public int getSibling() {
        return sibling;
    }

    public void setSibling(int sibling) {
        this.sibling = sibling;
    }

    public MetadataTypes getNodeType() {
        // A node whose number equals its dimension number is the dimension root; every other node
        // is a member.
        return number.equals(dimensionInfo.getDimensionNumber()) ? MetadataTypes.Dimension : MetadataTypes.Member;
    }

    public OutlineNode(long id, String number, int seq, int level,
                       DimensionInfo dimensionInfo, StorageTypeEnum storageType,
                       boolean isLeaf, Object modelId) {
        this.id = id;
        this.number = number;
        this.seq = seq;
        this.level = level;
        this.dimensionInfo = dimensionInfo;
        this.storageType = storageType;
        this.isLeaf = isLeaf;
        this.modelId = modelId;
        this.isaccount = false;

    }

    public OutlineNode(long id, String number, String aggOprt, int seq, int level,
                       DimensionInfo dimensionInfo, StorageTypeEnum storageType,
                       boolean isLeaf, boolean isShare, Object modelId) {
        this.id = id;
        this.number = number;
        this.aggOprt = aggOprt;
        // A null aggOprt compares false, so the node is not skipped.
        this.isSkipAggOprt = AggOprtEnum.SKIP.getName().equals(aggOprt);
        this.seq = seq;
        this.level = level;
        this.dimensionInfo = dimensionInfo;
        this.storageType = storageType;
        this.isLeaf = isLeaf;
        this.isShare = isShare;
        this.modelId = modelId;
        this.isaccount = "bcm_accountmembertree".equals(this.dimensionInfo.getEntityNumber());

    }

    @Override
    public String toString() {
        return ToStringHelper.deepToString(this);
    }

    public boolean isDynamicType() {
        return this.storageType == StorageTypeEnum.DYNAMIC;
    }

    /**
     * Extend DirectChildren
     */
    private void extendDirectChildren() {
        String entityNumber = dimensionInfo.getEntityNumber();
        // Does nothing once children are loaded. A shared node first resolves its base member by
        // the same number in the same dimension and loads that member's whole subtree, then loads
        // its own children; in both cases isLeaf is then reset from whether any children were
        // found.
        if (!hasExtend) {
            IOutline outline = dimensionInfo.getOutline();
            if (!isShare) {
                if (!isLeaf) {
                    queryDirectChildren(entityNumber, id, outline);
                }
            } else {
                OutlineNode baseNode = outline.getAggNode(dimensionInfo.getDimensionNumber(), number);
                setBaseMember(baseNode);
                baseNode.extendAllChildren();
                if (!isLeaf) {
                    queryDirectChildren(entityNumber, id, outline);
                }
            }
            isLeaf = directChildren.isEmpty();
        }
    }

    public void extendAllChildren() {
        if (hasExtendAllChildren) {
            return;
        }
        // The first check skips locking on later calls, the locked check stops a thread that
        // waited while another finished. Recursion takes each child's own lock while the parent's
        // lock is held, loading the subtree depth first.
        try {
            extendAllLock.lock();
            if (hasExtendAllChildren) {
                return;
            }
            if (!hasExtend) {
                extendDirectChildren();
            }
            List<OutlineNode> directChildren = getDirectChildren();
            if (!directChildren.isEmpty()) {
                directChildren.forEach(OutlineNode::extendAllChildren);
            }
            hasExtendAllChildren = true;
        } finally {
            extendAllLock.unlock();
        }
    }


    /**
     * Post-order walk over children already loaded; it loads none. A shared node contributes its
     * base member's subtree instead of itself unless its operator is SKIP, then it adds nothing.
     * Nodes with a level above 0 go into that level's set, where nodes with equal numbers collapse
     * into one because equality is by number.
     */
    public void collectNodesByLevel(Map<Integer, Set<OutlineNode>> essBaseLevelMap) {
        if (isShare) {
            if (!isSkipAggOprt()) {
                getBaseMember().collectNodesByLevel(essBaseLevelMap);
            }
        } else {
            List<OutlineNode> directChildren = getDirectChildren();
            if (!directChildren.isEmpty()) {
                directChildren.forEach(child -> child.collectNodesByLevel(essBaseLevelMap));
            }

            int essLevel = getEssBaseLevel();
            if (essLevel > 0) {
                Set<OutlineNode> outlineNodeSet = essBaseLevelMap.computeIfAbsent(essLevel, k -> new HashSet<OutlineNode>());
                outlineNodeSet.add(this);
            }
        }
    }

    /**
     * Runs under lock and is skipped once loaded or when the list is already non-empty. pid is the
     * node's own id, passed by extendDirectChildren. Shared entries and other entries go through
     * different outline conversions; hasExtend is set last, so a query that throws leaves the node
     * marked as not loaded.
     */
    private void queryDirectChildren(String entityNumber, Object pid, IOutline outline) {
        if (hasExtend || !directChildren.isEmpty()) {
            return;
        } else {
            try {
                lock.lock();
                if (hasExtend || !directChildren.isEmpty()) {
                    return;
                }
                List<IDNumberTreeNode> chidren = TreeStructureServiceHelper.getDirectChild(entityNumber, pid, getSelectFields(),
                                        dimensionInfo.getOutline().getModelNum());
                directChildren.clear();
                chidren.forEach(entry -> {
                    if (entry.isShare()) {
                        directChildren.add(dimensionInfo.getOutline().trans2OutlineNode(entry));
                    } else {
                        directChildren.add(dimensionInfo.getOutline().getOrCreateOutlineNode(entry));
                    }
                });
                hasExtend = true;
            } finally {
                lock.unlock();
            }
        }
    }



    public OutlineNode convert2OutlineNode(DynamicObject obj) {
        return dimensionInfo.getOutline().trans2OutlineNode(obj);
    }

    private String getSelectFields() {
        return Outline.getSelectFields();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        OutlineNode bean = (OutlineNode) obj;
        return StringUtils.equals(bean.number,this.number);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(number);
    }




}
