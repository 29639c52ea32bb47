/*
 * Recomputes the amounts of a multi-currency entry. From the pre-conversion amount and each
 * currency's rate it derives the amount in the default currency and in every other currency. If
 * the pre-conversion amount was not edited, it is first back-calculated from a changed target
 * amount and that target's rate. Missing rates can be fetched from the conversion service for the
 * entry's dimension combination, and fetch errors are attached to the input node. needInsulateVer
 * returns true, so the proxy caches one handler per model, scenario, year and period, the same ids
 * the conversion service is built with.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertPathNode;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.inputReader.ConvertMoneyNode;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * @Description 带货币单据金额输入处理器
 */
public class ConvertInputMoneyHandler extends AbstractInputMoneyHandler {
    /**
     * 单据多货币汇率换算服务
     */
    private final AdjustConvertService convertService;
    /**
     * 复用convertPath对象
     */
    private final AdjustConvertPathNode convertPath = new AdjustConvertPathNode();

    public ConvertInputMoneyHandler(AdjustOperationContext ctx) {
        super(ctx);
        // The conversion service is created once per handler from the context's model, scenario,
        // year and period ids.
        this.convertService = new AdjustConvertService(getCtx().getModelId(),
            getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId());
    }

    /**
     * 处理换算金额输入，按换算前金额和汇率计算各币别金额
     */
    @Override
    public ConvertMoneyNode resolveInputValue(Object input) {
        // Input of any other type fails with ClassCastException. A null input is returned as null.
        ConvertMoneyNode inputMoneyNode = (ConvertMoneyNode)input;
        if (inputMoneyNode != null) {
            CurrencyMoneyNode cvtBeforeNode = inputMoneyNode.getCvtBeforMoneyNode();
            // The pre-conversion amount is settled before any conversion, because every target
            // amount below is computed from it.
            if (!cvtBeforeNode.isChanged()) {
                cvtBeforeNode.setSummoney(resolveNewCvtBeforeSumMoney(inputMoneyNode));
            }
            dealCurrencyMoneyNode(cvtBeforeNode);
            convert(inputMoneyNode, inputMoneyNode.getDefaultMoneyNode());
            for (CurrencyMoneyNode moneyNode : inputMoneyNode.getOtherMoneyNodeMap().values()) {
                convert(inputMoneyNode, moneyNode);
            }
        }
        return inputMoneyNode;
    }

    private void convert(ConvertMoneyNode inputMoneyNode, CurrencyMoneyNode moneyNode) {
        CurrencyMoneyNode beforeNode = inputMoneyNode.getCvtBeforMoneyNode();
        // When the pre-conversion amount counts as zero, each target amount is cleared to null
        // rather than set to zero.
        if (isZero(beforeNode.getSummoney())) {
            moneyNode.setSummoney(null);
        } else {
            // A rate is fetched only when automatic rate fetching is enabled for the entry and the
            // current rate counts as zero. The fetched rate is stored on the currency node.
            if (inputMoneyNode.autoGainNewRate() && isZero(moneyNode.getRate())) {
                moneyNode.setRate(resolveNewRate(inputMoneyNode, beforeNode.getCurrencyNumber(),
                    moneyNode.getCurrencyNumber()));
            }
            // If the rate still counts as zero after the fetch step, the target amount is cleared.
            if (isZero(moneyNode.getRate())) {
                moneyNode.setSummoney(null);
            } else {
                // For example, 100 at rate 6.5 gives 650.0. No rounding is applied here.
                moneyNode.setSummoney(beforeNode.getSummoney().multiply(moneyNode.getRate()));
            }
        }
        dealCurrencyMoneyNode(moneyNode);
    }

    /**
     * 当换算前本位币金额未修改时，使用换算后金额反算
     */
    private BigDecimal resolveNewCvtBeforeSumMoney(ConvertMoneyNode inputMoneyNode) {
        CurrencyMoneyNode cvtBeforeNode = inputMoneyNode.getCvtBeforMoneyNode();
        CurrencyMoneyNode cvtAfterNode = null;

        //统一外币和本位币类型，之后能同用一个findFirst
        List<CurrencyMoneyNode> moneyNodeList = new ArrayList<>(7);
        moneyNodeList.add(inputMoneyNode.getDefaultMoneyNode());
        moneyNodeList.addAll(inputMoneyNode.getOtherMoneyNodeMap().values());
        //外币和本位币里面找到一个有修改并且汇率和金额都有值的
        cvtAfterNode = moneyNodeList.stream().filter(p -> p.isChanged() && !isZero(p.getRate()) && !isZero(p.getSummoney())).findFirst().orElse(null);
        if (cvtAfterNode == null) {
            // With no usable changed target, the existing pre-conversion amount is kept.
            return cvtBeforeNode.getSummoney();
        } else {
            //公式：换算后金额/换算汇率
            return cvtAfterNode.getSummoney().divide(cvtAfterNode.getRate(), 4, RoundingMode.HALF_UP);
        }
    }

    /**
     * 获取汇率
     * @param srcCurrencyNum
     * @param tarCurrencyNum
     */
    private BigDecimal resolveNewRate(ConvertMoneyNode inputMoneyNode, String srcCurrencyNum, String tarCurrencyNum) {
        // The shared path object is filled from the entry's dimension combination, with the
        // conversion organisation taken from its Entity value. The finally block clears it, so
        // each call starts from an empty path.
        convertPath.getDimComb().putAll(inputMoneyNode.getDimComb());
        convertPath.setCvtOrg(convertPath.getDimComb().get("Entity"));
        convertPath.setSrcCurrency(MemberReader.findCurrencyMemberByNum(getCtx().getModelNum(), srcCurrencyNum).getId());
        convertPath.setTarCurrency(MemberReader.findCurrencyMemberByNum(getCtx().getModelNum(), tarCurrencyNum).getId());
        try {
            return getConvertService().resolveConvertPathRate(convertPath);
        } catch (Throwable t) {
            inputMoneyNode.addErrorMsg(AdjustmentServiceHelper.toString_Adj(t));
            return null;
        } finally {
            convertPath.clear();
        }
    }

    public AdjustConvertService getConvertService() {
        return convertService;
    }

    @Override
    public boolean needInsulateVer() {
        return true;
    }
}
