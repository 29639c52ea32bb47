/*
 * Supports an inv formula that sums investment change amounts. checkParamAndSetDefault resolves a
 * scope expression against the runtime context, validates it and returns a map from dimension to
 * member number. getInvValue uses that map with a P, Y or E type to select and add records from
 * bcm_invchangeentry. trans2DateByYP supplies the period start, period end and year start dates
 * that bound those records. getInvValue reads Year, Period, Account, ChangeType, Entity and
 * Currency from the map without checking them, so the check step is what guarantees they are
 * valid.
 */
package kd.fi.bcm.computing.bizrule.formula;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.ScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;

import org.apache.commons.lang3.tuple.Triple;

public class BizRuleInvFormulaHelper {

    /**
     * 返回期间开始日期、期间结束日期、年初日期
     */
    public static Date[] trans2DateByYP(String cubeNumber, String yearNumber, String periodNumber) {
        // Drops the first two characters of the year number before handing it to PeriodUtils; for
        // example, an input of "FY2024" becomes "2024".
        String yearStr = yearNumber.substring(2);
        QFBuilder qf = new QFBuilder();
        qf.add("number", "=", periodNumber);
        qf.add("model.number", "=", cubeNumber);
        // The period member id is found by period number within the model given by cubeNumber.
        DynamicObject periodDyn = QueryServiceHelper.queryOne("bcm_periodmembertree", "id", qf.toArray());
        Triple<Date,Date,Date> triple = PeriodUtils.getPeiodStartEndAndYearStartDate(yearStr,periodDyn.getLong("id"));
        // Reorders the triple so callers index it as 0 = period start (middle), 1 = period end
        // (right), 2 = year start (left).
        return new Date[]{triple.getMiddle(),triple.getRight(),triple.getLeft()};
    }
    /**
     * 校验参数及取得矩阵条件对应的成员
     */
    public static Map<String,String> checkParamAndSetDefault(IOutline outline, String dimStr, String typeStr) {
        // 参数检查
        if (StringUtils.isEmpty(dimStr) || StringUtils.isEmpty(typeStr)) {
            throw new IllegalArgumentException(ResManager.loadKDString("inv函数传入参数有误, 不能为空", "BizRuleInvFormulaHelper_0", "fi-bcm-computing", new Object[0]));
        }

        // The expression is parsed first and then replaced by the runtime scope, so members fixed
        // in the matrix or taken from the current run decide the result.
        ScopeInfo filterScope = ScopeInfo.parserScopeExpr(dimStr, outline.getModelNum());
        //取得矩阵中规定的维度成员或运行时的值
        filterScope = outline.getComputingContext().getRuntimeScope(filterScope);
        // Collectors.toMap throws IllegalStateException if two filters carry the same dimension
        // name.
        Map<String,List<String>> dimFilterMap = filterScope.getFilters().stream()
                .collect(Collectors.toMap(DimensionFilterItem::getName,DimensionFilterItem::getValues));

        Map<String,String> dimAndMemberMap = new HashMap<>(16);

        /**
         * 检查必填维度：组织、科目、变动类型
         * 检查实际是否值缺失
         */
        Map<String,IDNumberTreeNode> dimAndMemberNodeMap = new HashMap<>(16);
        // Entity, Account and ChangeType must all be present; other dimensions are optional at
        // this point.
        if(!dimFilterMap.containsKey("Entity") || !dimFilterMap.containsKey("Account") ||
                !dimFilterMap.containsKey("ChangeType")){
            throw new IllegalArgumentException(ResManager.loadKDString("缺少必要的维度成员信息：组织、科目及变动类型", "BizRuleInvFormulaHelper_1", "fi-bcm-computing", new Object[0]));
        }

        //传入维度是否有效
        for (Map.Entry<String,List<String>> entry : dimFilterMap.entrySet()){
            String dimNumber = entry.getKey();
            // Only the first member of each filter is used; an empty list looks up an empty
            // number.
            String dimMemberNumber = entry.getValue().size()>0?entry.getValue().get(0):"";
            IDNumberTreeNode member = MemberReader.findMemberByNumber(outline.getModelNum(), dimNumber, dimMemberNumber);
            // A missing node or a non-positive id rejects the call, and the message names the
            // member number that failed.
            if(member == null || member.getId() <= 0L){
                throw new IllegalArgumentException(
		                String.format(ResManager.loadKDString("无效的%s维度成员编码", "BizRuleInvFormulaHelper_2","fi-bcm-computing",  new Object[0]),
                                dimMemberNumber)
                );
            }
            dimAndMemberMap.put(dimNumber,dimMemberNumber);
            dimAndMemberNodeMap.put(dimNumber,member);
        }

        // 检查科目：必须为抵销科目
        IDNumberTreeNode accountNode = dimAndMemberNodeMap.get("Account");
        // Loads the account's offset flag; if no row comes back, the offset check is skipped.
        DynamicObject accountDy = BusinessDataServiceHelper.loadSingle(accountNode.getId(),"bcm_accountmembertree","id,number,accountpart.isaccountoffset");
        if(accountDy != null && !accountDy.getBoolean("accountpart.isaccountoffset")){
            throw new IllegalArgumentException(ResManager.loadKDString("无效的科目成员编码", "BizRuleInvFormulaHelper_3", "fi-bcm-computing", new Object[0]));
        }
        // 检查是否明细节点
        IDNumberTreeNode entityNode = dimAndMemberNodeMap.get("Entity");
        // The investee entity must be a leaf node, not a parent in the member tree.
        if(!entityNode.isLeaf()){
            throw new IllegalArgumentException(ResManager.loadKDString("无效的被投资单位", "BizRuleInvFormulaHelper_4", "fi-bcm-computing", new Object[0]));
        }
        //检查取数类型是否为支持的数值
        if(!typeStr.equalsIgnoreCase("P") && !typeStr.equalsIgnoreCase("Y") && !typeStr.equalsIgnoreCase("E")){
            throw new IllegalArgumentException(ResManager.loadKDString("无效的取数类型", "BizRuleInvFormulaHelper_5", "fi-bcm-computing", new Object[0]));
        }
        return dimAndMemberMap;
    }

    /**
     * 取投资变动金额（P：本期，Y：本年累计，E：截至期末）
     */
    public static BigDecimal getInvValue(IOutline outline, Map<String,String> scope, String typeStr) {
        // With no matching records, or none in range, the result stays zero.
        BigDecimal value = BigDecimal.ZERO;

        Date[] dates = trans2DateByYP(outline.getModelNum(),scope.get("Year"),scope.get("Period"));
        QFilter filter = new QFilter("model.number","=",outline.getModelNum())
                .and("account.number","=",scope.get("Account"))
                .and("changetype.number","=",scope.get("ChangeType"))
                .and("investeecompany.number","=",scope.get("Entity"));
        // Fetches every change entry for the model, account, change type and investee; the date
        // range and currency are applied in memory below.
        DynamicObjectCollection records = QueryServiceHelper.query("bcm_invchangeentry", "account, account.number, changetype.number, investeecompany.number, changedate, invcompanycurrency.number, changeamount, cvt1currenyid.number, change1amount, cvt2currenyid.number, change2amount, cvt3currenyid.number, change3amount, cvt4currenyid.number, change4amount, cvt5currenyid.number, change5amount", filter.toArray());
        if(records != null){
            for(DynamicObject record : records){
                Date changedate = record.getDate("changedate");
                Date startDate = null;
                Date endDate = null;
                // P bounds the record by period start and end, Y by year start and period end, and
                // E only by period end.
                if(typeStr.equalsIgnoreCase("P")){
                    startDate = dates[0];
                    endDate = dates[1];
                }else if(typeStr.equalsIgnoreCase("Y")){
                    startDate = dates[2];
                    endDate = dates[1];
                }else if(typeStr.equalsIgnoreCase("E")){
                    endDate = dates[1];
                }
                // Both bounds are inclusive: a change dated exactly on the start or end date is
                // counted.
                if((startDate != null && startDate.compareTo(changedate) > 0) ||
                        (endDate != null && endDate.compareTo(changedate) < 0)){
                    continue;
                }
                String currencyNumber = scope.get("Currency");
                BigDecimal amount = null;
                // When the requested currency is the investee currency, the base amount is used.
                // Otherwise slots cvt1 to cvt5 are scanned without a break, so if both cvt2 and
                // cvt4 match, change4amount wins.
                if(currencyNumber.equals(record.getString("invcompanycurrency.number"))){
                    amount = record.getBigDecimal("changeamount");
                }else{
                    for(int i=1;i<=5;i++){
                        if(record.getString("cvt"+i+"currenyid.number") != null &&
                                currencyNumber.equals(record.getString("cvt"+i+"currenyid.number"))){
                            amount = record.getBigDecimal("change"+i+"amount");
                        }
                    }
                }
                // 累加区间内各条变动记录的金额
                if(amount != null){
                    value = value.add(amount);
                }

            }
        }
        return value;
    }



}
