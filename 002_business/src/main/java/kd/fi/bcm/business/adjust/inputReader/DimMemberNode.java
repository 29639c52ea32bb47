/*
 * Holds one dimension member as the adjustment input readers see it: its id, name, number, leaf
 * flag, storage type and optional properties. Two flags decide whether its text shows the number,
 * the name or both. Input handlers build these nodes from member tree nodes and cache them by id,
 * and the shared notFoundNode marks a lookup miss so it can be dropped from result sets.
 * getRedirectMemberNode resolves the member that a parent redirects to and keeps it on the node.
 */
package kd.fi.bcm.business.adjust.inputReader;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * @Description 普通成员节点
 */
public class DimMemberNode {
    /**
     * Shared sentinel with every field unset. The class does not override equals, so removing it
     * from a set matches this exact instance only.
     */
    public static final DimMemberNode notFoundNode = new DimMemberNode();
    /**
     * 成员ID
     */
    private Long memId;
    /**
     * 名称
     */
    private String name;
    /**
     * 编码
     */
    private String number;
    /**
     * 是否叶子
     */
    private boolean isLeaf;
    /**
     * 存储方式
     */
    private StorageTypeEnum storageTypeEnum;
    /**
     * 单据中控制维度成员是否显示编码
     */
    private boolean isShowNumber = true;
    /**
     * 单据中控制维度成员是否显示名称
     */
    private boolean isShowName = true;
    /**
     * 属性
     */
    private Map<String, Object> properties = null;
    /**
     * 重定向成员
     */
    private DimMemberNode redirectMemberNode;

    public DimMemberNode() {}

    public DimMemberNode(Long memId, String name, String number) {
        this.memId = memId;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return this.memId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return this.number;
    }

    public boolean isLeaf() {
        return this.isLeaf;
    }

    public void setLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public StorageTypeEnum getStorageType() {
        return this.storageTypeEnum;
    }

    public void setStorageType(StorageTypeEnum storageTypeEnum) {
        this.storageTypeEnum = storageTypeEnum;
    }

    /**
     * The pair's first value sets the show-number flag and the second sets the show-name flag. A
     * null pair keeps both defaults of true.
     */
    public void setShowStyleType(Pair<Boolean, Boolean> showPair) {
        if (showPair != null) {
            this.isShowName = showPair.p2;
            this.isShowNumber = showPair.p1;
        }
    }

    /**
     * The map is created on the first put, so a node with no properties carries no map and
     * getProperty returns null for any key.
     */
    public void addProperty(String key, Object property) {
        if (this.properties == null) {
            this.properties = new HashMap<>();
        }
        this.properties.put(key, property);
    }

    /**
     * The cast is unchecked. A wrong type argument only fails with ClassCastException where the
     * caller uses the returned value.
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key) {
        if (this.properties == null) {
            return null;
        }
        return (T)this.properties.get(key);
    }

    @Override
    public String toString() {
        // With both flags true, or both false, the text is name|number. For example, name Cash and
        // number 1001 give Cash|1001, the same form that resolveInputValue splits on the bar.
        if (isShowNumber && !isShowName) {
            return number;
        } else if (!isShowNumber && isShowName) {
            return name;
        } else {
            return name + "|" + number;
        }
    }

    /**
     * 获取被重定向的成员
     */
    public DimMemberNode getRedirectMemberNode(long modelId, String dimNum) {
        // The redirect lookup runs on every call and is keyed by the entity number derived from
        // the dimension number.
        String entityNumber = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);
        IDNumberTreeNode memNode = AdjustDimRedirectHelper.getParentRedirectChildMember(modelId, entityNumber, memId);
        // A redirect node is created only when this node has an id that differs from the resolved
        // member's id. It copies this node's display flags so it prints the same way.
        if (this.getId() != null && !this.getId().equals(memNode.getId())) {
            this.redirectMemberNode = new DimMemberNode(memNode.getId(), memNode.getName(), memNode.getNumber());
            this.redirectMemberNode.setLeaf(memNode.isLeaf());
            this.redirectMemberNode.setStorageType(memNode.getStorageType());
            this.redirectMemberNode.isShowName = this.isShowName;
            this.redirectMemberNode.isShowNumber = this.isShowNumber;
        }
        // When the ids match, any redirect already stored, including one set through
        // setRedirectMemberNode, is still returned. Otherwise the node returns itself.
        return redirectMemberNode == null ? this : redirectMemberNode;
    }

    public void setRedirectMemberNode(DimMemberNode redirectMemberNode) {
        this.redirectMemberNode = redirectMemberNode;
    }

    public boolean isShowNumber() {
        return isShowNumber;
    }

    public void setShowNumber(boolean showNumber) {
        isShowNumber = showNumber;
    }

    public boolean isShowName() {
        return isShowName;
    }

    public void setShowName(boolean showName) {
        isShowName = showName;
    }

}
