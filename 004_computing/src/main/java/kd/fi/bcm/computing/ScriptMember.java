/*
 * Wraps one member of a model dimension for scripts and exposes its place in the tree, its
 * properties and its related members. Each instance holds its dimension and member id. The
 * member's tree node is read once from MemberReader, using the model number from the dimension's
 * outline, and is then reused by the property, ancestry and navigation methods. Related members
 * are built through create, which picks a subclass from the dimension number and wraps it in an
 * audit proxy. The arrays from children, base, hierarchy and descendant are kept in ScriptCache
 * under keys made from the method name, dimension number and id.
 */
package kd.fi.bcm.computing;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.computing.bizabout.cach.ScriptCache;
import kd.fi.bcm.computing.bizrule.log.AuditLogHelper;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptMemberAccountNode;
import kd.fi.bcm.computing.member.ScriptMemberCurrencyNode;
import kd.fi.bcm.computing.member.ScriptMemberEntityNode;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptMemberPeriodNode;
import kd.fi.bcm.computing.member.ScriptMemberProcessNode;
import kd.fi.bcm.computing.member.ScriptMemberScenarioNode;
import kd.fi.bcm.computing.member.ScriptMemberYearNode;

import org.apache.commons.collections.CollectionUtils;
import org.mozilla.javascript.WrappedException;

public class ScriptMember extends ScriptNode implements ScriptObject {
    
    /**
     * Set only by the three-argument constructor. getOutline, equals and every tree lookup
     * dereference it, so they need an instance built that way.
     */
    private ScriptDimension dimension;
    
    /**
     * Member id used to find the tree node and to build cache keys. isHierarchy also compares
     * members by this id.
     */
    private long id;
    
    public ScriptMember(String number) {
        super(number);
    }
    
    public ScriptDimension getDimension() {
        return dimension;
    }

    public ScriptMember(String number, ScriptDimension dimension, long id) {
        super(number);
        this.dimension = dimension;
        this.id = id;
    }
    
    /**
     * 成员id
     * @return
     */
    public long getId() {
        return id;
    }
    
    /**
     * Compares the dimension number with each DimTypesEnum number in turn, and any other dimension
     * gets a plain ScriptMember. The chosen instance is passed to
     * AuditLogHelper.proxyWithAuditEvent with the three-argument constructor signature and its
     * arguments. Whatever comes back is cast to ScriptMember, so callers receive that result
     * rather than the raw instance.
     */
    public static ScriptMember create(String number, ScriptDimension dimension, long id) {
        ScriptMember member = null;
        if (DimTypesEnum.CURRENCY.getNumber().equals(dimension.number)) {
            member = new ScriptMemberCurrencyNode(number, dimension, id);
        } else if (DimTypesEnum.ENTITY.getNumber().equals(dimension.number)) {
            member = new ScriptMemberEntityNode(number, dimension, id);
        } else if (DimTypesEnum.YEAR.getNumber().equals(dimension.number)) {
            member = new ScriptMemberYearNode(number, dimension, id);
        } else if (DimTypesEnum.PERIOD.getNumber().equals(dimension.number)) {
            member = new ScriptMemberPeriodNode(number, dimension, id);
        } else if (DimTypesEnum.PROCESS.getNumber().equals(dimension.number)) {
            member = new ScriptMemberProcessNode(number, dimension, id);
        } else if (DimTypesEnum.SCENARIO.getNumber().equals(dimension.number)) {
            member = new ScriptMemberScenarioNode(number, dimension, id);
        } else if (DimTypesEnum.ACCOUNT.getNumber().equals(dimension.number)) {
            member = new ScriptMemberAccountNode(number, dimension, id);
        } else {
            member = new ScriptMember(number, dimension, id);
        }
        return (ScriptMember) AuditLogHelper.proxyWithAuditEvent(member, new Class[] {String.class, ScriptDimension.class, long.class}, new Object[] {number, dimension, id});
        
    }
    
    /**
     * Builds an extension-dimension member that carries the extends model number. Unlike create,
     * it applies no dimension-type dispatch and no audit proxy.
     */
    public static ScriptMember extCreate(String number, ScriptDimension scriptDimension, Long id, String extendsmodelNumber) {
        return new ScriptMemberExtDimensionNode(number, scriptDimension, id, extendsmodelNumber);
    }
    
    /**
     * Same as the four-argument form, but without an extends model number.
     */
    public static ScriptMember extCreate(String number, ScriptDimension scriptDimension, Long id) {
        return new ScriptMemberExtDimensionNode(number, scriptDimension, id);
    }

    @Override
    public IOutline getOutline() {
        return this.dimension.getOutline();
    }
    
    /**
     * Tree node for this member. getIDNumberTreeNode fills it on first use and it is kept for the
     * life of the instance.
     */
    private IDNumberTreeNode _currentNode = null;
    
    /**
     * 此处拿到自己的节点数据并缓存了
     * @return
     */
    protected IDNumberTreeNode getIDNumberTreeNode() {
        // The first call takes the model number from the outline and looks the node up by this
        // member's id. Later calls return the cached node, so this instance does not see later
        // changes to the member tree.
        if (_currentNode == null) {
            IOutline outline = getOutline();
            String modelNum = outline.getModelNum();
            _currentNode = getIDNumberTreeNode(modelNum, DimEntityNumEnum.getEntieyNumByNumber(this.dimension.number), this.id);
        }
        
        return _currentNode;
    }
    
    /**
     * Reads the node from MemberReader using the model number, the entity number derived from this
     * member's dimension number, and the id. The no-argument form calls this once per instance.
     */
    protected IDNumberTreeNode getIDNumberTreeNode(String modelNum, String entityNum, Long id) {
        return MemberReader.findMemberById(modelNum, DimEntityNumEnum.getEntieyNumByNumber(this.dimension.number), id);
    }
    
    /**
     * Names of the custom properties defined for this dimension in the model. They are loaded on
     * first use and reused for every later property lookup.
     */
    private Set<String> _dimensionPropSet = null;
    
    private Set<String> getDimensionPropSet() {
        if (_dimensionPropSet == null) {
            IOutline outline = getOutline();
            String modelNum = outline.getModelNum();
            _dimensionPropSet = MemberReader.getDimensionProp(modelNum, this.dimension.number);
        }
        
        return _dimensionPropSet;
    }

    /**
     * Members of different dimensions are never equal, even when their numbers match. Otherwise
     * ScriptNode's case-insensitive number comparison decides, so member M1 also equals the String
     * "m1".
     */
    public boolean equals(Object obj){
        if (obj instanceof ScriptMember) {
            ScriptMember other = (ScriptMember) obj;
            if (!this.dimension.getNumber().equals(other.dimension.getNumber())) {
                return false;
            }
        }
        return super.equals(obj);
    }

    @Override
    public int scriptCompareTo(Object o){
        // For a member of a different dimension the result is -1, whichever side makes the call.
        // Within the same dimension, or against a String or another node, ScriptNode compares
        // numbers ignoring case.
        if (o instanceof ScriptMember) {
            ScriptMember other = (ScriptMember) o;
            if (!this.dimension.getNumber().equals(other.dimension.getNumber())) {
                return -1;
            }
        }
        return super.scriptCompareTo(o);
    }


    /**
     * 获取不存在的元素，字符串按属性读取，其它类型直接抛出异常
     *
     * @param element
     * @return
     */
    public Object __getUndefinedElement(Object element) {
        // Only string keys are treated as property names, as in member["name"]. Any other key type
        // raises a WrappedException around UnsupportedOperationException.
        if (element instanceof String) {
            return __getUndefinedProperty((String) element);
        }
        throw new WrappedException(
                new UnsupportedOperationException(String.format("%s not supported property [%s] operate", this.number, element)));
    }

    /**
     * 默认ScriptMemeber支持读取如下属性：
     * <li>longNumber：长编码</li>
     * <li>aggOprt：聚合运算符
     * <li>name：名称</li>
     * <li>storageType：存储类型</li>
     * <li>dataType；数据类型</li>
     * <li>当前维度的所有自定义属性</li>
     * 
     * @param propertyName
     * @return
     */
    @Override
    public Object __getUndefinedProperty(String propertyName) {
        
        // Null or blank names skip every lookup and go to ScriptNode, which accepts only "number"
        // and throws for anything else. Built-in names are matched case-sensitively except
        // dataType, which matches any case, so "DATATYPE" works but "Name" does not. A name that
        // is neither built in nor a custom property also falls through to ScriptNode.
        if(propertyName != null && !propertyName.trim().isEmpty()) {
            if("longNumber".equals(propertyName)) {
                return getIDNumberTreeNode().getLongNumber();
            }
            
            if("aggOprt".equals(propertyName)) {
                return getIDNumberTreeNode().getAggOprt();
            }
            
            if("name".equals(propertyName)) {
                return getIDNumberTreeNode().getName();
            }
            
            if ("storageType".equals(propertyName)) {
                // Returned as a string through toString, not as the storage type object.
                return getIDNumberTreeNode().getStorageType().toString();
            }
            if("dataType".equalsIgnoreCase(propertyName)) {
                // Loaded on demand from the node's dynamic object and returned as its integer
                // datatype field.
                return getIDNumberTreeNode().loadAndConsumerProp("datatype", dyna -> {
                   return dyna.getInt("datatype");
                });
            }

            // 维度属性获取
            if(getDimensionPropSet().contains(propertyName) ) {
                // Custom names are checked after the built-in ones, so a custom property named
                // like a built-in is never reached.
                return getIDNumberTreeNode().getCustomPropVal(propertyName);
            }
        }
        
        return super.__getUndefinedProperty(propertyName);
    }
    
    
    /**
     * <p>
     * 判断当前成员是否是传入的成员的孩子（直接孩子）
     * </p>
     * <p>
     * 示例：<br>
     * 维度Company中有：M1，M1-1，M1-1-1，M2<br>
     * M1的子有：M1-1、M1-1的子有：M1-1-1、M2的子有：无<br>
     * D.Company.Members["M1-1"].isChild("M1")为true<br>
     * D.Company.Members["M1-1-1"].isChild("M1-1")为true<br>
     * D.Company.Members["M2"].isChild("M2")为false<br>
     * </p>
     * 
     * @param memberNumber 成员编码
     * @return 判断当前成员是否是传入的成员的孩子
     */
    @KSMethod
    public boolean isChild(String memberNumber) {
        // Null, empty or whitespace-only numbers throw before any tree access.
        checkNumberIsNotNull(memberNumber);
        
        // Only the direct parent's number is compared, ignoring case, and a root member has no
        // parent and yields false. For example, M1-1.isChild("m1") is true, but
        // M1-1-1.isChild("M1") is false.
        IDNumberTreeNode parent = getIDNumberTreeNode().getParent();
        
        return parent == null ? false : memberNumber.equalsIgnoreCase(parent.getNumber());
    }
    
    /**
     * <p>
     * 判断当前成员是否是传入的成员的孩子（直接孩子）
     * </p>
     * <p>
     * 示例：<br>
     * 维度Company中有：M1，M1-1，M1-1-1，M2<br>
     * M1的子有：M1-1、M1-1的子有：M1-1-1、M2的子有：无<br>
     * D.Company.Members["M1-1"].isChild("M1")为true<br>
     * D.Company.Members["M1-1-1"].isChild("M1-1")为true<br>
     * D.Company.Members["M2"].isChild("M2")为false<br>
     * </p>
     * 
     * @param scriptMember 成员对象
     * @return 判断当前成员是否是传入的成员的孩子
     */
    @KSMethod
    public boolean isChild(ScriptMember scriptMember) {
        // Delegates by number only, so any member whose number matches the parent's gives true.
        return isChild(scriptMember.getNumber());
    }
    
    /**
     * <p>
     * 判断当前成员是否是传入的成员的子孙
     * </p>
     * <p>
     * 示例：<br>
     * 维度Company中有：M1，M1-1，M1-1-1，M2<br>
     * M1的子有：M1-1、M1-1的子有：M1-1-1、M2的子有：无<br>
     * D.Company.Members["M1-1"].isDescendant("M1")为true<br>
     * D.Company.Members["M1-1-1"].isDescendant("M1")为true<br>
     * D.Company.Members["M2"].isDescendant("M2")为false<br>
     * </p>
     * 
     * @param memberNumber 成员编码
     * @return 判断当前成员是否是传入的成员的子孙
     */
    @KSMethod
    public boolean isDescendant(String memberNumber) {
        checkNumberIsNotNull(memberNumber);
        
        // The member itself is not counted, so M1.isDescendant("M1") is false; isHierarchy is the
        // inclusive test.
        IDNumberTreeNode node = getIDNumberTreeNode();
        
        return isDescendantByNumber(node, memberNumber);
    }
    
    /**
     * <p>
     * 判断当前成员是否是传入的成员的子孙
     * </p>
     * <p>
     * 示例：<br>
     * 维度Company中有：M1，M1-1，M1-1-1，M2<br>
     * M1的子有：M1-1、M1-1的子有：M1-1-1、M2的子有：无<br>
     * D.Company.Members["M1-1"].isDescendant(D.Company.Members["M1"])为true<br>
     * D.Company.Members["M1-1-1"].isDescendant(D.Company.Members["M1"])为true<br>
     * D.Company.Members["M2"].isDescendant(D.Company.Members["M2"])为false<br>
     * </p>
     * 
     * @param scriptMember 成员
     * @return 判断当前成员是否是传入的成员的子孙
     */
    @KSMethod
    public boolean isDescendant(ScriptMember scriptMember) {
        return isDescendant(scriptMember.getNumber());
    }
    
    private boolean isDescendantByNumber(IDNumberTreeNode node, String memberNumber) {
        // Walks the parent chain up to the root, comparing each ancestor's number ignoring case.
        // For M1-1-1 the checks are M1-1 and then M1, and the loop ends when getParent returns
        // null.
        IDNumberTreeNode parent = node.getParent();
        while(parent != null) {
            if(memberNumber.equalsIgnoreCase(parent.getNumber())) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }
    
    /**
     * 判断当前成员是否是指定成员的基础成员
     * @return
     */
    @KSMethod
    public boolean isBase(String memberNumber) {
        // The dimension does the check, given this member's number and the target number.
        return this.getDimension().isBase(this.getNumber(), memberNumber);
    }
    
    /**
     * 判断当前成员是否是指定成员的基础成员
     * @param scriptMember 成员
     * @return
     */
    @KSMethod
    public boolean isBase(ScriptMember scriptMember) {
        return isBase(scriptMember.getNumber());
    }
    
    /**
     * 当前维性成员是否为基础成员
     * @return
     */
    @KSMethod
    public boolean isBase() {
        // True when this member's tree node is a leaf, whatever other member is involved.
        return getIDNumberTreeNode().isLeaf();
    }
    
    /**
     * 获取当前维度成员的子成员，仅返回下一代成员，而不是所有的层次结构
     * @return
     */
    @KSMethod
    public ScriptMember[] children() {
        // Cached under a key such as children_Entity1001 for dimension Entity and id 1001, so
        // repeated calls return the same array. A leaf yields an array holding only this member.
        // Otherwise each child node is wrapped through create with this dimension and the child's
        // id, in the node's child order.
        return ScriptCache.getCacheOf("children_" + getDimension().number + this.id, () -> {
            List<IDNumberTreeNode> children = getIDNumberTreeNode().getChildren();
            
            ScriptMember[] self = returnSelfIfLeafNode(children);
            if (self != null) {
                return self;
            }
            
            ScriptMember[] scriptMembers = new ScriptMember[children.size()];
            for (int i = 0; i < children.size(); i++) {
                IDNumberTreeNode node = children.get(i);
                scriptMembers[i] = create(node.getNumber(), this.dimension, node.getId());
            }
            return scriptMembers;
        });
    }
    
    /**
     * 获取当前维度成员的父成员
     * @return
     */
    @KSMethod
    public ScriptMember parent() {
        // Returns null for a root member. Each call builds a new wrapper through create and is not
        // cached.
        IDNumberTreeNode parent = getIDNumberTreeNode().getParent();
        if (parent != null) {
            return create(parent.getNumber(), this.dimension, parent.getId());
        }
        return null;
    }
    
    /**
     * 获得当前维度成员的叶子成员集合
     * @return
     */
    @KSMethod
    public ScriptMember[] base() {
        return ScriptCache.getCacheOf("base_" + getDimension().number + this.id, () -> {
            // Collects the nodes that getAllChildren returns for the flag passed here. If none
            // come back and this member is itself a leaf, the result is just this member.
            List<IDNumberTreeNode> leafChildren = getIDNumberTreeNode().getAllChildren(0x00000003);
            
            ScriptMember[] self = returnSelfIfLeafNode(leafChildren);
            if (self != null) {
                return self;
            }
            
            ScriptMember[] scriptMembers = new ScriptMember[leafChildren.size()];
            for (int i = 0; i < leafChildren.size(); i++) {
                IDNumberTreeNode node = leafChildren.get(i);
                scriptMembers[i] = create(node.getNumber(), this.dimension, node.getId());
            }
            return scriptMembers;
        });
    }
    
    private ScriptMember[] returnSelfIfLeafNode(List<IDNumberTreeNode> leafChildren) {
        // Both conditions are required. A non-leaf member with an empty list gets null here, and
        // its caller then returns an empty array instead of the member itself.
        if (CollectionUtils.isEmpty(leafChildren) && getIDNumberTreeNode().isLeaf()) {
            return new ScriptMember[] {this};
        }
        return null;
    }
    
    /**
     * 获取当前维度成员以及其下游所有层次的成员集合
     * @return
     */
    @KSMethod
    public ScriptMember[] hierarchy() {
        // Unlike descendant, this member always sits at index 0, so a leaf gives a one-element
        // array. For M1 with descendants M1-1 and M1-1-1 the array has length 3, with the
        // descendants following in getAllChildren order.
        return ScriptCache.getCacheOf("hierarchy_" + getDimension().number + this.id, () -> {
            List<IDNumberTreeNode> leafChildren = getIDNumberTreeNode().getAllChildren();
            
            ScriptMember[] scriptMembers = new ScriptMember[leafChildren.size() + 1];
            scriptMembers[0] = this;
            for (int i = 0; i < leafChildren.size(); i++) {
                IDNumberTreeNode node = leafChildren.get(i);
                scriptMembers[i + 1] = create(node.getNumber(), this.dimension, node.getId());
            }
            return scriptMembers;
        });
    }
    
    /**
     * 判断当前成员是否从属于number传过来的成员
     * @param memberNumber 
     * @return
     */
    @KSMethod
    public boolean isHierarchy(String memberNumber) {

        // A number containing '!' is resolved through the dimension's element lookup and then
        // matched by id or ancestry. Any other string is matched by number ignoring case and then
        // by ancestry. Both paths count the member itself as a match.
        int firstExclamationMark = memberNumber.indexOf('!');
        if (firstExclamationMark >= 0) {
            Object memberObj = this.getDimension().__getUndefinedElement(memberNumber);
            if (memberObj instanceof ScriptMember) {
                ScriptMember member = (ScriptMember) memberObj;
                if (this.id == member.id) {
                    return true;
                }
                return isDescendant(member);
            } else {
                // Thrown when the dimension lookup does not yield a ScriptMember for the given
                // string.
                throw new ScriptAnalyzeException(String.format(
                        ResManager.loadKDString("维度%1$s中找不到成员:%2$s，请确认该维度成员是否存在。", "ScriptMember_0", "fi-bcm-computing"),
                        this.getDimension().getNumber(), memberNumber));
            } 
        } else {
            if (this.getNumber().equalsIgnoreCase(memberNumber)) {
                return true;
            }
            return isDescendant(memberNumber);
        }
    }

    /**
     * 判断当前成员是否从属于传过来的成员
     * @param scriptMember 成员对象
     * @return
     */
    @KSMethod
    public boolean isHierarchy(ScriptMember scriptMember) {
        // Inclusive test: the same id matches at once; otherwise the ancestor walk by number
        // decides.
        if (this.id == scriptMember.id) {
            return true;
        }
        return isDescendant(scriptMember);
    }
    
    /**
     * 获取当前成员下游所有层次的成员，叶子成员返回自身
     * @return 成员数组
     */
    @KSMethod
    public ScriptMember[] descendant() {
        // Same as hierarchy but without this member at the front. A leaf returns only itself, and
        // a non-leaf with no descendants returns an empty array.
        return ScriptCache.getCacheOf("descendant_" + getDimension().number + this.id, () -> {
            List<IDNumberTreeNode> leafChildren = getIDNumberTreeNode().getAllChildren();
            
            ScriptMember[] self = returnSelfIfLeafNode(leafChildren);
            if (self != null) {
                return self;
            }
            
            ScriptMember[] scriptMembers = new ScriptMember[leafChildren.size()];
            for (int i = 0; i < leafChildren.size(); i++) {
                IDNumberTreeNode node = leafChildren.get(i);
                scriptMembers[i] = create(node.getNumber(), this.dimension, node.getId());
            }
            return scriptMembers;
        });
    }

    private void checkNumberIsNotNull(String number) {
        // Used by isChild and isDescendant: null, "" and "  " all throw a plain RuntimeException
        // that names the value.
        if(number != null && !number.trim().isEmpty()) {
            return;
        }
        throw new RuntimeException(String.format("number [%s] can't be null or empty", number));
    }
}
