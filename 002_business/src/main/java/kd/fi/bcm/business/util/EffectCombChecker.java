/*
 * Decides whether a value may be entered for given process (bp) and audit trail (at) member
 * numbers of one model. Member rows of the audit trail, process and change-type trees are queried
 * once per thread through ThreadCache, keyed by the model number, and then reduced to sets of
 * member numbers by data source. Each set is also kept in an instance field, so later checks skip
 * both the cache and the query. The check methods combine these sets with fixed member numbers and
 * the model's audit trail dimension flag; an instance serves the single model id given to its
 * constructor.
 */
package kd.fi.bcm.business.util;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

public class EffectCombChecker {

    private DynamicObjectCollection atDoc;
    private DynamicObjectCollection bpDoc;

    /**
     * Lazily built number sets: null means not yet computed, while an empty set means computed
     * with no matching member.
     */
    private Set<String> bpInputNums, atInputNums, atCWPNums;
    private long modelId;

    private Set<String> TCFChildren;


    private DynamicObjectCollection specialCTDoc;
    //映射关系下不允许录入变更类型集合
    private Set<String> specialCTNumbers;
    /**
     * Fetches the change-type members of the model whose changeway is the early-year-adjust index,
     * leaving out the numbers BFLY and BBOY01; only number and changeway are read.
     */
    private DynamicObjectCollection getSpecialCTDoc() {
        if (specialCTDoc == null) {
             specialCTDoc = ThreadCache.get("getSpecialCTDoc->" + MemberReader.findModelNumberById(modelId), () -> {
                QFilter qFilter = new QFilter("model.id", "=", modelId);
                qFilter.and("changeway", "=", ChangewayEnum.EARLYYEARADJUST.index);
                qFilter.and("number", "!=", "BFLY");
                qFilter.and("number", "!=", "BBOY01");

                return  QueryServiceHelper.query("bcm_changetypemembertree", "number,changeway", qFilter.toArray());
            });
        }
        return specialCTDoc;
    }

    private DynamicObjectCollection getAtDoc() {
        if (atDoc == null) {
            atDoc = ThreadCache.get("getAtDoc->" + MemberReader.findModelNumberById(modelId), () -> QueryServiceHelper.query("bcm_audittrialmembertree", "number,datasource", new QFilter[]{new QFilter("model.id", "=", modelId)}));
        }
        return atDoc;
    }

    private DynamicObjectCollection getBpDoc() {

        if (bpDoc == null) {
            bpDoc = ThreadCache.get("getBpDoc->" + MemberReader.findModelNumberById(modelId), () -> QueryServiceHelper.query("bcm_processmembertree", "number,datasource", new QFilter[]{new QFilter("model.id", "=", modelId)}));
        }

        return bpDoc;
    }

    public Set<String> getSpecialCTNumbers() {

        if (specialCTNumbers == null) {

            specialCTNumbers= getSpecialCTDoc().stream()
                    .map(m -> m.getString("number"))
                    .collect(Collectors.toSet());
        }

        return specialCTNumbers;
    }

    public Set<String> getAtInputNums() {

        if (atInputNums == null) {


            // Unlike the process and CWP sets, this set is also stored in ThreadCache under its
            // own model-keyed entry, not only in the instance field.
            atInputNums = ThreadCache.get("getAtInputNums->" + MemberReader.findModelNumberById(modelId), () -> getAtDoc().stream()
                    .filter(d -> d.getString("datasource").contains(
                            DataSourceEnum.REPORTENTRY.getOIndex()
                    ))
                    .map(m -> m.getString("number"))
                    .collect(Collectors.toSet()))
            ;
        }
        return atInputNums;
    }

    private Set<String> getBpInputNums() {

        if (bpInputNums == null) {

            bpInputNums = getBpDoc().stream()
                    .filter(d -> d.getString("datasource").contains(
                            DataSourceEnum.REPORTENTRY.getOIndex()
                    ))
                    .map(m -> m.getString("number"))
                    .collect(Collectors.toSet());

        }
        return bpInputNums;
    }

    public Set<String> getAtCWPNums() {

        if (atCWPNums == null) {

            // CWP members are the audit trail members whose datasource text contains the
            // TABLEADJUSTMENT index; checkCWP reads this set.
            atCWPNums = getAtDoc().stream()
                    .filter(d -> d.getString("datasource").contains(
                            DataSourceEnum.TABLEADJUSTMENT.getOIndex()
                    ))
                    .map(m -> m.getString("number"))
                    .collect(Collectors.toSet());
        }

        return atCWPNums;
    }

    public EffectCombChecker(long modelId) {
        this.modelId = modelId;
    }

    //组织间预提 && 审计试算表 日常维护
    public boolean checkCWP(String pbNum,String atNum){


    // Returns true only when pbNum is ERAdj and either the model has no audit trail dimension or
    // atNum is in the CWP set; the empty branches fall through to the true result, so (ERAdj, X)
    // with X outside the set gives false.
    if ("ERAdj".equals(pbNum)) {
            boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(modelId);
            if (existAuditTrailDimension && getAtCWPNums().contains(atNum)) {

            }else if(!existAuditTrailDimension){

            }else{
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    //组织间报表抵销 && 审计试算表 CWP
    public boolean checkWPforRpt(String pbNum, String atNum) {

        boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(modelId);

        // The audit trail flag is read before pbNum is checked; the result is true for EIRpt with
        // atNum exactly CWP, or for EIRpt with any atNum when the model has no audit trail
        // dimension.
        if ("EIRpt".equals(pbNum)) {

            if (existAuditTrailDimension && "CWP".equals(atNum)) {
            }else if(!existAuditTrailDimension){
            }
            else {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    //流程检查 -- 集团合并报表调整:CSTE,合并系统合并报表:SRPT
    public boolean checkBpCanWrite(boolean isleaf, String number) {

        // Order matters: leaf CSTE and SRPT members and TCF children are rejected before the
        // input-set lookup, so they stay read-only even when their datasource includes
        // REPORTENTRY. A non-leaf CSTE falls through to the later checks.
        if (isleaf && ("CSTE".equals(number) || "SRPT".equals(number))) {

            return false;
        } else if (getTCFChildren().contains(number)) {

            return false;
        }

        return getBpInputNums().contains(number);
    }


    //部门合并表下的调整数不可写
    private  Set<String> getTCFChildren() {
        if (TCFChildren == null) {
            TCFChildren = new HashSet<>();
            // Only direct children of the TCF process member are collected. If TCF is not found,
            // the set stays empty and is still kept, so the lookup is not repeated.
            IDNumberTreeNode pro =MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), DimTypesEnum.PROCESS.getNumber(),"TCF");
            if (pro != null) {
                pro.getChildren().forEach(c -> TCFChildren.add(c.getNumber()));
            }
        }

        return TCFChildren;
    }


    //审计试算表下常规录入数可写
    public boolean checkAtCanWrite(String number) {

        // No model flag or fixed number is involved; the result depends only on the REPORTENTRY
        // data source of the audit trail member.
        return getAtInputNums().contains(number);
    }
}
