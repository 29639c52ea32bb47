/*
 * Edits the weave-info formula of one spreadsheet cell in a dialog and hands the result back to
 * the form that opened it. On creation it reads the cell at the row and column passed as custom
 * parameters, trims the formula's leading and trailing characters, and fills a text field and a
 * type field. Clear, save and close respond both as toolbar items and as clickable controls. Clear
 * and save return a two-element string array to the parent and close the view. Save rebuilds the
 * formula from the chosen type's prefix, the text and a closing parenthesis.
 */
package kd.fi.bcm.formplugin.template;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.spread.domain.Cell;

/**
 * <p>公式，加载公式信息</p>
 *
 */
public class TemplateWeaveInfoPlugin extends AbstractTemplateBasePlugin {

    private static final String WEAVE_TEXT = "weavetext";
    private static final String WEAVE_FIELD = "weavefield";//编织信息字段
    private static final String BAR_ITEM_CLEAR = "baritemclear";
    private static final String BAR_ITEM_SAVE = "baritemsave";
    private static final String BAR_ITEM_CLOSE = "baritemclose";

    @Override
    public void initialize() {
        super.initialize();
        // Toolbar items arrive through itemClick and standalone controls through click, so both
        // listener kinds are registered and both handlers run the same actions.
        addItemClickListeners("toolbarap");
        addClickListeners(BAR_ITEM_CLEAR, BAR_ITEM_SAVE, BAR_ITEM_CLOSE);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //获取cell信息
        Cell cell = getEffectiveSheet()
                .getCell(
                        (Integer) this.getFormCustomParam("selectrow"),
                        (Integer) this.getFormCustomParam("selectcol"));

        String formula = cell.getFormula();
        if (formula != null) {
            // Prefixes are tested in the order UNIT, DATE, CURRENCY; a formula that matches none
            // leaves both fields unchanged.
            if(formula.startsWith(WeaveInfoEnum.UNIT.getFormlua())){
                // Drops five leading characters and the last one, so a 12-character formula yields
                // characters 5 through 10, six in all, before trimming.
                String ss = formula.substring(5, formula.length() - 1);
                this.getModel().setValue(WEAVE_TEXT, ss.trim());
                this.getModel().setValue(WEAVE_FIELD,WeaveInfoEnum.UNIT.getWeavefiled());
            }else if (formula.startsWith(WeaveInfoEnum.DATE.getFormlua())){
                String ss = formula.substring(5, formula.length() - 1);
                this.getModel().setValue(WEAVE_TEXT, ss.trim());
                this.getModel().setValue(WEAVE_FIELD,WeaveInfoEnum.DATE.getWeavefiled());
            }else if (formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())){
                // The currency branch drops nine leading characters instead of five, while the
                // last character is still removed.
                String ss = formula.substring(9, formula.length() - 1);
                this.getModel().setValue(WEAVE_TEXT, ss.trim());
                this.getModel().setValue(WEAVE_FIELD,WeaveInfoEnum.CURRENCY.getWeavefiled());
            }

        } else {
            // A cell without a formula opens with empty text and type "1" preselected.
            this.getModel().setValue(WEAVE_TEXT, (String) null);
            this.getModel().setValue(WEAVE_FIELD,"1");//默认为制表单位选择
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BAR_ITEM_CLEAR:
                //清空
                this.setFmlua(new String[]{null, null});
                break;
            case BAR_ITEM_SAVE:
                //保存
                Object weavetext = this.getModel().getValue(WEAVE_TEXT);
                String weaveinfo=null;
                StringBuilder sb=new StringBuilder();
                String weavefiled = (String) this.getModel().getValue(WEAVE_FIELD);
                // Codes "1", "2" and "3" map to UNIT, DATE and CURRENCY, the same pairing used
                // when the fields are loaded.
                switch (weavefiled){
                    case "1":
                        weaveinfo = WeaveInfoEnum.UNIT.getFormlua();
                        break;
                    case "2":
                        weaveinfo= WeaveInfoEnum.DATE.getFormlua();
                        break;
                    case "3":
                        weaveinfo=WeaveInfoEnum.CURRENCY.getFormlua();
                        break;
                    default:
                        break;
                }
                // With text "abc" the result is the type prefix followed by "abc)"; an empty field
                // gives just the prefix and ")".
                sb.append(weaveinfo).append(weavetext == null ? "" : weavetext).append(')');
                // The parent receives a pair: the full formula first and the bare text second.
                // An empty text field is sent as an empty string.
                this.setFmlua(new String[]{sb.toString(), weavetext == null ? "" : weavetext.toString()});
                break;
            case BAR_ITEM_CLOSE:
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Mirrors click for toolbar items; a change to one save branch must be repeated in the
        // other to keep both paths producing the same formula.
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BAR_ITEM_CLEAR:
                //清空
                this.setFmlua(new String[]{null, null});
                break;
            case BAR_ITEM_SAVE:
                //保存
                Object weavetext = this.getModel().getValue(WEAVE_TEXT);
                String weaveinfo=null;
                StringBuilder sb=new StringBuilder();
                String weavefiled = (String) this.getModel().getValue(WEAVE_FIELD);
                switch (weavefiled){
                    case "1":
                        weaveinfo = WeaveInfoEnum.UNIT.getFormlua();
                        break;
                    case "2":
                        weaveinfo= WeaveInfoEnum.DATE.getFormlua();
                        break;
                    case "3":
                        weaveinfo=WeaveInfoEnum.CURRENCY.getFormlua();
                        break;
                    default:
                        break;
                }
                sb.append(weaveinfo).append(weavetext == null ? "" : weavetext).append(')');
                this.setFmlua(new String[]{sb.toString(), weavetext == null ? "" : weavetext.toString()});
                break;
            case BAR_ITEM_CLOSE:
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Data is handed to the parent before the view closes, so the parent receives it while this
     * dialog is still open; every clear and save ends the dialog here.
     */
    private void setFmlua(final String[] strings) {
        this.getView().returnDataToParent(strings);
        this.getView().close();
    }
}
