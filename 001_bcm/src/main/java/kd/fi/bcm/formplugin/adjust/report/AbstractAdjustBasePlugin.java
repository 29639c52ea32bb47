/*
 * Serves as the base form plugin for spreadsheet-style adjustment entry pages. It lazily restores
 * an adjustment model and a spread model from serialized strings held in the page cache, and
 * writes them back whenever it rebuilds them. It registers before and after handlers for spread
 * actions. Most after handlers end in doAfterSpreadEventHandle, which first raises the collected
 * errors and then sends the sheet handler's queued commands. It also resolves dimension members
 * from typed input through a per-dimension cache, builds F7 filters for process and organization
 * fields, and checks label members. Many hooks are empty here so that subclasses can override
 * them.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.inputReader.AdjustInputMemberReader;
import kd.fi.bcm.business.adjust.model.AdjustErrorCatcher;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.adjust.model.AdjustSheetHandler;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustAfterSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorExecute;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;

public class AbstractAdjustBasePlugin extends SpreadBasePlugin implements ISpreadModelSupplier, MainPage {
    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * User-object key on header cells that holds the column's sign. getHeader and getHeaderBySign
     * search for it, and RemoveOrAddRowCol refuses to remove a column that has it in any row.
     */
    private static final String ENTITY_SIGN = "entitysign";
    private static final String STORAGE_TYPE = "storagetype";
    private static final String OPEN_TYPE = "opentype";
    private static final String NUMBER = "number";
    private static final String CSLSCHEME = "cslscheme";
    private static final String IS_LEAF = "isleaf";

    /**
     * Field name and cell user-object key for the hierarchical long number. The org filters build
     * descendant patterns from it by appending "!%", so a parent "E!E1" matches "E!E1!E2".
     */
    protected final static String LONG_NUMBER = "longnumber";

    /**
     * Page cache key under which spreadValidate stores the serialized list of rows reported by the
     * validator executor.
     */
    final static protected String key_effectRow = "effectRow";

    /**
     * 缓存当前调整分录模型,{@link AdjustModel}模型保存了与界面数据无关的信息
     */
    protected String KEY_ADJUST_MODEL = "adjust_model";

    /**
     * 界面数据模型,缓存是{@link SpreadManager}的序列化
     */
    protected String KEY_SPREAD_MODEL = "KEY_SPREAD_MODEL";


    /**
     * Built once by getCtx and shared by the validator executor and the input member reader, so
     * later changes to the adjustment model's ids are not reflected in it.
     */
    private AdjustOperationContext ctx;


    /**
     * In-memory copy for this plugin instance, filled by getAdjustModel. cacheAdjustModel writes a
     * model to the page cache but does not replace this field.
     */
    protected AdjustModel adjust;


    /**
     * In-memory spread for this plugin instance, filled by getSpreadModel or assigned by
     * buildSpread.
     */
    protected SpreadManager spread;


    /**
     * Collects business errors during validation. afterCollectError asks it to raise them.
     */
    protected AdjustErrorCatcher errorCatcher;

    protected AdjustSheetHandler adjustSheetHandler;

    private AdjustSpreadValidatorExecute spreadValidatorExecute;

    private AdjustInputMemberReader inputMemberReader;

    protected boolean isInitPage = false;

    /**
     * 成员是否为标签类成员的检查结果缓存，key为 维度编码|成员
     */
    private HashMap<String, Boolean> lableMem;

    /**
     * Created lazily by checkLable, which appends one localized message for each label member it
     * finds.
     */
    private List<String> errorMsg;

    /**
     * Binds spread actions to handlers. Insert and remove actions on rows and columns share one
     * before handler that may cancel the event, and their after handlers check for that.
     */
    protected void initSpreadListener() {
        //活动单元格选择
        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, e -> {
            handleCellSelectEvent(e);
            doAfterSpreadEventHandle();
        });
        //删除行列
        registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, this::handleDealCol2RowBeforeEvent);
        registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, this::handleDealCol2RowBeforeEvent);
        registerBeforeEvent(EventConstant.ActionName.ADD_ROW, this::handleDealCol2RowBeforeEvent);
        registerBeforeEvent(EventConstant.ActionName.ADD_COL, this::handleDealCol2RowBeforeEvent);
        registerAfterEvent(EventConstant.ActionName.REMOVE_COL, e -> {
            handleDealCol2RowAfterEvent(e);
            doAfterSpreadEventHandle();
        });
        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, e -> {
            handleDealCol2RowAfterEvent(e);
            doAfterSpreadEventHandle();
        });
        registerAfterEvent(EventConstant.ActionName.ADD_ROW, e -> {
            handleDealCol2RowAfterEvent(e);
            doAfterSpreadEventHandle();
        });
        registerAfterEvent(EventConstant.ActionName.ADD_COL, e -> {
            handleDealCol2RowAfterEvent(e);
            doAfterSpreadEventHandle();
        });
        // The before handler reads its payload from getParam and prunes entries from that value
        // list in place. The after handler reads the values from getSource.
        registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
            SpreadPostDataInfo postDataInfos = (SpreadPostDataInfo) e.getParam();
            handleUpdateMulvalueBeforeEvent(postDataInfos.getValues());
        });
        // A single value update only reaches the overridable handler. Unlike the multi-value path,
        // it does not flush errors and commands or set the modified flag here.
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, this::handleUpdateValueEvent);
        // After a paste of many values, the subclass hook runs, then errors and commands are
        // flushed, then the page is marked modified.
        registerAfterEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
            SpreadPostDataInfo postDataInfos = (SpreadPostDataInfo) e.getSource();
            handleUpdateMulvalueAfterEvent(postDataInfos.getValues());
            doAfterSpreadEventHandle();
            setModifyStatus(true);
        });
        registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, this::handleUpdateFormulaBeforeEvent);
        registerAfterEvent(EventConstant.ActionName.UPDATE_FORMULA, this::handleUpdateFormulaAfterEvent);
        // Multi-formula updates have no per-cell hook. They only flush and mark the page modified.
        registerAfterEvent(EventConstant.ActionName.UPDATE_MULFORMULA, e -> {
            doAfterSpreadEventHandle();
            setModifyStatus(true);
        });

    }

    /**
     * 不允许手工修改的列标识集合
     *
     * @return 列标识集合
     */
    protected Set<String> getNoNeedManualChangedColNumSet() {
        // An empty set means no column is protected from pasted values.
        // handleUpdateMulvalueBeforeEvent maps these signs to columns through createOrGetIndexMap.
        return Collections.emptySet();
    }


    /**
     * Builds the context from the model, scenario, year and period ids of the adjustment model. It
     * then adds the consolidation scheme id from the cslscheme custom parameter, the merge node
     * and a fixed source page name. The parameter must be a Long or absent; if it is absent, the
     * id is null.
     */
    public AdjustOperationContext getCtx() {
        if (ctx == null) {
            ctx = new AdjustOperationContext(getAdjustModel().getModelId(),
                    getAdjustModel().getScenarioId(),
                    getAdjustModel().getYearId(),
                    getAdjustModel().getPeriodId());
            ctx.setCslId((Long) getView().getFormShowParameter().getCustomParam(CSLSCHEME));
            ctx.addUserObject("bcm_mergenode", getAdjustModel().getMergeId());
            ctx.addUserObject("src_page", "bcm_rptadjustdraft_adjust");
        }
        return ctx;
    }


    /**
     * Shares the context from getCtx, so member reads use the same model, scenario, year and
     * period.
     */
    public AdjustInputMemberReader getInputMemberReader() {
        if (inputMemberReader == null) {
            inputMemberReader = new AdjustInputMemberReader(getCtx());
        }
        return inputMemberReader;
    }

    /**
     * 单元格值发生改变时，将改变的单元格信息放入该处处理
     */
    protected void handleCellChainEnvent(Cell cell) {
        handleUpdateValueEvent(cell);
        handleCurrencyScale(cell);
        dealSpecialCellValue(cell);
        if (checkInputValueValid(cell)) {
            dealUpdateValue(cell);
        }
    }

    /**
     * 获取spread维护api
     *
     * @return AdjustSheetHandler
     */
    public AdjustSheetHandler getAdjustSheetHandler() {
        // The first call resolves the adjustment model and the spread model, which may load them
        // from cache or build them and cache them.
        if (adjustSheetHandler == null) {
            adjustSheetHandler = new AdjustSheetHandler(getView(), getAdjustModel(), getSpreadModel(), getSpreadKey());
        }
        return adjustSheetHandler;
    }

    public AdjustErrorCatcher getErrorCatcher() {
        if (errorCatcher == null) {
            errorCatcher = new AdjustErrorCatcher(getView());
        }
        return errorCatcher;
    }

    /**
     * Built once with the sheet that is effective at the first call. Every form custom parameter
     * is then copied into the executor's context as a user object.
     */
    public AdjustSpreadValidatorExecute getSpreadValidatorExecute() {
        if (spreadValidatorExecute == null) {
            spreadValidatorExecute = new AdjustSpreadValidatorExecute(getErrorCatcher(), getCtx(), getAdjustModel(), getEffectiveSheet());
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            if (customParams.size() > 0) {
                customParams.forEach((k, v) -> spreadValidatorExecute.getCtx().addUserObject(k, v));
            }
        }
        return spreadValidatorExecute;
    }

    protected void handleUpdateFormulaBeforeEvent(NotifyEvent e) {

    }


    private void handleUpdateFormulaAfterEvent(NotifyEvent notifyEvent) {

    }


    /**
     * 首行和不可编辑列的粘贴值不生效，并还原对应单元格
     */
    protected void handleUpdateMulvalueBeforeEvent(List<LinkedHashMap<String, Object>> values) {
        // Converts the protected column signs into column indexes. A sign missing from the index
        // map becomes null in the set and never matches a column.
        Set<Integer> noNeedManualChangedColSet = getNoNeedManualChangedColNumSet().stream()
                .map(p -> createOrGetIndexMap().get(p))
                .collect(Collectors.toSet());
        // Drops each pasted entry in row 0 or in a protected column. Row 0 cells are rewritten
        // with their current sheet value and protected cells are set to null. For example,
        // {r:0,c:3} restores the header at (0,3), and {r:5,c:k} clears (5,k) when k is protected.
        values.removeIf(cellData -> {
            // Row and column arrive as strings under "r" and "c". Both keys must be present and
            // numeric for parsing to succeed.
            int row = Integer.parseInt(cellData.get("r").toString());
            int col = Integer.parseInt(cellData.get("c").toString());
            if (row < 1) {
                getAdjustSheetHandler().setCellValue(row, col, getEffectiveSheet().getCell(row, col).getValue(), true);
                return true;
            }
            if (noNeedManualChangedColSet.contains(col)) {
                getAdjustSheetHandler().setCellValue(row, col, null, true);
                return true;
            }
            return false;
        });
    }

    /**
     * 获取spread单元格选择事务,响应单元格选择并缓存选中行
     *
     * @param e 单元格选择事件
     */
    @SuppressWarnings("rawtypes")
    protected void handleCellSelectEvent(NotifyEvent e) {
        // Stores the selected rows as a byte-serialized string under spread_selectrows in the page
        // cache. The overload that takes SpreadPostDataInfo is not called from here.
        SpreadPostDataInfo data = (SpreadPostDataInfo) e.getSource();
        getPageCache().put("spread_selectrows", ObjectSerialUtil.toByteSerialized(data.getSelRows()));

    }


    /**
     * 单元格值更新后的事件处理
     *
     * @param e 更新事件
     */
    protected void handleUpdateValueEvent(NotifyEvent e) {
    }

    /**
     * 更新单元格，类型型单元支持
     *
     * @param cell
     */
    protected void handleUpdateValueEvent(Cell cell) {
    }

    /**
     * 手工维护金额型单元格值后，转换和处理精度（币种、汇率、币种等）
     *
     * @param cell 当前单元格
     */
    protected void handleCurrencyScale(Cell cell) {
        //暂不处理
    }

    /**
     * 单元格值更改时，作相对应处理，若是特殊单元格，请排除处理，如：分录序号、发生额
     *
     * @param cell 当前单元格
     */
    protected void dealUpdateValue(Cell cell) {

    }

    /**
     * 对特殊单元格值处理，若是特殊单元格，请处理当前值
     *
     * @param cell 当前单元格
     */
    protected void dealSpecialCellValue(Cell cell) {

    }


    protected void handleUpdateMulvalueAfterEvent(List<LinkedHashMap<String, Object>> values) {

    }


    protected void handleDealCol2RowBeforeEvent(NotifyEvent e) {
        // Any operation index equal to 0 cancels the event with a tip, for row actions and column
        // actions alike. Otherwise the status and column checks in RemoveOrAddRowCol decide.
        AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
        //删除的时候不能包含分录头
        if (excuteinfo.getOperationdata().contains(0)) {
            getView().showTipNotification(ResManager.loadKDString("删除时不能包含分录头。", "AbstractAdjustBasePlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
            e.setCancel(true);
            return;
        }
        RemoveOrAddRowCol(e);

    }


    /**
     * 插入和删除行列后</br>
     * 设置spread修改状态
     *
     * @param e
     */
    protected void handleDealCol2RowAfterEvent(NotifyEvent e) {

        // A cancelled action leaves the modified flag and the row and column caches unchanged.
        if (e.isCancel()) {
            return;
        }
        setModifyStatus(true);
        // 更新当前分录缓存
        updateRowAndCol((AskExcuteInfo) e.getSource());
    }


    @Override
    public void afterItemClick(ItemClickEvent evt) {
        // Flushes collected errors and queued sheet commands after any toolbar item click.
        doAfterSpreadEventHandle();
    }

    /**
     * 关闭页面
     */
    @Override
    public void destory() {
        // Flushes errors and pending commands before the parent tears the page down.
        doAfterSpreadEventHandle();
        super.destory();
    }


    @Override
    public void afterDealMsg(CommandParam com) {
        // Flushes errors and commands after a message from the main page is handled.
        doAfterSpreadEventHandle();

    }

    @Override
    public void doAfterNotify(NotifyEvent event) {
        super.doAfterNotify(event);
    }

    /**
     * 设置变更状态
     *
     * @param isModifyStatus
     */
    protected void setModifyStatus(boolean isModifyStatus) {
        // 设置修改状态
        if (isModifyStatus) {
            getPageCache().put("modifyStatus", "1");
        } else {
            getPageCache().remove("modifyStatus");
        }
    }

    /**
     * 获取变更状态
     *
     * @return 获取变更状态
     */
    protected boolean isModifyStatus() {
        return "1".equals(getPageCache().get("modifyStatus"));
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        // Runs the parent handling first, then this class's error and command flush.
        super.afterSpreadEventHandle(actionName);
        doAfterSpreadEventHandle();
    }

    /**
     * 操作动作后, 执行事件执行
     */
    protected void doAfterSpreadEventHandle() {
        // Errors are raised before commands are sent. If throwError throws, the queued commands
        // are not sent in this round.
        afterCollectError();
        getAdjustSheetHandler().invokeCommands();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // After the parent handles the click, validation runs with the clicked item key as the
        // operation key.
        super.itemClick(evt);
        spreadValidate(evt.getItemKey());
    }

    /**
     * Reuses the cached executor. It sets the operation key, lets subclasses register validators
     * through initSpreadValidators, runs the executor, and raises the collected errors.
     */
    protected void spreadValidate(String itemKey) {
        getSpreadValidatorExecute().setOperationKey(itemKey);
        initSpreadValidators(getSpreadValidatorExecute());
        getSpreadValidatorExecute().excute();
        afterCollectError();

        List<Integer> effectRowList = getSpreadValidatorExecute().getEffectRows();
        // The effect rows are cached only when the executor returns a list. A null result leaves
        // any previously cached list in place.
        if (effectRowList != null) {
            getPageCache().put(key_effectRow, toByteSerialized(effectRowList));
        }
    }

    /**
     * Uses a fresh executor instead of the cached one. Its context holds only the model id, and it
     * runs only AdjustAfterSpreadValidator. Its errors go to the shared catcher but are not raised
     * here.
     */
    protected List<Integer> getRealEffectRows() {
        AdjustSpreadValidatorExecute spreadValidatorExecute = new AdjustSpreadValidatorExecute(getErrorCatcher(), new AdjustOperationContext(getModelId()), getAdjustModel(), getEffectiveSheet());
        spreadValidatorExecute.addValidator(new AdjustAfterSpreadValidator());
        spreadValidatorExecute.excute();
        return spreadValidatorExecute.getEffectRows();
    }

    protected void initSpreadValidators(AdjustSpreadValidatorExecute e) {
        //initialize validators to excute.
    }

    /**
     * 调用错误对象抛出,仅仅抛出业务异常,例如：前端验证失败、服务端验证失败
     */
    protected void afterCollectError() {
        getErrorCatcher().throwError();
    }

    /**
     * 操作前的检查,重写获取权限时将[撤销提交]->[提交]、[撤销审核]—>[审核]
     *
     * @param opkey 操作key,
     */
    @Override
    public void checkPerm(String opkey) {
        // Undo operations are checked against the permission of the matching forward operation:
        // cancel submit against submit, and cancel ratify against ratify.
        if ("btn_cancel_submit".equals(opkey)) {// 如果是撤销
            opkey = "btn_submit";
        } else if ("btn_cancel_ratify".equals(opkey)) {
            opkey = "btn_ratify";
        }
        super.checkPerm(opkey, getView().getEntityId());
    }

    /**
     * 将指定行标记为已变更
     *
     * @param rows 需要标记的行号
     */
    protected void addChangeDataSign(Integer... rows) {
        // Writes "1" into the ischanged column of each given row, then reserializes the whole
        // spread into the page cache. For rows 3 and 4, cells (3,k) and (4,k) are set, where k is
        // the ischanged column. The index map must contain ischanged.
        Map<String, Integer> indexmap = createOrGetIndexMap();
        for (int row : rows) {
            getEffectiveSheet().getCell(row, indexmap.get("ischanged")).setValue("1");
        }
        cacheSpreadModel();
    }

    /**
     * 合并执行更新单元格事件
     *
     * @param e
     */
    @Override
    protected void mergeInvokeUpdateValueCommands(Map<String, Object> e) {
        // Row and column are cast to Integer before being passed with the value to the sheet
        // handler, which queues the update.
        getAdjustSheetHandler().setCellValue(
                ((Integer) e.get(SpreadProperties.UpdataValueMethod.R.k())),
                ((Integer) e.get(SpreadProperties.UpdataValueMethod.C.k())),
                e.get(SpreadProperties.UpdataValueMethod.V.k()));
    }

    /**
     * 合并执行更新单元格事件
     *
     * @param item
     */
    @Override
    protected void mergeInvokeUpdateValueCommands(List<Map<String, Object>> item) {
        // Queues one sheet handler update for each map in the list, with row, column and value
        // taken under the same keys as the single-map variant.
        item.forEach(e -> {
            getAdjustSheetHandler().setCellValue(
                    e.get(SpreadProperties.UpdataValueMethod.R.k()),
                    e.get(SpreadProperties.UpdataValueMethod.C.k()),
                    e.get(SpreadProperties.UpdataValueMethod.V.k()));
        });
    }


    /**
     * 单元格选择
     *
     * @param data
     */
    protected void handleCellSelectEvent(SpreadPostDataInfo data) {

    }


    protected void RemoveOrAddRowCol(NotifyEvent e) {
        // Entries that are already audited or committed cannot have rows or columns added or
        // removed. A null adjustment model skips the status check.
        if (getAdjustModel() != null) {
            String status = getAdjustModel().getStatus();
            if (RptAdjustStatusEnum.AUDIT.status().equals(status)) {
                e.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("当前分录已审核，不能进行此项操作。", "AbstractAdjustBasePlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            } else if (RptAdjustStatusEnum.COMMIT.status().equals(status)) {
                e.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("当前分录已提交，不能进行此项操作。", "AbstractAdjustBasePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
        }
        AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
        //底稿界面删除表头和在表头插入行后
        List<Integer> nums = excuteinfo.getOperationdata();
        EventConstant.ActionName actionname = excuteinfo.getActionname();
        // Only the first operation index is tested. Inserting or removing rows whose first index
        // is 0 is refused.
        if (CollectionUtils.isNotEmpty(nums) && (nums.get(0) == 0)
                && (EventConstant.ActionName.ADD_ROW == actionname || EventConstant.ActionName.REMOVE_ROW == actionname)) {
            e.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("不能删除表头或者在表头上方插入行。", "AbstractAdjustBasePlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        // The sheet is needed only for the column removal scan below.
        Sheet sheet = getEffectiveSheet();
        //底稿界面不能删除列
        if (EventConstant.ActionName.REMOVE_COL == actionname) {
            // Every row of each column to be removed is scanned. For example, removing column 4
            // whose row 0 cell has the sign "debit" cancels the event.
            int MaxRows = sheet.getMaxRowCount();
            for (Integer col : nums) {
                for (int i = 0; i < MaxRows; i++) {
                    Cell cell = sheet.getCell(i, col);
                    if (cell != null && cell.getUserObject(ENTITY_SIGN) != null) {
                        e.setCancel(true);
                        getView().showTipNotification(ResManager.loadKDString("当前列不可删除。", "AbstractAdjustBasePlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                        return;
                    }
                }
            }
        }

    }


    /**
     * Returns true only when every dimension's member is found and is not a label member, meaning
     * its storage type is "1". Results are cached per "dimension|member" key. For
     * {"Account":"A01"} with A01 a label member, the first call caches true, appends a message and
     * returns false. Later calls return false from the cache without adding the message again.
     */
    protected boolean checkLable(Map<String, String> dimMemberNumberMap, Map<String, String> dimEntityNumbermap) {
        if (lableMem == null) {
            lableMem = new HashMap<>(16);
        }
        if (errorMsg == null) {
            errorMsg = new ArrayList<>(10);
        }
        Set<Map.Entry<String, String>> dimentry = dimMemberNumberMap.entrySet();
        for (Map.Entry<String, String> entry : dimentry) {
            String dimNum = entry.getKey();
            String key = entry.getKey() + "|" + entry.getValue();
            if (lableMem.containsKey(key)) {
                if (lableMem.get(key)) {
                    return false;
                } else {
                    continue;
                }
            }
            // The member tree sign is taken from the second map under the same dimension number,
            // so each dimension in the first map needs an entry there.
            Map<String, Object> number = getMemberMsgByInput(entry.getValue(), dimEntityNumbermap.get(dimNum), dimNum);
            // An unknown member is cached as blocking and rejected without any message.
            if (number == null) {
                lableMem.put(key, true);
                return false;
            }
            // Storage type is compared as a string. Cached members store it as a string, and the
            // MyCompany fallback stores the node's storage-type index.
            String storageType = number.get(STORAGE_TYPE).toString();
            if ("1".equals(storageType)) {
                lableMem.put(key, true);
                errorMsg.add(String.format("%1$s%2$s%3$s%4$s",
                        dimNum,
                        ResManager.loadKDString("维度中", "AbstractAdjustBasePlugin_11", FI_BCM_FORMPLUGIN, new Object[0]),
                        entry.getValue(),
                        ResManager.loadKDString("是标签类成员，不可编辑当前借贷方单元格。\n", "AbstractAdjustBasePlugin_7", FI_BCM_FORMPLUGIN, new Object[0])));
                return false;
            } else {
                lableMem.put(key, false);
            }
        }
        return true;
    }


    /**
     * 克隆的次数
     */
    protected int pasteNum = 0;
    /**
     * 索引列对象缓存
     */
    protected Map<String, Integer> indexMap;

    protected boolean checkInputValueValid(Cell selectCell) {
        Map<String, Integer> indexMap = createOrGetIndexMap();
        Sheet sheet = getEffectiveSheet();
        // Validation is delegated to AdjustPaperTemplateHelper with the current index map, sheet,
        // spread key and client proxy.
        return AdjustPaperTemplateHelper.checkInputValueValid(selectCell, indexMap, sheet, getSpreadKey(),getClientViewProxy(),getView());
    }


    /**
     * 清空借贷参与分组数据
     */
    protected void clearData(Cell cell) {
        // For the row of the given cell, empties the debit, credit, group number and sequence
        // columns that have a header. Each one is cleared both in the server sheet and by a queued
        // client update.
        List<String> clears = new ArrayList<>(10);
        clears.add("debit");
        clears.add("credit");
        clears.add("groupnum");
        clears.add("dseq");
        Cell de;
        Sheet effectiveSheet = getEffectiveSheet();
        for (String sign : clears) {
            de = getHeaderBySign(sign);
            if (de != null) {
                effectiveSheet.getCell(cell.getRow(), de.getCol()).setValue(null);
                mergeInvokeUpdateValueCommands(Lists.newArrayList(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), de.getCol(), null)));
            }
        }
    }

    /**
     * Scans the sheet row by row and returns the first cell whose sign exactly equals the given
     * one, or null when none does.
     */
    protected Cell getHeaderBySign(String sign) {
        Sheet sheet = getEffectiveSheet();
        int maxRow = sheet.getMaxRowCount();
        int maxCol = sheet.getMaxColumnCount();
        for (int row = 0; row < maxRow; row++) {
            for (int col = 0; col < maxCol; col++) {
                Cell cell = sheet.getCell(row, col);
                if (sign.equals(cell.getUserObject(ENTITY_SIGN))) {
                    return cell;
                }
            }
        }
        return null;
    }


    /**
     * 设置导入单元格F7属性
     *
     * @param nums 行集合
     */
    @SuppressWarnings("unchecked")
    protected void setF7Cell(List<Integer> nums) {
        // For every given row, marks each column whose header sign starts with "bcm_" as an F7
        // cell with select type 0, all in one client call. If the header at column 2 is
        // "bcm_accountmembertree" and rows are [5,6], the items are (5,2) and (6,2).
        Map<String, Object> features = new HashMap<>(16);
        List<Map<String, Object>> items = new ArrayList<>(10);
        int maxCol = getEffectiveSheet().getMaxColumnCount();
        for (Integer row : nums) {
            for (int j = 0; j < maxCol; j++) {
                Cell cell = getHeader(j);
                // getHeader returns only cells with a non-null sign, so the cast and startsWith
                // see a string here.
                if (cell != null && ((String) cell.getUserObject(ENTITY_SIGN)).startsWith("bcm_")) {
                    Map<String, Object> feature = new HashMap<>(16);
                    feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), row);
                    feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), j);
                    items.add(feature);
                }
            }
        }
        features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
        features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);
        SpreadClientInvoker.invokeSetF7TypeCellMethod(getClientViewProxy(), getSpreadKey(), features);
    }

    /**
     * The page cache takes precedence, then the form custom parameter. If neither holds a value, a
     * new empty model is created. The resolved model is always written back to the page cache, so
     * a later request finds it there.
     */
    protected AdjustModel getAdjustModel() {
        if (adjust != null) {
            return adjust;
        }
        //先从当前界面缓存加载
        String serial = getPageCache().get(KEY_ADJUST_MODEL);
        // Null and empty strings both count as absent.
        Predicate<String> p = t -> StringUtils.isEmpty(t);
        //如果界面缓存没有，在从界面参数加载
        if (p.test(serial)) {
            serial = (String) this.getFormCustomParam(KEY_ADJUST_MODEL);
        }
        //如果前两个都没有，说明是新建
        if (!p.test(serial)) {
            adjust = getAdjustModelFromSerial(serial);
        } else {
            adjust = new AdjustModel();
        }
        getPageCache().put(KEY_ADJUST_MODEL, toSerialAdjustModel(adjust));
        return adjust;
    }

    protected AdjustModel getAdjustModelFromSerial(String serial) {
        // Reverses toSerialAdjustModel, which uses toByteSerialized.
        return (AdjustModel) deSerializedBytes(serial);
    }


    protected String toSerialAdjustModel(AdjustModel model) {
        return toByteSerialized(model);
    }

    /**
     * 缓存调整分录模型
     *
     * @param model 调整分录模型
     */
    protected void cacheAdjustModel(AdjustModel model) {
        getPageCache().put(KEY_ADJUST_MODEL, toSerialAdjustModel(model));
    }

    /**
     * 返回主界面的第一个sheet
     *
     * @return
     */
    protected Sheet getEffectiveSheet() {
        // Only the first sheet of the book is treated as the working sheet.
        return getSpreadModel().getBook().getSheet(0);
    }

    @Override
    public SpreadManager getSpreadModel() {
        // Resolution order is the page cache, then the adjustment model's data string, then a
        // newly built spread. The page cache stores the serialized spread under KEY_SPREAD_MODEL.
        if (spread != null) {
            return spread;
        }
        String schema = getPageCache().get(KEY_SPREAD_MODEL);
        boolean hasCache = true;
        Predicate<String> p = t -> StringUtils.isEmpty(t);
        if (p.test(schema)) {
            schema = getAdjustModel().getData();
            hasCache = false;
        }
        if (!p.test(schema)) {
            spread = (SpreadManager) ObjectSerialUtil.deSerializedBytesAdjust(schema);
        } else {
            spread = buildSpread(false);
        }
        // When the spread did not come from the page cache, its cells are passed through
        // updateCellOnUnchangeState with false and the result is cached, so the next request uses
        // the cache path.
        if (!hasCache) {
            SpreadUtils.updateCellOnUnchangeState(spread.getBook(), false);
            this.cacheSpreadModel();
        }
        return spread;
    }

    /**
     * With true, the current spread gets a fresh filter view. With false, a new spread is created,
     * named after the adjustment entry or the localized default name when the entry has none.
     * Either way, the field is set and the spread is cached.
     */
    protected SpreadManager buildSpread(boolean hasSpread) {
        SpreadManager spread;
        if (hasSpread) {
            spread = getSpreadModel();
            spread.setFilter(builderFiltView());
        } else {
            String name = getAdjustModel().getName();
            if (StringUtils.isEmpty(name)) {
                name = ResManager.loadKDString("底稿式分录", "AbstractAdjustBasePlugin_9", FI_BCM_FORMPLUGIN, new Object[0]);
            }
            spread = new SpreadManager(name, builderFiltView());
        }
        this.spread = spread;
        getPageCache().put(KEY_SPREAD_MODEL, toSerialSpreadModel(spread));
        return spread;
    }

    /**
     * f7 data filter
     *
     * @return
     */
    protected FilterView builderFiltView() {
        // The default filter view is null, so spreads built here carry no F7 filter unless a
        // subclass supplies one.
        return null;
    }

    public String toSerialSpreadModel(final SpreadManager spread) {
        return toByteSerialized(spread);
    }

    /**
     * 序列化当前界面数据模型
     *
     * @return {@link SpreadManager} 序列化
     */
    protected String getSpreadModelSerial() {
        return toSerialSpreadModel(getSpreadModel());
    }

    public void cacheSpreadModel() {
        getPageCache().put(KEY_SPREAD_MODEL, getSpreadModelSerial());
    }

    @Override
    public void cacheSpreadModel(SpreadManager sm) {
        getPageCache().put(KEY_SPREAD_MODEL, toSerialSpreadModel(sm));
    }

    @Override
    public long getModelId() {
        // When the parent has no model id or has 0, the "model" custom parameter is used instead.
        // A non-zero value is written to the data model's "model" field when that field exists,
        // and is stored under KEY_MODEL_ID. A remaining null is returned as 0.
        Long modelId = super.getModelId();
        if (modelId == null || modelId == 0) {
            modelId = (Long) getView().getFormShowParameter().getCustomParam("model");
            if (modelId != null && modelId != 0) {
                if (getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")) {
                    this.getModel().setValue("model", modelId);
                }
                this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
            }
        }
        if (modelId == null) {
            return 0L;
        } else {
            return modelId;
        }
    }
    /**
     * 进程的F7过滤条件
     *
     * @param row 行号
     */
    protected void setPrcessDefaultFilter(BasedataEdit ed, int row) {
        // Filters are added only when the opentype parameter is present. The process number is
        // restricted to the adjustment type's numbers within the model. If ifProcessOnlyIRpt gives
        // a definite answer, the number is further limited to the leaf or non-leaf report process
        // numbers. The process read and write permission filter is always added.
        String value = (String) getFormCustomParam(OPEN_TYPE);
        List<QFilter> filters = new ArrayList<>(10);
        if (value != null) {
            QFilter filter = new QFilter(NUMBER, "in", AdjustTypeEnum.getAdjustTypeByVal(value).getNumbers().toArray());
            filters.add(new QFilter("model", "=", getModelId()));
            filters.add(filter);
            Boolean isOnlyIrpt = ifProcessOnlyIRpt(row);
            // 如果原始借方科目上有单元格则添加父进程或者当前进程成员，没有则清空不过滤
            if (isOnlyIrpt != null) {
                // For example, opentype "rpt" with a leaf entity common dimension member adds the
                // RPTLEAF numbers. A non-leaf member adds the RPTNOLEAF numbers.
                if (isOnlyIrpt) {
                    filters.add(new QFilter(NUMBER, "in", AdjustTypeEnum.RPTLEAF.getNumbers().toArray()));
                } else {
                    filters.add(new QFilter(NUMBER, "in", AdjustTypeEnum.RPTNOLEAF.getNumbers().toArray()));
                }
            }
        }
        QFilter readOrWritePermFilter = PermissionServiceImpl.getInstance().getReadOrWritePermFilter(
                getModelId(), MemberReader.getDimensionIdByNum(getModelId(), "Process"),
                "bcm_processmembertree", "id");
        filters.add(readOrWritePermFilter);
        ed.setQFilters(filters);

    }

    protected int parseOrgScope() {
        // Maps the process code to an org scope: 2 for CCADJ, EJE, ADJ and CADJ, 1 for DADJ and
        // DEJE, 0 for anything else. The process must not be null.
        switch (getAdjustModel().getProcess()) {
            case "CCADJ":
            case "EJE":
            case "ADJ":
            case "CADJ":
                return 2;
            case "DADJ":
            case "DEJE":
                return 1;
            default:
                return 0;
        }
    }

    /**
     * 设置合并主体过滤
     *
     * @param ed
     */
    protected void setOrgFilter(BasedataEdit ed, int row, String entitysign) {
        // Replaces the F7's filters with the org filter list for the scope derived from the
        // current process.
        ed.setQFilters(getOrgFilterList(parseOrgScope(), row, entitysign));
    }

    /**
     * Builds the entity member filter from a parent long number. The parent is by default the
     * header "entity" field. For a real row in a column other than the merge node column, it is
     * the long number on that row's merge node cell, or none. For row -1 or the merge node column
     * itself, the scope becomes 1.
     */
    protected List<QFilter> getOrgFilterList(int orgScopeType, int row, String entitysign) {
        String value = (String) getFormCustomParam(OPEN_TYPE);
        QFilter cf = null;
        QFilter cfo = null;
        QFBuilder orgQFb = new QFBuilder("model", "=", getAdjustModel().getModelId());
        if (value != null) {
            // Opening with an opentype parameter excludes exchange-rate organizations.
            orgQFb.add("isexchangerate", "=", "0");
        }
        //当前组织
        String plongnumber = ((DynamicObject) this.getModel().getValue("entity")).getString(LONG_NUMBER);
        if (row != -1 && !entitysign.equals("bcm_mergenode")) {
            Map<String, Integer> indexMap = createOrGetIndexMap();
            Integer mergeIndex = indexMap.get("bcm_mergenode");
            if (mergeIndex != null) {
                if (getEffectiveSheet().getCell(row, mergeIndex).getUserObject(LONG_NUMBER) != null) {
                    plongnumber = (String) getEffectiveSheet().getCell(row, mergeIndex).getUserObject(LONG_NUMBER);
                } else {
                    plongnumber = null;
                }
            }
        } else {
            orgScopeType = 1;
        }
        // Without a parent, only descendants of the scheme's default top organization are allowed.
        // Scope 2 and scope 0 give the same result here, while scope 1 still adds the non-leaf
        // filter below.
        if (plongnumber == null) {
            DynamicObject org = getDefaultCslOrg();
            plongnumber = org.getString(LONG_NUMBER);
            orgQFb.and(LONG_NUMBER, "like", plongnumber + "!%");
        } else {
            // Scope 2 excludes the parent itself. It allows only direct children when merging is
            // done in the spread, and any descendant otherwise.
            if (orgScopeType == 2) {
                orgQFb.and(LONG_NUMBER, "!=", plongnumber);
                if (this.getAdjustModel().isMergeinspread()) {
                    orgQFb.and("parent.longnumber", "=", plongnumber);
                } else {
                    orgQFb.and(new QFilter(LONG_NUMBER, "like", plongnumber + "!%"));
                }
            } else {
                // Other scopes allow the parent or any descendant. With parent "E!E1", this is
                // longnumber "E!E1" or like "E!E1!%".
                cf = new QFilter(LONG_NUMBER, "like", plongnumber + "!%");
                cfo = new QFilter(LONG_NUMBER, "=", plongnumber);
                orgQFb.and(cf.or(cfo));
            }
        }
        //1 仅取非明细组织
        if (orgScopeType == 1) {
            orgQFb.add("isleaf", "=", "0");
        }
        // All scopes are narrowed to the form's consolidation scheme. Members with storage type
        // "1" are excluded, and the entity read and write permission filter is added.
        orgQFb.and(CSLSCHEME, "=", this.getModel().getValue(CSLSCHEME + "_id"));
        orgQFb.and(STORAGE_TYPE, "!=", "1");
        //组织的读写权限
        QFilter readOrWritePermFilter = PermissionServiceImpl.getInstance().getReadOrWritePermFilter(
                getModelId(), MemberReader.getDimensionIdByNum(getModelId(), "Entity"),
                "bcm_entitymembertree", "id");
        orgQFb.add(readOrWritePermFilter);
        return orgQFb.toList();
    }


    protected DynamicObject getDefaultCslOrg() {
        // The scheme id comes from the cslscheme custom parameter, or else from the header
        // entity's scheme. The query returns the member of that model and scheme whose parent
        // number is "Entity". The thread cache key joins the scheme id and model id with no
        // separator, so scheme 12 with model 345 gives "12345".
        Object cslid = getView().getFormShowParameter().getCustomParam(CSLSCHEME);
        if (cslid == null) {
            cslid = ((DynamicObject) getValue("entity")).getLong(CSLSCHEME + ".id");
        }
        Object finalCslid = cslid;
        return ThreadCache.get(finalCslid.toString() + getAdjustModel().getModelId(),
                () -> QueryServiceHelper.queryOne("bcm_entitymembertree",
                        "id,number,longnumber",
                        new QFilter[]{
                                new QFilter("model", "=", getAdjustModel().getModelId()),
                                new QFilter(CSLSCHEME, "=", LongUtil.toLong(finalCslid)),
                                new QFilter("parent.number", "=", "Entity")
                        }));
    }

    /**
     * 组织是否只有单一成员
     *
     * @param row 获取指定列的信息
     * @return
     */
    protected Boolean ifProcessOnlyIRpt(int row) {
        // Returns null unless opentype is "rpt". Otherwise the result is the leaf flag of the
        // entity member: taken from the common dimensions, or, when no entity common dimension
        // exists and the row is above 0, from the first cell in the row whose first member belongs
        // to the entity dimension.
        Boolean have = null;
        String openType = (String) getFormCustomParam(OPEN_TYPE);
        if ("rpt".equals(openType)) {
            boolean originCom = false;
            for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
                if (DimTypesEnum.ENTITY.getNumber().equals(com.getDimension().getNumber())) {
                    originCom = true;
                }
                // A common dimension without a member is an error for rows above 0. For row 0 or
                // -1 it is skipped. An entity dimension without a member still counts as present,
                // so the row scan below is skipped.
                if (com.getMember() == null) {
                    if (row > 0) {
                        throw new KDBizException(ResManager.loadKDString("请先选择通用维度成员。", "AbstractAdjustBasePlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
                    }
                    continue;
                }
                if (DimTypesEnum.ENTITY.getNumber().equals(com.getDimension().getNumber())) {
                    Map<String, Object> member = getMemberMsgByInput(com.getMember().getNumber(), "bcm_entitymembertree", com.getDimension().getNumber());
                    if (member != null) {
                        // Leaf flags are stored as Boolean both by getCacheMembers and by the
                        // MyCompany fallback.
                        have = (Boolean) member.get("isleaf");
                    }
                }
            }
            //当前分录行没有组织通用维度
            if (!originCom && row > 0) {
                int maxCol = getEffectiveSheet().getMaxColumnCount();
                for (int i = 0; i < maxCol; i++) {
                    Cell cell = getEffectiveSheet().getCell(row, i);
                    if (CollectionUtils.isNotEmpty(cell.getMemberFromUserObject())) {
                        IDimMember mem = cell.getMemberFromUserObject().get(0);
                        if (DimTypesEnum.ENTITY.getNumber().equals(mem.getDimension().getNumber())) {
                            Map<String, Object> member = getMemberMsgByInput(mem.getNumber(), "bcm_entitymembertree", mem.getDimension().getNumber());
                            if (member != null) {
                                have = (Boolean) member.get("isleaf");
                            }
                            // The scan stops at the first entity-dimension cell, even when its
                            // member could not be resolved, and then returns null.
                            return have;
                        }
                    }
                }
            }

        }
        return have;
    }

    /**
     * 通用维度是否能变更
     *
     * @return
     */
    protected boolean ifComCanChange() {
        // Common dimensions may change only while no cell in the sheet carries dimension members
        // in its user object. The scan stops at the first such cell.
        Sheet sheet = getEffectiveSheet();
        for (int i = 0; i < sheet.getMaxColumnCount(); i++) {
            for (int j = 0; j < sheet.getMaxRowCount(); j++) {
                Cell cell = sheet.getCell(j, i);
                if (CollectionUtils.isNotEmpty(cell.getMemberFromUserObject())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 获取列头单元格
     *
     * @param col
     * @return 单元格
     */
    protected Cell getHeader(int col) {
        // Scans the column from the top and returns the first cell with any sign, or null.
        int maxRow = getEffectiveSheet().getMaxRowCount();
        for (int i = 0; i < maxRow; i++) {
            Cell cell = getEffectiveSheet().getCell(i, col);
            if (cell.getUserObject(ENTITY_SIGN) != null) {
                return cell;
            }
        }
        return null;
    }


    /**
     * 创建实体索引地图
     *
     * @return
     */
    protected Map<String, Integer> createOrGetIndexMap() {
        // An empty cached map is treated as not built, so it is recomputed from the sheet on every
        // call until some sign is found.
        if (indexMap != null && !indexMap.isEmpty()) {
            return indexMap;
        }
        indexMap = AdjustModelUtil.createOrGetIndexMap(getEffectiveSheet());
        return indexMap;
    }

    /**
     * 交易表头下方的列索引
     *
     * @param indexmap
     * @return
     */
    protected List<Integer> getDimensionCol(Map<String, Integer> indexmap) {
        // Returns the column indexes of all signs except the listed amount and bookkeeping fields.
        // Names starting with debit, credit, summoney or rate are matched by prefix. For
        // {"bcm_accountmembertree":3,"debit":5,"debit_ec":6} the result is [3]. The order follows
        // the map's iteration order.
        List<Integer> hasEntityCol = new ArrayList<>(10);
        for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
            String key = entry.getKey();
            if ("groupnum".equals(key)
                    || "dseq".equals(key)
                    || "description".equals(key)
                    || key.startsWith("debit")
                    || key.startsWith("credit")
                    || key.startsWith("summoney")
                    || key.startsWith("rate")
                    || "cvtbeforedebit".equals(key)
                    || "cvtbeforecredit".equals(key)
                    || "cvtbeforesummoney".equals(key)
                    || "entryrowtype".equals(key)
                    || "entrysource".equals(key)
                    || "ischanged".equals(key)
                    || "linksource".equals(key)
                    || "calculatecontent".equals(key)) {
                continue;
            }
            hasEntityCol.add(entry.getValue());
        }
        return hasEntityCol;
    }


    /**
     * 隐藏RowType列
     *
     * @param indexmap 当前界面列索引集合
     */
    protected void hideEntryRowTypeColumn(Map<String, Integer> indexmap) {
        int[] colArray = new int[1];
        // The index map must contain entryrowtype, because the unboxing of its column index needs
        // a value.
        colArray[0] = indexmap.get("entryrowtype");
        SpreadEasyInvoker.setColumnVisble(getClientViewProxy(), getSpreadKey(), colArray, false);
    }


    /**
     * 控件中存在的所有成员
     */
    private Map<String, Map<String, List<Map<String, Object>>>> allDimmembers = null;


    /**
     * Input is either "name|number" or a bare number. For "Cash|1001", the name is "Cash" and the
     * number is "1001". Lookup uses the upper-cased number, but buckets are also keyed by
     * upper-cased name and by id, so a bare name or id also matches. Null or empty input returns
     * null.
     */
    protected List<Map<String, Object>> batchGetMsgByInput(String input, String entitysign, String dimNumber) {
        if (input != null && !input.isEmpty()) {
            String[] ins = {"", input};
            if (input.contains("|")) {
                ins = input.split("\\|");
            }
            String number = ins[1];
            String name = ins[0];
            Map<String, List<Map<String, Object>>> members = null;
            // The cache map must exist before getCacheMembers runs, because that method stores
            // into it. This is why the map is created first on the initial call.
            if (allDimmembers != null) {
                //对应维度的所有成员包括名称、数字
                members = allDimmembers.get(dimNumber);
                if (members == null) {
                    members = getCacheMembers(entitysign, dimNumber);
                }
            } else {
                allDimmembers = new HashMap<>(16);
                members = getCacheMembers(entitysign, dimNumber);
            }
            List<Map<String, Object>> memberList = members.get(number.toUpperCase(Locale.ENGLISH));
            if (memberList == null || memberList.isEmpty()) {
                // For the MyCompany dimension, a miss on a system variable is resolved by id. A
                // variable number is converted to its id, and the node is packed into a
                // one-element list with the same keys that getCacheMembers uses.
                if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNumber)
                        && (SystemVarsEnum.isDimVarsByNumber(number) || SystemVarsEnum.isDimVars(number))) {
                    number = NumberUtils.isDigits(number) ? number : SystemVarsEnum.getDimVarsByNumber(number).getId();
                    IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), "bcm_mycompanymembertree", LongUtil.toLong(number));
                    if (node != IDNumberTreeNode.NotFoundTreeNode) {
                        memberList = new ArrayList<>();
                        Map<String, Object> member = new HashMap<>(16);
                        member.put("id", node.getId());
                        member.put(NUMBER, node.getNumber());
                        member.put("name", node.getName());
                        member.put(IS_LEAF, node.isLeaf());
                        member.put(LONG_NUMBER, node.getLongNumber());
                        member.put(STORAGE_TYPE, node.getStorageType().getOIndex());
                        memberList.add(member);
                    }
                }
            } else {
                // With "name|number" input, entries whose trimmed name differs from the given name
                // are removed. The list filtered is the one held in allDimmembers, so the removal
                // persists for later lookups of that key.
                memberList.removeIf(member -> {
                    if (input.contains("|") && member != null && member.get("name") != null) {
                        return !member.get("name").toString().trim().equals(name.trim());
                    }
                    return false;
                });
            }

            return memberList;

        }
        return null;
    }

    /**
     * 通过从业务系统获取的字符串加载对应的成员
     *
     * @param input        （名称|number），名称存在控件时必填
     * @param entitysign   实体标识，默认维度是其下面的层级为2的本地维度。
     * @param dimNumber    维度number，默认维度是其下面的层级为2的本地维度。
     * @return 维度信息
     */
    protected Map<String, Object> getMemberMsgByInput(String input, String entitysign, String dimNumber) {
        // Returns the first match or null. Members are loaded ordered by ascending level, so a
        // match at a lower level comes first.
        List<Map<String, Object>> members = batchGetMsgByInput(input, entitysign, dimNumber);
        return members != null && !members.isEmpty() ? members.get(0) : null;
    }

    /**
     * 缓存对应维度对应的成员信息，作为用化，批量查询只是查询一次数据库，后续从缓存中提取信息。
     *
     * @param entitysign 实体标识
     * @param dimNumber  维度number
     * @return 维度对应的成员 map key为维度number或者name大写字符，value为对应的维度成员集合，前期不确定是否通过number或者name获取成员，故做此处理
     */
    protected Map<String, List<Map<String, Object>>> getCacheMembers(String entitysign, String dimNumber) {
        // Loads one dimension's members once and indexes them. The entity tree is narrowed to the
        // form's consolidation scheme when one is set. The audit trial tree is limited to leaf
        // members with data source 3, and the currency tree excludes the numbers EC and DC. The
        // account and entity trees load extra fields.
        Map<String, List<Map<String, Object>>> members = new HashMap<>(16);
        QFilter fmodelid = new QFilter("model", "=", getModelId());
        QFilter fdim = new QFilter("dimension.number", "=", dimNumber);
        fdim.and("dimension.model", "=", getModelId());
        if (entitysign.equals("bcm_entitymembertree") && this.getModel().getProperty(CSLSCHEME) != null && this.getModel().getValue(CSLSCHEME) != null) {
            long id = ((DynamicObject) this.getModel().getValue(CSLSCHEME)).getLong("id");
            fdim.and(CSLSCHEME, "=", id);
        } else if (entitysign.equals("bcm_audittrialmembertree")) {
            fdim.and("isleaf", "=", "1");
            fdim.and("datasource", "=", "3");
        } else if (!entitysign.equals("bcm_accountmembertree")) {
            if (entitysign.equals("bcm_currencymembertree")) {
                fdim.and("number", "not in", new String[]{"EC", "DC"});
            }
        }
        String selectStr = "id,number,name,isleaf,longnumber,storagetype,parent";
        if (entitysign.equals("bcm_accountmembertree")) {
            selectStr += ",drcrdirect,datatype,";
        } else if (entitysign.equals("bcm_entitymembertree")) {
            selectStr += ",currency,currencychangerds.currencyeffdate,currencychangerds.currencyexpdate,currencychangerds.currencyrds";
        }
        Map<Object, DynamicObject> obj = BusinessDataServiceHelper.loadFromCache(entitysign, selectStr, new QFilter[]{fmodelid, fdim}, "level asc");
        // Entity members are filtered by the merge structure of the current scenario, year and
        // period before indexing.
        DynamicObjectCollection allData = doEntityVersion(entitysign, obj.values());
        String name = null;
        for (DynamicObject dy : allData) {
            String key = dy.getString("number").toUpperCase(Locale.ENGLISH);
            Map<String, Object> member = new HashMap<>(16);
            member.put("id", dy.getLong("id"));
            member.put(NUMBER, dy.getString(NUMBER));
            // The name prefers the localized value, then the plain string, then "", so every
            // member has a name key.
            name = dy.getLocaleString("name").getLocaleValue();
            if (StringUtils.isEmpty(name)) {
                name = dy.getString("name");
            }
            name = name == null ? "" : name;
            member.put("name", name);
            member.put(IS_LEAF, dy.getBoolean(IS_LEAF));
            member.put(LONG_NUMBER, dy.getString(LONG_NUMBER));
            member.put(STORAGE_TYPE, dy.getString(STORAGE_TYPE));
            if (entitysign.equals("bcm_entitymembertree")) {
                // Each entity member carries its currency member, resolved for the last date of
                // the entry's period through the currency dimension's own cached members.
                Date periodLastDate = PeriodUtils.getPeriodLastDate(getAdjustModel().getYearId(), getAdjustModel().getPeriodId());
                String currencyNumber = AdjustSheetHandler.resolveEc(dy, periodLastDate);
                Map<String, Object> currencyMap = getMemberMsgByInput(currencyNumber, "bcm_currencymembertree", DimTypesEnum.CURRENCY.getNumber());
                member.put(DimTypesEnum.CURRENCY.getNumber(), currencyMap);
                String parentNumber = dy.getString("parent.number");
                // Parents are loaded before children because of the level order, so the parent's
                // map is usually already in the buckets. A parent numbered "Entity", a missing
                // parent or a parent not yet seen makes the member point to itself.
                member.put("parent", parentNumber == null || ("Entity").equals(parentNumber) || members.get(parentNumber.toUpperCase(Locale.ENGLISH)) == null ? member : members.get(parentNumber.toUpperCase(Locale.ENGLISH)).get(0));
            } else if (entitysign.equals("bcm_accountmembertree")) {
                member.put("drcrdirect", dy.getString("drcrdirect"));
                member.put("datatype", dy.getString("datatype"));
            }
            // Each member is put in three buckets. Number "1001", name "Cash" and id 88 give the
            // keys "1001", "CASH" and "88". A bucket can mix members whose number, name or id text
            // coincide.
            members.computeIfAbsent(key, k -> new ArrayList<>(10));
            members.computeIfAbsent(name.toUpperCase(Locale.ENGLISH), k -> new ArrayList<>(10));
            members.computeIfAbsent(dy.getString("id"), k -> new ArrayList<>(10));
            members.get(key).add(member);
            members.get(name.toUpperCase(Locale.ENGLISH)).add(member);
            members.get(dy.getString("id")).add(member);
        }
        // The buckets are published under the dimension number, so batchGetMsgByInput finds them
        // on later calls.
        allDimmembers.put(dimNumber, members);
        return members;

    }


    protected DynamicObjectCollection doEntityVersion(String entitysign, Collection<DynamicObject> dys) {
        // Copies the loaded members into a new collection. Only the entity tree is then filtered
        // by merge structure, using the scenario id, the year's string part and the period id.
        Map<String, Pair<Long, String>> yearScenarioPeriod = getYearAndScenAndPeriod();
        DynamicObjectCollection allData = new DynamicObjectCollection();
        for (DynamicObject value : dys) {
            allData.add(value);
        }
        if (entitysign.equals("bcm_entitymembertree")) {
            FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), yearScenarioPeriod.get(PresetConstant.SCENE_DIM).p1, yearScenarioPeriod.get("Year").p2, yearScenarioPeriod.get("Period").p1);
            EntityVersioningUtil.filterOrgsByMergeStruct(param, allData);
        }
        return allData;
    }
    private Map<String, Pair<Long, String>> getYearAndScenAndPeriod() {
        // Delegates to AdjustOffsetHelper, which supplies the dimension pairs of the current
        // adjustment model.
        return AdjustOffsetHelper.getYearAndScenAndPeriod(getAdjustModel());
    }

}
