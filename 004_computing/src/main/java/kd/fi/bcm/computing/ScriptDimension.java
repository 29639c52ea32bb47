/*
 * Exposes one dimension of a model outline to rule scripts. Property or index access turns member
 * numbers and long numbers into ScriptMember objects, which are kept in a per-dimension map. The
 * KSMethod calls build ScopeInfo or XDMScopeInfo filters and answer hierarchy questions. Ordinary
 * dimensions are resolved through the outline's aggregation nodes and MemberReader. Extension
 * dimensions, marked by isExtDimension or listed in the computing context's extend numbers, go
 * through ExtOutlineNode lookups and ScriptMemberExtDimensionNode. The create factories wrap each
 * new instance in an audit-event proxy, and lookup failures surface as ScriptAnalyzeException
 * (mostly wrapped in Rhino's WrappedException), BizRuleException or UnsupportedOperationException.
 */
package kd.fi.bcm.computing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.computing.bizrule.log.AuditLogHelper;
import kd.fi.bcm.computing.datasource.ExtOutlineNode;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.OutlineNode;
import kd.fi.bcm.computing.datasource.ScriptAgg;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptMemberEntityNode;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;

import org.mozilla.javascript.WrappedException;

@KSObject
public class ScriptDimension extends ScriptNode {

    /**
     * Mutable through setOlapConnection; agg reads whatever connection is set at call time.
     */
    private OlapConnection olapConnection;

    private final IOutline outline;

    /**
     * Null when built with the three-argument constructor; every check uses Boolean.TRUE.equals,
     * so null behaves like false.
     */
    private Boolean isExtDimension;

    /**
     * Only consulted when isExtDimension is true; it then makes a property lookup return all
     * fields of an extension model at once instead of a single member.
     */
    private Boolean isXdmFunction;

    public ScriptDimension(String number, OlapConnection olapConnection, IOutline outline) {
        super(number);
        this.olapConnection = olapConnection;
        this.outline = outline;
    }

    public ScriptDimension(String number, OlapConnection olapConnection, IOutline outline, Boolean isExtDimension, Boolean isXdmFunction) {
        super(number);
        this.olapConnection = olapConnection;
        this.outline = outline;
        this.isExtDimension = isExtDimension;
        this.isXdmFunction = isXdmFunction;
    }

    /**
     * The proxy receives the constructor parameter types and the same arguments, and the proxied
     * object is what callers get back.
     */
    public static ScriptDimension create(String number, OlapConnection olapConnection, IOutline outline) {
        ScriptDimension dimension = new ScriptDimension(number, olapConnection, outline);
        return (ScriptDimension) AuditLogHelper.proxyWithAuditEvent(
                dimension, new Class[]{String.class, OlapConnection.class, IOutline.class},
                new Object[]{number, olapConnection, outline});
    }
    /**
     * The primitive flags are autoboxed, and the type array names Boolean.class so it matches the
     * five-argument constructor, whose parameters are Boolean.
     */
    public static ScriptDimension create(String number, OlapConnection olapConnection, IOutline outline, boolean isExtDimension, boolean isXdmFunction) {
        ScriptDimension dimension = new ScriptDimension(number, olapConnection, outline, isExtDimension, isXdmFunction);
        return (ScriptDimension) AuditLogHelper.proxyWithAuditEvent(
                dimension, new Class[]{String.class, OlapConnection.class, IOutline.class, Boolean.class, Boolean.class},
                new Object[]{number, olapConnection, outline, isExtDimension, isXdmFunction});
    }

    public OlapConnection getOlapConnection() {
        return olapConnection;
    }

    public void setOlapConnection(OlapConnection olapConnection) {
        this.olapConnection = olapConnection;
    }

    @Override
    public IOutline getOutline() {
        return outline;
    }

    /**
     * Returns the cache field itself, so callers see and change the same map.
     */
    public Map<String, ScriptMember> getMap() {
        return map;
    }

    /**
     * Keyed by the exact text the script used (plain number, long number or extension property),
     * so one member written two ways gets two entries.
     */
    private final Map<String, ScriptMember> map = new HashMap<>();


    /**
     * Handles indexed access such as dim['...']. A key containing '!' is treated as a long number,
     * and a key without '!' falls through to __getUndefinedProperty.
     */
    public Object __getUndefinedElement(Object element) {
        if(element instanceof String) {
            String eleStr = (String) element;
            ScriptMember member = this.map.get(eleStr);
            if(member == null) {
                int firstExclamationMark = eleStr.indexOf('!');
                if(firstExclamationMark >= 0) {
                    // 处理全编码
                    String _longNumber;
                    // A leading '!' means the dimension prefix was omitted; for example, dimension
                    // "Entity" with key "!A!B" becomes "Entity!A!B".
                    if (firstExclamationMark == 0) {
                        _longNumber = number+eleStr;
                    } else {
                        _longNumber = eleStr;
                    }

                    String modelNum = outline.getModelNum();
                    IDNumberTreeNode node = MemberReader.findMemberByLongNumber(modelNum, number, _longNumber);
                    // NotFoundTreeNode is a sentinel, so it is compared by identity rather than
                    // checked for null.
                    if ( node == IDNumberTreeNode.NotFoundTreeNode) {
                        throw new ScriptAnalyzeException(String.format(ResManager.loadKDString("维度%1$s中找不到成员: %2$s，请确认该维度成员是否存在。",
                                "ScriptDimension_0", "fi-bcm-computing"),number, _longNumber));
                    }
                    member = ScriptMember.create(node.getNumber(),this, node.getId());
                    // Cached under the original key, not the expanded long number, so a later
                    // access with the same key skips MemberReader.
                    this.map.put(eleStr, member);
                    return member;
                } else {
                    return this.__getUndefinedProperty(eleStr);
                }
            } else {
                return member;
            }
        }
        // Reached only for non-String keys.
        throw new UnsupportedOperationException(String.format("%s not supported property [%s] operate",number,element));
    }

    /**
     * Resolution order is: blank names throw, then the reserved names "number" and "members", then
     * the cache, then an extension or aggregation lookup. Because the reserved names are checked
     * first, a member numbered "number" or "members" cannot be reached through property syntax.
     */
    @Override
    public Object __getUndefinedProperty(String propertyName) {

        if (propertyName == null || propertyName.trim().isEmpty()) {
            throw new UnsupportedOperationException(String.format("%s not supported property [%s] operate",number,propertyName));
        } else {
            if ("number".equals(propertyName)) {
                return number;
            }

            // Builds fresh ScriptMember objects for every node on each access and does not cache
            // them; the result is an Object[] so the script sees an array.
            if ("members".equals(propertyName)) {
                String modelNum = outline.getModelNum();
                Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(number, modelNum);
                ArrayList<ScriptMember> members = new ArrayList<>();
                for (IDNumberTreeNode node : nodes) {
                    members.add(ScriptMember.create(node.getNumber(), this, node.getId()));
                }
                return members.toArray();
            }
            OutlineNode memberNode;
            ScriptMember member = map.get(propertyName);
            if (member != null) {
                return member;
            }
            memberNode = null;
            // 扩展维度单独处理
            if (Boolean.TRUE.equals(isExtDimension)) {
                // 一次性获取所有成员
                if (Boolean.TRUE.equals(isXdmFunction)) {
                    // The all-fields result is not stored in map, so each access reloads the
                    // extension model and its fields.
                    ArrayList<ScriptMember> members = new ArrayList<>(10);
                    // Finds the extension model whose number equals the property name within this
                    // outline's model.
                    QFilter qf = new QFilter("model.number", "=", outline.getModelNum());
                    qf.and(new QFilter("number", "=", propertyName));
                    DynamicObject extmodel = BusinessDataServiceHelper.loadSingleFromCache("bcm_extendsmodel",
                            "id,number,extendsgroup.number,extendsgroup.id,extendsgroup.grouptype", qf.toArray());
                    //编码不存在。
                    if (extmodel == null) {
                        throw new WrappedException(new ScriptAnalyzeException(
                                String.format(ResManager.loadKDString("%s不是有效的拓展数据模型编码。", "ExtendDimisionUtil_0", "fi-bcm-computing"),
                                        propertyName)));
                    }
                    // The helper is called reflectively by class name and is expected to return
                    // the model's extension field rows; each row supplies extfield.number and
                    // extfield.id.
                    List<DynamicObject> extObjectList = (List<DynamicObject>) InvokeUtils.invokeStaticMethod(
                            "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "getExtNodeListById", new Object[]{extmodel});
                    for (DynamicObject dyo : extObjectList) {
                        members.add(ScriptMember.extCreate(dyo.getString("extfield.number"), this, dyo.getLong("extfield.id"),
                                extmodel.getString("number")));
                    }
                    ScriptAllMemberExtDimensionNode allExtNodes = new ScriptAllMemberExtDimensionNode(members, propertyName, extmodel.getLong("id"),
                            outline, extmodel.getLong("extendsgroup.id"), extmodel.getString("extendsgroup.grouptype"));
                    return allExtNodes;
                }
                // Used when isXdmFunction is not true. If no node is found, memberNode is still
                // null and control falls through to the final exception.
                ExtOutlineNode extOutlineNode = outline.getExtAggNode(propertyName, outline.getModelNum());
                if (extOutlineNode != null) {
                    member = ScriptMember.extCreate(extOutlineNode.getNumber(), this, extOutlineNode.getId());
                    this.map.put(propertyName, member);
                    return member;
                }
            } else {
                // Ordinary dimensions look up the aggregation node by dimension number and member
                // number.
                memberNode = outline.getAggNode(number, propertyName);
            }

            if (memberNode != null) {
                member = ScriptMember.create(memberNode.getNumber(), this, memberNode.getId());
                this.map.put(propertyName, member);
                return member;
            }
        }
        // Reached when neither the cache nor any lookup produced a member.
        throw new UnsupportedOperationException(String.format("%s not supported property [%s] operate",number,propertyName));
    }

    /**
     * Extension handling here is chosen by the context's extend numbers, not by isExtDimension.
     * Otherwise it returns a single filter item named after this dimension, holding the given
     * numbers unchecked; for example, in("A","B") on Entity yields Entity -> [A, B].
     */
    @KSMethod
    public ScopeInfo In(String... memberNames) {
        // 拓展维度特殊处理
        if (outline.getComputingContext().getExtendNumbers().contains(this.number)) {
            ScriptMember scriptMember = getScriptExtMember();
            if (scriptMember != null) {
                return (((ScriptMemberExtDimensionNode) scriptMember).in(memberNames));
            } else {
                throw new WrappedException(new ScriptAnalyzeException(
                        ResManager.loadKDString("当前拓展维度字段为空，请检查", "ScriptDimension_7", "fi-bcm-computing")));
            }
        }
        DimensionFilterItem filterItem = new DimensionFilterItem();
        filterItem.setName(number);
        // memberNames is null only when the script passes null explicitly; an empty call gives an
        // empty array and an empty filter.
        if (memberNames == null) {
            throw new WrappedException(new ScriptAnalyzeException(
                    ResManager.loadKDString(String.format("当前维度字段%s为空，请检查", number), "ScriptDimension_9", "fi-bcm-computing")));
        }
        filterItem.getValues().addAll(Arrays.asList(memberNames));
        List<DimensionFilterItem> list = new ArrayList<>();
        list.add(filterItem);
        return new ScopeInfo(list);
    }

    /**
     * 获取扩展维度成员
     *
     * @return ScriptMember
     */
    private ScriptMember getScriptExtMember() {
        // Uses the dimension's own number as the cache key. The result is null when the outline
        // has no extension node for it, which callers report as an empty extension field.
        ScriptMember member = this.map.get(number);
        if (member == null) {
            ExtOutlineNode extOutlineNode = outline.getExtAggNode(number, outline.getModelNum());
            if (extOutlineNode != null) {
                member = ScriptMember.extCreate(extOutlineNode.getNumber(), this, extOutlineNode.getId());
                this.map.put(number, member);
                return member;
            }
        }
        return member;
    }


    /**
     * Lower-case alias so scripts can call either in or In.
     */
    @KSMethod
    public ScopeInfo in(String... memberNames) {
        return In(memberNames);
    }

    /**
     * The parameter number shadows the field; this.number is the dimension and the argument is the
     * compared value.
     */
    @KSMethod
    public XDMScopeInfo greaterThan(String number) {
        // 拓展维才有greaterThan方法
        if (outline.getComputingContext().getExtendNumbers().contains(this.number)) {
            ScriptMember scriptMember = getScriptExtMember();
            if (scriptMember != null) {
                return ((ScriptMemberExtDimensionNode) scriptMember).getCompareCondition(number, ">");
            } else {
                throw new WrappedException(new ScriptAnalyzeException(
                        ResManager.loadKDString("当前拓展维度字段为空，请检查", "ScriptDimension_7", "fi-bcm-computing")));
            }
        } else {
            throw new WrappedException(new ScriptAnalyzeException(
                    ResManager.loadKDString("非拓展维度不存在greaterThan方法", "ScriptDimension_4", "fi-bcm-computing")));
        }
    }

    @KSMethod
    public XDMScopeInfo lessThan(String number) {
        // 只有拓展维才能有lessThan方法
        if (outline.getComputingContext().getExtendNumbers().contains(this.number)) {
            ScriptMember scriptMember = getScriptExtMember();
            if (scriptMember != null) {
                return ((ScriptMemberExtDimensionNode) scriptMember).getCompareCondition(number, "<");
            } else {
                throw new WrappedException(new ScriptAnalyzeException(
                        ResManager.loadKDString("当前拓展维度字段为空，请检查", "ScriptDimension_7", "fi-bcm-computing")));
            }
        } else {
            throw new WrappedException(new ScriptAnalyzeException(
                    ResManager.loadKDString("非拓展维度不存在lessThan方法", "ScriptDimension_5", "fi-bcm-computing")));
        }
    }

    /**
     * Unlike greaterThan and lessThan, this method and isNotEmpty throw BizRuleException directly
     * rather than wrapping a ScriptAnalyzeException.
     */
    @KSMethod
    public XDMScopeInfo isEmpty() {
        // 只有拓展维才能有isEmpty方法
        if (outline.getComputingContext().getExtendNumbers().contains(this.number)) {
            ScriptMember scriptMember = getScriptExtMember();
            if (scriptMember != null) {
                return ((ScriptMemberExtDimensionNode) scriptMember).getEmptyOrNotEmptyCondition("is null");
            } else {
                throw new BizRuleException(
                        ResManager.loadKDString("当前拓展维度字段为空，请检查", "ScriptDimension_7", "fi-bcm-computing"));
            }
        } else {
            throw new BizRuleException(
                    ResManager.loadKDString("非拓展维度不存在isEmpty方法。", "ScriptDimension_10", "fi-bcm-computing"));
        }
    }

    @KSMethod
    public XDMScopeInfo isNotEmpty() {
        // 只有拓展维才能有isNotEmpty方法
        if (outline.getComputingContext().getExtendNumbers().contains(this.number)) {
            ScriptMember scriptMember = getScriptExtMember();
            if (scriptMember != null) {
                return ((ScriptMemberExtDimensionNode) scriptMember).getEmptyOrNotEmptyCondition("is not null");
            } else {
                throw new BizRuleException(
                        ResManager.loadKDString("当前拓展维度字段为空，请检查", "ScriptDimension_7", "fi-bcm-computing"));
            }
        } else {
            throw new BizRuleException(
                    ResManager.loadKDString("非拓展维度不存在isNotEmpty方法。", "ScriptDimension_11", "fi-bcm-computing"));
        }
    }

    /**
     * Overload for script arrays whose elements arrive as objects. Numbers come in as BigDecimal
     * and are turned into plain strings before delegating to In.
     */
    @KSMethod
    public ScopeInfo in(Object[] memberNames) {
        String[] strs = new String[memberNames.length];
        int count = 0;
        for (Object obj : memberNames) {
            if ((obj instanceof BigDecimal)) {
                // stripTrailingZeros plus toPlainString avoids scale and exponent text; for
                // example, 100.00 becomes "100" rather than "1E+2", and 1.50 becomes "1.5".
                strs[count] = ((BigDecimal) obj).stripTrailingZeros().toPlainString();
            } else {
                strs[count] = obj.toString();
            }
            count++;
        }
        return In(strs);
    }

    /**
     * Available only for extension dimensions. For other dimensions it throws a message worded
     * like Rhino's missing-function error.
     */
    @KSMethod
    public ScopeInfo like(String... memberName) {
        // 只有拓展维才能有like方法
        if (outline.getComputingContext().getExtendNumbers().contains(this.number)) {
            ScriptMember scriptMember = getScriptExtMember();
            if (scriptMember != null) {
                return ((ScriptMemberExtDimensionNode) scriptMember).like(memberName);
            } else {
                throw new WrappedException(new ScriptAnalyzeException(
                        ResManager.loadKDString("当前拓展维度字段为空，请检查", "ScriptDimension_7", "fi-bcm-computing")));
            }
        } else {
            throw new WrappedException(
                    new ScriptAnalyzeException(String.format("Cannot find function like in object %s.", number)));
        }
    }

    /**
     * Pairs this dimension's number with a null value; the argument is not read.
     */
    public AggPair member(String memberName) {
        return new AggPair(number, null);
    }

    /**
     * Each call builds a new ScriptAgg over the connection current at that moment.
     */
    @KSMethod
    public void agg(ScopeInfo scopeInfo, String... memberNames) {
        ScriptAgg scriptAgg = new ScriptAgg(olapConnection);
        scriptAgg.agg(scopeInfo, memberNames);
    }

    /**
     * The argument shadows the field; getNumber() supplies the dimension.
     */
    @KSMethod
    public boolean hasMember(String number) {
        return MemberReader.isExistMember(outline.getModelNum(), getNumber(), number);
    }

    /**
     * 是否为基准成员
     */
    @KSMethod
    public boolean isBase(String child, String parent) {
        // Delegates to MemberReader with this dimension and the outline's model number.
        return MemberReader.isBase(outline.getModelNum(), getNumber(), child, parent);
    }

    /**
     * 是否为直接子成员
     */
    @KSMethod
    public boolean isChild(String child, String parent) {
        // An unknown parent throws through findMemberByNumber. An unknown child just yields false,
        // because only direct child numbers are compared.
        IDNumberTreeNode node = findMemberByNumber(parent);
        return node.getChildren().stream().anyMatch(c -> c.getNumber().equals(child));
    }

    /**
     * 是否为子孙成员
     */
    @KSMethod
    public boolean isDescendant(String child, String parent) {
        IDNumberTreeNode node = findMemberByNumber(parent);
        // Compares the child number against the nodes returned by getAllChildren; the parent must
        // exist or an exception is thrown.
        return node.getAllChildren(4).stream().anyMatch(c -> c.getNumber().equals(child));
    }

    public boolean isHierarchy(String child, String parent) {
        // Equal numbers return true before any lookup, so child equal to parent gives true even
        // when that member does not exist.
        return child.equals(parent) || isDescendant(child, parent);
    }

    public boolean isValidBase(String child, String parent) {
        // These three wrappers pass the keys "base", "child" and "descent" that checkValid
        // switches on.
        return checkValid("base", child, parent);
    }

    public boolean isValidChild(String child, String parent) {
        return checkValid("child", child, parent);
    }

    public boolean isValidDescendant(String child, String parent) {
        return checkValid("descent", child, parent);
    }

    private boolean checkNumberInMembers(String child, ScriptMember[] scriptMembers) {
        // Linear scan by exact, case-sensitive number.
        for (ScriptMember scriptMember : scriptMembers) {
            if (child.equals(scriptMember.getNumber()))
                return true;
        }
        return false;
    }

    /**
     * Works only for the entity dimension. It wraps the parent in a ScriptMemberEntityNode and
     * tests whether the child number is among its valid children, base members or descendants; an
     * unrecognised method key returns false.
     */
    private boolean checkValid(String method, String child, String parent) {
        checkSupportDim();
        IDNumberTreeNode node = findMemberByNumber(parent);
        ScriptMemberEntityNode scriptMemberEntityNode = new ScriptMemberEntityNode(node.getNumber(), this, node.getId());
        switch (method) {
            case "child":
                return checkNumberInMembers(child, scriptMemberEntityNode.validChildren());
            case "base":
                return checkNumberInMembers(child, scriptMemberEntityNode.validBase());
            case "descent":
                return checkNumberInMembers(child, scriptMemberEntityNode.validDescendant());
            default:
                return false;
        }
    }

    private void checkSupportDim() {
        // Any dimension other than PresetConstant.ENTITY_DIM throws a plain RuntimeException, not
        // a script exception.
        if (!getNumber().equals(PresetConstant.ENTITY_DIM)) {
            throw new RuntimeException(
                    String.format(ResManager.loadKDString("此函数不支持%s维度，只支持组织维度", "ScriptDimension_8", "fi-bcm-computing"), getNumber()));
        }
    }

    private IDNumberTreeNode findMemberByNumber(String number) {
        // Shared lookup that turns the NotFoundTreeNode sentinel into a wrapped
        // ScriptAnalyzeException, so callers can use the node directly.
        IDNumberTreeNode node = MemberReader.findMemberByNumber(outline.getModelNum(), getNumber(), number);
        if (IDNumberTreeNode.NotFoundTreeNode == node) {
            throw new WrappedException(new ScriptAnalyzeException(String.format(
                    ResManager.loadKDString("在%1$s维度中未找到编码为%2$s的成员", "ScriptDimension_6", "fi-bcm-computing"), getNumber(), number
            )));
        }
        return node;
    }

    private Boolean checkMemberInDemision(String number) {
        // Returns true or throws; it never returns false.
        IDNumberTreeNode node = MemberReader.findMemberByNumber(outline.getModelNum(), getNumber(), number);
        if (IDNumberTreeNode.NotFoundTreeNode == node) {
            throw new WrappedException(new ScriptAnalyzeException(String.format(
                    ResManager.loadKDString("在%1$s维度中未找到编码为%2$s的成员", "ScriptDimension_6", "fi-bcm-computing"), getNumber(), number
            )));
        }
        return true;
    }

    /**
     * Walks up the bcm_structofextend parent chain one cached load per level, comparing each
     * ancestor's number case-insensitively. The starting row itself is not compared; the walk
     * returns true at the first match and false once no parent loads, so recursion depth equals
     * the node's depth.
     */
    public Boolean isExtDescendantByNumber(DynamicObject dyo, String memberNumber) {
        // 获取父节点
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(dyo.getLong("parent.id"), "bcm_structofextend");
        if (parent != null) {
            if (memberNumber.equalsIgnoreCase(parent.getString("number"))) {
                return true;
            } else {
                return isExtDescendantByNumber(parent, memberNumber);
            }
        } else {
            return false;
        }
    }
}
