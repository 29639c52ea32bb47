/*
 * Drives the calculation-logic editor of a business rule. It keeps a formula text control, opens
 * popup dialogs that add or edit formula tokens, and saves the finished logic as an entry of a
 * bcm_bizruleentityconfig record. Save and exit do not read the formula directly: they set a
 * page-cache flag (isActionSave or getNewFormudata) and ask the text control for its text, which
 * arrives as a getText custom event that customEvent routes to actionSave, to an exit comparison,
 * or to a display rebuild. Popup results return through closedCallBack keyed by action id. They
 * are stored in the page cache as sign-to-text and formula-to-JS pairs, which getFormula and
 * getJsFormula later read to turn the edited text into the stored and JS formulas.
 */
package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponentIfCondition;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponentScope;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleIfCondition;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleScope;
import kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunction;
import kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunctionRuns;
import kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunctionV;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.chkcheck.util.CheckedFormulaUtil;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.enums.BizRuleRunStatusEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.BizRuleLogicStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 业务规则计算配置界面
 */
public class BizRuleLogicConfigCalculatePlugin extends BizRuleLogicConfigBasePlugin implements MainPage, DynamicPage {


    /**
     * Keeps the base class listeners and also listens for clicks on the controls keyed esp and
     * rate.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("esp", "rate");
    }


    /**
     * Saving runs in two steps. When checkNull passes, this only sets isActionSave and asks the
     * formula control for its text, and the save itself runs later in customEvent's getText
     * branch. The method returns true whether or not that later save succeeds.
     */
    @Override
    protected boolean btnSave() {
        if (checkNull()) {
            CustomControl custom = getView().getControl("invchangeformulatext");
            getPageCache().put("isActionSave", "true");
            custom.setData(BizRuleConfigFormulaHelper.packGetText());
        }
        return true;
    }

    /**
     * With unsaved changes (ismodifer set) the user is asked whether to save, using callback
     * closeBeforeSave. Otherwise getNewFormudata is set and the text is requested, so that
     * customEvent can compare it with oldformuldata before closing.
     */
    @Override
    protected void btnExit() {
        if (getPageCache().get("ismodifer") != null) {
            getView().showConfirm(ResManager.loadKDString("当前规则未保存，是否保存？", "BizRuleConfigPlugin_10", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("closeBeforeSave", this));
        } else {
            CustomControl custom = getView().getControl("invchangeformulatext");
            getPageCache().put("getNewFormudata", "true");
            custom.setData(BizRuleConfigFormulaHelper.packGetText());
        }
    }

    /**
     * Both entry grids are emptied before the base class fills new data. The check-setting report
     * form is then embedded, and any existing logic expression passed in the bizruleconfig custom
     * parameter is loaded into the formula control.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 删除数据
        getModel().deleteEntryData("entryentity");
        getModel().deleteEntryData("entryentity1");
        super.afterCreateNewData(e);
        // The report form opens inside the spreadpanel container, and its page id comes from
        // getPageIdAndCache for this form id.
        this.showFromView("spreadpanel", "bcm_chksettingrpt");
        JSONObject bizruleconfig = (JSONObject) this.getFormCustomParam("bizruleconfig");
        if (bizruleconfig != null) {
            CustomControl control = getControl("invchangeformulatext");
            String formulaData = bizruleconfig.getString("logic_expression");
            if (StringUtils.isNotEmpty(formulaData)) {
                control.setData(BizRuleConfigFormulaHelper.packHyperClickText(formulaData, getPageCache()));
                // oldformuldata is the baseline that the exit path in customEvent compares
                // against. An expression loaded here therefore counts as unchanged until the user
                // edits it.
                getPageCache().put("oldformuldata", formulaData);
            }
        }
    }

    /**
     * 执行保存操作
     *
     * @param formula 计算表达式
     */
    private Boolean actionSave(String formula) {
        // Writes the logic fields into the matching entry of the rule record loaded by bizRuleId,
        // or into a new entry, and saves inside a transaction. It returns false, with nothing
        // saved, when bizRuleId is absent, the record is not found, checkBasicInfo fails, building
        // the formula throws, the scope check reports a conflict, or the save fails.
        Object bizRuleId = getView().getFormShowParameter().getCustomParam("bizRuleId");
        if (bizRuleId != null) {
            DynamicObject dyo = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(bizRuleId), "bcm_bizruleentityconfig");
            if (dyo != null) {
                if (checkBasicInfo(dyo)) {
                    // 获取基础信息
                    String logicNumber = getModel().getValue("logic_number").toString();
                    DynamicObjectCollection entries = dyo.getDynamicObjectCollection("entryentity");
                    Object id = getView().getFormShowParameter().getCustomParam("id");
                    String logicName = getModel().getValue("logic_name").toString();
                    String logicLog = getModel().getValue("logic_log").toString();
                    String logicType = getModel().getValue("logic_type").toString();
                    DynamicObject entity = null;
                    // When no id was passed in, the id cached at creation time below is used. A
                    // second save from the same page then updates the entry it created instead of
                    // appending another one.
                    if (id == null && getPageCache().get("id") != null) {
                        id = getPageCache().get("id");
                    }
                    if (id != null) {
                        // 获取编辑的对象
                        for (DynamicObject entry : entries) {
                            // This is String.equals against the entry's id text, so a match needs
                            // id itself to be a String with the same digits.
                            if (entry.getString("id").equals(id)) {
                                entity = entry;
                                break;
                            }
                        }
                    }
                    boolean isNew = false;
                    // With no matching entry, a new one gets a global id and the NEW status and is
                    // appended. isNew later sets its seq and registers this page with the parent.
                    if (entity == null) {
                        entity = new DynamicObject(dyo.getDynamicObjectCollection("entryentity").getDynamicObjectType());
                        long entityId = GlobalIdUtil.genGlobalLongId();
                        getPageCache().put("id", String.valueOf(entityId));
                        entity.set("id", entityId);
                        entity.set("isdelete", BizRuleLogicStatusEnum.NEW.getStatus());
                        entries.add(entity);
                        isNew = true;
                    }
                    // 存储编号规则名称、
                    entity.set("logic_number", logicNumber);
                    entity.set("logic_name", logicName);
                    entity.set("logic_log", logicLog);
                    entity.set("logic_type", logicType);

                    // 生成条件
                    List<BizRuleIfCondition> bizRuleIfConditions = generateCondition();
                    // 生成范围
                    List<BizRuleScope> bizRuleScopes = generateScope();
                    BizRuleComponent bizRuleFunctionIfCondition = new BizRuleComponentIfCondition(bizRuleIfConditions);
                    BizRuleComponent bizRuleFunctionScope = new BizRuleComponentScope(bizRuleScopes, getModelId());
                    // Cached formula-to-JS pairs are substituted into the user's formula here. See
                    // getJsFormula.
                    String jsFormula = getJsFormula(formula);

                    try {
                        // Building the V function or the JS script may throw. The catch shows the
                        // message, clears isActionSave and returns false before anything is
                        // persisted.
                        BizRuleFunction bizRuleFunctionV = new BizRuleFunctionV(formula, jsFormula);
                        BizRuleComponent bizRuleFunctionRuns = new BizRuleFunctionRuns(logicLog, logicName, logicNumber, bizRuleFunctionIfCondition, bizRuleFunctionScope, bizRuleFunctionV);
                        entity.set("logic_condition", bizRuleFunctionIfCondition.toString());
                        entity.set("logic_scope", bizRuleFunctionScope.toString());
                        entity.set("logic_expression", bizRuleFunctionV.toString());
                        getPageCache().put("logic_expression", bizRuleFunctionV.toString());
                        entity.set("logic_js", bizRuleFunctionRuns.generateJsScript());
                        // The scope check runs inside the same try block, so an exception it
                        // throws is also reported through the catch below.
                        if (checkScopeRepetitive(formula)) {
                            removeCache("isActionSave");
                            return false;
                        }
                    } catch (Exception e) {
                        getView().showTipNotification(e.getMessage());
                        removeCache("isActionSave");
                        return false;
                    }
                    if (isNew) {
                        // seq is counted after the append, so the new entry gets the last
                        // position. With 3 existing entries, the new one gets seq 4.
                        entity.set("seq", entries.size());
                    }
                    // Editing a rule whose run status is COMMITED moves it to MODIFIED. Other
                    // statuses are left as they are.
                    if (BizRuleRunStatusEnum.COMMITED.getIndex() == dyo.getInt("runstatus")) {
                        dyo.set("runstatus", BizRuleRunStatusEnum.MODIFIED.getIndex());
                    }
                    // The record is saved, then the parent view is refreshed and saved. A failed
                    // parent save result is turned into a KDBizException, so the catch marks the
                    // transaction for rollback, logs the error and shows it.
                    try (TXHandle tx = TX.required()) {
                        try {
                            SaveServiceHelper.save(new DynamicObject[]{dyo});
                            IFormView parentView = getParentView();
                            parentView.invokeOperation("refresh");
                            OperationResult result = parentView.invokeOperation("save");
                            if (!result.isSuccess()) {
                                throw new KDBizException(result.getMessage());
                            }
                            if (isNew) {
                                // For a newly created entry, the parent's page cache maps the
                                // logic number to this page id.
                                parentView.getPageCache().put(logicNumber, getView().getPageId());
                            }
                            removeCache("isActionSave");
                        } catch (Exception e1) {
                            tx.markRollback();
                            log.error(String.format("[%s][%s]save error!", logicNumber, logicName), e1);
                            getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败。%s", "BizRuleConfigPlugin_21", "fi-bcm-formplugin", new Object[0]), e1.getMessage()));
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A pageId custom parameter takes precedence over the framework parent view when the view to
     * refresh and save is chosen.
     */
    private IFormView getParentView() {
        Object pageId = getFormCustomParam("pageId");
        IFormView parentView;
        if (pageId != null) {
            parentView = getView().getView(pageId.toString());
        } else {
            parentView = getView().getParentView();
        }
        return parentView;
    }

    /**
     * 获取js公式
     */
    private String getJsFormula(String formula) {
        // Builds the JS formula by text replacement over every page-cache entry. Keys that contain
        // v(, V( or getRate( are formula texts cached alongside their JS form, and each occurrence
        // is replaced. For example, with a cache entry v("A@a1") mapped to J1, the formula
        // v("A@a1")+1 becomes J1+1.
        Map<String, String> cache = getPageCache().getAll();
        String jsFormula = formula;
        for (Map.Entry<String, String> entry : cache.entrySet()) {
            String k = entry.getKey();
            String v = entry.getValue();
            if (k.contains("v(") || k.contains("getRate(") || k.contains("V(")) {
                jsFormula = jsFormula.replace(k, v);
            }
            // An entry bizruleformula_<sign> holds a full extended formula whose display text is
            // cached under <sign>. The first literal occurrence of the full formula is replaced by
            // ##<display text>##.
            if (k.startsWith("bizruleformula_")
                    && getPageCache().get(k.substring("bizruleformula_".length())) != null) {
                jsFormula = Pattern.compile(v, Pattern.LITERAL).matcher(jsFormula)
                        .replaceFirst("##" + getPageCache().get(k.substring("bizruleformula_".length())) + "##");
            }
        }
        return jsFormula;
    }

    /**
     * 根据语义获取公式
     */
    private String getFormula(String text, Map<String, String> maps) {
        // Returns "" and leaves maps untouched for empty text. Otherwise it validates the text,
        // converts it with transFormula, and fills maps with the formula and its name. Invalid
        // text raises a KDBizException that propagates to the caller.
        String formula = "";
        if (!StringUtil.isEmptyString(text)) {
            text = text.replaceAll("\n", "");
            // \p{C} removes control and other invisible format characters, so pasted text does not
            // carry hidden characters into the checks and conversion below.
            text = text.replaceAll("\\p{C}", "");
            // The text is rejected when it contains % or contains {"bn"} while being more than
            // exactly {"bn"}. Chinese characters and purely numeric text are rejected next.
            if ((text.contains("{\"bn\"}") && !"{\"bn\"}".equals(text)) || text.contains("%")) {
                throw new KDBizException(
                        ResManager.loadKDString("请检查公式。", "InvChangeFormulaPlugin_0", "fi-bcm-formplugin",
                                new Object[]{}));
            }
            if (ChkCheckServiceHelper.isChinese(text)) {
                throw new KDBizException(
                        ResManager.loadKDString("公式中不能包含中文和中文字符。请检查公式。",
                                "InvChangeFormulaPlugin_1", "fi-bcm-formplugin", new Object[]{}));
            }
            if (ChkCheckServiceHelper.isNumber(text)) {
                throw new KDBizException(
                        ResManager.loadKDString("公式不能为纯数字，请检查公式。",
                                "InvChangeFormulaPlugin_2", "fi-bcm-formplugin", new Object[]{}));
            }
            // transFormula returns "formula@@@name". The bare "@@@" means both parts are empty.
            // For example, "X@@@N" gives formula X and name N.
            String transFormula = BizRuleConfigFormulaHelper.transFormula(text, getPageCache());
            String formulaName = "";
            if ("@@@".equalsIgnoreCase(transFormula)) {
                maps.put("formula", "");
                maps.put("name", "");
            } else {
                String[] parts = transFormula.split("@@@");
                formula = parts[0];
                formulaName = parts[1];
            }
            maps.put("formula", formula);
            maps.put("name", formulaName);
        }
        return formula;
    }

    /**
     * 显示表格
     *
     * @param tab  目标容器
     * @param form 表单标识
     */
    private void showFromView(String tab, String form) {
        // The form opens inside the given container, with an empty serialized list as temp and the
        // current model id.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(tab);
        formShowParameter.setFormId(form);
        formShowParameter.setPageId(getPageIdAndCache(getPageCache(), form));
        formShowParameter.setCustomParam("temp", toByteSerialized(Collections.emptyList()));
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        getView().showForm(formShowParameter);
    }

    /**
     * addFormula comes from the embedded page with a formula string. Both the formula with context
     * dimensions stripped and the original are normalised from V( to v(, and each is cached with
     * its template JS so getJsFormula can substitute them later. The type chooser then opens with
     * callback formula_temp.
     */
    @Override
    public void dealMsg(CommandParam cmd) {
        if ("addFormula".equals(cmd.getOperation())) {
            // The modified flag is set on the parent view's page cache, not on this page's.
            getPageCache(getView().getParentView()).put("ismodifer", Boolean.toString(true));
            String formula = cmd.getParam().get(0).toString();
            // 去除上下文维度
            String formulaWithoutContextDims = getFormulaWithoutContextDims(formula);
            if (StringUtils.isNotEmpty(formulaWithoutContextDims)) {
                formulaWithoutContextDims = formulaWithoutContextDims.replace("V(", "v(");
                String jsFormulaWithoutContextDims = BizRuleUtil.getTemplateJsFormula(formulaWithoutContextDims);
                getPageCache().put(formulaWithoutContextDims, jsFormulaWithoutContextDims);
            }
            String originalFormula = formula;
            if (StringUtils.isNotEmpty(formula)) {
                originalFormula = originalFormula.replace("V(", "v(");
                String originalJsFormula = BizRuleUtil.getTemplateJsFormula(originalFormula);
                getPageCache().put(originalFormula, originalJsFormula);
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            formShowParameter.setCustomParam("formula", formulaWithoutContextDims);
            formShowParameter.setCustomParam("originalformula", originalFormula);

            formShowParameter.setFormId("bcm_choosevtype");
            formShowParameter.setCustomParam("formula_temp", Boolean.TRUE);
            CloseCallBack closeCallBack = new CloseCallBack(this, "formula_temp");
            formShowParameter.setCloseCallBack(closeCallBack);
            getView().showForm(formShowParameter);
        }
        // addExtendFormula carries a parameter map for the extended-formula dialog. Anything other
        // than a Map as the first parameter is ignored.
        if ("addExtendFormula".equals(cmd.getOperation())) {
            List<Object> param = cmd.getParam();
            //处理返回值进行XDMCOLLECT函数配置
            if (CollectionUtils.isNotEmpty(param) && param.get(0) instanceof Map) {
                showExtendsFormula((Map<String, Object>) cmd.getParam().get(0), "addExtendFormula");
            }
        }
    }

    /**
     * Opens the extended-formula dialog with the given parameters and the model id, after
     * converting model and field numbers to ids. The callback key is addExtendFormula for a new
     * token or the existing formula_extends_ sign for an edit, and closedCallBack uses it to
     * decide between a new sign and reuse.
     */
    private void showExtendsFormula(Map<String, Object> paramMap, String key) {
        FormShowParameter formShowParameter = new FormShowParameter();
        //触发XDMCOLLECT对话框
        formShowParameter.setFormId("bcm_extendsformula");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        customParams.putAll(paramMap);
        customParams.put("KEY_MODEL_ID", getModelId());
        //反写编码成ID
        setExtendsModelAndField(customParams, paramMap);

        // key becomes the action id that closedCallBack dispatches on.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        getView().showForm(formShowParameter);
    }

    /**
     * A value that is already a Long is kept as copied by putAll. Any other value is read as a
     * number and looked up within the current model.
     */
    private void setExtendsModelAndField(Map<String, Object> customParams, Map<String, Object> paramMap) {

        Object extModel = paramMap.get("extendsmodel");
        if (!(extModel instanceof Long)) {
            String extendsModel = String.valueOf(extModel);
            QFilter qFilter = new QFilter("model", "=", getModelId())
                    .and(new QFilter("number", "=", extendsModel));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", qFilter.toArray());
            // When the model number is unknown, both model and field are cleared and the field
            // lookup is skipped, because it needs the model id.
            if (dynamicObject == null) {
                customParams.put("extendsmodel", null);
                customParams.put("extendsfield", null);
                return;
            }
            long extendsModelId = dynamicObject.getLong("id");
            customParams.put("extendsmodel", extendsModelId);
        }
        Object extField = paramMap.get("extendsfield");
        // The field is looked up by the model id resolved above and the field number, and extfield
        // is stored. No match clears only the field.
        if (!(extField instanceof Long)) {
            String extendsField = String.valueOf(extField);
            QFilter qFilter1 = new QFilter("extmodelid", "=", customParams.get("extendsmodel"))
                    .and(new QFilter("extfield.number", "=", extendsField));
            DynamicObject dynamicObject1 = QueryServiceHelper.queryOne("bcm_extmodelfield", "extfield", qFilter1.toArray());
            if (dynamicObject1 == null) {
                customParams.put("extendsfield", null);
                return;
            }
            customParams.put("extendsfield", dynamicObject1.getLong("extfield"));
        }

    }

    /**
     * 获取去除上下文维度的公式
     *
     * @param formula 公式
     */
    private String getFormulaWithoutContextDims(String formula) {
        // For each context dimension found in the formula, every comma-separated part containing
        // "<dim>@ is removed and the commas and parentheses are repaired. Say Y is a context
        // dimension. V("A@a1","Y@y1","B@b1") becomes V("A@a1",,"B@b1") and then V("A@a1","B@b1").
        // V("A@a1","Y@y1") loses its part "Y@y1") together with the ")", ends with a comma, and
        // becomes V("A@a1").
        for (String contextDim : BizRuleConstant.CONTEXT_DIMS) {
            String dimPrefix = "\"" + contextDim + "@";
            if (formula.contains(dimPrefix)) {
                String[] strs = formula.split(",");
                for (String part : strs) {
                    if (part.contains(dimPrefix)) {
                        // replace removes every occurrence of the part's text in the whole
                        // formula, not only the one at this position.
                        formula = formula.replace(part, "");
                    }
                }
                if (formula.contains(",,")) {
                    formula = formula.replace(",,", ",");
                }
                if (formula.endsWith(",")) {
                    formula = formula.substring(0, formula.length() - 1) + ")";
                }
                // A removed first part takes the leading V( with it, so it is restored.
                // V("Y@y1","A@a1") becomes ,"A@a1") and then V("A@a1").
                if (formula.startsWith(",")) {
                    formula = "V(" + formula.substring(1);
                }
            }
        }
        return formula;
    }

    /**
     * Does nothing when the dialog returns no data. The base controlClosedCallBack gets the first
     * chance. After that, action ids equal to a dialog type insert a new token with a fresh sign
     * through packAddText, while ids that only start with a prefix are existing signs being
     * edited: their content is replaced and the control is asked to refresh through packGetText.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {

        String actionId = cb.getActionId();
        Object data = cb.getReturnData();

        CustomControl custom = (CustomControl) getView().getControl("invchangeformulatext");
        Map<String, String> dataCache = Maps.newHashMap();
        if (cb.getReturnData() != null) {
            // A result handled by the base class only marks the page modified. The dataCache flush
            // at the end is skipped.
            if (this.controlClosedCallBack(cb, actionId)) {
                getPageCache().put("ismodifer", "true");
                return;
            } else {
                String formula;
                // The exact-match branches must stay ahead of the startsWith branches. Otherwise
                // an id such as getratelacb would be treated as an edit of an existing sign.
                if (actionId.equals("getratelacb")) {
                    String sign = BizRuleConfigFormulaHelper.getComboSign("getratelacb", "");
                    String getRateformula = ((HashMap) data).get("formula").toString();
                    String temporaryStr = BizRuleUtil.getTemporaryStr(getRateformula);
                    getPageCache().put(getRateformula, temporaryStr);
                    dataCache.put(sign, getRateformula);
                    custom.setData(BizRuleConfigFormulaHelper.packAddText(sign, getRateformula));
                } else if (actionId.equals("espformulacb")) {
                    String sign = BizRuleConfigFormulaHelper.getComboSign("espformulacb", "");
                    String espformula = ((HashMap) data).get("formula").toString();
                    String espformulaName = ((HashMap) data).get("name").toString();
                    dataCache.put(sign, espformula);
                    dataCache.put(sign + "name", espformulaName);
                    custom.setData(BizRuleConfigFormulaHelper.packAddText(sign, espformula));
                } else if (actionId.equals("formula_temp")) {
                    formula = ((HashMap) data).get("formula").toString();
                    String radiogroupfield = ((HashMap) data).get("radiogroupfield").toString();

                    // The key's last character is the radio choice, which showVPanel later reads
                    // back with key.substring(key.length() - 1).
                    String key = BizRuleConfigFormulaHelper.getComboSign("formula_temp_", radiogroupfield);
                    getPageCache().put(key, formula);
                    custom.setData(BizRuleConfigFormulaHelper.packAddText(key, formula));
                } else if (actionId.equals("formulacb")) {
                    String sign = BizRuleConfigFormulaHelper.getComboSign("formula_fx_", "");
                    String vformula = ((HashMap) data).get("formula").toString();
                    dataCache.put(sign, vformula);
                    try {
                        custom.setData(BizRuleConfigFormulaHelper.packAddText(sign, vformula));
                    } catch (Exception e1) {
                        log.error("error", e1);
                    }
                } else if (actionId.equals("formula_temp_")) {
                    if (StringUtils.isNotEmpty(data.toString())) {
                        String vformula = ((HashMap) data).get("formula").toString().substring(1);
                        String radiogroupfield = ((HashMap) data).get("formula").toString().substring(0, 1);
                        String jsFormula = ((HashMap) data).get("jsFormula").toString().substring(1);
                        String sign = BizRuleConfigFormulaHelper.getComboSign("formula_fx_", radiogroupfield);
                        if (StringUtils.isNotEmpty(jsFormula)) {
                            getPageCache().put(vformula, jsFormula);
                            dataCache.put(sign, vformula);
                            dataCache.put("radiogroupfield", radiogroupfield);
                            try {
                                custom.setData(BizRuleConfigFormulaHelper.packAddText(sign, vformula));
                            } catch (Exception e1) {
                                log.error("error", e1);
                            }
                        } else {
                            throw new KDBizException(ResManager.loadKDString("解析js公式异常。", "BizRuleConfigPlugin_5", "fi-bcm-formplugin", new Object[0]));
                        }
                    }
                } else if (actionId.equals("formulacb_choosetype")) {
                    if (StringUtils.isNotEmpty(data.toString())) {
                        String vformula = ((HashMap) data).get("formula").toString().substring(1);
                        String radiogroupfield = ((HashMap) data).get("formula").toString().substring(0, 1);
                        String jsFormula = ((HashMap) data).get("jsFormula").toString().substring(1);
                        String sign = BizRuleConfigFormulaHelper.getComboSign("formula_fx_", radiogroupfield);
                        if (StringUtils.isNotEmpty(jsFormula)) {
                            getPageCache().put(vformula, jsFormula);
                            dataCache.put(sign, vformula);
                            dataCache.put("radiogroupfield", radiogroupfield);
                            try {
                                custom.setData(BizRuleConfigFormulaHelper.packAddText(sign, vformula));
                            } catch (Exception e1) {
                                log.error("error", e1);
                            }
                        } else {
                            throw new KDBizException(ResManager.loadKDString("解析js公式异常。", "BizRuleConfigPlugin_5", "fi-bcm-formplugin", new Object[0]));
                        }
                    }
                } else if (actionId.startsWith("getratelacb")) {
                    String getRateFormula = ((HashMap) data).get("formula").toString();
                    BizRuleConfigFormulaHelper.getComboSign("espformulacb", "");
                    String getRateformula = ((HashMap) data).get("formula").toString();
                    String temporaryStr = BizRuleUtil.getTemporaryStr(getRateformula);
                    getPageCache().put(getRateformula, temporaryStr);
                    dataCache.put(actionId, getRateFormula);
                    custom.setData(BizRuleConfigFormulaHelper.packGetText());
                } else if (actionId.startsWith("espformulacb")) {
                    formula = ((HashMap) data).get("formula").toString();
                    dataCache.put(actionId, formula);
                    custom.setData(BizRuleConfigFormulaHelper.packGetText());
                } else if (actionId.startsWith("formula_temp_")) {
                    if (StringUtils.isNotEmpty(data.toString())) {
                        String vformula = ((HashMap) data).get("formula").toString().substring(1);
                        String radiogroupfield = ((HashMap) data).get("formula").toString().substring(0, 1);
                        String jsFormula = ((HashMap) data).get("jsFormula").toString().substring(1);
                        if (StringUtils.isNotEmpty(jsFormula)) {
                            getPageCache().put(vformula, jsFormula);
                            dataCache.put(actionId, vformula);
                            dataCache.put("radiogroupfield", radiogroupfield);
                            try {
                                custom.setData(BizRuleConfigFormulaHelper.packGetText());
                            } catch (Exception e1) {
                                log.error("error", e1);
                            }
                        } else {
                            throw new KDBizException(ResManager.loadKDString("解析js公式异常。", "BizRuleConfigPlugin_5", "fi-bcm-formplugin", new Object[0]));
                        }
                    }
                } else if (actionId.startsWith("formula_fx_")) {
                    String vformula = ((HashMap) data).get("formula").toString();
                    try {
                        dataCache.put(actionId, vformula.substring(1));
                        custom.setData(BizRuleConfigFormulaHelper.packGetText());
                    } catch (Exception e1) {
                        log.error("error", e1);
                    }
                } else if ("addExtendFormula".equals(actionId)) {
                    String sign = CheckedFormulaUtil.getComboSign("formula_extends_");
                    putXdmFormula2Cache(cb, sign, actionId);

                } else if (actionId.startsWith("formula_extends_")) {
                    putXdmFormula2Cache(cb, actionId, actionId);
                } else {
                    // Any other action id is passed to the base class's multi-control handling.
                    this.multiControlClosedCallBack(cb, actionId);
                }
            }
            // The page is marked modified, and the collected sign entries are written to the page
            // cache in one put.
            getPageCache().put("ismodifer", "true");
            if (MapUtils.isNotEmpty(dataCache)) {
                getPageCache().put(dataCache);
            }
        }
    }

    /**
     * Stores the result of the extended-formula dialog. The formatted expression is cached under
     * the sign for display, and the full formula under bizruleformula_<sign>. getJsFormula and the
     * formula_extends_ branch of customEvent read that pair back.
     */
    private void putXdmFormula2Cache(ClosedCallBackEvent cb, String sign, String key) {
        if (cb.getReturnData() != null) {
            Map<String, String> extendsFormula = (Map<String, String>) cb.getReturnData();
            String fullFormula = extendsFormula.get("xdmscriptbuilder");
            getPageCache(getView().getParentView()).put("ismodifer", "true");
            CustomControl custom = getView().getControl("invchangeformulatext");
            // The display text is a formatted form of the full xdmscriptbuilder value, so the two
            // cache entries differ.
            String formatXdmExpression = ChkFormulaServiceHelper.formatXdmExpression(fullFormula);
            //更新页面数据，展示新增或者更新的公式
            if ("addExtendFormula".equals(key)) {
                custom.setData(CheckedFormulaUtil.packAddText(sign, formatXdmExpression));
            } else {
                custom.setData(CheckedFormulaUtil.packGetText());
            }
            getPageCache().put(sign, formatXdmExpression);
            getPageCache().put("bizruleformula_" + sign, fullFormula);
        }
    }

    /**
     * Returns true, after showing a tip, when scope rows exist and either the formula is empty or
     * a dimension on the left of its first = is also in the scope. The left side is taken from the
     * first v( up to the first =, and the dimension code is the text between the first character
     * (the quote) and @. For example, v("A@a1","B@b1")=... yields A and B.
     */
    private Boolean checkScopeRepetitive(String vformula) {
        //存在计算范围计算表达式检查
        DynamicObjectCollection doc = getModel().getEntryEntity("entryentity1");
        // Without scope rows the formula is not checked and false is returned.
        if (doc.size() > 0) {
            // 计算表达式为空报错
            if (!StringUtils.isNotEmpty(vformula)) {
                getView().showTipNotification(
                        ResManager.loadKDString("已经选择范围计算表达式不能为空", "BizRuleConfigPlugin_9", "fi-bcm-formplugin",
                                new Object[]{}));
                return Boolean.TRUE;
            } else {
                // 存在计算范围&&范围左边与右边维度重复报错
                String vstr = vformula.substring(vformula.indexOf("v("), vformula.indexOf("="));
                String memberStr = vstr.substring(vstr.indexOf("(") + 1, vstr.length() - 1);
                String[] strs = memberStr.split(",");
                // Scope dimensions are compared by short number when SysDimensionEnum knows the
                // number, and by the raw value otherwise.
                Set<String> checkSet = doc.stream().map(dyo ->
                        SysDimensionEnum.getEnumByNumber(dyo.getString("dimension")) != null
                                ? SysDimensionEnum.getEnumByNumber(dyo.getString("dimension")).getShortnumber() : dyo.getString("dimension")
                ).collect(Collectors.toSet());
                for (String item : strs) {
                    if (item.contains("@")) {
                        String dim = item.substring(1, item.indexOf("@"));
                        if (checkSet.contains(dim)) {
                            getView().showTipNotification(
                                    String.format(ResManager.loadKDString("同一维度(%s)不能同时出现表达式左边和范围域中",
                                            "BizRuleConfigPlugin_8", "fi-bcm-formplugin", new Object[]{}), dim));
                            return Boolean.TRUE;
                        }
                    }
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * getText carries the control's current text and is handled in one of three modes chosen by
     * page-cache flags. The other events open dialogs: esp and getRate add new tokens, and f(x)
     * either adds a formula (empty key) or edits the token whose sign is the key.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getEventArgs();
        switch (e.getEventName()) {
            case "getText":
                String text = e.getEventArgs();
                Map<String, String> maps = Maps.newHashMap();
                // getFormula runs before the mode is chosen, so invalid text stops save, exit and
                // rebuild alike with a KDBizException.
                String formula = getFormula(text, maps);
                Object isActionSave = getPageCache().get("isActionSave");
                Object getNewFormudata = getPageCache().get("getNewFormudata");
                // 保存还是退出
                if (isActionSave != null && Boolean.parseBoolean(isActionSave.toString())) {
                    String logicNumber = getModel().getValue("logic_number").toString();
                    String logicName = getModel().getValue("logic_name").toString();
                    if (actionSave(formula)) {
                        getPageCache().put("oldformuldata", formula);
                        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BizRuleConfigPlugin_3", "fi-bcm-formplugin", new Object[0]));
                        // 操作日志写入
                        if (OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())
                                && getPageCache().get("isfirstSave") == null) {
                            writeOperationLog(BizRuleConstant.getOperationAddSave(), logicNumber, logicName,
                                    BizRuleConstant.getOperationStatusSuccess());
                        } else {
                            writeOperationLog(BizRuleConstant.getOperationUpdateSave(), logicNumber, logicName,
                                    BizRuleConstant.getOperationStatusSuccess());
                        }
                        getView().setFormTitle(new LocaleString(String.format(ResManager.loadKDString("%1$s-%2$s", "BizRuleListPlugin_65", "fi-bcm-formplugin", new Object[0]),
                                getModel().getDataEntityType().getDisplayName().getLocaleValue(), getModel().getValue("logic_name"))));
                        getPageCache().remove("ismodifer");
                        getPageCache().put("isSaved", "true");
                        getPageCache().put("isfirstSave", "false");//代表不是第一次保存
                    } else {
                        // A failure is logged only while isSaved is unset. So it is logged at most
                        // once, and never after a successful save.
                        if (getPageCache().get("isSaved") == null) {
                            if (OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())
                                    && getPageCache().get("isfirstSave") == null) {
                                writeOperationLog(BizRuleConstant.getOperationAddSave(), logicNumber, logicName,
                                        BizRuleConstant.getOperationStatusFail());
                            } else {
                                writeOperationLog(BizRuleConstant.getOperationUpdateSave(), logicNumber, logicName,
                                        BizRuleConstant.getOperationStatusFail());
                            }
                            getPageCache().put("isSaved", "false");
                        }
                    }
                    break;
                }

                // Exit mode. The form closes directly when the trimmed current formula equals
                // oldformuldata or when both are empty. Any other combination, including only one
                // of them being empty, asks whether to save first.
                if (getNewFormudata != null && Boolean.parseBoolean(getNewFormudata.toString())) {
                    String oldforwula = getPageCache().get("oldformuldata");
                    if (StringUtils.isNotEmpty(oldforwula) && StringUtils.isNotEmpty(formula)) {
                        if (!oldforwula.trim().equals(formula.trim())) {
                            getView().showConfirm(
                                    ResManager.loadKDString("当前规则未保存，是否保存？", "BizRuleConfigPlugin_10", "fi-bcm-formplugin",
                                            new Object[0]),
                                    MessageBoxOptions.YesNo,
                                    new ConfirmCallBackListener("closeBeforeSave", this));
                        } else {
                            getView().close();
                        }
                    } else if (StringUtils.isEmpty(oldforwula) && StringUtils.isEmpty(formula)) {
                        getView().close();
                    } else {
                        getView().showConfirm(
                                ResManager.loadKDString("当前规则未保存，是否保存？", "BizRuleConfigPlugin_10", "fi-bcm-formplugin",
                                        new Object[0]),
                                MessageBoxOptions.YesNo,
                                new ConfirmCallBackListener("closeBeforeSave", this));
                    }
                    getPageCache().remove("getNewFormudata");
                    break;
                }
                // With neither flag set, the text is rebuilt from the cached tokens and pushed
                // back to the control.
                String data = BizRuleConfigFormulaHelper.rebuildFormula(text, getPageCache());
                CustomControl custom = getView().getControl("invchangeformulatext");
                custom.setData(BizRuleConfigFormulaHelper.packUpdateText(data));
                break;
            // esp and getRate pass their type as the key, so showVPanel selects their own forms.
            // The callback ids equal the type, which closedCallBack treats as new insertions.
            case "esp":
                showVPanel("espformulacb", "espformulacb", (Object) null);
                break;
            case "getRate":
                showVPanel("getratelacb", "getratelacb", (Object) null);
                break;
            // An empty key adds a new formula. showVPanel then opens the type chooser with a
            // default V formula text and callback formulacb_choosetype.
            case "f(x)":
                if (StringUtils.isEmpty(key)) {
                    //包含V公式和普通公式入口
                    VFormula v = new VFormula();
                    v.initParam(new ParamList());
                    showVPanel("chooseVType", null, v.toString());
                } else if (key.startsWith("formula_fx_")) {
                    // 取出公式及单选值
                    Map<String, String> dataMap = new HashMap<>(2);
                    if (StringUtils.isNotEmpty(getPageCache().get("radiogroupfield"))) {
                        dataMap.put("radiogroupfield", getPageCache().get("radiogroupfield"));
                    }
                    dataMap.put(key, getPageCache().get(key));
                    showVPanel("formula_fx_", key, dataMap);
                } else if (key.startsWith("getratelacb")) {
                    this.showVPanel("getratelacb", key, getPageCache().get(key));
                } else if (key.startsWith("espformulacb")) {
                    this.showVPanel("espformulacb", key, getPageCache().get(key));
                } else if (key.startsWith("formula_temp_")) {
                    this.showVPanel("formula_temp_", key, getPageCache().get(key));
                } else if (key.startsWith("formula_extends_")) {
                    // 公式分解，读取上次配置内容
                    Map<String, Object> paramMap = new HashMap<>();
                    // The full formula saved under bizruleformula_<key> is parsed, deserialized
                    // into a formula model, and its conditions and dimension ids are passed back
                    // to the dialog. The dialog's callback id is the key, so the sign is reused.
                    String extendsFormula = ChkFormulaServiceHelper.parseXdmFormula(getPageCache().get("bizruleformula_" + key));
                    CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel) ObjectSerialUtil.deSerializedBytes(extendsFormula);
                    paramMap.put("extendsmodel", xdmFormulaBuilder.getCondition("extendsmodel"));
                    paramMap.put("extendsfield", xdmFormulaBuilder.getCondition("extendsfield"));
                    paramMap.put("extendsmdfield", xdmFormulaBuilder.getCondition("extendsmdfield"));
                    paramMap.put("scenario", xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimEntityNumEnum.SCENARIO.getNumber()));
                    paramMap.put("extendsmdfieldvalue", xdmFormulaBuilder.getCondition("extendsmdfieldvalue"));
                    paramMap.put("templatename", xdmFormulaBuilder.getCondition("templatename"));
                    paramMap.put("template", xdmFormulaBuilder.getCondition("template"));
                    paramMap.put("entryentity", xdmFormulaBuilder.getCondition("entryconditions"));
                    paramMap.put("year", xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimEntityNumEnum.YEAR.getNumber()));
                    paramMap.put("period", xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimEntityNumEnum.PERIOD.getNumber()));
                    paramMap.put("entity", xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimEntityNumEnum.ENTITY.getNumber()));
                    paramMap.put("currency", xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimEntityNumEnum.CURRENCY.getNumber()));
                    paramMap.put("process", xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimEntityNumEnum.PROCESS.getNumber()));
                    paramMap.put("audittrail", xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimEntityNumEnum.AUDITTRIAL.getNumber()));
                    showExtendsFormula(paramMap, key);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 公式和函数模式增加。
     *
     * @param type  公式弹窗类型。
     * @param key   key标识。
     * @param param 传给弹窗的公式参数。
     */
    private void showVPanel(String type, String key, Object param) {
        // The default form is bcm_rulevnewformula with param as the formula. With a key, the form
        // and parameters depend on the type and the callback id is the key itself. Without a key,
        // a fixed callback id is used that closedCallBack treats as a new insertion.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_rulevnewformula");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("formula", param);
        CloseCallBack closeCallBack;
        if (key != null) {
            if ("getratelacb".equals(type)) {
                formShowParameter.setFormId("bcm_rulegetrateformula");
            } else if ("espformulacb".equals(type)) {
                formShowParameter.setFormId("bcm_ruleespformula");
            } else if (StringUtils.isNotEmpty(type) && type.startsWith("formula_fx_")) {
                // A key whose second-to-last character is _ carries its radio choice as the last
                // character. For example, a key ending "_2" sends "2". Otherwise the choice comes
                // from the param map.
                if (key.substring(key.length() - 2, key.length() - 1).equals("_")) {
                    formShowParameter.setCustomParam("radiogroupfield", key.substring(key.length() - 1));
                } else {
                    formShowParameter.setCustomParam("radiogroupfield", ((HashMap) param).get("radiogroupfield"));
                }
                formShowParameter.setCustomParam("formula", ((HashMap) param).get(key));
            } else if (key.startsWith("formula_temp_")) {
                // formula_temp_ keys always end in the radio choice given when the key was made in
                // closedCallBack.
                formShowParameter.setCustomParam("radiogroupfield", key.substring(key.length() - 1));
                formShowParameter.setCustomParam("formula", param);
            }
            closeCallBack = new CloseCallBack(this, key);
        } else if ("formula_fx_".equals(type)) {
            formShowParameter.setCustomParam("radiogroupfield", getPageCache().get("radiogroupfield"));
            closeCallBack = new CloseCallBack(this, "formulacb");
        } else if ("espformulacb".equals(type)) {
            formShowParameter.setFormId("bcm_ruleespformula");
            closeCallBack = new CloseCallBack(this, "espformulacb");
        } else {
            formShowParameter.setFormId("bcm_choosevtype");
            closeCallBack = new CloseCallBack(this, "formulacb_choosetype");
        }
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    /**
     * The base handler runs first. For closeBeforeSave, No closes the form without saving.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "closeBeforeSave":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // An invalid logic number stops with a tip and leaves the page open.
                    String msg = BizRuleUtil.validBizRuleNumber(getModel().getValue("logic_number").toString());
                    if (!StringUtils.isEmpty(msg)) {
                        getView().showTipNotification(msg);
                        return;
                    }
                    // Yes starts the same two-step save as btnSave. This path does not close the
                    // form after the save.
                    if (checkNull()) {
                        CustomControl custom = getView().getControl("invchangeformulatext");
                        getPageCache().put("isActionSave", "true");
                        custom.setData(BizRuleConfigFormulaHelper.packGetText());
                    }
                } else {
                    getView().close();
                }
                break;
            default:
                break;
        }
    }
}
