/*
 * Base for the formula handlers. Each subclass turns an expression into a new expression for a
 * calculation line and reports a name through getName. Subclasses share helpers that normalise raw
 * parameters, parse formula text into an expression, and hand sub-expressions back to the shared
 * adjustment formula parser.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public abstract class AbstractFormulaHandler {
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AbstractFormulaHandler.class);

    public abstract Expression dealFormula(AdjustOperationContext ctx, Expression temp, CalcLine line);

    public abstract String getName();

    /**
     * A null parameter becomes the empty string, so isBlank treats it as blank. Every double quote
     * is removed, not only the outer ones, so ' "A" ' gives A.
     */
    protected String handelParam(Object param) {
        return param == null ? "" : param.toString().trim().replaceAll("\"", "");
    }

    protected boolean isBlank(Object param) {
        String temp = handelParam(param);
        return StringUtils.isBlank(temp);
    }

    protected Expression parseFormula(String formula) {
        Expression expr_Temp = null;
        try {
            expr_Temp = ExcelFormulaPaserHelper.parse(formula);
        } catch (Exception e) {
            // A parse failure is not thrown. The caller gets a string expression holding the
            // localized message, filled in with the formula text and the exception message.
            return new StringExpr(String.format(ResManager.loadKDString("公式%1$s解析失败，失败原因：%2$s", "AbstractFormulaHandler_1", "fi-bcm-business", new Object[0]), formula, e.getMessage()));
        }
        return expr_Temp;
    }

    protected Expression walkExpress(AdjustOperationContext ctx, Expression expr, CalcLine line) {
        return AdjustFormulaParseHelper.parseExpress(ctx, expr, line);
    }
}
