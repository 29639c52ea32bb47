/*
 * Computes externally dispatched formula functions by sending a whole list of formulas to
 * FormulaDispatchServiceHelper in one call and writing each returned value back onto its formula.
 * execCalculate first evaluates arithmetic arguments locally and serializes each formula's
 * parameters under its UUID. It then adds a shared parameter map built by collectCommonParams,
 * together with reference parameters and assist dimensions read from the calculation context.
 * collectCommonParams runs a fixed sequence of setters that translate the context's organization,
 * period, year, currency and common dimension into the keys the service reads, several of them
 * through the model's member mappings. Several setters change behaviour depending on the first
 * formula's function name (acct, acctcf, acctage).
 */
package kd.fi.bcm.business.formula.calculate.external;

import com.google.common.collect.HashMultimap;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.dispatch.DispatchParams;
import kd.fi.bcm.business.formula.dispatch.FormulaDispatchServiceHelper;
import kd.fi.bcm.business.formula.model.external.ExternalFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.fel.exception.EvalException;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;

import org.apache.commons.lang.math.NumberUtils;

public class ExternalFormulaCalculate extends AbstractCalculate<ExternalFormula> {

    @Override
    protected void execCalculate(List<ExternalFormula> formulas) {
        // The whole list is dispatched under the first formula's name, so it is expected to hold
        // calls of a single function; an empty list fails at get(0).
        String formulaName = formulas.get(0).getName();
        DispatchParams params = new DispatchParams(formulaName);
        formulas.forEach(f -> {
            for (ParamItem item : f.getParamList()) {
                // Arithmetic argument expressions are evaluated with the expression engine and
                // replaced by their result before formatting, so the service receives plain values
                // instead of expressions.
                if (item.getParam() instanceof BinaryOperationExpr) {
                    Object va = getFelEngine().calculate(item.getParam().toString());
                    item.fixParam(va);
                }
            }
            params.addFormulaParam(f.getUUID(), f.formatParam());
        });
        // Common parameters are collected with isBatch false even when the context marks a batch
        // calculation, so the currency and quarter-to-month rules in the setters depend only on
        // the function name here.
        params.addCommonParam(collectCommonParams(_ctx, false));
        params.addRefParam((Map) _ctx.getProperty("is_calc_collect_ref_param"));
        params.addCommonAssistDim((HashMultimap) _ctx.getProperty("commonAssistDim"));

        log.startWatch();
        Boolean isBatchCalc = (Boolean) _ctx.getProperty("is_calc_collect");
        // A missing is_calc_collect flag counts as non-batch; the same flag picks the service mode
        // and decides which result layout is read below.
        Map<String, Object> result = FormulaDispatchServiceHelper.dispatchCalculate2MService(params.getFormulaName(), params.toJson(), isBatchCalc == null ? false : isBatchCalc);

        String templateNum = _ctx.getProperty("template") == null ? " " : (String) _ctx.getProperty("template");
        log.info(String.format("%s entity's template %s calculate [%d] formula [%s],spend time", _ctx.getOrg(), templateNum, formulas.size(), formulaName));

        // calErrorLogLevel lets type -2 results be kept as log messages instead of becoming
        // errors.
        Boolean openLevel = (Boolean) _ctx.getProperty("calErrorLogLevel");
        if (result != null) {
            formulas.forEach((f) -> {
                Map<String, Object> v = (Map) result.get(f.getUUID());
                // Batch results carry success, failmsg and v: a missing entry, or a missing or
                // false success flag, becomes an EvalException, otherwise v becomes the value.
                if (isBatchCalc != null && isBatchCalc) {
                    if (v == null) {
                        f.setValue(new EvalException("externalFormula calculate fail: result value is null."));
                    } else {
                        if (v.get("success") == null || !(Boolean) v.get("success")) {
                            f.setValue(new EvalException("" + v.get("failmsg")));
                        } else {
                            f.setValue(v.get("v"));
                        }
                    }

                } else {
                    // Non-batch results carry type and v: a missing entry gives a null value; type
                    // -2 with error logging on is logged without setting a value; type -1 or -2
                    // otherwise becomes an EvalException holding v; any other type, or none, sets
                    // v directly.
                    if (v == null) {
                        f.setValue(null);
                    } else {
                        Object type = v.get("type");
                        Object value = v.get("v");
                        if (openLevel != null && openLevel && null != type
                                && Integer.parseInt(type.toString()) == -2) {
                            f.setLogMsg("" + value);
                        } else if (null != type
                                && (Integer.parseInt(type.toString()) == -1 || Integer.parseInt(type.toString()) == -2)) {
                            f.setValue(new EvalException("" + value));
                        } else {
                            f.setValue(value);
                        }
                    }
                }
            });
        }
    }

    /**
     * Setter order matters: setScopePeriod must run before setPeriod because setPeriod may remove
     * or replace scopePeriod. The three puts after the setters write unconditionally, so the
     * currency key always ends up as the context currency, possibly null.
     */
    public Map<String, Object> collectCommonParams(ICalContext _ctx, Boolean isBatch) {
        Map<String, Object> commParams = new HashMap<>();
        setOrg(commParams, _ctx);
        setCurrency(commParams, _ctx, isBatch);
        setFy(commParams, _ctx);
        setScopePeriod(commParams, _ctx);
        setPeriod(commParams, _ctx, isBatch);
        setCommonDimension(commParams, _ctx);
        commParams.put("accountreclass", _ctx.getProperty("accountreclass"));
        commParams.put("model", _ctx.getCubeNumber());
        commParams.put("scenario", _ctx.getScenario());
        commParams.put("currency", _ctx.getCurrency());
        return commParams;
    }

    private void setScopePeriod(Map<String, Object> commParams, ICalContext _ctx) {
        String period = _ctx.getPeriod();
        Boolean isSupportScopePeriod = (Boolean) _ctx.getProperty("isSupportScopePeriod");
        // Only quarter and half-year period numbers, recognized by containing Q_Q or HF, get a
        // scope; it is the period member's effective and expiry months, loaded from the cached
        // period tree of the current model.
        if (StringUtils.isNotEmpty(period) && (period.contains("Q_Q") || period.contains("HF"))) {
            if (StringUtils.isEmpty(_ctx.getCubeNumber())) {
                return;
            }
            QFilter modelFilter = new QFilter("model.number", "=", _ctx.getCubeNumber());
            QFilter periodnumber = new QFilter("number", "=", _ctx.getPeriod());
            DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", "expmonth, effmonth", new QFilter[]{periodnumber, modelFilter});
            // The same two months are stored as strings when scope periods are supported and as
            // ints otherwise.
            if (isSupportScopePeriod) {
                String[] scopePeriod = new String[]{periodObj.getString("effmonth"), periodObj.getString("expmonth")};
                commParams.put("scopePeriod", scopePeriod);
            } else {
                int[] scopePeriod = new int[]{periodObj.getInt("effmonth"), periodObj.getInt("expmonth")};
                commParams.put("scopePeriod", scopePeriod);
            }
        }
    }

    private void setOrg(Map<String, Object> commParams, ICalContext _ctx) {
        String org = _ctx.getOrg();
        if (StringUtils.isNotEmpty(org)) {
            // For acct and acctcf with deleteOrg set, no org key is added at all.
            if (("acct".equalsIgnoreCase(this.originalFormulas.get(0).getName()) || "acctcf".equalsIgnoreCase(this.originalFormulas.get(0).getName()))) {
                if (_ctx.getProperty("deleteOrg") != null && (Boolean) _ctx.getProperty("deleteOrg")) {
                    return;
                }
            }
        }
        // Without a model the raw org number is sent.
        if (StringUtils.isEmpty(_ctx.getCubeNumber())) {
            commParams.put("org", org);
            return;
        }
        Long modelId = MemberReader.findModelIdByNum(_ctx.getCubeNumber());
        Long entityDimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("bcmdim", "=", entityDimId);
        // The model's Entity mappings translate the member number into its mapped member; the
        // first match wins, and an unmatched org is sent unchanged.
        DynamicObject[] memberDims = BusinessDataServiceHelper.load("bcm_membermapentity", "id, bcmdim, bcmdim.membermodel, bcmmember, assttype, asstmember, model", qFilter.toArray());
        for (DynamicObject memberDim : memberDims) {
            if (memberDim.getString("bcmmember").equals(org)) {
                org = memberDim.getString("asstmember");
                break;
            }
        }
        commParams.put("org", org);
    }

    private void setFy(Map<String, Object> commParams, ICalContext _ctx) {
        String fy = _ctx.getYear();
        if (StringUtils.isNotEmpty(fy)) {
            // The first two characters are dropped before parsing, so "FY2024" becomes 2024; a
            // non-numeric remainder throws NumberFormatException.
            commParams.put("fy", Integer.parseInt(fy.substring(2)));
        }
    }

    private void setPeriod(Map<String, Object> commParams, ICalContext _ctx, Boolean isBatch) {
        String period = _ctx.getPeriod();
        String orignPeriod = _ctx.getPeriod();
        if (StringUtils.isNotEmpty(period)) {
            // Batch mode and the acct, acctcf and acctage functions send quarter or half-year
            // periods as their final month, padded to two digits: expmonth 6 becomes "M_M06" and
            // 12 becomes "M_M12".
            if (isBatch || "acct".equalsIgnoreCase(this.originalFormulas.get(0).getName()) || "acctcf".equalsIgnoreCase(this.originalFormulas.get(0).getName()) || "acctage".equalsIgnoreCase(this.originalFormulas.get(0).getName())) {
                // 季度、半年期间转换为其结束月份
                if ((period.contains("Q_Q") || period.contains("HF")) && StringUtils.isNotEmpty(_ctx.getCubeNumber())) {
                    QFilter modelFilter = new QFilter("model.number", "=", _ctx.getCubeNumber());
                    QFilter periodnumber = new QFilter("number", "=", _ctx.getPeriod());
                    DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", "id, expmonth", new QFilter[]{periodnumber, modelFilter});
                    period = "M_M" + (Integer.parseInt(periodObj.getString("expmonth"))<10?("0"+periodObj.getString("expmonth")):periodObj.getString("expmonth"));
                }
            }
            // Standard periods are sent as an int together with their period type, and anything
            // else as 0; original_period holds the possibly converted number, not the context's.
            if (PeriodUtils.isStandardPeriod(period)) {
                commParams.put("period", PeriodUtils.trans2IntPeriod(period));
                commParams.put("period_type", PeriodUtils.getPeriodType(period));
            } else {
                commParams.put("period", 0);
            }
            commParams.put("original_period", period);

            if (StringUtils.isEmpty(_ctx.getCubeNumber())) {
                return;
            }
            Long modelId = MemberReader.findModelIdByNum(_ctx.getCubeNumber());
            Long periodDimId = MemberReader.getDimensionIdByNum(modelId, "Period");
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("bcmdim", "=", periodDimId);
            DynamicObject[] memberDims = BusinessDataServiceHelper.load("bcm_membermapentity", "id, bcmdim, bcmdim.membermodel, bcmmember, assttype, asstmember, model", qFilter.toArray());
            Boolean isSupportScopePeriod = (Boolean) _ctx.getProperty("isSupportScopePeriod");
            for (DynamicObject memberDim : memberDims) {
                // Mappings are matched against the unconverted context period, case-insensitively,
                // and only mappings from the period member tree count.
                if (memberDim.getString("bcmmember").equalsIgnoreCase(orignPeriod) && memberDim.getString("bcmdim.membermodel").equals("bcm_periodmembertree")) {

                    orignPeriod = memberDim.getString("asstmember");
                    // A numeric mapped value replaces period as an int and, with scope support,
                    // drops the scope range.
                    if (NumberUtils.isNumber(orignPeriod)) {
                        commParams.put("period", Integer.parseInt(orignPeriod));
                        if (isSupportScopePeriod) {
                            commParams.remove("scopePeriod");
                        }
                    } else {
                        if (isSupportScopePeriod) {
                            // With scope support, a non-numeric mapped value resolves either to a
                            // two-element range, stored as scopePeriod with isAdjustPeriod set, or
                            // to a single period string that replaces period and clears the scope.
                            DataCollectUtil.dealScopePeriodByCommonDim(orignPeriod, null, periodList -> {
                                String[] scopePeriod = new String[]{periodList.get(0), periodList.get(1)};
                                commParams.put("scopePeriod", scopePeriod);
                                commParams.put("isAdjustPeriod", true);
                            }, periodStr -> {
                                commParams.put("period", periodStr);
                                commParams.remove("scopePeriod");
                            });
                        } else {
                            commParams.put("period", orignPeriod);
                        }
                    }
                    break;
                }
            }

            if (StringUtils.isEmpty(_ctx.getYear()) || StringUtils.isEmpty(_ctx.getCubeNumber())) {
                return;
            }
            // Start and end dates come from the year and the converted period, not from any mapped
            // value.
            Date[] startAndEndDate = PeriodUtils.calcStartAndEndDate(modelId, _ctx.getYear(), period);
            if (startAndEndDate != null) {
                commParams.put("startDate", PeriodUtils.formatDate(startAndEndDate[0]));
                commParams.put("endDate", PeriodUtils.formatDate(startAndEndDate[1]));
            }
        }
    }

    private void setCurrency(Map<String, Object> commParams, ICalContext _ctx, Boolean isBatch) {
        // 批量计算及acct函数不在此处设置币种
        if (isBatch || "acct".equalsIgnoreCase(this.originalFormulas.get(0).getName())) {
            return;
        }
        String currency = _ctx.getCurrency();
        if (StringUtils.isNotEmpty(currency)) {
            commParams.put("currency", currency);
        }
    }

    @Override
    protected void initFormula() {
    }

    private void setCommonDimension(Map<String, Object> commParams, ICalContext _ctx) {
        String commonDimension = _ctx.getCommonDimension();
        // Only acct and acctcf receive the common dimension.
        if (StringUtils.isNotEmpty(commonDimension) && (("acct".equalsIgnoreCase(this.originalFormulas.get(0).getName()) || "acctcf".equalsIgnoreCase(this.originalFormulas.get(0).getName())))) {
            commParams.put("commondimension", commonDimension);
        }
    }
}
