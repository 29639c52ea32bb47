/*
 * Represents one field of an extension data model in business-rule scripts. Script property reads
 * resolve against the field's bcm_structofextend record, including user-defined properties of its
 * dimension, and unknown names raise a script error. The in, like, compare and empty-check methods
 * each build an XDMScopeInfo holding one XDMDimensionFilterItem. The getCol* methods pass such a
 * scope, with the outline and this field's number, to ScriptBuiltinExtHelper through reflection.
 */
package kd.fi.bcm.computing.member;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.fel.common.StringUtils;

import org.mozilla.javascript.WrappedException;

public class ScriptMemberExtDimensionNode extends ScriptMember {

    private static final String IN = "in";
    private static final String LIKE = "like";
    /**
     * Only the four-argument constructor sets this, and it is read only to fill error messages,
     * where an unset value prints as "null".
     */
    private String dataModelNum;

    public ScriptMemberExtDimensionNode(String number, ScriptDimension dimension, Long id, String extendsmodelNumber) {
        super(number, dimension, id);
        this.dataModelNum = extendsmodelNumber;
    }

    public ScriptMemberExtDimensionNode(String number, ScriptDimension dimension, Long id) {
        super(number, dimension, id);
    }

    /**
     * Null or empty names give null. Unlike the entity node, names here are matched
     * case-sensitively.
     */
    @Override
    public Object __getUndefinedProperty(String propertyName) {
        if (StringUtils.isNotEmpty(propertyName)) {
            // Loads the record from cache by this member's id. A missing record is reported as a
            // ScriptAnalyzeException wrapped in Rhino's WrappedException.
            DynamicObject dyo = BusinessDataServiceHelper.loadSingleFromCache(getId(), "bcm_structofextend");
            if (dyo != null) {
                switch (propertyName) {
                    case "groupType":
                        return dyo.getString("groupType");
                    case "isCon":
                        // Boolean.valueOf yields true only for "true" in any letter case, and a
                        // blank value counts as false.
                        String isCon = dyo.getString("isparticipmerge");
                        if (StringUtils.isEmpty(isCon)) {return Boolean.FALSE;}
                        return Boolean.valueOf(isCon);
                    case "isElim":
                        String isElim = dyo.getString("isaccountoffset");
                        if (StringUtils.isEmpty(isElim)) {return Boolean.FALSE;}
                        return Boolean.valueOf(isElim);
                    case "exchangeRate":
                        // A blank exchange value is returned as the string "0".
                        String exchangeRate = dyo.getString("exchange");
                        if(StringUtils.isNotEmpty(exchangeRate)){return exchangeRate;}
                        return String.valueOf(0);
                    case "number":
                        return dyo.getString("number");
                    case "name":
                        return dyo.getString("name");
                    default:
                        // Other names are user-defined properties of the record's dimension. The
                        // property number maps to a field name, and the value read is that field's
                        // ".number", so a mapping to field F reads "F.number". A null value
                        // becomes an empty string.
                        Map<String, String> dpropertyNumToIdMap = getDBPropertyMapByDimId(dyo.getLong("dimension.id"));
                        if (dpropertyNumToIdMap.containsKey(propertyName)) {
                            String fieldName = dpropertyNumToIdMap.get(propertyName);
                            StringBuilder sb = new StringBuilder();
                            sb.append(fieldName).append(".number");
                           return dyo.get(sb.toString()) != null? dyo.get(sb.toString()): "";
                        } else
                            throw new WrappedException(new ScriptAnalyzeException(String.format(ResManager.loadKDString("拓展字段成员%1$s不存在%2$s属性。", "ScriptMemberExtDimensionNode_0", "fi-bcm-computing",new Object[0]),
                                    dyo.getString("number"), propertyName)));
                }
            } else
                throw new WrappedException(new ScriptAnalyzeException(String.format(ResManager.loadKDString("%1$s字段不属于%2$s拓展数据模型", "ScriptMemberExtDimensionNode_1", "fi-bcm-computing",new Object[0]), this.number, this.dataModelNum)));
        }
        return null;
    }

    private Map<String, String> getDBPropertyMapByDimId(long id) {
        Long modelId = MemberReader.findModelIdByNum(getOutline().getModelNum());
        DynamicObjectCollection defineProps = QueryServiceHelper.query("bcm_definedproperty", "number,propertyn", new QFilter[]{new QFilter("model", QCP.equals, modelId), new QFilter("dimension", QCP.equals, id)});

        // toMap throws if two rows share a number or if a propertyn value is null.
        return defineProps.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v.getString("propertyn")));
    }

    public XDMScopeInfo queryCondition(String condition, String... memberNames) {
        XDMDimensionFilterItem filterItem = new XDMDimensionFilterItem();
        List<XDMDimensionFilterItem> list = new ArrayList<>();
        filterItem.setName(getNumber());
        filterItem.getValues().addAll(Arrays.asList(memberNames));
        // Any condition other than exactly "in", including null, becomes "like".
        if (IN.equals(condition)) {
            filterItem.setCondition(IN);
        } else {
            filterItem.setCondition(LIKE);
        }
        list.add(filterItem);
        return new XDMScopeInfo(list);
    }

    @KSMethod
    public XDMScopeInfo in(String... memberNames) {
        return queryCondition(IN, memberNames);
    }

    @KSMethod
    public XDMScopeInfo like(String... memberName) {
        return queryCondition(LIKE, memberName);
    }

    public Object[] getColValue(String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        // Delegates by reflection, and the cast assumes the helper returns an Object[].
        return (Object[]) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "getColValue", new Object[]{getOutline(), getId(), number, datamodelNum, xdmScopeInfo});
    }

    public Object getInvestColValue(String dataModelNum, String investOrg, String investedOrg, String ownType,
                                    boolean isCustomed, Map<String, String> dimMap) {

        Object[] params = {this.getOutline(), this.getId(), this.number, dataModelNum, investOrg, investedOrg,
                ownType, isCustomed, dimMap};
        // Forwards the investing and invested orgs, ownership type, custom flag and dimension map
        // along with this field's id and number.
        return InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                "getInvestColValue", params);
    }

    public BigDecimal getColSum(String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        return (BigDecimal) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "getColSum", new Object[]{getOutline(), getId(), number, datamodelNum, xdmScopeInfo});
    }

    public ScriptObject getColSumSet(String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        // Unlike the other getCol* calls, no field id is passed here.
        return (ScriptObject) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "getColSumSet", new Object[]{getOutline(), number, datamodelNum, xdmScopeInfo});
    }

    /**
     * The parameter number shadows the field: the filter is named after the record's number and
     * holds the parameter as its value, while the error messages use this.number.
     */
    public XDMScopeInfo getCompareCondition(String number, String condition) {
        XDMDimensionFilterItem filterItem = new XDMDimensionFilterItem();
        DynamicObject dyo = BusinessDataServiceHelper.loadSingleFromCache(getId(), "bcm_structofextend");
        List<XDMDimensionFilterItem> list = new ArrayList<>();
        if (dyo != null) {
            String fieldmapped = dyo.getString("fieldmapped");
            // Fields mapped to text or date extension columns are rejected for comparison, and
            // fieldmapped must be non-null for contains to run.
            if (fieldmapped.contains("textext") || fieldmapped.contains("dateext")) {
                throw new BizRuleException(
                        String.format(ResManager.loadKDString("%s字段不可用来比较", "ScriptMemberExtDimensionNode_3", "fi-bcm-computing",new Object[0]), this.number));
            }
            filterItem.setName(dyo.getString("number"));
            filterItem.getValues().add(number);
            filterItem.setCondition(condition);
            list.add(filterItem);
            return new XDMScopeInfo(list);
        } else {
            throw new BizRuleException(String.format(ResManager.loadKDString("%1$s字段不属于%2$s拓展数据模型", "ScriptMemberExtDimensionNode_1", "fi-bcm-computing",new Object[0]), this.number, this.dataModelNum));
        }
    }

    /**
     * Builds a filter named after this field that carries only a condition and no values.
     */
    public XDMScopeInfo getEmptyOrNotEmptyCondition(String condition) {
        XDMDimensionFilterItem filterItem = new XDMDimensionFilterItem();
        List<XDMDimensionFilterItem> list = new ArrayList<>();
        filterItem.setName(getNumber());
        filterItem.setCondition(condition);
        list.add(filterItem);
        return new XDMScopeInfo(list);
    }
}
