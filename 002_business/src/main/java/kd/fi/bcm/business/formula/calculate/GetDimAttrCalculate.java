/*
 * Evaluates GetDimAttr formulas, each naming a dimension (optionally as dimension.member) and an
 * attribute, and writes the attribute's display value or an error message back onto the formula.
 * execCalculate maps the dimension short number to its full number and takes the member either
 * from the parameter text or from the formula's dimension-to-member map. It then routes the
 * attribute to one of three families: entity currency code or name, account type, direction or
 * exchange, or a user-defined property. Each family has a cell variant, used when the formula
 * carries a row/column dimension map, which takes that map's dimNum and dimMemNum entries in place
 * of the parsed dimension and member. Member and property data come from MemberReader caches and
 * cached single-record loads filtered by the context's cube number.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.GetDimAttrFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * @GetDimAttr-取维度成员属性
 */
public class GetDimAttrCalculate extends AbstractCalculate<GetDimAttrFormula> {

    /**
     * Maps the lower-cased account attribute names accepted in a formula to the field names read
     * from bcm_accountmembertree. Lookups lower-case the parameter with Locale.ENGLISH, so AccType
     * resolves to accounttype.
     */
    private static final Map<String, String> ACCOUNTATTR = Collections.unmodifiableMap(new HashMap<String,String>(){
        {
            put("acctype","accounttype");
            put("accdirect","drcrdirect");
            put("accexrate","exchange");
        }
    });
    /**
     * The ten defined-property slots a member can hold. getDefinedProperty appends the matching
     * .name fields to this list and scans the slots in order from 1 to 10.
     */
    private static final String SELECT_FIELDS_LONGNUMBER = "dpropertyid1.longnumber,dpropertyid2.longnumber,dpropertyid3.longnumber,dpropertyid4.longnumber,dpropertyid5.longnumber,"
      + "dpropertyid6.longnumber,dpropertyid7.longnumber,dpropertyid8.longnumber,dpropertyid9.longnumber,dpropertyid10.longnumber";
    /**
     * Kept lower-case so that the lower-cased check in execCalculate matches EC_Code and EC_Name
     * in any letter case.
     */
    private static final List<String> ENTITYATTR = Arrays.asList("ec_code","ec_name");

    @Override
    protected void execCalculate(List<GetDimAttrFormula> formulas) {
        Map<String, String> dimensionShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(_ctx.getCubeNumber());
        if(formulas.isEmpty()) {
            return;
        }
        formulas.forEach(f->{
            // Parameter 0 is the dimension, or dimension.member, and parameter 1 is the attribute
            // name. Both come from getParam, so non-string expressions arrive as their toString
            // text.
            String dim = getParam(f, 0);
            String attrParam = getParam(f, 1);
            //参数形如 维度.成员 时直接取指定成员
            if(StringUtils.isNotEmpty(dim) && dim.contains(".")) {
                String[] split = dim.split("\\.");
                //检查维度
                String dimNumber = dimensionShortNumber2NumberMap.get(split[0]);
                // An unknown dimension stops only this formula, because return inside the lambda
                // moves on to the next one. The error message quotes the whole parameter.
                if(StringUtils.isEmpty(dimNumber)) {
                    f.setExceptionMsg(String.format(ResManager.loadKDString("%s维度不存在。", "GetDimAttrCalculate_01", "fi-bcm-business", new Object[0]), dim));
                    return ;
                }
                // Any attribute name that is neither an entity key nor an account key falls
                // through to the defined-property lookup.
                if (ENTITYATTR.contains(attrParam.toLowerCase(Locale.ENGLISH))) {
                    getEntityAttrCal(dimensionShortNumber2NumberMap, f, split[0], split[1], attrParam);
                } else if (ACCOUNTATTR.containsKey(attrParam.toLowerCase(Locale.ENGLISH))) {
                    getAccountAttrCal(f, split[0], split[1], attrParam);
                } else {
                    getDefinedAttrCal(dimensionShortNumber2NumberMap, f, split[0], split[1], attrParam);
                }
                return;
            }
            String dimNumber = dimensionShortNumber2NumberMap.get(dim);
            if(StringUtils.isEmpty(dimNumber)) {
                f.setExceptionMsg(String.format(ResManager.loadKDString("%s维度不存在。", "GetDimAttrCalculate_01", "fi-bcm-business", new Object[0]), dim));
                return ;
            }
            // Without a qualified parameter, the member is the one this formula is bound to for
            // the dimension. A dimension absent from that map yields a null member.
            String memberStr = f.getDim2MemMap().get(dimNumber);
            if (ENTITYATTR.contains(attrParam.toLowerCase(Locale.ENGLISH))) {
                getEntityAttrCal(dimensionShortNumber2NumberMap, f, dim, memberStr, attrParam);
            } else if (ACCOUNTATTR.containsKey(attrParam.toLowerCase(Locale.ENGLISH))) {
                getAccountAttrCal(f, dim, memberStr, attrParam);
            } else {
                getDefinedAttrCal(dimensionShortNumber2NumberMap, f, dim, memberStr, attrParam);
            }
        });
    }

    /**
     * The three *Cal methods share one rule. A non-null row/column dimension map switches to the
     * cell variant, which ignores memberStr and uses the map's own dimension and member.
     */
    private void getEntityAttrCal(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f, String dim, String memberStr, String attrParam) {
        if (f.getColRowDim() != null) {
            getEntityAttrByCell(dimensionShortNumber2NumberMap, f, dim, attrParam);
        } else {
            getEntityAttr(dimensionShortNumber2NumberMap, f, dim, memberStr, attrParam);
        }
    }

    private void getAccountAttrCal(GetDimAttrFormula f, String dim, String memberStr, String attrParam) {
        if (f.getColRowDim() != null) {
            getAccountAttrByCell(f, dim, attrParam);
        } else {
            // Converts the formula's attribute name to the account field name before the lookup.
            getAccountAttr(f, dim, memberStr, ACCOUNTATTR.get(attrParam.toLowerCase(Locale.ENGLISH)));
        }
    }

    private void getDefinedAttrCal(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f, String dim, String memberStr, String attrParam) {
        if (f.getColRowDim() != null) {
            getDefinedPropertyBycell(dimensionShortNumber2NumberMap, f, dim, attrParam);
        } else {
            getDefinedProperty(dimensionShortNumber2NumberMap, f, dim, memberStr, attrParam);
        }
    }

    /**
     * cellValue is the dimension short number. The first map value found in it as a substring
     * triggers one lookup with the map's dimNum and dimMemNum, and the loop then stops. If no
     * value matches, nothing is set.
     */
    private void getAccountAttrByCell(GetDimAttrFormula f, String cellValue, String attrParam) {
        for (String value : f.getColRowDim().values()) {
            if (cellValue.indexOf(value) != -1) {
                getAccountAttr(f, f.getColRowDim().get("dimNum"), f.getColRowDim().get("dimMemNum"), ACCOUNTATTR.get(attrParam.toLowerCase(Locale.ENGLISH)));
                break;
            }
        }
    }

    /**
     * Resolves the entity member, then looks up the currency member whose number is the entity's
     * currency and returns that member's name. An unknown entity records a member-not-found error
     * naming the dimension.
     */
    private void getEcName(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f, String dim, String memberStr) {
        //检查维度和成员
        IDNumberTreeNode node = MemberReader.findMemberByNumber(_ctx.getCubeNumber(), dimensionShortNumber2NumberMap.get(dim), memberStr);
        if (node == IDNumberTreeNode.NotFoundTreeNode) {
            f.setExceptionMsg(String.format(ResManager.loadKDString("%s成员不存在。", "GetDimAttrCalculate_02", "fi-bcm-business", new Object[0]), dim));
            return;
        }
        IDNumberTreeNode currencyMemberByNum = MemberReader.findCurrencyMemberByNum(_ctx.getCubeNumber(),node.getCurrency());
        f.setValue(currencyMemberByNum.getName());
    }

    /**
     * Only the entity dimension is served. For any other dimension, or an attribute other than
     * EC_Code or EC_Name, the formula is left untouched.
     */
    private void getEntityAttr(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f, String dim, String memberStr, String attrParam) {
        if (dim.equals(DimTypesEnum.ENTITY.getShortNumber())) {
            if ("EC_Code".equalsIgnoreCase(attrParam)) {
                getEcCode(dimensionShortNumber2NumberMap, f, dim, memberStr);
            } else if ("EC_Name".equalsIgnoreCase(attrParam)) {
                getEcName(dimensionShortNumber2NumberMap, f, dim, memberStr);
            }
        }
    }

    /**
     * Uses the same substring match as getAccountAttrByCell and then delegates to getEntityAttr.
     */
    private void getEntityAttrByCell(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f, String cellValue, String attrParam) {
        for (String value : f.getColRowDim().values()) {
            if (cellValue.indexOf(value) != -1) {
                getEntityAttr(dimensionShortNumber2NumberMap, f, f.getColRowDim().get("dimNum"), f.getColRowDim().get("dimMemNum"), attrParam);
                break;
            }
        }
    }

    /**
     * Returns the entity's currency number directly, with the same not-found handling as
     * getEcName.
     */
    private void getEcCode(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f, String dim, String memberStr) {
        //检查维度和成员
        IDNumberTreeNode node = MemberReader.findMemberByNumber(_ctx.getCubeNumber(), dimensionShortNumber2NumberMap.get(dim), memberStr);
        if (node == IDNumberTreeNode.NotFoundTreeNode) {
            f.setExceptionMsg(String.format(ResManager.loadKDString("%s成员不存在。", "GetDimAttrCalculate_02", "fi-bcm-business", new Object[0]), dim));
            return;
        }
        f.setValue(node.getCurrency());
    }

    /**
     * attrParam is a defined property value number. The first cached load only confirms that such
     * a value exists for this cube and dimension. If it does, the member's ten slots are read, and
     * the first slot whose long number, split on '!', contains attrParam supplies its name. For
     * example, attrParam Red with slot 3 long number Color!Red gives the segments [Color, Red], so
     * the value is dpropertyid3.name. No match, or no member record, sets nothing.
     */
    private void getDefinedProperty(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f, String dim, String memberStr, String attrParam) {
        DynamicObject dproPropert = BusinessDataServiceHelper.loadSingleFromCache("bcm_definedpropertyvalue",
                "number",
                new QFilter[] { new QFilter("number", "=", attrParam)
                        .and("model.number", "=", _ctx.getCubeNumber())
                        .and("dimension.number", "=", dimensionShortNumber2NumberMap.get(dim)) });

        if(dproPropert != null) {

            // The member table is chosen per dimension by MemberReader.getEntityNumberByDim and
            // filtered by member number, cube and dimension.
            DynamicObject attrDy = BusinessDataServiceHelper.loadSingleFromCache(MemberReader.getEntityNumberByDim(_ctx.getCubeNumber(),dimensionShortNumber2NumberMap.get(dim)),
                SELECT_FIELDS_LONGNUMBER + ",dpropertyid1.name,dpropertyid2.name,dpropertyid3.name,dpropertyid4.name,dpropertyid5.name,"
                    + "dpropertyid6.name,dpropertyid7.name,dpropertyid8.name,dpropertyid9.name,dpropertyid10.name",
                    new QFilter[]{new QFilter("number", "=", memberStr)
                            .and("model.number", "=", _ctx.getCubeNumber())
                            .and("dimension.number", "=", dimensionShortNumber2NumberMap.get(dim))});
            if(attrDy != null) {
                for (int i = 1; i <= 10; i++) {
                    String longNumber = attrDy.getString("dpropertyid" + i  +".longnumber");
                    if(StringUtils.isNotEmpty(longNumber)) {
                        List<String> numbers = Arrays.asList(longNumber.split("!"));
                        if (numbers.contains(attrParam)) {
                            f.setValue(attrDy.getString("dpropertyid" + i +".name"));
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same substring match as the other cell variants, here feeding getDefinedProperty.
     */
    private void getDefinedPropertyBycell(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f, String dim, String attrParam) {
        for (String value : f.getColRowDim().values()) {
            if (dim.indexOf(value) != -1) {
                getDefinedProperty(dimensionShortNumber2NumberMap, f, f.getColRowDim().get("dimNum"), f.getColRowDim().get("dimMemNum"), attrParam);
                break;
            }
        }
    }

    /**
     * Only the account dimension is served. The stored code for the requested field is mapped
     * through its enum to a display name; for example, the accounttype code becomes an
     * AccountTypeEnum name. An account not found in this cube leaves the formula without a value.
     */
    private void getAccountAttr(GetDimAttrFormula f, String dim, String memberStr,String attr) {
        if (dim.equals(DimTypesEnum.ACCOUNT.getShortNumber())) {
            //检查科目属性
            DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache("bcm_accountmembertree", "drcrdirect, accounttype, exchange",
                    new QFilter[] { new QFilter("number", "=", memberStr)
                            .and("model.number", "=", _ctx.getCubeNumber()) });
            if(account != null) {
                if (attr.equalsIgnoreCase("accounttype")) {
                    f.setValue(AccountTypeEnum.getEnum(account.getString(attr)).getName());
                }else if (attr.equalsIgnoreCase("drcrdirect")) {
                    f.setValue(DrCRDirectEnum.getDrCRDirectEnum(account.getString(attr)).getName());
                }else if (attr.equalsIgnoreCase("exchange")) {
                    f.setValue(ExchangeEnum.getExchangeEnumByIndex(account.getString(attr)).getName());
                }
            }
        }
    }

    @Override
    protected void initFormula() {

    }

    /**
     * A string literal parameter yields its raw value, and any other expression yields its
     * toString text.
     */
    private String getParam(Formula f, final int index) {
        ParamItem modelParam = f.getParamList().get(index);
        String paramStr = " ";
        if (modelParam.getParam() instanceof StringExpr) {
            paramStr = ((StringExpr) modelParam.getParam()).getValue();
        }else {
            paramStr = modelParam.getParam().toString();
        }
        return paramStr;
    }

}
