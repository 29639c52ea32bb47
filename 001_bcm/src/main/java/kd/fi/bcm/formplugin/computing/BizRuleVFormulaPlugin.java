/*
 * Drives a dialog that builds a v() formula from dimension members and an optional relative period
 * chosen on the form, and also parses an existing formula back into those fields. On OK, the click
 * handler walks the form's properties and turns each chosen "bcm_" member into a
 * shortnumber@number parameter via wrapFormulaParam and wrapJsFormulaParam. It then returns a
 * double-quoted formula and a single-quoted jsFormula to the parent view. When a "formula" param
 * is passed in, initPageviewPanelValues fills combo_period and the member F7s from it. The
 * dynamically added period combo and the fiscal-year/period member trees clear each other in
 * propertyChanged, so the form keeps only one way of giving the period.
 */
package kd.fi.bcm.formplugin.computing;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.intergration.formula.VFormulaPlugin;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

import org.apache.commons.lang.StringUtils;

public class BizRuleVFormulaPlugin extends VFormulaPlugin {

    /**
     * When the "radiogroupfield" param equals this value, the period controls and several
     * dimension trees are hidden, and the period choice is ignored while building the formula.
     */
    private static final String TARGET = "2";
    /**
     * Dimension keys whose single-member F7 is registered with the LEAF type in initialize.
     */
    private static final List<String> DIMKEYS = Lists.newArrayList("account","audittrail","changetype","internalcompany","multibook","scenario","entity","process","currency");
    /**
     * These three codes match the values of the combo items built in getPeriodDimComboItems and
     * map one-to-one to the period functions emitted in click.
     */
    private static final String LASTYEAREND = "1";
    private static final String SAMEPERIODLASTYEAR = "2";
    private static final String LASTPERIOD = "3";

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // Every key in DIMKEYS gets the same LEAF type before the F7s are initialised by the base
        // class.
        asMapF7toType(DIMKEYS, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String radiogroupfield = (String) getFormCustomParam("radiogroupfield");
        // In the TARGET mode the scenario, entity, process and currency trees are hidden along
        // with every period control.
        if (TARGET.equals(radiogroupfield)){
            getView().setVisible(Boolean.FALSE, new String[]{
                "bcm_scenemembertree","bcm_entitymembertree","bcm_processmembertree","bcm_currencymembertree","combo_period","bcm_periodmembertree","bcm_fymembertree"
            });
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // combo_period is added to the metadata at runtime by addFieldToMemberpanel, so its
        // ComboEdit control is built and bound to this view and model here.
        if ("combo_period".equals(e.getKey())){
            ComboEdit edit = new ComboEdit();
            edit.setKey(e.getKey());
            edit.setFieldKey(e.getKey());
            edit.setView(getView());
            edit.setModel(getModel());
            e.setControl(edit);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String item = ((Control) evt.getSource()).getKey();
        // Only the OK button builds a result, yet the view is closed after every click that
        // reaches this handler.
        if ("btnok".equals(item)){
            String radiogroupfield = (String) getFormCustomParam("radiogroupfield");
            if (StringUtils.isNotEmpty(radiogroupfield)){
                // The formula is built as radiogroupfield + "v(" + params. For example, with
                // radiogroupfield "1", an account member numbered 1001 whose dimension shortnumber
                // is X, and combo value "3", the result is 1v("X@1001",getLastPeriod()) and the
                // jsFormula is 1v('X@1001,getLastPeriod()').
                StringBuffer formula = new StringBuffer(radiogroupfield).append("v").append('(');
                StringBuffer jsFormula = new StringBuffer(radiogroupfield).append("v").append('(');
                // These are atomic holders because the lambda below can only capture effectively
                // final variables. exit records whether anything was added, and periodStr holds
                // the period function.
                AtomicBoolean exit = new AtomicBoolean(false);
                AtomicReference<String> periodStr= new AtomicReference<>("");
                // 只是为了给jsFormula拼装期间编码加的标
                AtomicInteger i = new AtomicInteger(0);
                getModel().getDataEntity().getDataEntityType().getProperties().forEach(p -> {
                    // F7 properties come with companion "_id" properties, which are skipped so
                    // that each member is emitted once. This test also picks up bcm_fymembertree
                    // and bcm_periodmembertree, so fixed period members become ordinary
                    // parameters.
                    if (p.getName().startsWith("bcm_") && !p.getName().endsWith("_id")){
                        String dimname = p.getName();

                        // formula takes any non-null value, while jsFormula below additionally
                        // requires a non-empty string.
                        if (getModel().getValue(dimname) != null ) {
                            formula.append(wrapFormulaParam(dimname));
                            formula.append(',');
                            exit.set( true);
                        }
                        if (getModel().getValue(dimname) != null && StringUtils.isNotEmpty(getModel().getValue(dimname).toString())) {
                            // The opening single quote goes in only before the first jsFormula
                            // parameter; i counts the parameters already appended.
                            if (i.get() == 0) {
                                jsFormula.append("'");
                            }
                            jsFormula.append(wrapJsFormulaParam(dimname));
                            jsFormula.append(',');
                            i.getAndIncrement();
                        }
                    } else if ("combo_period".equals(p.getName())){
                        String choosePeriod = (String) getModel().getValue("combo_period");
                        // In TARGET mode a selected period choice is skipped entirely and does not
                        // set exit.
                        if (StringUtils.isNotEmpty(choosePeriod) && !TARGET.equals(radiogroupfield)){
                            // If the period is the only thing chosen, the opening quote is still
                            // needed, and i is bumped so that no later member adds a second quote.
                            if (i.get() == 0){
                                jsFormula.append("'");
                                i.getAndIncrement();
                            }
                            if (LASTYEAREND.equals(choosePeriod)){
                                periodStr.set("getLastYearEnd(),");
                            } else if (SAMEPERIODLASTYEAR.equals(choosePeriod)){
                                periodStr.set("FY@ctx.FY.lastYear(),");
                            } else if (LASTPERIOD.equals(choosePeriod)){
                                periodStr.set("getLastPeriod(),");
                            }
                            exit.set( true);
                        }

                    }
                });
                // The formula is rejected when neither a member nor a usable period choice was
                // selected.
                if (!exit.get()){
                    throw new KDBizException(ResManager.loadKDString("v公式不能为空",
                            "BizRuleVFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]));
                }
                // The period function is placed after all dimension parameters and already carries
                // its own trailing comma.
                if (StringUtils.isNotEmpty(periodStr.get())){
                    formula.append(periodStr.get());
                    jsFormula.append(periodStr.get());
                }
                // This removes the trailing comma left by the last parameter before the closing
                // parenthesis (and, for jsFormula, the closing quote) is added.
                formula.deleteCharAt(formula.length() - 1);
                jsFormula.deleteCharAt(jsFormula.length() - 1);
                formula.append(')');
                jsFormula.append("'").append(')');

                Map<String, StringBuffer> formulaData =  new HashMap<>(16);
                formulaData.put("formula", formula);
                formulaData.put("jsFormula", jsFormula);
                getView().returnDataToParent(formulaData);
            }
        }
        getView().close();
    }

    /**
     * Builds an unquoted shortnumber@membernumber parameter for jsFormula. When no dimension or
     * enum matches, the prefix stays empty and the result is "@" followed by the member number.
     */
    private String wrapJsFormulaParam(String dimname) {
        StringBuilder param = new StringBuilder();
        DynamicObject dyna = getModel().getDataEntity().getDynamicObject(dimname);
        if (dimname.contains("bcm_userdefinedmembertree_")) {
            // For a property named bcm_userdefinedmembertree_ud1, this cuts at the prefix length
            // plus one to give "ud1", the custom dimension number. That number is then matched
            // case-insensitively within the current model.
            String userdefindMember = dimname.substring("bcm_userdefinedmembertree".length() + 1);// 找到自定义的标识 number
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", getModelId()).add("membermodel", "=", "bcm_userdefinedmembertree");
            qf.add("number", "=", QueryDimensionServiceHelper.getDimNumberEgnoreCase(userdefindMember, getModelId()));
            DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id,shortnumber",
                    qf.toArray());
            if (dim != null)
                param.append(dim.getString("shortnumber"));
        } else {
            SysDimensionEnum enumInfo = SysDimensionEnum.getEnumByTreeNumber(dimname);
            if (enumInfo != null)
                param.append(enumInfo.getShortnumber());
        }
        param.append("@");
        param.append(dyna.getString("number"));
        return param.toString();
    }

    /**
     * Same lookup as wrapJsFormulaParam, but the parameter is wrapped in double quotes for the
     * stored formula.
     */
    private String wrapFormulaParam(String propName){
        StringBuilder param = new StringBuilder();
        param.append('"');
        DynamicObject dyna = getModel().getDataEntity().getDynamicObject(propName);
        if (propName.contains("bcm_userdefinedmembertree_")) {
            String userdefindMember = propName.substring("bcm_userdefinedmembertree".length() + 1);// 找到自定义的标识 number
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", getModelId()).add("membermodel", "=", "bcm_userdefinedmembertree");
            qf.add("number", "=", QueryDimensionServiceHelper.getDimNumberEgnoreCase(userdefindMember, getModelId()));
            DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id,shortnumber",
                    qf.toArray());
            if (dim != null)
                param.append(dim.getString("shortnumber"));
        } else {
            SysDimensionEnum enumInfo = SysDimensionEnum.getEnumByTreeNumber(propName);
            if (enumInfo != null)
                param.append(enumInfo.getShortnumber());
        }
        param.append("@");
        param.append(dyna.getString("number"));
        param.append('"');
        return param.toString();
    }

    /**
     * 带入数值类型简写维度参数Map, 带入公式表达式
     */
    @Override
    public void initPageviewPanelValues() {
        Map<String, String> membValues = new HashMap<>();
        String formula = (String) getFormCustomParam("formula");
        // Without a "formula" param nothing is prefilled.
        if (formula != null) {
            try {
                String periodStr = "";
                // Only the first matching period token is recognised and removed, since the checks
                // form an else-if chain.
                if (formula.contains("getLastYearEnd()")) {
                    periodStr = LASTYEAREND;
                    formula = formula.replace("getLastYearEnd()", "");
                } else if (formula.contains("FY@ctx.FY.lastYear()")) {
                    periodStr = SAMEPERIODLASTYEAR;
                    formula = formula.replace("FY@ctx.FY.lastYear()", "");
                } else if (formula.contains("getLastPeriod()")) {
                    formula = formula.replace("getLastPeriod()", "");
                    periodStr = LASTPERIOD;
                }
                // Removing the period token leaves a dangling comma. For example,
                // 1v("X@1001",getLastPeriod()) becomes 1v("X@1001",) and then 1v("X@1001").
                if (formula.contains(",)")) {
                    formula = formula.replace(",)", ")");
                }
                if (StringUtils.isNotEmpty(periodStr)){
                    // The value is set inside beginInit/endInit so that propertyChanged does not
                    // fire and clear the fiscal-year and period trees.
                    getModel().beginInit();
                    getModel().setValue("combo_period", periodStr);
                    getModel().endInit();
                    getView().updateView("combo_period");
                }
                FunctionExpr expr = (FunctionExpr) ExcelFormulaPaserHelper.parse(formula);
                expr.getParameters().forEach(e -> {
                    String param = e.toString().replaceAll("\"", "");
                    // A parameter is split at its first "@", or at the first "." when there is no
                    // "@". If neither exists, the index is -1 and substring throws, so the catch
                    // below reports an invalid formula.
                    int pointIndex = param.indexOf("@");
                    if (pointIndex < 0)
                        pointIndex = param.indexOf(".");
                    String shortNum = param.substring(0, pointIndex);
                    String memberNum = param.substring(pointIndex + 1, param.length());
                    // Keys are shortnumbers, so when two parameters share one, the later parameter
                    // overwrites the earlier.
                    membValues.put(shortNum, memberNum);
                });
            } catch (Exception e1) {
                // Any failure during token removal, parsing or splitting is reported as an invalid
                // formula that quotes the formula text.
                throw new KDBizException(String.format(ResManager.loadKDString("%s 无效公式", "VFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]), formula));
            }

            membValues.entrySet().forEach(e -> {
                Tuple<String, String, String> dimInfo = super.shortNumber2NumberName.get(e.getKey());
                // Shortnumbers that the base class does not know are skipped silently.
                if (dimInfo == null)
                    return;
                String membEntityNum = dimInfo.p3;
                String dimnum = dimInfo.p1;
                String modelNum = MemberReader.findModelNumberById(getModelId());
                IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNum, dimnum, e.getValue());
                // An id of -1 means the member number was not found in that dimension. The user
                // gets a tip, and that field is left empty.
                if (memberByNumber.getId() == -1L) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("维度[%1$s]中不存在该成员编码[%2$s]",
                                    "VFormulaPlugin_1", "fi-bcm-formplugin", new Object[0]),
                            dimInfo.p2, e.getValue()));
                    return;
                }
                // A minimal member object holding only id, name and number is enough to fill the
                // F7 field.
                DynamicObject o = ORM.create().newDynamicObject(membEntityNum);
                o.set("id", memberByNumber.getId());
                o.set("name", memberByNumber.getName());
                o.set("number", memberByNumber.getNumber());
                getModel().setValue(sugarF7Key(membEntityNum, dimInfo.p1), o);
            });
        }
    }

    @Override
    public void addFieldToMemberpanel(FieldsetPanelAp fieldsetpanelap, Style style){
        super.addFieldToMemberpanel(fieldsetpanelap, style);
        FieldAp f7Field = new FieldAp();
        String key = "combo_period";
        // The period combo is created at runtime and appended to the member panel, with a label
        // shared by the field and its container.
        f7Field.setName(new LocaleString(ResManager.loadKDString("期间选择","BizRuleVFormulaPlugin_1", "fi-bcm-formplugin", new Object[0])));
        f7Field.setKey(key);
        f7Field.setFieldId(key);
        f7Field.setFieldTextAlign("center");
        f7Field.setTextAlign("right");
        f7Field.setAlignSelf("center");
        f7Field.setStyle(style);
        f7Field.setLabelDirection("h");
        ComboField comboField = new ComboField();
        comboField.setKey(key);
        List<ComboItem> comboItems = getPeriodDimComboItems();
        comboField.setItems(comboItems);
        // The default is the first option (code "1", LASTYEAREND), and the field is optional.
        comboField.setDefValue("1");
        comboField.setName(new LocaleString(ResManager.loadKDString("期间选择","BizRuleVFormulaPlugin_1", "fi-bcm-formplugin", new Object[0])));
        comboField.setMustInput(false);
        f7Field.setField(comboField);
        // Update events are enabled so that choosing an option reaches propertyChanged.
        f7Field.setFireUpdEvt(true);
        fieldsetpanelap.setHeight(new LocaleString("100%"));
        fieldsetpanelap.getItems().add(f7Field);
        getView().updateView("combo_period");
    }

    private List<ComboItem> getPeriodDimComboItems(){
        List<ComboItem> comboItems = Lists.newArrayList();
        ComboItem item1 = new ComboItem(1,new LocaleString(ResManager.loadKDString("上年期末", "VFormulaPlugin_3", "fi-bcm-formplugin", new Object[0])),"1");
        ComboItem item2 = new ComboItem(2,new LocaleString(ResManager.loadKDString("上年同期", "VFormulaPlugin_4", "fi-bcm-formplugin", new Object[0])),"2");
        ComboItem item3 = new ComboItem(3,new LocaleString(ResManager.loadKDString("上期", "VFormulaPlugin_5", "fi-bcm-formplugin", new Object[0])),"3");
        comboItems.add(item1);
        comboItems.add(item2);
        comboItems.add(item3);
        return comboItems;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Choosing a relative period clears the fixed fiscal-year and period members inside an
        // init block, which stops those clears from re-entering this handler.
        if ("combo_period".equals(propertyName)){
            String key = (String) e.getChangeSet()[0].getNewValue();
            getModel().beginInit();
            getModel().setValue("combo_period", key);
            getModel().setValue("bcm_fymembertree", null);
            getModel().setValue("bcm_periodmembertree", null);
            getModel().endInit();
            getView().updateView();

        } else if ("bcm_fymembertree".equals(propertyName) || "bcm_periodmembertree".equals(propertyName)){
            getModel().beginInit();
            getModel().setValue("combo_period", null);
            getModel().endInit();
            getView().updateView("combo_period");
        }
    }


}
