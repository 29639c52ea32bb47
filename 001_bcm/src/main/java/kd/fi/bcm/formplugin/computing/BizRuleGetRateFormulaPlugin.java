/*
 * Edits the arguments of a getRate(...) formula and hands the result back to the calling view.
 * When the form opens, afterCreateNewData fills the rate-scheme combo from the model's
 * exchange-rate entity members. It then either parses the passed-in "formula" parameter back into
 * the fields or fills in defaults. Pressing btnok rebuilds the formula string from the fields and
 * returns it under the key "formula". transFormulaExpr2Formula and the builder in click must agree
 * on argument order: source, target, rate type, rate scheme, then the optional scenario, year and
 * period numbers.
 */
package kd.fi.bcm.formplugin.computing;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.lang.StringUtils;

/**
 *
 *汇率表中表间取数参数界面
 */
public class BizRuleGetRateFormulaPlugin extends AbstractBaseFormPlugin {
    /**
     * The three dimension fields. initialize sets them up as leaf-only single-member pickers, and
     * registerListener attaches the before-select listener to them.
     */
    private static final List<String> DIMKEYS = Lists.newArrayList("scenario", "year", "period");
    /**
     * Set as a side effect of getRateComboItems when a scheme's name equals the localized
     * general-scheme label. Each instance of this form holds its own value.
     */
    private String COMMONRATESCHEMENUMBER;//通用汇率方案
    /**
     * Written into source when the form opens without a formula, and later emitted verbatim
     * between quotes by click.
     */
    private static String ORGCURRENCY = "ctx.E.EC";//账套币别
    /**
     * Default for target, treated the same way as ORGCURRENCY.
     */
    private static String CURRENCYNOW = "ctx.C.number";//当前币别
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // Builds a key-to-type map for the three dimension fields with LEAF and passes it to
        // initSingleMemberF7.
        this.asMapF7toType(DIMKEYS, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        // This plugin handles the before-F7-select event for all three dimension pickers.
        BasedataEdit sceneEdit = (BasedataEdit) getView().getControl("scenario");
        sceneEdit.addBeforeF7SelectListener(this);
        BasedataEdit yearEdit = (BasedataEdit) getView().getControl("year");
        yearEdit.addBeforeF7SelectListener(this);
        BasedataEdit periodEdit = (BasedataEdit) getView().getControl("period");
        periodEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The combo items must be loaded first, because getRateComboItems also sets
        // COMMONRATESCHEMENUMBER, which the default branch below reads.
        ComboEdit fieldEditor1 = this.getView().getControl("ratescheme");
        List<ComboItem> comboItemsRate = getRateComboItems();
        fieldEditor1.setComboItems(comboItemsRate);
        if(getFormCustomParam("formula")!=null){
            String formula =(String) getFormCustomParam("formula");
            //将表达式对应到界面
            Map<String,String> info = transFormulaExpr2Formula(formula);
            try{
            String source =  info.get("source");
            String target = info.get("target");
            String ratetype = info.get("ratetype");
            String ratescheme = info.get("ratescheme");
            String sNumber = info.get("sNumber");
            String yearNumber = info.get("yearNumber");
            String periodNumber  = info.get("periodNumber");

            // Dimensions absent from the formula give null numbers here. A member that is not
            // found leaves its field empty.
            DynamicObject scenario =  DimensionServiceHelper.queryMemberIdByNumber("bcm_scenemembertree", getModelId(), sNumber);
            DynamicObject year = DimensionServiceHelper.queryMemberIdByNumber("bcm_fymembertree", getModelId(), yearNumber);
            DynamicObject period = DimensionServiceHelper.queryMemberIdByNumber("bcm_periodmembertree", getModelId(), periodNumber);
                if(scenario!=null){
                    getModel().setValue("scenario",scenario.getLong("id") );
                }
                if(year!=null){
                    getModel().setValue("year",year.getLong("id") );
                }
                if(period!=null) {
                    getModel().setValue("period", period.getLong("id"));
                }
                getModel().setValue("source",source);
                getModel().setValue("target",target);
                getModel().setValue("ratetype",ratetype);
                getModel().setValue("ratescheme",ratescheme);
            }catch (Exception exception){
                // Only logs, so any fields already set stay filled and the form still opens.
                log.error("error",exception);
            }
        }else {
            // Defaults for a new formula: context currencies, closing rate, and the general scheme
            // only if a scheme with that label was found.
            getModel().setValue("source",ORGCURRENCY);
            getModel().setValue("target",CURRENCYNOW);
            getModel().setValue("ratetype","ClosingRate");
            if(StringUtils.isNotEmpty(COMMONRATESCHEMENUMBER)){
                getModel().setValue("ratescheme",COMMONRATESCHEMENUMBER);
            }
        }
    }

    /**
     * 获取全部的汇率方案
     */
    private List<ComboItem> getRateComboItems(){
        // Lists every entity member of the current model flagged isexchangerate, using the name as
        // the caption and the number as the stored value.
        List<ComboItem> comboItems = Lists.newArrayList();
        QFilter filter1 = new QFilter("model","=",getModelId());
        QFilter filter2 = new QFilter("isexchangerate","=",true);
        DynamicObjectCollection   dynamicObjectCollection = QueryServiceHelper.query("bcm_entitymembertree","number,name",new QFilter[]{filter1,filter2});
        if(dynamicObjectCollection!=null){
            for(DynamicObject dyo:dynamicObjectCollection){
                // Compared with the localized label. If several rows carry that name, the last one
                // read wins.
                if(getDesc() .equals( dyo.getString("name"))){
                    COMMONRATESCHEMENUMBER =dyo.getString("number");
                }
                ComboItem item =new ComboItem(new LocaleString(dyo.getString("name")),dyo.getString("number") );
                comboItems.add(item);
            }
        }
       return comboItems;
    }

    /**
     * The localized general-scheme label used for the name match in getRateComboItems.
     */
    private String getDesc() {
        return ResManager.loadKDString("通用汇率方案", "BizRuleGetRateFormulaPlugin_2",
                "fi-bcm-formplugin", new Object[0]);
    }


    /**
     * Returns an empty map unless the formula holds both parentheses. Keys for missing optional
     * arguments are simply absent.
     */
    private Map<String, String > transFormulaExpr2Formula(String formula){
        Map<String,String> resultMap = new HashMap<>(7);
        if (StringUtils.isNotEmpty(formula) && formula.contains("(") && formula.contains(")")) {
            //source,target,ratetype, ratescheme,sNumber,yearNumber,periodNumber
            String info = formula.substring(formula.indexOf("(") + 2, formula.indexOf(")") - 1);
            // The split is a plain comma split, so no value may itself contain a comma. Stray
            // quotes left on each piece are removed below.
            String[] infoStr= info.split(",");
            resultMap.put("source",infoStr[0].replace("\"",""));
            resultMap.put("target",infoStr[1].replace("\"",""));
            resultMap.put("ratetype",infoStr[2].replace("\"",""));
            resultMap.put("ratescheme",infoStr[3].replace("\"",""));
            // Positions 5 to 7 are optional and keep their order, so an empty "" in position 5
            // still lets year and period land in 6 and 7.
            if(infoStr.length>=5){
                resultMap.put("sNumber",infoStr[4].replace("\"",""));
            }
            if(infoStr.length>=6){
                resultMap.put("yearNumber",infoStr[5].replace("\"",""));
            }
            if(infoStr.length>=7){
                resultMap.put("periodNumber",infoStr[6].replace("\"",""));
            }
        }
        return resultMap;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if("btnok".equals(key)){
            //source,target,ratetype,ratescheme
            //source,target,ratetype, ratescheme,sNumber,yearNumber,periodNumber
            String sNumber = (null == this.getModel().getValue("scenario")) ? "" : ((DynamicObject)this.getModel().getValue("scenario")).getString("number");
            String yNumber = (null == this.getModel().getValue("year")) ? "" : ((DynamicObject)this.getModel().getValue("year")).getString("number");
            String pNumber = (null == this.getModel().getValue("period")) ? "" : ((DynamicObject)this.getModel().getValue("period")).getString("number");
            String source = (String) this.getModel().getValue("source");
            String target = (String) this.getModel().getValue("target");
            String ratetype = (String) this.getModel().getValue("ratetype");
            String ratescheme = (String) this.getModel().getValue("ratescheme");
            StringBuilder sb = new StringBuilder();
            // With source A, target B, ClosingRate, scheme S1 and only period P1 chosen, the
            // result is getRate("A","B","ClosingRate","S1","","","P1"). With no dimensions chosen,
            // it stops after "S1".
            sb.append("getRate(");
            sb.append("\"").append(source).append("\"").append(",")
                    .append("\"").append(target).append("\"").append(",")
                    .append("\"").append(ratetype).append("\"").append(",")
                    .append("\"").append(ratescheme).append("\"");
            // An omitted dimension that a later one follows is written as "", so each keeps its
            // position when parsed.
            if(StringUtils.isNotEmpty(sNumber) || StringUtils.isNotEmpty(yNumber) || StringUtils.isNotEmpty(pNumber)){
                sb.append(",").append("\"").append(sNumber).append("\"");
            }
            if(StringUtils.isNotEmpty(yNumber) || StringUtils.isNotEmpty(pNumber)){
                sb.append(",").append("\"").append(yNumber).append("\"");
            }
            if(StringUtils.isNotEmpty(pNumber)){
                sb.append(",").append("\"").append(pNumber).append("\"");
            }
            sb.append(")");
            Map<String, String> map = Maps.newHashMap();
            map.put("formula", sb.toString());
            // The parent receives a map holding only the key "formula". The view then closes.
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }
}
