/*
 * Validates a value typed into a debit or credit column of a spreadsheet entry sheet and clears
 * any input that is not allowed. checkInputValueValid reads the column's entitysign from row 0 to
 * build the debit and credit column names, adding a currency suffix for multi-currency columns. It
 * then uses indexmap to locate those columns. Each clearing is applied both to the server-side
 * Sheet and to the client through SpreadClientInvoker.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * 分录录入帮助类
 *
 */
public class AdjustPaperTemplateHelper {
    
    /**
     * 判断输入的值是否合法，如果不合法清空
     * @param selectCell 当前录入单元格
     * @param indexmap 列坐标映射
     * @param sheet 套打控件单元格
     * @param spreadKey 套打控件key
     * @param view 当前视图视图
     * @return 是否合法
     */
    public static boolean checkInputValueValid(Cell selectCell, Map<String, Integer> indexmap, Sheet sheet, String spreadKey, IClientViewProxy view, IFormView formView) {
        
        // 当前录入列
        int row = selectCell.getRow();
        int col = selectCell.getCol();
        
        // 当前列坐标对应实体编码
        Cell colCell = sheet.getCell(0, col);
        // A column whose row-0 cell has no entitysign is not an amount column, so the input is
        // rejected.
        if (colCell.getUserObject("entitysign") == null) {
            return false;
        }
        // An emptied cell needs no checks and counts as valid.
        if (selectCell.getValue() == null) {
            return true;
        }
        String entitySign = colCell.getUserObject("entitysign").toString();
        String curNumber = null;
        // For a multi-currency sign such as debit_USD, the part after the first underscore becomes
        // curNumber, giving the names debit_USD and credit_USD.
        if (!StringUtils.isEmpty(entitySign) && AdjustOffsetHelper.isMultiCurrencyCol(entitySign)) {
           
            String[] split = entitySign.split("_");
            if (split != null && split.length > 1) {
                curNumber = split[1];
            }
        }
        String debit = StringUtils.isEmpty(curNumber) ? "debit" : "debit_" + curNumber;
        String credit = StringUtils.isEmpty(curNumber) ? "credit" : "credit_" + curNumber;
        // Signs that start with neither name, such as a non-amount column, are rejected.
        if (!(entitySign.startsWith(debit) || entitySign.startsWith(credit))) {
            return false;
        }
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        
        Cell cell0 = sheet.getCell(0, col);
        if (cell0.getUserObject("entitysign") != null) {
            
            // 借贷两列都有值时，清空此行另一列的数据
            if (vildValueAndFormula(sheet.getCell(row, indexmap.get(debit))) 
                    && vildValueAndFormula(sheet.getCell(row, indexmap.get(credit)))) {
                // Keeps one side per row: typing into the debit column clears the credit cell of
                // the same row, and typing into the credit column clears the debit cell.
                if (col == indexmap.get(debit) || col == indexmap.get(credit)) {
                    
                    int tempCol = col == indexmap.get(debit) ? indexmap.get(credit) : indexmap.get(debit);
                    // Both the value and the formula are cleared, because vildValueAndFormula
                    // counts either one as filled.
                    sheet.getCell(row, tempCol).setValue(null);
                    sheet.getCell(row, tempCol).setFormula(null);
                    cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, tempCol, null));
                    SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, cellValues);
                }
            }
            
            // 金额位数限制
            try {
                BigDecimal money = InvestUtils.convertToBigDecimal(selectCell.getValue());
                // An amount that exceeds the allowed precision or scale is cleared with a tip, and
                // the method still goes on to return true.
                if (money != null && (money.precision() > AdjustOffsetHelper.MONEY_PRECISION || money.scale() > AdjustOffsetHelper.MONEY_SCALE)) {
                    formView.showTipNotification(
                            String.format(ResManager.loadKDString("金额的位数限制为（%1$s,%2$s）,输入的金额不满足该格式，请重新输入。", 
                                    "AdjustOffsetHelper_0", "fi-bcm-formplugin", new Object[0]),
                                    AdjustOffsetHelper.MONEY_PRECISION, AdjustOffsetHelper.MONEY_SCALE));
                    sheet.getCell(row, col).setValue(null);
                    cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, null));
                    SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, cellValues);
                }
            } catch (Exception ext) {
                formView.showTipNotification(ResManager.loadKDString("请填入合法的数值。", 
                        "AdjustOffsetHelper_1", "fi-bcm-formplugin", new Object[0]));
                sheet.getCell(row, col).setValue(null);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, null));
                SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, cellValues);
                return false;
            }
            
            return true;
        }
        return false;
    }
    
    /**
     * 判断单元格是否有值，或者是含有公式
     * @param cell
     * @return
     */
    public static boolean vildValueAndFormula(Cell cell) {
        
        // A formula cell counts as filled even when its value is still null.
        return cell.hasFormula() || cell.getValue() != null;
        
    }
}
