/*
 * Maintains exchange rates for rate plans: tree nodes of bcm_entitymembertree flagged
 * isexchangerate, shown for a chosen model, scenario, fiscal year and period. initRateTree builds
 * the plan tree and caches it. Clicking a node or changing a filter field reloads the entry grid
 * from bcm_exchagerate through refreshEntryEntity and getFilter. State is kept in the page cache:
 * the selected row, the set of changed rows, the ids loaded from the database and a JSON copy of
 * the grid used to spot unsaved edits. When edits are pending, an action first asks whether to
 * save, and confirmCallBack finishes that action. actionSave deletes the loaded records, saves the
 * grid rows again, pushes them to the OLAP store and recalculates triangle rates. A "mutual" row
 * gets a reciprocal partner row whose fromid holds the original row's id.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateCopyServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper;
import kd.fi.bcm.business.exchangeRate.RateSchemeServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.util.QCfilterUtils;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.PeriodTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.graph.Edge;
import kd.fi.bcm.common.graph.ListDGraph;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.DownFileUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ExchangeRateMaintainPlugin extends AbstractBaseListPlugin implements BeforeF7SelectListener, RowClickEventListener, CellClickListener, TreeNodeClickListener, EntryGridBindDataListener {

    private static final String model = "model";
    private static final String scene = "scenario";
    private static final String year = "year";
    private static final String period = "period";
    /**
     * The three filter dimensions besides the model. initialize registers them as leaf-only
     * single-member F7 fields. afterCreateNewData and filterChange enable the locked toolbar
     * buttons only when each of them has a selection.
     */
    private static final List<String> dimKeys = Lists.newArrayList(scene, year, period);

    /**
     * This key names the grid control and is also the page-cache key of the grid's JSON copy.
     * getEntryEntityDataChange compares that copy with the live grid to decide whether unsaved
     * edits exist.
     */
    private static final String entryentity = "entryentity";
    // 汇率方案指定到组织的树
    private static final String RATETREE = "treeviewap";
    // 组织树的显示方式
    private static final String SHOWTYPE = "showtype";
    // 共享情景
    private static final String SHARESCENE = "sharescene";
    // 当前汇率方案类型
    private static final String CurrentRateShareType = "currentratesharetype";
    // 树（缓存在cache中）
    private static final String CacheTree = "cachetree";
    // 树的根节点（缓存在cache中）
    private static final String CACHE_ROOT = "cacheroot";
    // 记录被修改的行数据index存的key
    private static final String CHANGE_DATA_INDEX = "change_data_index";
    // 当前页面的汇率分录存入缓存的key
    private static final String NEW_ENTRY_DATA_KEY = "new_entry_data_key";
    // 当前查询到的汇率数据存入缓存的key
    private static final String DATABASE_IDS_KEY = "database_ids_key";
    /**
     * 没权限查看的汇率方案
     */
    private static final String KEY_NOPERMRATE = "nopermrate";
    /**
     * 只读的汇率方案
     */
    private static final String KEY_READONLYRATE = "readonlyrate";

    /**
     * 可读写的汇率方案
     */
    private static final String KEY_READWRITERATE = "readwriterate";
    /**
     * 查询-上一个
     */
    private static final String SEARCH_BOFORE = "searchbefore";

    /**
     * 查询下一个
     */
    private static final String SEARCH_NEXT = "searchnext";

    /**
     * 当前登录用户是否是管理员角色，管理员角色具有所有权限
     */
    private static final String KEY_ADMINUSERBOL = "adminUserBol";

    /**
     * 导入回调
     */
    private static final String IMPORT_CALLBACK = "import_callback";
    
    /**
     * Beginning-of-year rate columns. They are editable only when the model parameter CM009 is
     * true; entryGridBindData and afterCreateNewData both apply that rule.
     */
    private static final String[] BEGINRATE_TYPE = { "beginyear", "boyaveragerate", "boyuserdefinedrate", "boyuserdefinedrate1", "boyuserdefinedrate2", "boyuserdefinedrate3", "boyuserdefinedrate4",
            "boyuserdefinedrate5", "boyuserdefinedrate6", "boyuserdefinedrate7", "boyuserdefinedrate8", "boyuserdefinedrate9", "boyuserdefinedrate10" };

    // 所有需加锁的控件
    private static final String[] btns = new String[] { "bar_addrow", "bar_delrow", "save", "btn_configformula", "btn_calculateformula", "copyfromother", "btn_export" };

    // 日志记录器
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ExchangeRateMaintainPlugin.class);

    /**
     * Page-cache key of the plan node that was selected before the latest switch. It is written
     * before the new node id is stored, so getOldFixIten can save pending edits under the plan
     * being left.
     */
    private String treeNode_CacheOldId = "focusnode_oldid";
    // 当前节点ID，存入缓存的key
    private String treeNode_CacheId = "focusnodeid";
    // 系统中维护的预置汇率方案缓存ID
    private String sysNode_CacheId = "sysnodeid";
    // 源数据行ID
    private String source_rate = "sourcerate";

    // 变动的数据行ID
    private String change_rowId = "changeid";
    /**
     * Every rate value column of a grid row. Each use first passes the array through
     * ExchangeRateShareSceneHelper.getAllrateColumns with the current model id instead of reading
     * it directly.
     */
    private String[] rateColumns =
            new String[] { "beginyear", "boyaveragerate", "boyuserdefinedrate", "boyuserdefinedrate1", "boyuserdefinedrate2", "boyuserdefinedrate3", "boyuserdefinedrate4", "boyuserdefinedrate5",
                    "boyuserdefinedrate6", "boyuserdefinedrate7", "boyuserdefinedrate8", "boyuserdefinedrate9", "boyuserdefinedrate10", "periodend", "average", "userdefine", "userdefinedrate1",
                    "userdefinedrate2", "userdefinedrate3", "userdefinedrate4", "userdefinedrate5", "userdefinedrate6", "userdefinedrate7", "userdefinedrate8", "userdefinedrate9", "userdefinedrate10" };

    /**
     * The six base rate columns. checkHasRealData uses them to decide whether a period holds any
     * non-zero rate, and copy uses them to decide which values carry over onto rows that already
     * exist in the current period.
     */
    private String[] rateColumns4Olap =
            new String[] { "beginyear", "boyaveragerate", "boyuserdefinedrate", "periodend", "average", "userdefine" };

    /**
     * Columns copied between a stored bcm_exchagerate record and a grid row, in
     * refreshEntryEntity, actionSave and copy. They include id and fromid, so a saved record keeps
     * the id of its grid row and the link to its mutual partner.
     */
    private String[] allColumns =
            new String[] { "id", "source", "target", "beginyear", "boyaveragerate", "boyuserdefinedrate", "periodend", "average", "userdefine", "precision", "mutual", "modifytime", "modifier", "fromid",
                    "triangle" };
    /**
     * Base select list for loading rates. getSearchrateColumns returns a suffix that starts with a
     * comma, so this string must not end with one.
     */
    private String searchColumns = "id,source.id,target.id,source.number,target.number,source.name,target.name,beginyear,boyaveragerate,boyuserdefinedrate,periodend,average,userdefine,precision,mutual,modifytime,modifier.id,"
            + "modifier.name,fromid,triangle";

    // 判断复制并保存
    private boolean isCopy = false;

    /**
     * Registers scenario, year and period as leaf-level single-member F7 fields through the base
     * plugin's asMapF7toType and initSingleMemberF7.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 设置单成员公共维度
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);

    }

    /**
     * Limits the currency pickers on grid rows. Both cases call checkmodel first, which throws
     * when no model is cached. The source picker lists permitted bcm_processmembertree members
     * under the parent numbered TCF. The target picker lists permitted leaf currency members
     * except CNone, EC and PC. The close-callback ids sourcef7 and targetf7 send the picked member
     * back through closedCallBack into the current row.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        checkmodel();
        QFilter modelFilter = new QFilter(model, "=", getModelId());
        switch (event.getProperty().getName()) {
            case "source":
                List<QFilter> customFilter = new ArrayList<>(10);
                // The model-only filter built above is replaced here; getDimPermissonFilter starts
                // from the same model condition and adds the dimension permission filter when one
                // exists.
                modelFilter = getDimPermissonFilter(getModelId(), "bcm_processmembertree");
                customFilter.add(modelFilter);
                customFilter.add(new QFilter("parent.number", "=", "TCF"));
                event.setCustomQFilters(customFilter);
                event.getFormShowParameter().setCaption(ResManager.loadKDString("原币", "ExchangeRateMaintainPlugin_4", "fi-bcm-formplugin", new Object[0]));
                event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "sourcef7"));
                break;
            case "target":
                List<QFilter> targetCustomFilter = new ArrayList<>(10);
                modelFilter = getDimPermissonFilter(getModelId(), "bcm_currencymembertree");
                targetCustomFilter.add(modelFilter);
                targetCustomFilter.add(new QFilter("isleaf", "=", "1"));
                targetCustomFilter.add(new QFilter("number", "not in", new String[] { "CNone", "EC", "PC" }));
                event.setCustomQFilters(targetCustomFilter);
                event.getFormShowParameter().setCaption(ResManager.loadKDString("目标币", "ExchangeRateMaintainPlugin_5", "fi-bcm-formplugin", new Object[0]));
                event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "targetf7"));
                break;
            default:
                break;
        }
    }

    /**
     * Throws a business exception when the page cache has no model id, so every caller stops
     * before it builds queries for model 0.
     */
    private void checkmodel() {
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelid)) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "ExchangeRateMaintainPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Wires the toolbar, the plan buttons, the search arrows, the grid row, cell and bind events,
     * the two currency F7 fields and the plan tree. It also adds an enter listener to the search
     * box that runs the first search or continues the current one.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap_entryentity");
        this.addClickListeners("source", "target", "btnadd", "btnedit", "btndel");
        this.addClickListeners("searchbefore", "searchnext");
        EntryGrid entryGrid = (EntryGrid) getView().getControl(entryentity);
        entryGrid.addDataBindListener(this);
        entryGrid.addRowClickListener(this);

        entryGrid.addCellClickListener(this);
        BasedataEdit source = (BasedataEdit) this.getControl("source");
        source.addBeforeF7SelectListener(this);
        BasedataEdit target = (BasedataEdit) this.getControl("target");
        target.addBeforeF7SelectListener(this);
        TreeView tv = (TreeView) getControl(RATETREE);
        //点击tree
        tv.addTreeNodeClickListener(this);
        Search sl = (Search) getControl("entitysearchap");
        sl.addEnterListener(searchEvent -> {

            // The text is lower-cased with the ENGLISH locale because searchNext lower-cases node
            // names and numbers the same way, which makes the match case-insensitive.
            String searchContent = searchEvent.getText().toLowerCase(Locale.ENGLISH).trim();
            if (StringUtils.isEmpty(searchContent)) {
                getPageCache().put("resultlist", null);
                getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                return;
            }
            String lastsearch = getPageCache().get("lastsearch");
            getPageCache().put("search", searchContent);
            String foucesId = getPageCache().get("foucesId");

            // When the text repeats the last search, the search continues from the node focused
            // last time. New text clears the focus id, and searchNext treats an empty id as a
            // first search that starts at the first hit.
            if (!Objects.equals(lastsearch, searchContent)) {
                foucesId = "";
            }

            searchNext(searchContent, foucesId, 1);

        });
    }

    /**
     * Runs on every grid bind and applies the CM009 rule with row index -1, the same call
     * afterCreateNewData makes, so rebinding the grid keeps the beginning-of-year columns in the
     * state the parameter asks for.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        IFormView view = getView();
        boolean isUpdateRate = ConfigServiceHelper.getBoolParam(getModelId(), "CM009");
        if (isUpdateRate) {
            view.setEnable(Boolean.TRUE, -1, BEGINRATE_TYPE);
        } else {
            view.setEnable(Boolean.FALSE, -1, BEGINRATE_TYPE);
        }
    }

    /**
     * The old id has to be copied before the new node id is stored. getOldFixIten reads
     * treeNode_CacheOldId when propName is "entity", so a save confirmed in the dialog lands on
     * the plan that was on screen.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // 当前节点oldid，存入缓存的ID
        this.getPageCache().put(treeNode_CacheOldId, this.getPageCache().get(treeNode_CacheId));
        this.getPageCache().put(treeNode_CacheId, String.valueOf(evt.getNodeId()));
        this.getPageCache().put("propName", "entity");
        // With unsaved edits, the refresh waits for the treeNodeClick_save_confirm callback, which
        // optionally saves, then updates the share-scene cache and reloads. Without edits it does
        // the same steps at once and logs a lookup.
        if (getEntryEntityDataChange()) {
            getView().showConfirm(ResManager.loadKDString("当前页面汇率数据已经发生变化，是否需要保存？", "ExchangeRateMaintainPlugin_7", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("treeNodeClick_save_confirm", this));
        } else {
            updateShareSceneCache(String.valueOf(evt.getNodeId()));
            this.refreshEntryEntity();
            writeOperationLog(OpItemEnum.LOOKUP.getName(), ResultStatusEnum.SUCCESS.getName());
        }

    }

    /**
     * Caches the selected row indexes. The "selected" entry is the row context that
     * propertyChanged, checkAndSave, deleterows and the mutualcover_confirm callback read, so it
     * must follow the user's focus.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        int[] selected = ((EntryGrid) evt.getSource()).getSelectRows();
        this.getPageCache().put("selected", ObjectSerialUtil.toByteSerialized(selected));
    }

    /**
     * Sets enablement per cell. row is zero-based, and callers derive it from the 1-based seq
     * field as seq - 1.
     */
    private void setCellEnable(String[] columns, boolean enable, int row) {
        for (String property : columns) {
            FieldEdit fieldEdit = (FieldEdit) this.getView().getControl(property);
            fieldEdit.setEnable("", enable, row);
        }

    }

    /**
     * Re-applies the row locks after each redraw. Rows made by the mutual calculation (fromid not
     * 0) or by the triangle calculation lose all edit rights and get a grey background. An
     * original mutual row keeps its rate cells editable but locks source and target so the pair
     * cannot drift apart. The mutual box opens only when both currencies are set. The sharescene
     * column stays read-only and is shown only while share-scene names are cached.
     */
    private void setAllEnable() {
        String scenes = this.getPageCache().get(SHARESCENE);
        DynamicObjectCollection entryentitycolls = getModel().getEntryEntity(entryentity);
        List<Integer> colorRow = new ArrayList<>();
        for (DynamicObject row : entryentitycolls) {

            // For example, a row inserted by insertRow carries fromid = id of its original row, so
            // it takes this branch and becomes read-only.
            if (row.getLong("fromid") != 0 || StringUtils.isNotEmpty(row.getString("triangle"))) {
                this.setCellEnable(rateColumns, false, row.getInt("seq") - 1);
                this.setCellEnable(new String[] { "source", "target", "precision", "mutual" }, false, row.getInt("seq") - 1);
                colorRow.add(row.getInt("seq") - 1);
            } else {
                if (row.getBoolean("mutual")) {
                    this.setCellEnable(new String[] { "source", "target" }, false, row.getInt("seq") - 1);
                }
                DynamicObject sourceObject = row.getDynamicObject("source");
                DynamicObject targetObject = row.getDynamicObject("target");
                // A newly added row has no currencies, so mutual stays disabled. It opens on the
                // next redraw after both source and target are filled.
                this.setCellEnable(new String[] { "mutual" }, sourceObject != null && targetObject != null, row.getInt("seq") - 1);
            }
            this.setCellEnable(new String[] { SHARESCENE }, false, row.getInt("seq") - 1);
        }
        EntryGrid control = getControl(entryentity);
        int[] rows = new int[colorRow.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = colorRow.get(i);
        }
        // setRowBackcolor takes an int array, so the collected indexes are unboxed first. For
        // example, locked rows at seq 2 and 5 give {1, 4}.
        control.setRowBackcolor("#e5e5e5", rows);

        this.getView().setVisible(StringUtils.isNotEmpty(scenes), SHARESCENE);
    }

    /**
     * When updateSelected is true, the cached selection is reset to the model's current row before
     * the redraw. setAllEnable runs after every redraw so the locks and grey rows match what is
     * now displayed.
     */
    private void updateEntry(Boolean updateSelected) {
        if (updateSelected)
            this.getPageCache().put("selected", ObjectSerialUtil.toByteSerialized(new int[] { getModel().getEntryCurrentRowIndex(entryentity) }));
        this.getView().updateView(entryentity);
        setAllEnable();
    }


    /**
     * 更新单元格信息
     *
     * @param proxy       ClientViewProxy
     * @param entryKey    单据体key
     * @param propertyKey 单元格属性key
     * @param val         更新值
     * @param rowIndex    行号
     */
    private void updateCell(IClientViewProxy proxy, String entryKey, String propertyKey, Object val, int rowIndex) {
        // 待更新单元格
        Map<String, Object> data = new HashMap<>();
        // 1.创建key
        data.put("k", entryKey);
        Map<String, Object> fieldStateMap = new HashMap<>();
        // 第几行
        fieldStateMap.put("r", rowIndex);
        fieldStateMap.put("v", val);
        // 字段
        fieldStateMap.put("k", propertyKey);
        // The client action "u" carries {k: entry key, fieldstates: [{r: row, v: value, k:
        // field}]}, so only one cell of one row is pushed to the client and the rest of the grid
        // is not redrawn.
        data.put("fieldstates", Collections.singletonList(fieldStateMap));
        // 2.设置
        proxy.addAction("u", data);
    }

    /**
     * Rounds every rate column of the row to the new scale with HALF_UP and writes it back at row
     * seq - 1; for example 6.123456 at precision 4 becomes 6.1235. The caller brackets this in
     * beginInit/endInit.
     */
    private void setRatePrecision(DynamicObject rowObj, int precision) {
        List<String> allRateColumns = ExchangeRateShareSceneHelper.getAllrateColumns(getModelId(), rateColumns);
        for (String property : allRateColumns) {
            this.getModel().setValue(property, (rowObj.getBigDecimal(property).setScale(precision, RoundingMode.HALF_UP)), rowObj.getInt("seq") - 1);
        }
    }

    /**
     * The search arrows return early. Every other Button is treated as a plan operation (add, edit
     * or delete). Its key is cached under ratePlanOperate, and propName is set to "entity" so a
     * save confirmed first uses the plan context.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (SEARCH_BOFORE.equals(key) || SEARCH_NEXT.equals(key)) {
            getIndexBeforeOrNext(key);
            return;
        }
        
        if (evt.getSource() instanceof Button) {
            checkmodel();
            // 当前节点oldid，存入缓存的ID
            this.getPageCache().put(treeNode_CacheOldId, this.getPageCache().get(treeNode_CacheId));
            this.getPageCache().put("propName", "entity");
            this.getPageCache().put("ratePlanOperate", ((Control) evt.getSource()).getKey());
            if (getEntryEntityDataChange()) {
                getView().showConfirm(ResManager.loadKDString("当前页面汇率数据已经发生变化，是否需要保存？", "ExchangeRateMaintainPlugin_7", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("ratePlanOperate_save_confirm", this));
            } else {
                ratePlanOperate();
            }
        }
    }

    /**
     * A null resultlist means no search has run yet or the last one found nothing. Otherwise the
     * cached text and focus id go back to searchNext with a step of -1 for the previous hit or +1
     * for the next.
     */
    private void getIndexBeforeOrNext(String key) {
        String rowcache = getPageCache().get("resultlist");
        if (rowcache == null) {
            getView().showTipNotification(MessageConstant.getNO_DATA());
            return;
        }
        String searchContent = getPageCache().get("search");
        String focusNode = getPageCache().get("foucesId");
        searchNext(searchContent, focusNode, SEARCH_BOFORE.equals(key) ? -1 : 1);

    }

    /**
     * The toolbar and grid are disabled when any of three checks holds: the user has only read
     * access to the plan, the plan shares scenes but not the current one, or the user lacks write
     * permission on the selected scenario.
     */
    private void updateButtonAndEntryStatus() {
        Boolean flag = (isReadOnlyNode() || isDisabled() || !hasPerm());
        getView().setEnable(!flag, "save", "btn_import", "copyfromother", "bar_addrow", "bar_delrow", "btn_triangleratesetting", "btn_triangleratecalc", "btn_configavg", "btn_calculateavg");
        getView().setEnable(!flag, entryentity);
    }

    /**
     * 当前树节点对应的汇率方案是否为只读
     *
     * @return : true 只读 false 可读写
     */
    private Boolean isReadOnlyNode() {
        // An administrator (cached as "1" by initPermCache) never gets a read-only plan. Other
        // users get read-only when the plan id is in their read-only permission class; the Long id
        // is looked up in the Set of Long ids that getPermList returns.
        Long currentId = LongUtil.toLong(this.getPageCache().get(treeNode_CacheId));
        if (!"1".equals(this.getPageCache().get(KEY_ADMINUSERBOL))) {
            Set readOnlyPermIds = this.getPermList(KEY_READONLYRATE);
            if (readOnlyPermIds.contains(currentId)) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * Runs the cached plan operation. Add opens the edit form with id 0 unless checkRateEntity
     * finds the model's system RateEntity member missing. Edit passes the current plan id, a
     * readOnly flag and the share type. Delete runs its checks in a fixed order and stops at the
     * first failure, then asks for confirmation. The answer arrives in confirmCallBack as
     * deleterate_confirm.
     */
    private void ratePlanOperate() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
        switch (this.getPageCache().get("ratePlanOperate")) {
            case "btnadd":
                if (checkRateEntity()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先进入【体系管理列表】升级体系。", "ExchangeRateMaintainPlugin_8", "fi-bcm-formplugin", new Object[0]));
                    break;
                }
                params.put("ids", 0L);
                openEditForm(params, OperationStatus.ADDNEW);
                break;
            case "btnedit":
                // LongUtil.toLong of the cached node id gives 0 here when no plan is selected.
                Long currentId = LongUtil.toLong(this.getPageCache().get(treeNode_CacheId));
                if (currentId == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择汇率方案。", "ExchangeRateMaintainPlugin_64", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                params.put("ids", currentId);
                if (isReadOnlyNode()) {
                    params.put("readOnly", "1");
                }
                params.put("type", getPageCache().get(CurrentRateShareType));
                this.openEditForm(params, OperationStatus.EDIT);
                break;
            case "btndel":
                Long id = LongUtil.toLong(this.getPageCache().get(treeNode_CacheId));
                if (id == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择汇率方案。", "ExchangeRateMaintainPlugin_64", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                // The preset plan's id is cached by afterCreateNewData under sysNode_CacheId, and
                // it cannot be deleted.
                if (Objects.equals(this.getPageCache().get(treeNode_CacheId), this.getPageCache().get(sysNode_CacheId))) {
                    this.getView().showTipNotification(ResManager.loadKDString("预置的汇率方案不允许删除。", "ExchangeRateMaintainPlugin_10", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                if (isRateHaveReference()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前汇率方案已被折算设置引用，不允许删除。", "ExchangeRateMaintainPlugin_11", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if (isRateHaveDatas()) {
                    this.getView().showTipNotification(ResManager.loadKDString("已存在相关汇率数据，不允许删除。", "ExchangeRateMaintainPlugin_12", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if (isRateHaveFormulas()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前汇率方案已被汇率公式设置引用，不允许删除。", "ExchangeRateMaintainPlugin_53", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if (isReadOnlyNode()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您无权删除。", "ExchangeRateMaintainPlugin_49", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("确认删除当前汇率方案？", "ExchangeRateMaintainPlugin_13", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("deleterate_confirm", this));
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when the model has no system member whose longnumber is Entity!RateEntity. A
     * true result blocks adding a plan.
     */
    private boolean checkRateEntity() {
        QFilter qf = new QFilter("longnumber", "=", "Entity!RateEntity").and(new QFilter("model", "=", getModelId())).and(new QFilter("issysmember", "=", 1));
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,model", new QFilter[] { qf });
        return dy == null;
    }

    /**
     * Sends the current context byte-serialized under "context". The close id
     * bcm_exchangerateplan_edit lets closedCallBack refresh the tree and focus the saved plan.
     */
    private void openEditForm(Map<String, Object> params, OperationStatus status) {
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_exchangerateplan_edit");
        params.put("context", ObjectSerialUtil.toByteSerialized(getContextFixItem()));
        showForm("bcm_exchangerateplan_edit", params, closeCallBack, ShowType.Modal, status);
    }

    /**
     * Each callback id finishes the action that the unsaved-data prompt interrupted. A Yes answer
     * saves first, after the save permission check. Refresh saves with isLeave false because
     * nothing was switched. Node switches, plan operations and filter changes save with isLeave
     * true, because the selection has already changed and getOldFixIten must rebuild the old
     * context.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "refresh_save_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    doCheckPermission(this.getView().getEntityId(), "4715a0df000000ac");
                    actionSave(false);
                }
                refreshEntryEntity();
                break;
            case "treeNodeClick_save_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    doCheckPermission(this.getView().getEntityId(), "4715a0df000000ac");
                    actionSave(true);
                }
                updateShareSceneCache(this.getPageCache().get(treeNode_CacheId));
                refreshEntryEntity();
                break;
            case "ratePlanOperate_save_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    doCheckPermission(this.getView().getEntityId(), "4715a0df000000ac");
                    actionSave(true);
                }
                this.ratePlanOperate();
                // The grid copy is taken again after the operation. If the user declined to save,
                // later dirty checks compare against the current grid and do not ask again about
                // the same edits.
                getPageCache().put("entryentity", SerializationUtils.toJsonString(getModel().getEntryEntity(entryentity)));
                break;
            case "propertyChanged_save_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    doCheckPermission(this.getView().getEntityId(), "4715a0df000000ac");
                    // isCopy set to true makes actionSave skip its own success notification.
                    this.isCopy = true;
                    actionSave(true);
                }

                this.filterChange();
                getPageCache().put("entryentity", SerializationUtils.toJsonString(getModel().getEntryEntity(entryentity)));
                break;
            case "close_save_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // With Yes and a closed period, the tip is shown and the page stays open. With
                    // No the page closes without saving.
                    ResultBox box = checkPeriodIsOpen();
                    if (box.isError()) {
                        getView().showTipNotification(box.getMessageText());
                        return;
                    }
                    actionSave(false);
                }
                getView().close();
                break;
            case "deleterate_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    this.delelteExchangeRatePlan();
                }
                break;

            case "delete_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    this.deleterows();
                }
                break;
            // The selected row is the one whose mutual box was just ticked. With Yes, the existing
            // reverse-direction row is removed and a computed reciprocal row is inserted after the
            // original. deleteRelateRow returns the original row's index after the removal, which
            // is one lower when the removed row sat above it.
            case "mutualcover_confirm":
                int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));
                if (MessageBoxResult.Yes.equals(evt.getResult())) {

                    // For example, with the original at index 5 and the old reverse row at index 2
                    // (seq 3), the removal shifts the original to 4 and deleteRelateRow returns 4.
                    int rowIndex = deleteRelateRow(selected[0]);
                    DynamicObject row = this.getModel().getEntryRowEntity(entryentity, rowIndex);
                    DynamicObject sourceObject = row.getDynamicObject("source");
                    DynamicObject targetObject = row.getDynamicObject("target");
                    if (sourceObject != null && targetObject != null) {
                        this.insertRow(rowIndex, row, sourceObject, targetObject);
                    }
                } else {
                    // 还原互算标记
                    this.getModel().beginInit();
                    // When the overwrite is refused, the flag is written back in init mode and
                    // only the mutual cell of that row is redrawn.
                    this.getModel().setValue("mutual", Boolean.FALSE, selected[0]);
                    this.getModel().endInit();
                    this.getView().updateView("mutual", selected[0]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs all deletions inside one transaction named for this operation. On any Throwable the
     * message is shown and the transaction is marked for rollback. Steps: read the plan node;
     * delete it and the bcm_entitymember rows with the same number; drop its org scope in each
     * versioned scenario; drop its aggregation factor and dimension member in the OLAP model;
     * remove its share-scene mapping; then log and reload with no plan selected.
     */
    private void delelteExchangeRatePlan() {
        try (TXHandle tx = TX.required("bcm_delelteExchangeRatePlan")) {
            try {
                Long rateId = LongUtil.toLong(this.getPageCache().get(treeNode_CacheId));
                QFilter filter = new QFilter("id", "=", rateId);
                // The plan's number and model are read before the node is deleted, because the
                // later member, OLAP and scope deletions are keyed by them.
                DynamicObject ratePlan = QueryServiceHelper.queryOne("bcm_entitymembertree", "model.id,model.number,number,issharescene", filter.toArray());
                String number = ratePlan.getString("number");
                long modelId = ratePlan.getLong("model.id");
                String modelNumber = ratePlan.getString("model.number");
                DeleteServiceHelper.delete("bcm_entitymembertree", filter.toArray());
                QFilter filter2 = new QFilter("number", "=", number).and(new QFilter("model", "=", modelId));
                // Entity members are deleted by number within the plan's model.
                DeleteServiceHelper.delete("bcm_entitymember", filter2.toArray());

                List<String> rateNumbers = new ArrayList<>(16);
                rateNumbers.add(number);
                PairList<String, Object> pairList = new PairList<>();
                pairList.addPair(PresetConstant.ENTITY_DIM, rateNumbers);

                QFilter sqf = new QFilter("model", "=", modelId);
                sqf.and(new QFilter("isversioned", "=", Boolean.TRUE));
                DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_scenemembertree", "number", sqf.toArray());
                // The pair list of orgs to drop is computed once and reused for every versioned
                // scenario.
                PairList<String, Object> deleteRateOrgPairList = OrgServiceHelper.getDeleteRateOrgPairList(modelId, rateNumbers);
                for (DynamicObject dyn : dyns) {
                    // A failure in one scenario is only logged, so the remaining scenarios and the
                    // other deletion steps still run.
                    try {
                        OlapServiceHelper.removePointScope(modelNumber, dyn.getString("number"), deleteRateOrgPairList);
                    } catch (Exception ex) {
                        logger.error("remove rate org error", ex);
                    }

                }
                OlapServiceHelper.dropAggFactor(modelNumber, PresetConstant.ENTITY_DIM, number, 5, "Entity");
                OlapServiceHelper.dropDimensionMemberForce(modelNumber, PresetConstant.ENTITY_DIM, number);
                if (ratePlan.getBoolean("issharescene")) {
                    QFilter sharescenes = new QFilter("rateplan", "=", rateId);
                    DeleteServiceHelper.delete("bcm_rateplanscenes", sharescenes.toArray());
                }

                super.writeSuccessLog(OpItemEnum.DELETE.getName(), number);
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ExchangeRateMaintainPlugin_16", "fi-bcm-formplugin", new Object[0]));
                // With the node id cleared, initRateTree falls back to the first child of the
                // rebuilt tree, and the grid then loads that plan.
                this.getPageCache().remove(treeNode_CacheId);


                refreshRateTree();
                refreshEntryEntity();
            } catch (Throwable e) {

                this.getView().showErrorNotification(e.getMessage());
                tx.markRollback();
            }
        }
    }

    /**
     * A plan counts as referenced when any bcm_basecvtformula or bcm_specialrate row has
     * exchangerate equal to its id.
     */
    private boolean isRateHaveReference() {
        QFilter filter = new QFilter("exchangerate", "=", LongUtil.toLong(this.getPageCache().get(treeNode_CacheId)));
        if (QueryServiceHelper.exists("bcm_basecvtformula", filter.toArray()) || QueryServiceHelper.exists("bcm_specialrate", filter.toArray())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any stored rate whose entity is this plan blocks deletion, in any scenario, year or period,
     * because the filter has only the entity condition.
     */
    private boolean isRateHaveDatas() {
        QFilter filter = new QFilter("entity", "=", LongUtil.toLong(this.getPageCache().get(treeNode_CacheId)));
        if (QueryServiceHelper.exists("bcm_exchagerate", filter.toArray())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 描述：判断汇率方案是否被汇率公式设置引用。
     */
    private boolean isRateHaveFormulas() {
        Long modelId = getModelId();
        // An invalid model id makes this check report no formula, so the delete checks continue.
        if (!LongUtil.isvalidLong(modelId)) {
            return Boolean.FALSE;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        QFilter orgfilter = new QFilter("entity", "=", LongUtil.toLong(this.getPageCache().get(treeNode_CacheId)));
        filter.and(orgfilter);

        return QueryServiceHelper.exists("bcm_rateformula", filter.toArray());
    }

    /**
     * Custom parameters are set only when the map is non-empty, and the close callback only when
     * one is given.
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, OperationStatus status) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setStatus(status);
        param.setFormId(formId);
        if (params.size() > 0) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }

    /**
     * Dirty check: compares the JSON copy cached under the grid key with the grid serialized now.
     * When no copy has been cached, Objects.equals(null, json) is false, so any grid counts as
     * changed.
     */
    private Boolean getEntryEntityDataChange() {
        String old = this.getPageCache().get(entryentity);
        DynamicObjectCollection entryentitycolls = getModel().getEntryEntity(entryentity);
        return !Objects.equals(old, SerializationUtils.toJsonString(entryentitycolls));
    }

    /**
     * Save, import, add row and delete row need a selected period whose data period is open. Close
     * asks to save only when the grid is dirty and checkPermission returns non-zero. Every key
     * except close then requires a model.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        List<String> itemKeys = Lists.newArrayList("save", "btn_import", "bar_addrow", "bar_delrow");
        if (itemKeys.contains(key)) {
            String periodId = UserSelectUtil.getF7SelectId(this.getView(), period);
            if (periodId == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择期间。", "ExchangeRateMaintainPlugin_18", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            ResultBox box = checkPeriodIsOpen();
            if (box.isError()) {
                getView().showTipNotification(box.getMessageText());
                return;
            }
        }
        if ("close".equals(key)) {
            int is = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(), AppMetadataCache.getAppInfo(getBizAppId()).getId(), this.getView().getEntityId(), "4715a0df000000ac");
            if (getEntryEntityDataChange() && is != 0) {
                getView().showConfirm(ResManager.loadKDString("当前页面汇率数据已经发生变化，是否需要保存？", "ExchangeRateMaintainPlugin_7", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("close_save_confirm", this));
            } else {
                getView().close();
            }
        } else {
            this.checkmodel();
        }
        // A new row gets a global id at once. actionSave and writeDetailLog track rows by id, and
        // that id becomes the stored record's id. mutual stays locked until setAllEnable sees both
        // currencies set.
        if ("bar_addrow".equals(key)) {
            int row = getModel().createNewEntryRow(entryentity);
            String shareScenes = getPageCache().get(SHARESCENE);
            getModel().setValue("id", GlobalIdUtil.genGlobalLongId(), row);
            if (StringUtils.isNotEmpty(shareScenes)) {
                // 共享情景方案
                getModel().setValue(SHARESCENE, shareScenes, row);
            }
            this.setCellEnable(new String[] { "mutual", SHARESCENE }, false, row);
            this.getPageCache().put("selected", ObjectSerialUtil.toByteSerialized(new int[] { getModel().getEntryCurrentRowIndex(entryentity) }));

        } else if ("bar_delrow".equals(key)) {
            EntryGrid entryGrid = (EntryGrid) getView().getControl(entryentity);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ExchangeRateMaintainPlugin_20", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            String select = this.getPageCache().get("selected");
            if (StringUtils.isEmpty(select)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ExchangeRateMaintainPlugin_20", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));
            // A cached index of -1 means the model had no current row when the selection was
            // stored.
            if (selected.length <= 0 || selected[0] == -1) {
                getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ExchangeRateMaintainPlugin_20", "fi-bcm-formplugin", new Object[0]));

            } else {
                this.deleterows();
            }
        } else if ("save".equals(key)) {
            this.actionSave(false);
        } else if ("btn_import".equals(key)) {
            // The import form is run with ExchangeRateMaintainImportPlugin. The close id
            // import_callback reloads the grid. The log entry is written as soon as the form
            // opens.
            CloseCallBack closeCallBack = new CloseCallBack(this, "import_callback");

            String listName = ResManager.loadKDString("汇率管理", "11", "fi-bcm-formplugin", new Object[0]);
            ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(this.getBizAppId());
            AbsCommonImport.invokeOperation("bcm_exchagerate", "kd.fi.bcm.formplugin.exchangeRate.ExchangeRateMaintainImportPlugin", closeCallBack, getModelId(), typeEnum, getView(), listName);
            writeOperationLog(OpItemEnum.IMPORT.getName(), ResultStatusEnum.SUCCESS.getName());
        } else if ("btn_export".equals(key)) {
            // Exports only the selected grid rows, by their ids. A failure writes a failed export
            // log and is rethrown as a message about the export template.
            EntryGrid entryGrid = (EntryGrid) getView().getControl(entryentity);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择记录", "ExchangeRateMaintainPlugin_22", "fi-bcm-formplugin", new Object[0]));
                writeOperationLog(OpItemEnum.EXPORT.getName(), ResultStatusEnum.SUCCESS.getName());
                return;
            }
            Object[] selectRowsId = new Object[selectRows.length];
            List<DynamicObject> list = new ArrayList<>(16);
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(entryentity, selectRows[i]);
                selectRowsId[i] = entryRowEntity.getLong("id");
                list.add(entryRowEntity);
            }
            try {
                this.export(selectRowsId);
                this.writeExportLog(list, ResultStatusEnum.SUCCESS.getName());
            } catch (Exception e) {
                this.writeExportLog(list, ResultStatusEnum.FAIL.getName());
                throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("请检查导出模板是否存在！", "ExchangeRateMaintainPlugin_23", "fi-bcm-formplugin", new Object[0])));
            }

        } else if ("btn_triangleratesetting".equals(key)) {
            this.showTriangleForm();
        } else if ("btn_triangleratecalc".equals(key)) {
            // Triangle rates are calculated for the current context. The log line starts with the
            // context info and adds the success or failure word. The grid is reloaded either way.
            FixedItem ctx = this.getContextFixItem();
            ResultBox box = ExchangeRateShareSceneHelper.calcTriangleRate(ctx);
            StringBuilder sb = new StringBuilder(ctx.getInfo());
            if (box.isSuccess()) {
                sb.append(ResManager.loadKDString("成功", "ExchangeRateMaintainPlugin_2", "fi-bcm-formplugin", new Object[0]));
                getView().showSuccessNotification(ResManager.loadKDString("已完成", "ExchangeRateMaintainPlugin_25", "fi-bcm-formplugin", new Object[0]));
                this.writeOperationLog(ResManager.loadKDString("三角汇率-计算", "ExchangeRateMaintainPlugin_26", "fi-bcm-formplugin", new Object[0]), sb.toString());
            } else {
                sb.append(ResManager.loadKDString("失败", "ExchangeRateMaintainPlugin_3", "fi-bcm-formplugin", new Object[0]));

                getView().showErrorNotification(String.format(ResManager.loadKDString("三角汇率计算结果：%s", "ExchangeRateMaintainPlugin_27", "fi-bcm-formplugin", new Object[0]), box.getMessageText()));
                this.writeOperationLog(ResManager.loadKDString("三角汇率-计算", "ExchangeRateMaintainPlugin_26", "fi-bcm-formplugin", new Object[0]), sb.toString());
            }
            this.refreshEntryEntity();
        } else if ("reflesh".equals(key)) {
            // With unsaved edits, refresh waits for refresh_save_confirm, which reloads only the
            // grid. Without edits both the tree and the grid are rebuilt.
            if (getEntryEntityDataChange()) {
                getView().showConfirm(ResManager.loadKDString("当前页面汇率数据已经发生变化，是否需要保存？", "ExchangeRateMaintainPlugin_7", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("refresh_save_confirm", this));
            } else {
                refreshRateTree();
                refreshEntryEntity();
            }
        } else if ("btn_configformula".equals(key)) {
            this.openConfigFormula();
        } else if ("btn_calculateformula".equals(key)) {
            this.calcConfigRate();
        } else if ("copyfromother".equals(key)) {
            // Copying from another period is blocked while the current data period is closed.
            ResultBox box = this.checkPeriodIsOpen();
            if (box.isError()) {
                this.getView().showTipNotification(box.getMessageText());
                return;
            }
            showCopyFromForm();

        }

    }

    /**
     * 自定义实体处理数据，需要填充情景
     * 添加汇率
     *
     * @param dys
     */
    @Override
    public void handleDys(DynamicObject[] dys) {
        // Share-type "2" plans are queried under scene 0 by getFilter and getContextFixItem. For
        // such plans, the selected scenario member is loaded and set on each record passed in
        // before export writes it.
        if ("2".equals(this.getPageCache().get(CurrentRateShareType))) {
            String sceneIdstr = UserSelectUtil.getF7SelectId(getView(), scene);
            Long sceneId = LongUtil.toLong(sceneIdstr);
            DynamicObject scene = BusinessDataServiceHelper.loadSingle(sceneId, "bcm_scenemembertree");
            Arrays.stream(dys).forEach(s -> s.set("scene", scene));
        }
        return;
    }

    /**
     * Passes the model id and the context, here Base64-serialized, unlike the byte form
     * openEditForm uses, to the formula-setting form as a modal child of this page.
     */
    private void openConfigFormula() {
        if (0 == getModelId()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ExchangeRateMaintainPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_rateformulasetting");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("context", SerializationUtils.serializeToBase64(getContextFixItem()));
        getView().showForm(formShowParameter);
    }


    /**
     * 导出日志
     *
     * @param list
     */
    private void writeExportLog(List<DynamicObject> list, String result) {
        // Builds one log line per exported row with getDetailMessage and writes them as a batch.
        // Any exception is logged and not rethrown, so logging cannot change the export result.
        Map<String, IDataEntityProperty> allFields = getModel().getDataEntityType().getAllFields();
        try {
            if (!list.isEmpty()) {
                List<String> listMsg = new ArrayList<>(16);
                list.forEach(dynamic -> getDetailMessage(allFields, dynamic, listMsg, OpItemEnum.EXPORT.getName(), result));
                OperationLogUtil.batchWriteOperationLog(getView(), OpItemEnum.EXPORT.getName(), listMsg, getModelId());
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private void export(Object[] ids) throws Exception {
        // An empty id array returns with nothing exported. A null array is not caught here.
        if (ids != null && ids.length == 0) {
            return;
        }
        // Export templates are looked up for bcm_exchagerate with type IMPT or no type.
        // pkIds.get(0) throws when none exists, and itemClick turns that into the template
        // message.
        QFBuilder filters = new QFBuilder("bizobject.number", "=", "bcm_exchagerate");
        filters.add(new QFilter("templatetype", "=", "IMPT").or(new QFilter("templatetype", "is null", null)));
        //获取默认导出模板
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", filters.toArray(), kd.bos.util.StringUtils.getEmpty(), 2);
        FormView formView = (FormView) this.getView();
        String routeAppId = formView.getFormShowParameter().getServiceAppId();
        DynamicObject[] dys = BusinessDataServiceHelper.loadFromCache(ids, "bcm_exchagerate").values().toArray(new DynamicObject[0]);
        handleDys(dys);

        // The file is named from the localized title with an .xlsx extension. The writer callback
        // edits the export format before rows are written.
        String url = ExportUtil.export(dys, pkIds.get(0), routeAppId, "bcm_exchagerate", String.format("%s.xlsx", ResManager.loadKDString("汇率管理导出", "ExchangeRateMaintainPlugin_48", "fi-bcm-formplugin", new Object[0])),
                writer -> {
                    ExportWriterFormat format = (ExportWriterFormat) writer;

                    Set<String> userdefinedRates = ExchageRateServiceHelper.getUserdefinedrateAccountIgnoreCase(getModelId());
                    // Removes every field that the helper classifies as a user-defined rate
                    // account but the model has not configured (compared case-insensitively), from
                    // both the field list and the property map.
                    List<String> needRm = format.fields.stream().filter(field -> ExchageRateServiceHelper.isuserdefinedAcctWithIgnoreCase(field) && !userdefinedRates.contains(field)).collect(Collectors.toList());
                    needRm.stream().forEach(r -> {
                        format.properties.remove(r);
                        format.fields.remove(r);
                    });
                });
        // An empty URL means nothing is offered for download. Otherwise the file URL is authorised
        // for this entity and then sent to the client as a "download" action.
        if (kd.bos.util.StringUtils.isNotEmpty(url)) {
            DownFileUtil.authorizedDownLoadFileUrl4CM(url, this.getView().getEntityId());
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        }
    }

    /**
     * 计算配置的汇率公式
     */
    private void calcConfigRate() {
        // Runs the configured rate formulas for the current context. The notification text does
        // not depend on the result; the result data and its error messages joined by ";" go only
        // into the operation log. The grid is reloaded afterwards.
        FixedItem ctx = getContextFixItem();
        ResultBox result = ExchageRateServiceHelper.calcaluateRateFormula(ctx);
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("汇率公式计算", "ExchangeRateMaintainPlugin_52", "fi-bcm-formplugin", new Object[0]));
        sb.append(ResManager.loadKDString("已完成。", "ExchangeRateMaintainPlugin_25", "fi-bcm-formplugin", new Object[0]));
        this.getView().showSuccessNotification(sb.toString());

        sb = new StringBuilder(ctx.getNoEntityInfo());
        sb.append(result.getData() == null ? "" : (String) result.getData());
        sb.append(ResManager.loadKDString("成功", "ExchangeRateMaintainPlugin_2", "fi-bcm-formplugin", new Object[0]));
        sb.append("\n").append(ResManager.loadKDString("详情：", "ExchangeRateMaintainPlugin_36", "fi-bcm-formplugin", new Object[0]))
                .append(result.getErrorList().stream().map(s -> s.getMessage()).collect(Collectors.joining(";")));
        this.writeOperationLog(ResManager.loadKDString("汇率公式计算", "ExchangeRateMaintainPlugin_52", "fi-bcm-formplugin", new Object[0]), sb.toString());
        this.refreshEntryEntity();
    }

    /**
     * Maps a rate account number to its grid column key; ClosingRate becomes periodend, for
     * example. Any other number, such as a custom account UserdefinedRate1, comes back unchanged,
     * and setUserdefinedrateVisible lower-cases it to userdefinedrate1.
     */
    private String getRealRateNumber(String rateNumber) {
        String result = rateNumber;
        switch (rateNumber) {
            case "ClosingRate":
                result = "periodend";
                break;
            case "AverageRate":
                result = "average";
                break;
            case "UserdefinedRate":
                result = "userdefine";
                break;
            case "BOYRate":
                result = "beginyear";
                break;
            case "BOYAverageRate":
                result = "boyaveragerate";
                break;
            case "BOYUserdefinedRate":
                result = "boyuserdefinedrate";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Clears the share type and share-scene names first, so an empty id leaves neither cached.
     */
    private void updateShareSceneCache(String entityNodeId) {
        getPageCache().remove(CurrentRateShareType);
        getPageCache().remove(SHARESCENE);
        if (StringUtils.isEmpty(entityNodeId))
            return;
        // A plan deleted elsewhere clears the node id, rebuilds the tree and reloads the grid.
        // initRateTree calls back here with the first remaining plan.
        if (!QueryServiceHelper.exists("bcm_entitymembertree", LongUtil.toLong(entityNodeId))) {
            getPageCache().remove(treeNode_CacheId);
            refreshRateTree();
            refreshEntryEntity();
            return;
        }
        // Type "1" marks a plan without scene sharing. isDisabled and handleDys treat any value
        // other than "2" as not shared.
        if (!ExchangeRateShareSceneHelper.isOpenRateShare(entityNodeId)) {
            getPageCache().put(CurrentRateShareType, "1");
            return;
        }
        // Type "2" is cached even when the current scenario is not among the shared ones.
        // SHARESCENE is filled only when it is, with the shared scenario names joined by commas;
        // they are held in a HashSet, so duplicate names collapse and the order is unspecified.
        getPageCache().put(CurrentRateShareType, "2");
        Set<Long> shareScenes = ExchangeRateShareSceneHelper.getRateShareSceneIds(entityNodeId);
        String modelShowNumber = MemberReader.findModelNumberById(getModelId());
        String sceneStr = UserSelectUtil.getF7SelectId(getView(), scene);
        Long sceneId = LongUtil.toLong(sceneStr);

        Set<String> shareNames = new HashSet<>(shareScenes.size());
        if (!CollectionUtils.isEmpty(shareScenes) && shareScenes.contains(sceneId)) {
            for (Long s : shareScenes) {
                IDNumberTreeNode node = MemberReader.findScenaMemberById(modelShowNumber, s);
                shareNames.add(node.getName());
            }
            getPageCache().put(SHARESCENE, String.join(",", shareNames));
        }

    }

    /**
     * 检查期间是否开启
     *
     * @return 错误的话 返回错误信息
     */
    private ResultBox checkPeriodIsOpen() {
        // Returns an error box when no plan is selected or when the scenario, year or period is
        // missing. Otherwise, when the model parameter CM012 is on, it checks that the data period
        // is open in every scenario the plan uses. When CM012 is off it succeeds without the
        // period check.
        String sceneId = UserSelectUtil.getF7SelectId(getView(), scene);
        String yearId = UserSelectUtil.getF7SelectId(getView(), year);
        String periodId = UserSelectUtil.getF7SelectId(getView(), period);
        String orgNodeId = this.getPageCache().get(treeNode_CacheId);
        ResultBox result = ResultBox.of();
        if (StringUtils.isEmpty(orgNodeId)) {
            result.addError(ResManager.loadKDString("请选择汇率方案。", "ExchangeRateMaintainPlugin_64", "fi-bcm-formplugin", new Object[0]));
            return result;
        }
        if (sceneId == null || yearId == null || periodId == null) {
            result.addError(ResManager.loadKDString("请选择情景、财年和期间。", "BeginYearCarryPlugin_11", "fi-bcm-formplugin", new Object[0]));
            return result;
        }
        long orgId = Long.parseLong(orgNodeId);
        DynamicObject orgObject = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number, model",
                new QFilter[] { new QFilter("id", "=", orgId) });
        long modelId = getModelId();
        // isChangeModel is set by propertyChanged when the model changes. It is read once here:
        // the model comes from the plan node instead of the view, and the flag is removed.
        if (getPageCache().get("isChangeModel") != null) {
            modelId = orgObject.getLong("model");
            getPageCache().remove("isChangeModel");
        }
        boolean isopen = ConfigServiceHelper.getBoolParam(modelId, "CM012");
        if (!isopen) {
            result.addSuccess("");
            return result;
        }
        //判断是否开启
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode node = MemberReader.findScenaMemberById(modelNumber, LongUtil.toLong(sceneId));

        // The check receives the scenario number, so for a share plan the helper can check the
        // period in all shared scenarios, as the error text describes.
        if (!ExchangeRateCopyServiceHelper.isPeriodInAllSceneValid(modelId, LongUtil.toLong(orgNodeId), node.getNumber(), LongUtil.toLong(yearId), LongUtil.toLong(periodId))) {
            result.addError(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作，如果是共享情景方案，请检查所有情景期间是否都开启。", "ExchangeRateMaintainPlugin_14", "fi-bcm-formplugin", new Object[0]));
            return result;

        }
        result.addSuccess("");
        return result;
    }

    /**
     * Opens the copy form for the current context. The caption names the target fiscal year and
     * period from the context. The close id bcm_exchagerate makes closedCallBack show a copy
     * message and reload when data comes back.
     */
    private void showCopyFromForm() {
        String modelid = String.valueOf(this.getModelId());
        if (StringUtil.isEmptyString(modelid)) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "ExchangeRateMaintainPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
        FixedItem ctx = this.getContextFixItem();
        Map<String, Object> params = new HashMap<>(8);
        params.put("KEY_MODEL_ID", UserSelectUtil.getF7SelectId(getView(), "model"));
        params.put("context", ObjectSerialUtil.toByteSerialized(ctx));
        IDNumberTreeNode fy = MemberReader.findFyMemberById(ctx.getModelNum(), ctx.getFyId());
        IDNumberTreeNode period = MemberReader.findPeriodMemberById(ctx.getModelNum(), ctx.getPeriodId());
        FormShowParameter formParameter = new FormShowParameter();
        formParameter.setFormId("bcm_exchangerate_copyfrom");
        formParameter.getOpenStyle().setShowType(ShowType.Modal);
        formParameter.setCustomParams(params);
        formParameter.setCloseCallBack(new CloseCallBack(this, "bcm_exchagerate"));
        formParameter.setCaption(String.format(ResManager.loadKDString("从其他期间复制到%1$s%2$s", "ExchangeRateCopy_4", "fi-bcm-formplugin", new Object[0]), fy.getName(), period.getName()));
        this.getView().showForm(formParameter);
    }

    /**
     * Opens the triangle-rate settings form as a modal child and passes only the model id.
     */
    private void showTriangleForm() {
        String modelid = String.valueOf(this.getModelId());
        if (StringUtil.isEmptyString(modelid)) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "ExchangeRateMaintainPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
        FormShowParameter formParameter = new FormShowParameter();
        formParameter.setFormId("bcm_trianglerate");
        formParameter.getOpenStyle().setShowType(ShowType.Modal);
        formParameter.setCustomParam("modelid", this.getModelId());
        this.getView().showForm(formParameter);
    }

    private void actionSave(boolean isLeave) {
        FixedItem ctx = this.getContextFixItem();
        // With isLeave true, the context is replaced by the scenario, year, period or plan that
        // was on screen before the switch. The edits are then stored where they were made and not
        // under the new selection.
        ctx = getOldFixIten(ctx, isLeave);
        DynamicObjectCollection rateColl = this.getModel().getEntryEntity(entryentity);
        saveCacheDataOfLog(rateColl);
        // Two copies of the ids loaded at the last refresh: one is reduced to the ids no longer
        // saved, whose OLAP data is cleared; the other is used to delete every loaded record
        // before the rows are saved again.
        Set<String> sourceIDs = SerializationUtils.fromJsonString(this.getPageCache().get(source_rate), Set.class);
        Set<String> sourceIDsCopy = SerializationUtils.fromJsonString(this.getPageCache().get(source_rate), Set.class);
        Set<Integer> modifyRow = null;
        // The changed-row indexes are copied to CHANGE_DATA_INDEX for writeDetailLog, because
        // change_rowId is removed after a successful save.
        if (this.getPageCache().get(change_rowId) != null) {
            modifyRow = SerializationUtils.fromJsonString(this.getPageCache().get(change_rowId), Set.class);

            this.getPageCache().put(CHANGE_DATA_INDEX, ObjectSerialUtil.toByteSerialized(modifyRow));
        }

        Set<String> rateIDs = new HashSet<>();
        List<DynamicObject> entry = new ArrayList<>();
        int i = 0;
        DynamicObject user = this.getUser();
        int changeMutualRow = -1;
        for (DynamicObject row : rateColl) {
            //跳过空行
            if (this.isSkipRow(row)) continue;
            // Rows with every rate column null or zero are not saved. Their ids are also missing
            // from rateIDs, so a previously stored row that was edited to all zeros ends up
            // deleted.
            boolean keepModifytime = false;
            Date modifytime = null;
            // Unchanged rows keep their stored modifier and modify time. Changed rows get the
            // current user and time below.
            if (modifyRow == null || (modifyRow != null && !modifyRow.contains(row.getInt("seq") - 1))) {
                keepModifytime = true;
                modifytime = (Date) row.get("modifytime");
            } else {
                // 记录下互算数据
                if (row.getBoolean("mutual") && row.getLong("fromid") == 0) {
                    // The seq (1-based) of a changed original mutual row is compared with the
                    // zero-based save counter i of later rows. With no skipped rows before it,
                    // that is the row right after the original, where insertRow puts the
                    // reciprocal row, which then gets a fresh stamp too; for example original seq
                    // 3 matches the row saved with i = 3.
                    changeMutualRow = row.getInt("seq");
                }
            }
            // The first row without a source or target stops the whole save before the transaction
            // starts, so nothing is deleted or written. The row number in the message is i + 1,
            // the row's position among the rows not skipped.
            String msg = this.checkRow(row, i);
            if (StringUtils.isNotEmpty(msg)) {
                getView().showTipNotification(msg);
                return;
            }
            // Each saved record takes its model, scenario, year, period and plan from the context,
            // so for a share plan the scenario is 0. The row values come from the grid, including
            // its id.
            DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
            rate.set(model, ctx.getModelId());
            rate.set("scene", ctx.getScenarioId());
            rate.set("fy", ctx.getFyId());
            rate.set(period, ctx.getPeriodId());
            rate.set("mutual", row.get("mutual"));
            rate.set("entity", ctx.getEntityId());
            List<String> allRatAallColumns = ExchangeRateShareSceneHelper.getAllrateColumns(getModelId(), allColumns);
            for (String property : allRatAallColumns) {
                rate.set(property, row.get(property));
            }

            // A row is stamped with the current user and time when it was changed or is the
            // reciprocal partner of a changed original; otherwise it keeps the stored stamp.
            rate.set("modifier", (changeMutualRow == i ? true : !keepModifytime) ? user : row.get("modifier"));
            rate.set("modifytime", (changeMutualRow == i ? true : !keepModifytime) ? TimeServiceHelper.now() : modifytime);
            // Rows produced by the triangle calculation always get a fresh stamp.
            if (StringUtils.isNotEmpty(row.getString("triangle"))) {
                rate.set("modifier", user);
                rate.set("modifytime", TimeServiceHelper.now());
            }
            // eseq stores the save order, and refreshEntryEntity and copy load records sorted by
            // it, so rows come back in the same order.
            rate.set("eseq", i);
            entry.add(rate);
            String id = row.getString("id");
            rateIDs.add(id);
            i++;
        }
        // 该集合中剩余值需要被删除。
        sourceIDs.removeIf(rateIDs::contains);

        // All database steps share one transaction; any Throwable marks it for rollback, writes a
        // failed log and shows the error.
        try (TXHandle tx = TX.required("bcm_actionSave")) {
            try {
                // 先清除被删除行在多维库中的数据
                if (!sourceIDs.isEmpty()) {
                    // OLAP data of removed rows is cleared first, while their records still exist,
                    // because their source and target numbers are read from the database.
                    QFilter[] delFilter = { new QFilter("id", "in", LongUtil.toLongList(sourceIDs)) };
                    String selectFields = "source,source.number,target,target.number";
                    DynamicObject[] delArray = BusinessDataServiceHelper.load("bcm_exchagerate", selectFields, delFilter);
                    if (delArray.length > 0) {
                        // The loaded array is wrapped in a collection of the loaded entity type
                        // before it is passed on with the removal flag set to true.
                        DynamicObjectCollection delColl = new DynamicObjectCollection(delArray[0].getDynamicObjectType(), null);
                        delColl.addAll(Arrays.asList(delArray));
                        ExchangeRateShareSceneHelper.saveOlap4Rows(delColl, true, ctx);
                    }
                }
                // 再删除原有的全部汇率记录
                if (!sourceIDsCopy.isEmpty()) {
                    // Every record loaded at the last refresh is deleted, including rows still on
                    // screen; they are written again below under the same ids.
                    DeleteServiceHelper.delete("bcm_exchagerate", new QFilter[] { new QFilter("id", "in", LongUtil.toLongList(sourceIDsCopy)) });
                }
                if (!entry.isEmpty()) {
                    DynamicObject[] entryArray = new DynamicObject[0];
                    SaveServiceHelper.save(entry.toArray(entryArray));
                    // After saving, rows made by the mutual calculation are dropped from the list,
                    // so only rows with fromid 0 are pushed to the OLAP store.
                    entry.removeIf(e -> e.getLong("fromid") != 0);
                    ExchangeRateShareSceneHelper.saveOlap4Rows(entry, false, ctx);
                }
                QFilter filter = new QFilter(model, "=", ctx.getModelId());
                // Triangle rates are recalculated only when the model has triangle base settings.
                boolean existTriangle = QueryServiceHelper.exists("bcm_trianglebaseinfo", filter.toArray());
                if (existTriangle) {
                    ExchangeRateShareSceneHelper.calcTriangleRate(ctx);
                }

                // The saved ids become the new loaded set, so a later save deletes exactly these
                // records.
                this.getPageCache().put(source_rate, SerializationUtils.toJsonString(rateIDs));
                if (!isCopy) {
                    // The message reports a triangle recalculation when triangle settings exist or
                    // when every grid row was saved. Otherwise it reports that empty rows were
                    // skipped. No message is shown while isCopy is set.
                    if (existTriangle || rateColl.size() == rateIDs.size()) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功，已重新计算三角汇率。", "ExchangeRateMaintainPlugin_32", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功，已略过部分空行。", "ExchangeRateMaintainPlugin_31", "fi-bcm-formplugin", new Object[0]));
                    }
                }
                // The changed-row set is cleared only after a successful save. After a failure it
                // stays for the next attempt.
                this.getPageCache().remove(change_rowId);
                this.writeDetailLog(ResultStatusEnum.SUCCESS.getName());
            } catch (Throwable e) {
                tx.markRollback();
                this.writeDetailLog(ResultStatusEnum.FAIL.getName());
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存异常, %s", "ExchangeRateMaintainPlugin_33", "fi-bcm-formplugin", new Object[0]), e.getMessage()));

            }
        }
        // The grid is reloaded from the database after both success and failure, which resets the
        // loaded ids and the dirty-check copy. The early return for a row without currencies skips
        // this.
        refreshEntryEntity();

    }

    /**
     * 在页面缓存中保存当前页面的分录数据，以及数据库中的所有分录数据
     *
     * @param rateColl
     */
    private void saveCacheDataOfLog(DynamicObjectCollection rateColl) {
        // 当前页面分录数据
        this.getPageCache().put(NEW_ENTRY_DATA_KEY, ObjectSerialUtil.toByteSerialized(rateColl));
        // 数据库中的数据
        DynamicObject scenarioDyn = (DynamicObject) getModel().getValue(scene);
        // The database state is read before the save: every bcm_exchagerate record matching the
        // model, the displayed year, the displayed scenario id and the period, with all entity
        // fields. It is cached with the grid rows so writeDetailLog can compare them afterwards.
        DynamicObject yearDyn = (DynamicObject) getModel().getValue(year);
        DynamicObject periodDyn = (DynamicObject) getModel().getValue(period);
        QFilter qFilter = new QFilter(model, "=", getModelId());
        qFilter.and(new QFilter("fy", "=", yearDyn.getLong("id")));
        qFilter.and(new QFilter("scene", "=", scenarioDyn.getLong("id")));
        qFilter.and(new QFilter(period, "=", periodDyn.getLong("id")));
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet();
        DynamicObject[] newData = BusinessDataServiceHelper.load("bcm_exchagerate", String.join(",", fields), qFilter.toArray());
        this.getPageCache().put(DATABASE_IDS_KEY, ObjectSerialUtil.toByteSerialized(newData));

    }

    /**
     * 汇率分录保存记录日志
     *
     * @param result
     */
    @SuppressWarnings("unchecked")
    private void writeDetailLog(String result) {
        // Splits the saved rows into add, edit and delete log lines by comparing grid ids with the
        // database snapshot taken before the save.
        Map<String, IDataEntityProperty> allFields = getModel().getDataEntityType().getAllFields();
        List<String> list = new ArrayList<>(16);


        DynamicObjectCollection dynamicCollection = (DynamicObjectCollection) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(NEW_ENTRY_DATA_KEY));
        DynamicObject[] newData = (DynamicObject[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get(DATABASE_IDS_KEY));
        // Ids of the records that existed before the save. Ids matched to grid rows are removed
        // later, and the rest are logged as deletions.
        List<String> sourceIdlist = new ArrayList<>(16);
        for (DynamicObject dynamicObject : newData) {
            sourceIdlist.add(dynamicObject.getString("id"));
        }


        List<String> excuteId = new ArrayList<>(16);
        for (int i = 0; i < dynamicCollection.size(); i++) {
            DynamicObject dynamic = dynamicCollection.get(i);
            String id = dynamic.getString("id");
            // When nothing was stored before, every grid row is logged as added, including rows
            // whose rates are all zero.
            if (sourceIdlist.isEmpty()) {
                // 数据库中无值保存了被新增
                this.getDetailMessage(allFields, dynamic, list, OpItemEnum.ADD.getName(), result);
            } else if (sourceIdlist.contains(id)) {
                // 数据库中包含此数据也就是被被编辑了
                excuteId.add(id);
                // An existing row is logged as edited only when its grid index is among the
                // changed-row indexes. Those are zero-based indexes (seq - 1), the same numbering
                // as i here.
                String changeIndexStr = this.getPageCache().get(CHANGE_DATA_INDEX);
                if (!StringUtils.isEmpty(changeIndexStr)) {
                    Set<Integer> changeIndex = (Set<Integer>) ObjectSerialUtil.deSerializedBytes(changeIndexStr);
                    if (changeIndex.contains(i)) {
                        this.getDetailMessage(allFields, dynamic, list, OpItemEnum.BTN_EDIT.getName(), result);
                    }
                }
            } else if (checkVal(dynamic)) {
                // 数据库中无被保存的此行数据
                // 判断汇率值不都为0
                this.getDetailMessage(allFields, dynamic, list, OpItemEnum.ADD.getName(), result);
            }
        }
        // 删除掉有被编辑的数据
        sourceIdlist.removeAll(excuteId);
        // 剩余的为被删除
        for (DynamicObject dynamicObject : newData) {
            // Each remaining id belongs to a record that existed before the save and matched no
            // grid row, so it is logged as deleted.
            String id = dynamicObject.getString("id");
            if (sourceIdlist.contains(id)) {
                this.getDetailMessage(allFields, dynamicObject, list, OpItemEnum.DELETE.getName(), result);
            }
        }
        // 清除本次记录的修改行索引
        this.getPageCache().remove(CHANGE_DATA_INDEX);
        // Logs are written as one batch under the save operation, and only when there is at least
        // one line.
        if (!list.isEmpty()) {
            OperationLogUtil.batchWriteOperationLog(this.getView(), OpItemEnum.SAVE.getName(), list, getModelId());
        }
    }

    /**
     * 数据行汇率值不都为0
     *
     * @param dy
     * @return
     */
    private boolean checkVal(DynamicObject dy) {
        BigDecimal periodend = dy.getBigDecimal("periodend").stripTrailingZeros();
        BigDecimal average = dy.getBigDecimal("average").stripTrailingZeros();
        BigDecimal userdefine = dy.getBigDecimal("userdefine").stripTrailingZeros();
        // Adds the signs of the three base rates and requires a positive total. For example 6.5,
        // 0, 0 gives 1 + 0 + 0 = 1, which passes. 1, -1, 0 gives 0 and fails.
        return periodend.compareTo(BigDecimal.ZERO) + average.compareTo(BigDecimal.ZERO) + userdefine.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * 生成日志记录信息的前缀
     */
    private String operateLogPrefix(String orgNodeId) {

        // Cached per thread under "rate_" plus the plan id, so within one request every line for
        // the same plan reuses the scenario, year and period numbers read on the first call. The
        // result has the form " planNumber scenario year period".
        return ThreadCache.get("rate_" + orgNodeId, () -> {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelId(), LongUtil.toLong(orgNodeId));
            DynamicObject scenarioDyn = (DynamicObject) getModel().getValue(scene);
            DynamicObject yearDyn = (DynamicObject) getModel().getValue(year);
            DynamicObject periodDyn = (DynamicObject) getModel().getValue(period);
            StringBuilder prefix = new StringBuilder(" ");
            prefix.append(node.getNumber()).append(" ").append(scenarioDyn.getString("number")).append(" ").append(yearDyn.getString("number")).append(" ").append(periodDyn.getString("number"));
            return prefix.toString();
        });
    }

    /**
     * 汇率保存日志详细信息
     *
     * @param allFields
     * @param dynamic
     * @param list
     * @param op
     * @param result
     */
    private void getDetailMessage(Map<String, IDataEntityProperty> allFields, DynamicObject dynamic, List<String> list, String op, String result) {
        // One log line has the form op, prefix and '：', then source name " -> " target name, then
        // the closing, average and user-defined rates, the precision and each configured custom
        // rate, and finally the result. Titles and member names are read in the zh_CN locale.
        StringBuilder sb = new StringBuilder();
        sb.append(op).append(this.operateLogPrefix(this.getPageCache().get(treeNode_CacheId))).append('：');

        DynamicObject sourceTmp = dynamic.getDynamicObject("source");
        String sourceTitle = allFields.get("source").getDisplayName().getLocaleValue_zh_CN();
        sb.append(sourceTitle).append(" ");
        if (sourceTmp != null) {
            OrmLocaleValue source = (OrmLocaleValue) sourceTmp.get("name");
            sb.append(source.getLocaleValue_zh_CN());
        } else {
            sb.append(" ");
        }
        sb.append(" -> ");
        DynamicObject targetTmp = dynamic.getDynamicObject("target");
        String targetTitle = allFields.get("target").getDisplayName().getLocaleValue_zh_CN();
        sb.append(targetTitle).append(" ");
        if (targetTmp != null) {
            OrmLocaleValue target = (OrmLocaleValue) targetTmp.get("name");
            sb.append(target.getLocaleValue_zh_CN());
        } else {
            sb.append(" ");
        }
        sb.append("，");
        String periodend = dynamic.getBigDecimal("periodend").stripTrailingZeros().toPlainString();
        String periodendTitle = allFields.get("periodend").getDisplayName().getLocaleValue_zh_CN();
        sb.append(periodendTitle).append(" ").append(periodend).append('，');

        String average = dynamic.getBigDecimal("average").stripTrailingZeros().toPlainString();
        String averageTitle = allFields.get("average").getDisplayName().getLocaleValue_zh_CN();
        sb.append(averageTitle).append(" ").append(average).append('，');

        String userdefine = dynamic.getBigDecimal("userdefine").stripTrailingZeros().toPlainString();
        String userdefineTitle = allFields.get("userdefine").getDisplayName().getLocaleValue_zh_CN();
        sb.append(userdefineTitle).append(" ").append(userdefine).append("，");

        String precision = dynamic.getBigDecimal("precision").stripTrailingZeros().toPlainString();
        String precisionTitle = allFields.get("precision").getDisplayName().getLocaleValue_zh_CN();
        sb.append(precisionTitle).append(" ").append(precision);

        Long modelId = getModelId();
        //拼接自定义汇率
        for (DynamicObject obj : getUserDefineRate(modelId)) {
            // The account number, lower-cased, is used as the column key. For example an account
            // numbered UserdefinedRate1 reads column userdefinedrate1.
            String number = obj.getString("number").toLowerCase(Locale.ENGLISH);
            String value = dynamic.getBigDecimal(number).stripTrailingZeros().toPlainString();
            String title = obj.getString("name");
            sb.append(title).append(" ").append(value).append("，");
        }
        // Adds one more full-width comma before the result text.
        sb.append("，");
        sb.append(result);
        list.add(sb.toString());
    }

    /**
     * 分录单元格点击
     */
    @Override
    public void cellClick(CellClickEvent event) {
        // Requires a model, and ignores clicks with a negative row index.
        long modelId = getModelId();
        if (modelId == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "ExchangeRateMaintainPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
        QFilter modelFilter = new QFilter(model, "=", modelId);
        if (event.getRow() < 0) {
            return;
        }
        DynamicObject row = this.getModel().getEntryRowEntity(entryentity, event.getRow());

        if (row != null) {
            // Clicking any field of a derived mutual row or a triangle row, except the field key
            // "0", moves the selection to that row and shows why it cannot be edited. The cells
            // themselves are locked by setAllEnable.
            if ((row.getLong("fromid") != 0 || StringUtils.isNotEmpty(row.getString("triangle"))) && !"0".equals(event.getFieldKey())) {
                this.getPageCache().put("selected", ObjectSerialUtil.toByteSerialized(new int[] { event.getRow() }));
                getView().showTipNotification(ResManager.loadKDString("不可修改互算或三角计算得到的汇率值。", "ExchangeRateMaintainPlugin_37", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The remaining cases only show tips: currencies of an original mutual row are fixed,
            // and mutual needs both currencies set. Nothing is changed here.
            switch (event.getFieldKey()) {
                case "source":
                    //当存在互算行
                    if (row.getBoolean("mutual")) {
                        getView().showTipNotification(ResManager.loadKDString("当前汇率记录已互算得到其他汇率记录，不可修改当前汇率记录的原币和目标币。",
                                "ExchangeRateMaintainPlugin_38", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    break;
                case "target":
                    if (row.getBoolean("mutual")) {
                        getView().showTipNotification(ResManager.loadKDString("当前汇率记录已互算得到其他汇率记录，不可修改当前汇率记录的原币和目标币。",
                                "ExchangeRateMaintainPlugin_38", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    break;
                case "mutual":
                    DynamicObject sourceObject = row.getDynamicObject("source");
                    DynamicObject targetObject = row.getDynamicObject("target");
                    if (sourceObject == null || targetObject == null) {
                        // 值为空无法进行互算，返回
                        getView().showTipNotification(ResManager.loadKDString("原币或目标币为空，不可执行汇率互算。", "ExchangeRateMaintainPlugin_39", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void cellDoubleClick(CellClickEvent event) {

    }

    /**
     * Looks up the model's dimension whose memberform equals the given member entity. When it
     * exists and SingleMemberF7Util returns a permission filter, that filter is ANDed onto the
     * model condition; otherwise only the model condition is returned.
     */
    private QFilter getDimPermissonFilter(Long modelId, String entityid) {
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter filter = new QFilter("memberform", "=", entityid);
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,memberform", new QFilter[] { modelFilter, filter });
        if (dimObj != null) {
            QFilter permissonFilter = SingleMemberF7Util.getPermissionFilter(entityid, dimObj.getLong("id"), modelId);
            if (permissonFilter != null) {
                modelFilter = modelFilter.and(permissonFilter);
            }
        }
        return modelFilter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // F7 results for the grid currencies are written by id into the model's current row.
        // isCurrencyActive is removed first so the propertyChanged event that follows runs
        // checkAndSave on the new value.
        super.closedCallBack(evt);
        Object status = evt.getReturnData() == null ? null : evt.getReturnData();
        switch (evt.getActionId()) {
            case "sourcef7":
                ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
                if (rows == null || rows.isEmpty()) return;
                this.getPageCache().remove("isCurrencyActive");
                this.getModel().setItemValueByID("source", rows.get(0).getPrimaryKeyValue(), this.getModel().getEntryCurrentRowIndex(entryentity));
                break;

            case "targetf7":
                rows = (ListSelectedRowCollection) evt.getReturnData();
                if (rows == null || rows.isEmpty()) return;
                this.getPageCache().remove("isCurrencyActive");
                this.getModel().setItemValueByID("target", rows.get(0).getPrimaryKeyValue(), this.getModel().getEntryCurrentRowIndex(entryentity));
                break;
            // Null return data means the plan form closed without saving. After an add, the plan
            // with the highest dseq is taken as the new one, cached and focused. The tree control
            // then clicks that node, and the share-scene cache and the grid are refreshed for it.
            case "bcm_exchangerateplan_edit":
                if (status == null) return;
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ExchangeRateMaintainPlugin_40", "fi-bcm-formplugin", new Object[0]));
                refreshRateTree();
                TreeView tv = (TreeView) getControl(RATETREE);
                String nodeid = this.getPageCache().get(treeNode_CacheId);
                if (OperationStatus.ADDNEW.equals(status)) {
                    nodeid = getLastRatePlan().getString("id");
                    this.getPageCache().put(treeNode_CacheId, nodeid);
                    tv.focusNode(new TreeNode("", nodeid, ""));
                }

                TreeModel<OrgTreeNode> treeModel = (TreeModel<OrgTreeNode>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(CacheTree));

                treeModel.getRoot();
                tv.treeNodeClick("", nodeid);
                updateShareSceneCache(this.getPageCache().get(treeNode_CacheId));
                refreshEntryEntity();
                break;
            case IMPORT_CALLBACK:
                refreshEntryEntity();
                break;
            case "bcm_exchagerate":
                if (status != null) {
                    getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "ExchangeRateMaintainPlugin_40", "fi-bcm-formplugin", new Object[0]));
                    refreshRateTree();
                    refreshEntryEntity();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取用户自定义的汇率
     *
     * @param modelId
     * @return
     */
    private static DynamicObjectCollection getUserDefineRate(Long modelId) {
        // Returns the model's user-defined rate accounts; getDetailMessage reads their number and
        // name to add each custom rate to a log line.
        return ExchangeRateShareSceneHelper.getUserDefinedRateAccount(modelId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        // Filter fields take this branch. A change of model, scenario, year or period must first
        // offer to save edits made under the old selection. It then reloads through filterChange,
        // directly or in the propertyChanged_save_confirm callback.
        if ("model".equals(propName) || "scenario".equals(propName) || "year".equals(propName) || "period".equals(propName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (this.getPageCache().get("newValueIsNull") != null) {
                this.getPageCache().remove("newValueIsNull");
                return;
            }
            // Clearing a filter field is not allowed. The old value is put back, and
            // newValueIsNull makes the propertyChanged event fired by that restore return at once
            // (the check above).
            if (newValue == null && oldValue != null) {
                this.getPageCache().put("newValueIsNull", "true");
                this.getModel().setValue(propName, oldValue);
                return;
            }
            // These cache entries carry the change into filterChange, resetElementStatus and
            // getOldFixIten: the property name, the entity number needed to deserialize the new
            // value, the serialized new value, and for dimensions the old id and number.
            this.getPageCache().put("propName", propName);
            if ("model".equals(propName)) {
                this.getPageCache().put("isChangeModel", "true");
                this.getPageCache().put("entityNumber", newValue == null ? null : "bcm_model");
            } else {
                this.getPageCache().put("entityNumber", newValue == null ? null : this.getEntityNumber(propName, newValue.getLong("dimension.id")));
            }
            this.getPageCache().put("newValue", newValue == null ? null : ObjectSerialUtil.toSerializedToDynaObj(newValue));
            // The old dimension id and number are cached only for scenario, year and period.
            // getOldFixIten uses the id to rebuild the context being left; a model change has
            // nothing to rebuild.
            if (!"model".equals(propName) && oldValue != null) {
                this.getPageCache().put("oldValue_id", oldValue.getString("id"));
                this.getPageCache().put("oldValue_number", oldValue.getString("number"));
            }
            if (getEntryEntityDataChange()) {
                getView().showConfirm(ResManager.loadKDString("当前页面汇率数据已经发生变化，是否需要保存？", "ExchangeRateMaintainPlugin_7", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("propertyChanged_save_confirm", this));
            } else {
                this.filterChange();
            }

        } else {
            switch (propName) {
                case "source":
                case "target": {
                    // A cleared currency only redraws the grid. A new currency is checked by
                    // checkAndSave unless isCurrencyActive is set, which is the case for the event
                    // raised when checkAndSave itself restores the old value; this keeps the check
                    // from running twice. The flag is removed in finally even if the check throws.
                    this.getPageCache().put("currecyentity", propName);
                    ChangeData changeData = e.getChangeSet()[0];
                    DynamicObject rowNew = (DynamicObject) changeData.getNewValue(); // 获取value
                    DynamicObject rowOld = (DynamicObject) changeData.getOldValue(); // 获取value
                    String type = this.getPageCache().get("isCurrencyActive");
                    if (rowNew == null) {
                        this.updateEntry(false);
                    } else if (type == null) {
                        // The previous member id is cached so checkAndSave can put it back when
                        // the new pair is invalid.
                        String oldValue = rowOld == null ? null : rowOld.getString("id");
                        this.getPageCache().put("f7oldvalue", oldValue);
                        try {
                            this.checkAndSave(propName);
                        } finally {
                            this.getPageCache().remove("isCurrencyActive");
                        }
                    }
                    break;
                }
                case "mutual": {
                    Boolean isMutual = (Boolean) e.getChangeSet()[0].getNewValue();
                    int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));
                    if (selected.length > 0) {
                        DynamicObject row = this.getModel().getEntryRowEntity(entryentity, selected[0]);
                        DynamicObject sourceObject = row.getDynamicObject("source");
                        DynamicObject targetObject = row.getDynamicObject("target");
                        if (sourceObject != null && targetObject != null) {
                            // insertMutual finds any row with the swapped pair, whatever its
                            // flags. Ticking the box with no such row inserts the reciprocal row;
                            // when one exists, the user is first asked whether to overwrite it.
                            DynamicObject reversionRow = this.getReversionRow(selected[0], "insertMutual");
                            if (isMutual) {
                                if (reversionRow == null) {
                                    // 插入一条互算数据
                                    this.insertRow(selected[0], row, sourceObject, targetObject);
                                    //互算数据时修改change_rowid的索引
                                    String json = this.getPageCache().get(change_rowId);
                                    // The inserted row sits at selected + 1, so changed-row
                                    // indexes above the selected row move up by one. For example
                                    // {1, 4} with row 2 selected becomes {1, 5}.
                                    if (json != null) {
                                        Set<Integer> newIdSet = new HashSet<>();
                                        Set<Integer> idSet = SerializationUtils.fromJsonString(json, Set.class);
                                        idSet.forEach(id -> {
                                            if (id > selected[0]) {
                                                newIdSet.add(++id);
                                            } else {
                                                newIdSet.add(id);
                                            }
                                        });
                                        this.getPageCache().put(change_rowId, SerializationUtils.toJsonString(newIdSet));
                                    }
                                } else {
                                    // 需要弹窗询问
                                    this.getView().showConfirm(ResManager.loadKDString("将目标币对原币的汇率替换为互算得到的汇率，是否继续？", "ExchangeRateMaintainPlugin_43", "fi-bcm-formplugin", new Object[0]),
                                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("mutualcover_confirm", this));
                                }
                            } else {
                                // 删除互算行
                                if (reversionRow != null) {
                                    // Unticking removes the reverse row that was found. Indexes
                                    // above the selected row move down by one, for example {1, 5}
                                    // becomes {1, 4}. source and target of the original are then
                                    // unlocked.
                                    this.getModel().deleteEntryRow(entryentity, reversionRow.getInt("seq") - 1);
                                    //互算数据时修改change_rowid的索引
                                    String json = this.getPageCache().get(change_rowId);
                                    if (json != null) {
                                        Set<Integer> newIdSet = new HashSet<>();
                                        Set<Integer> idSet = SerializationUtils.fromJsonString(json, Set.class);
                                        idSet.forEach(id -> {
                                            if (id > selected[0]) {
                                                newIdSet.add(--id);
                                            } else {
                                                newIdSet.add(id);
                                            }
                                        });
                                        this.getPageCache().put(change_rowId, SerializationUtils.toJsonString(newIdSet));
                                    }
                                }

                                this.setCellEnable(new String[] { "source", "target" }, true, row.getInt("seq") - 1);
                            }
                        } else {
                            // 值为空无法进行互算，返回
                            getView().showTipNotification(ResManager.loadKDString("请先选择原币和目标币。", "ExchangeRateMaintainPlugin_44", "fi-bcm-formplugin", new Object[0]));
                        }
                    }
                    break;
                }
                // Switching the tree display mode caches the new mode and rebuilds the tree.
                case "showtype": {
                    String showType = (String) this.getModel().getValue(SHOWTYPE);
                    this.getPageCache().put(SHOWTYPE, showType);
                    refreshRateTree();
                    break;
                }
                case "precision": {
                    // All rates of the selected row are rounded to the new precision in init mode.
                    // An original row (fromid 0) with a reverse row also passes the new precision
                    // to that row and refills it with reciprocals. For example 6.5 at precision 4
                    // gives 1 / 6.5 = 0.153846…, stored as 0.1538.
                    int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));
                    if (selected.length > 0) {
                        DynamicObject row = this.getModel().getEntryRowEntity(entryentity, selected[0]);
                        int newprecision = (Integer) e.getChangeSet()[0].getNewValue();
                        this.getModel().beginInit();
                        this.setRatePrecision(row, newprecision);
                        DynamicObject reversionRow = this.getReversionRow(selected[0], "");
                        if (row.getLong("fromid") == 0 && reversionRow != null) {
                            this.getModel().setValue("precision", newprecision, reversionRow.getInt("seq") - 1);
                            List<String> allRateColumns = ExchangeRateShareSceneHelper.getAllrateColumns(getModelId(), rateColumns);
                            for (String property : allRateColumns) {
                                this.getModel().setValue(property, getReciprocal(row.getBigDecimal(property), newprecision), reversionRow.getInt("seq") - 1);
                            }

                        }
                        this.getModel().endInit();
                        updateEntry(true);
                    }
                    break;
                }
                default:
                    // Any rate column edit is rounded to the row's own precision with HALF_UP, for
                    // example 7.236 at precision 2 becomes 7.24.
                    if (ExchangeRateShareSceneHelper.getAllrateColumns(getModelId(), rateColumns).contains(propName)) {
                        int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));
                        if (selected.length > 0) {
                            DynamicObject row = this.getModel().getEntryRowEntity(entryentity, selected[0]);
                            this.getModel().beginInit();
                            this.getModel().setValue(propName, row.getBigDecimal(propName).setScale(row.getInt("precision"), RoundingMode.HALF_UP), row.getInt("seq") - 1);
                            // For an original mutual row, the reverse row gets the reciprocal at
                            // the same precision; a value of 8 at precision 2 gives 1 / 8 = 0.125,
                            // stored as 0.13. That single cell is also pushed to the client
                            // instead of redrawing the grid.
                            if (row.getBoolean("mutual")) {
                                DynamicObject reversionRow = this.getReversionRow(selected[0], "");
                                if (row.getLong("fromid") == 0 && reversionRow != null) {
                                    this.getModel().setValue(propName, getReciprocal(row.getBigDecimal(propName), row.getInt("precision")), reversionRow.getInt("seq") - 1);
                                    // 互算值的更新
                                    this.updateOnlyOneCell(this.getView().getService(IClientViewProxy.class), entryentity, propName, getReciprocal(row.getBigDecimal(propName), row.getInt("precision")),
                                            reversionRow.getInt("seq") - 1);

                                }
                            }
                            this.getModel().endInit();
                        }
                    }
                    break;
            }
        }

        // 记录被修改的行索引
        if (!"model".equals(propName) && !"scenario".equals(propName) && !"year".equals(propName) && !"period".equals(propName)) {
            // Every non-filter property change adds the cached selected row to the changed-row
            // set. actionSave uses that set to decide which rows get a new modifier and time, and
            // writeDetailLog uses it to log edits.
            int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));
            if (selected != null && selected.length > 0 && selected[0] != -1) {
                int currentRowIndex = selected[0];
                String json;
                Set<Integer> idSet;
                if ((json = this.getPageCache().get(change_rowId)) != null) {
                    idSet = SerializationUtils.fromJsonString(json, Set.class);
                } else {
                    idSet = new HashSet<>();
                }
                idSet.add(currentRowIndex);
                this.getPageCache().put(change_rowId, SerializationUtils.toJsonString(idSet));
            }
        }
    }

    private void updateOnlyOneCell(IClientViewProxy proxy, String entryKey, String propertyKey, Object val, int rowIndex) {
        // After the single cell is pushed, the cached selection is set back to the model's current
        // row, since later edits read it.
        this.updateCell(proxy, entryKey, propertyKey, val, rowIndex);
        this.getPageCache().put("selected", ObjectSerialUtil.toByteSerialized(new int[] { getModel().getEntryCurrentRowIndex(entryentity) }));
    }

    /**
     * 获取倒数
     *
     * @param rate
     * @param precision
     * @return
     */
    private BigDecimal getReciprocal(BigDecimal rate, int precision) {
        // A zero rate has no reciprocal, so zero at the requested scale is returned; otherwise 1 /
        // rate is rounded HALF_UP. For example rate 4 at precision 3 gives 0.250, and rate 0 gives
        // 0.000.
        return rate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO.setScale(precision, RoundingMode.HALF_UP)
                : BigDecimal.ONE.divide(rate, precision, RoundingMode.HALF_UP);
    }

    private void insertRow(int oldrow, DynamicObject row, DynamicObject sourceObject, DynamicObject targetObject) {
        // 只有原币和目标币都不为空的时候进行互算

        this.getModel().beginInit();
        // The reciprocal row goes right after the original, a position the index shifts in
        // propertyChanged and the stamp check in actionSave rely on.
        int newrow = getModel().insertEntryRow(entryentity, oldrow + 1);
        DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, newrow);
        rowObj.set("id", GlobalIdUtil.genGlobalLongId());
        // Source and target are swapped by number, and each is loaded from its own member tree,
        // because the source picker uses process members and the target picker uses currency
        // members.
        rowObj.set("source",
                BusinessDataServiceHelper.loadSingle("bcm_processmembertree", "id,number",
                        new QFilter[] { new QFilter("model", "=", getModelId()), new QFilter("number", "=", targetObject.getString("number")) }));
        rowObj.set("target",
                BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number",
                        new QFilter[] { new QFilter("model", "=", getModelId()), new QFilter("number", "=", sourceObject.getString("number")) }));
        // For example USD→CNY 7.1 at precision 4 gives a CNY→USD row of 1 / 7.1 = 0.140845…,
        // stored as 0.1408.
        List<String> allRateColumns = ExchangeRateShareSceneHelper.getAllrateColumns(getModelId(), rateColumns);
        for (String property : allRateColumns) {
            rowObj.set(property, this.getReciprocal(row.getBigDecimal(property), row.getInt("precision")));
        }
        rowObj.set("precision", row.getInt("precision"));
        rowObj.set("mutual", true);
        // fromid links the new row to its original. setAllEnable locks rows with a non-zero
        // fromid, actionSave leaves them out of the OLAP push, and copy maps the link to new ids.
        rowObj.set("fromid", row.getLong("id"));
        String scenes = this.getPageCache().get(SHARESCENE);
        if (StringUtils.isNotEmpty(scenes)) {
            // 共享情景方案
            rowObj.set(SHARESCENE, scenes);
        }
        this.getModel().endInit();
        // The new row becomes the cached selection before the redraw.
        this.getPageCache().put("selected", ObjectSerialUtil.toByteSerialized(new int[] { newrow }));
        updateEntry(false);
    }

    private void deleterows() {
        // Works from the cached selection, not the grid control's selection.
        int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));

        Map<Integer, DynamicObject> map = new HashMap<>();
        IntStream.Builder deletes = IntStream.builder();
        // Indexes are keyed in a map, so a row and its partner that are both selected are deleted
        // once. All indexes refer to positions before deletion, because every row is removed in
        // one deleteEntryRows call afterwards.
        for (int i = selected.length - 1; i >= 0; i--) {
            DynamicObject row = this.getModel().getEntryRowEntity(entryentity, selected[i]);
            if (row == null) continue;
            DynamicObject reversionRow = this.getReversionRow(selected[i], "deleterows");
            // Deleting an original row also deletes its reverse row. Deleting a derived row keeps
            // the original and only clears the original's mutual flag.
            map.put(selected[i], row);
            if (row.getLong("fromid") == 0) {
                // 同时删除互算得到的行
                if (reversionRow != null) {
                    map.put(reversionRow.getInt("seq") - 1, reversionRow);
                }
            } else {
                // 互算行，取消原行的互算标记
                this.getModel().beginInit();
                if (reversionRow != null) {
                    this.getModel().setValue("mutual", Boolean.FALSE, reversionRow.getInt("seq") - 1);
                }
                this.getModel().endInit();
            }
        }
        if (!map.isEmpty()) {
            map.keySet().forEach(deletes::add);
            getModel().deleteEntryRows(entryentity, deletes.build().toArray());
        }
        updateEntry(true);
    }

    private int deleteRelateRow(int rowIndex) {
        // Removes the swapped-pair row found for deleteRelateRow (an original row or one with
        // mutual set) and returns the given row's index after the removal. Returns -1 when no such
        // row exists.
        DynamicObject row = this.getReversionRow(rowIndex, "deleteRelateRow");
        if (row == null) return -1;

        this.getModel().deleteEntryRow(entryentity, row.getInt("seq") - 1);
        // The comparison uses the removed row's seq (1-based). For example rowIndex 5 with a
        // removed row at seq 8 stays 5, and with one at seq 3 becomes 4.
        return rowIndex < row.getInt("seq") ? rowIndex : rowIndex - 1;
    }

    private DynamicObject getUser() {
        // A bos_user object that carries only the current user's id, created without a database
        // load, used as the modifier reference.
        RequestContext context = RequestContext.get();
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", context.getUserId());
        return user;
    }

    /**
     * 构造当前（或上一期间）汇率的查询条件
     */
    private QFilter getFilter(boolean isLastPeriod) {
        // Builds the query for the selected plan's rates in the current or previous period.
        QFilter filter = null;
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelid)) {
            // Without a model or without both year and period, the condition "1 = 0" is returned,
            // so the query loads no rows.
            return new QFilter("1", "=", 0L);
        }
        filter = new QFilter(model, "=", LongUtil.toLong(modelid));
        String entityId = this.getPageCache().get(treeNode_CacheId);
        String sceneId = UserSelectUtil.getF7SelectId(this.getView(), scene);
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), year);
        String periodId = UserSelectUtil.getF7SelectId(this.getView(), period);
        if (!StringUtils.isEmpty(yearId) && !StringUtils.isEmpty(periodId)) {
            // 共享情景方案的汇率按情景0存储
            if (ExchangeRateShareSceneHelper.isInRateShare(entityId, sceneId)) {
                // For a share plan inside the current scenario, rates are queried under scene 0
                // instead of the scenario id.
                filter = filter.and(new QFilter("scene", "=", 0L));
            } else {
                filter = filter.and(new QFilter("scene", "=", LongUtil.toLong(sceneId)));
            }
            // The CURRENT or PRE period type makes QCfilterUtils produce the year and period
            // conditions for this period or the one before it.
            String type = PeriodTypeEnum.CURRENT.getIndex();
            if (isLastPeriod) {
                type = PeriodTypeEnum.PRE.getIndex();
            }
            QFBuilder builder = QCfilterUtils.getFyAndPeriodFilter(modelid, yearId, periodId, type);
            QFilter[] qfs = builder.toArray();
            for (QFilter qf : qfs) {
                filter.and(qf);
            }
            String treenodeid = this.getPageCache().get(treeNode_CacheId);
            filter = filter.and(new QFilter("entity", "=", LongUtil.toLong(treenodeid)));
            return filter;
        }
        return new QFilter("1", "=", 0L);
    }

    private void checkAndSave(String entity) {
        // Checks the currency pair of the selected row after a source or target change; nothing is
        // saved here. isCurrencyActive is set before any restore, so the propertyChanged event
        // raised by setting the old value back skips this check.
        int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));

        this.getPageCache().put("isCurrencyActive", "true");
        DynamicObject row = this.getModel().getEntryRowEntity(entryentity, selected[0]);
        DynamicObject sourceObject = row.getDynamicObject("source");
        DynamicObject targetObject = row.getDynamicObject("target");
        if (sourceObject != null && targetObject != null) {
            // Source and target with the same number are rejected and the old member is put back.
            // The same happens when another row already has the same source id and target id.
            if (sourceObject.getString("number").equals(targetObject.getString("number"))) {
                // 原币、目标币相同
                this.getModel().setValue(entity, this.getPageCache().get("f7oldvalue"), selected[0]);
                updateEntry(false);
                getView().showMessage(ResManager.loadKDString("原币和目标币不可相同，请选择其他成员后重试。", "ExchangeRateMaintainPlugin_41", "fi-bcm-formplugin", new Object[0]));
            } else if (this.checkRepetition(sourceObject.getLong("id"), targetObject.getLong("id"), selected[0])) {
                // 已存在相同的
                this.getModel().setValue(entity, this.getPageCache().get("f7oldvalue"), selected[0]);
                updateEntry(false);
                getView().showMessage(ResManager.loadKDString("已存在相同的记录，请选择其他成员后重试。", "ExchangeRateMaintainPlugin_42", "fi-bcm-formplugin", new Object[0]));
            } else {
                // A valid pair redraws the grid and keeps the current row selected. When either
                // currency is still empty, nothing happens.
                updateEntry(true);
            }
        }

    }

    private Boolean checkRepetition(Long sourceid, Long targetid, int currentrow) {
        // Looks for another row with the same source id and target id. The row being edited is
        // excluded by comparing its 1-based seq with currentrow + 1.
        DynamicObjectCollection entryentitycolls = this.getModel().getEntryEntity(entryentity);
        for (DynamicObject rowObj : entryentitycolls) {
            DynamicObject sourceObj = rowObj.getDynamicObject("source");
            DynamicObject targetObj = rowObj.getDynamicObject("target");
            if (sourceObj != null && targetObj != null && sourceid.equals(sourceObj.getLong("id")) && targetid.equals(targetObj.getLong("id"))
                    && (currentrow + 1) != rowObj.getInt("seq")) {
                return true;
            }
        }
        return false;
    }

    private DynamicObject getReversionRow(int rowIndex, String operation) {
        // Finds the first row whose source and target are this row's currencies swapped, compared
        // by number. Returns null when this row lacks a currency.
        DynamicObject row = this.getModel().getEntryRowEntity(entryentity, rowIndex);
        DynamicObject sourceObject = row.getDynamicObject("source");
        DynamicObject targetObject = row.getDynamicObject("target");
        if (sourceObject == null || targetObject == null) return null;
        DynamicObjectCollection entryentitycolls = this.getModel().getEntryEntity(entryentity);
        for (DynamicObject rowObj : entryentitycolls) {
            DynamicObject sourceObj = rowObj.getDynamicObject("source");
            DynamicObject targetObj = rowObj.getDynamicObject("target");
            if (sourceObj != null && targetObj != null) {

                Boolean flag = (Objects.nonNull(operation) && "insertMutual".equals(operation));
                Boolean flag2 = (Objects.nonNull(operation) && "deleteRelateRow".equals(operation));
                // The rows accepted depend on the operation. insertMutual accepts any swapped row.
                // deleteRelateRow accepts rows with fromid 0 or mutual set. deleterows accepts
                // rows with mutual set or a non-zero fromid. Any other value accepts only rows
                // with mutual set.
                if (sourceObject.getString("number").equals(targetObj.getString("number")) && targetObject.getString("number").equals(sourceObj.getString("number")) && ((flag ||
                        (flag2 && rowObj.getLong("fromid") == 0)) || rowObj.getBoolean("mutual") || (Objects.nonNull(operation) && "deleterows".equals(operation) && rowObj.getLong("fromid") != 0))) {
                    return rowObj;
                }
            }
        }
        return null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // First load: the base plugin fills scenario, year and period from the user's last
        // choices, then the tree and the grid are built. A period without non-zero rates is filled
        // by copying the previous period.
        this.refreshBillByUserSelect(dimKeys, true);
        this.refreshRateTree();
        DynamicObject[] result = this.refreshEntryEntity();
        this.resetElementStatus(true);


        if (!this.checkHasRealData(result)) {

            this.copy();
        }
        boolean isUpdateRate = ConfigServiceHelper.getBoolParam(getModelId(), "CM009");
        if (isUpdateRate) {
            getView().setEnable(Boolean.TRUE, -1, BEGINRATE_TYPE);
        } else {
            getView().setEnable(Boolean.FALSE, -1, BEGINRATE_TYPE);
        }
        // The locked buttons open only when scenario, year and period all have a selection. The
        // preset plan id used by the delete check is cached only on that path.
        getView().setEnable(false, btns);
        for (String dimKey : dimKeys) {
            String id = UserSelectUtil.getF7SelectId(this.getView(), dimKey);
            if (StringUtils.isEmpty(id)) {
                return;
            }
        }
        this.getView().setEnable(true, btns);
        this.getPageCache().put(sysNode_CacheId, getCurPresetRate(getModelId()).getString("id"));

    }

    /**
     * 初始化汇率方案树
     */
    private void initRateTree() {
        // 缓存管理体系的权限信息
        initPermCache();
        // initPermCache runs first: it records whether the user is an administrator and may clear
        // a cached node the user cannot see, before getAllRateSchema filters the plans.
        String modelIdStr = this.getPageCache().get("KEY_MODEL_ID");
        String showType = this.getModel().getValue(SHOWTYPE).toString();
        Long modelId = LongUtil.toLong(modelIdStr);
        // Without a model, or without any plan under the root, the method returns before touching
        // the cached node.
        if (modelId.longValue() == 0) {
            return;
        }
        TreeView treeView = getControl(RATETREE);
        if (treeView == null) return;
        DynamicObjectCollection collection = this.getAllRateSchema(modelId);
        OrgTreeNode root = RateSchemeServiceHelper.buildLeftTree(collection, treeView, showType);

        List<ITreeNode<Object>> children = root.getChildren();
        if (children.size() == 0) {
            return;
        }
        String orgNodeId = this.getPageCache().get(treeNode_CacheId);
        // The first child of the root is used when no node is cached. It is also used when the
        // cached node is not a direct child of the root, because only the direct children are
        // searched.
        if (StringUtils.isEmpty(orgNodeId)) {
            orgNodeId = children.get(0).getId();
            getPageCache().put(treeNode_CacheId, orgNodeId);
        } else {
            // A cached node deleted elsewhere clears the id, rebuilds the tree and reloads the
            // grid, so the rebuilt tree settles on its first child.
            if (!QueryServiceHelper.exists("bcm_entitymembertree", LongUtil.toLong(orgNodeId))) {
                getPageCache().remove(treeNode_CacheId);
                refreshRateTree();
                refreshEntryEntity();
                return;
            }
            Optional<ITreeNode<Object>> node = children.stream().filter(s -> Objects.equals(this.getPageCache().get(treeNode_CacheId), s.getId())).findFirst();
            if (!node.isPresent()) {
                orgNodeId = children.get(0).getId();
                getPageCache().put(treeNode_CacheId, orgNodeId);
            }
        }
        updateShareSceneCache(orgNodeId);
        // 树节点默认焦点
        if (StringUtils.isNotEmpty(orgNodeId)) {
            OrgTreeNode focusNode = (OrgTreeNode) root.getTreeNode(orgNodeId, 10);
            String parentId = focusNode.getParent() == null ? "0" : focusNode.getParent().getId();
            treeView.focusNode(new TreeNode(parentId, focusNode.getId(), focusNode.getNumber()));
        }
        TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);

        // The tree model is cached byte-serialized for searchNext and closedCallBack. The root is
        // cached as a JSON TreeNode.
        this.getPageCache().put(CacheTree, ObjectSerialUtil.toByteSerialized(treemodel));
        this.getPageCache().put(CACHE_ROOT, SerializationUtils.toJsonString(new TreeNode("", root.getId(), root.getNumber())));

    }

    private DynamicObject getCurPresetRate(Long modelId) {
        // Cached per thread under the model id, so repeated calls in one request query the
        // RatePreset node only once.
        return ThreadCache.get(modelId + "curPreset", () -> {
            QFilter filter = new QFilter("model", "=", modelId);
            QFilter filter1 = new QFilter("number", "=", "RatePreset");
            return QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter[] { filter, filter1 });
        });

    }

    private DynamicObject getCurPresetRate(DynamicObjectCollection collection) {
        // Finds the RatePreset row in an already loaded collection, or returns null when it is not
        // there.
        Optional<DynamicObject> currentPreset = collection.stream().filter(s -> "RatePreset".equals(s.getString("number"))).findFirst();
        if (currentPreset.isPresent()) {
            return currentPreset.get();
        }
        return null;
    }

    private DynamicObjectCollection getAllRateSchema(Long modelId) {
        // Loads the model's rate plans sorted by level and then id, so nodes of a lower level come
        // first. Non-administrators do not get the plans in their no-permission class.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.and(new QFilter("isexchangerate", "=", true));
        // 非管理员只显示有权限的汇率方案

        if (!"1".equals(this.getPageCache().get(KEY_ADMINUSERBOL))) {
            Set noPermIds = this.getPermList(KEY_NOPERMRATE);
            if (!CollectionUtils.isEmpty(noPermIds)) {
                qfBuilder.and(new QFilter("id", "not in", noPermIds));
            }
        }

        return QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,longnumber,level,parent.id as parent_id,issharescene", qfBuilder.toArray(), "level, id");
    }

    /**
     * 获取汇率方案权限分类
     *
     * @param permFlag
     * @return
     */
    private Set getPermList(String permFlag) {
        // Loads the user's permission classes for the model's plans on every call and returns the
        // ids in the class named by permFlag. Any other flag gives an empty set.
        Long modelId = getModelId();

        ArrayListMultimap<String, Long> tmplPermMap =
                PermClassEntityHelper.getPermissionMapBatch("bcm_entitymembertree", String.valueOf(modelId), RequestContext.get().getUserId());
        Set<Long> ids = new HashSet<>(16);
        if (KEY_NOPERMRATE.equals(permFlag)) {
            ids.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
        } else if (KEY_READONLYRATE.equals(permFlag)) {
            ids.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue()));
        } else if (KEY_READWRITERATE.equals(permFlag)) {
            ids.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.READWRITE.getValue()));
        }
        return ids;
    }


    /**
     * 缓存当前用户是否为体系管理员，非管理员时校验默认选中节点的查看权限
     */
    private void initPermCache() {
        Long modelId = this.getModelId();

        // An administrator of the model is cached as "1", which makes isReadOnlyNode and
        // getAllRateSchema skip the permission lists. For other users, a cached node in the
        // no-permission class is cleared so initRateTree picks another one.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
        // 判断是否是体系管理员
        if (adminUserBol) {
            this.getPageCache().put(KEY_ADMINUSERBOL, "1");
        } else {
            ArrayListMultimap<String, Long> tmplPermMap =
                    PermClassEntityHelper.getPermissionMapBatch("bcm_entitymembertree", String.valueOf(modelId), RequestContext.get().getUserId());
            Long orgId = LongUtil.toLong(this.getPageCache().get(treeNode_CacheId));
            // 校验默认选中的节点是否具有查看权限
            if (tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()).contains(orgId)) {
                this.getPageCache().remove(treeNode_CacheId);
            }

        }

    }

    /**
     * 获取新增后的最后一条汇率方案
     *
     * @return
     */
    private DynamicObject getLastRatePlan() {
        // Takes the plan with the highest dseq in the cached model. dcs.get(0) needs at least one
        // plan to exist.
        QFilter filter1 = new QFilter("model", "=", LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
        QFilter filter2 = new QFilter("isexchangerate", "=", true);
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_entitymembertree", "id,dseq", new QFilter[] { filter1, filter2 }, "dseq desc");
        return dcs.get(0);
    }

    /**
     * 刷新汇率方案树
     */
    private void refreshRateTree() {
        // Rebuilds the plan tree, the cached node choice and the share-scene cache through
        // initRateTree.
        initRateTree();
    }

    /**
     * 过滤条件变化后刷新
     */
    private void filterChange() {
        // resetElementStatus runs first; it clears the grid and locks the buttons when the new
        // value, or one of the other fields it checks, is empty.
        this.resetElementStatus(false);
        String newValueJson = this.getPageCache().get("newValue");
        DynamicObject newValue = null;
        if (!StringUtils.isEmpty(newValueJson)) {
            newValue = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj(this.getPageCache().get("entityNumber"), this.getPageCache().get("newValue"));
        }
        switch (this.getPageCache().get("propName")) {
            // A model change clears the grid and caches the empty copy. It shows the new model's
            // custom rate columns, drops the selected plan and rebuilds the tree for the new
            // model.
            case "model":
                this.propertyChangedModelUse(dimKeys);
                if (newValue != null) {
                    getModel().deleteEntryData(entryentity);
                    this.getPageCache().put(entryentity, SerializationUtils.toJsonString(getModel().getEntryEntity(entryentity)));
                    setUserdefinedrateVisible();
                    getPageCache().remove(treeNode_CacheId);
                    refreshRateTree();
                }
                break;
            default:
                Boolean isSureReturn = null;
                // The base plugin handles the new dimension value; a false result stops the
                // refresh.
                isSureReturn = this.propertyChangedDimUse(this.getPageCache().get("propName"), newValue, true, false);
                if (!isSureReturn) {
                    return;
                }
                // Only a scenario change can change whether the plan's shared scenarios include
                // the current one, so only then is the share-scene cache rebuilt.
                if (scene.equalsIgnoreCase(this.getPageCache().get("propName"))) {
                    this.updateShareSceneCache(this.getPageCache().get(treeNode_CacheId));
                }
                DynamicObject[] result = this.refreshEntryEntity();

                // A new period or scenario with no non-zero rates is filled from the previous
                // period and saved by copy.
                if (!this.checkHasRealData(result)) {
                    this.copy();
                }
                break;
        }

        for (String dimKey : dimKeys) {
            String id = UserSelectUtil.getF7SelectId(this.getView(), dimKey);
            if (StringUtils.isEmpty(id)) {
                this.getView().setEnable(false, btns);
                return;
            }
        }
        // With all three dimensions selected, the grid is loaded once more from the database,
        // which also refreshes the loaded ids and the dirty-check copy.
        this.refreshEntryEntity();
    }

    /**
     * 验证集合中是否有真实数据
     */
    private boolean checkHasRealData(DynamicObject[] result) {
        // Null input counts as no data. Any record with a non-zero base rate column counts as real
        // data.
        if (result == null) {
            return false;
        }
        String[] allRateColumnsOlap =
                ExchangeRateShareSceneHelper.getAllrateColumns(getModelId(), rateColumns4Olap).toArray(new String[0]);
        for (DynamicObject dy : result) {
            for (String s : allRateColumnsOlap) {
                BigDecimal value = (BigDecimal) dy.get(s);
                if (value.compareTo(BigDecimal.ZERO) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private String getEntityNumber(String key, Long dimId) {
        // Returns the entity name used to deserialize a cached filter value: bcm_model for the
        // model, otherwise the member model of the dimension.
        if ("model".equals(key)) {
            return "bcm_model";
        } else {
            DynamicObject dy = QueryDimensionServiceHelper.getMsgByDimId(dimId);
            return dy.getString("membermodel");
        }
    }

    /**
     * 加载当前期间的汇率，显示在页面上。
     */
    private DynamicObject[] refreshEntryEntity() {
        // The grid is cleared and refilled in init mode from records sorted by eseq. Every column
        // in allColumns is copied, including id and fromid, and share plans get the cached
        // share-scene names.
        this.getModel().beginInit();
        this.setUserdefinedrateVisible();
        this.getModel().deleteEntryData(entryentity);
        String scenes = this.getPageCache().get(SHARESCENE);
        DynamicObject[] sourceRates =
                BusinessDataServiceHelper.load("bcm_exchagerate", searchColumns + this.getSearchrateColumns(), new QFilter[] { this.getFilter(false) }, "eseq");
        Set<String> ids = new HashSet<>();
        if (sourceRates != null && sourceRates.length > 0) {
            this.getModel().batchCreateNewEntryRow(entryentity, sourceRates.length);
            List<String> allRateColumns = ExchangeRateShareSceneHelper.getAllrateColumns(getModelId(), allColumns);
            for (int i = 0; i < sourceRates.length; i++) {
                DynamicObject object = sourceRates[i];
                DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, i);
                for (String column : allRateColumns) {
                    rowObj.set(column, object.get(column));
                }

                if (StringUtils.isNotEmpty(scenes)) {
                    // 共享情景方案
                    rowObj.set(SHARESCENE, scenes);
                }

                ids.add(object.getString("id"));
            }
        }
        this.getModel().endInit();
        // Redraw and button state run after endInit. The loaded ids and the grid copy are cached
        // last, after the rows are filled, so a freshly loaded grid does not count as dirty and
        // actionSave knows which records to replace.
        this.updateEntry(true);
        updateButtonAndEntryStatus();
        this.getPageCache().put(source_rate, SerializationUtils.toJsonString(ids));
        this.getPageCache().put(entryentity, SerializationUtils.toJsonString(getModel().getEntryEntity(entryentity)));
        return sourceRates;
    }

    /**
     * 判断是否为汇率值全为空或0的空行
     */
    private boolean isSkipRow(DynamicObject row) {
        // A row is skipped only when every rate column is null or zero. For example 0.0000 is
        // treated as zero, while 0.0001 keeps the row.
        boolean isSlip = true;
        List<String> allRateColumns = ExchangeRateShareSceneHelper.getAllrateColumns(getModelId(), rateColumns);
        for (String property : allRateColumns) {
            if (row.get(property) != null && ((BigDecimal) row.get(property)).doubleValue() != 0) {
                return false;
            }
        }
        return isSlip;
    }


    private String checkRow(DynamicObject row, int i) {
        // Returns an empty string when both currencies are set, otherwise a message with the given
        // 1-based row number.
        if (row.get("source") == null || row.get("target") == null) {
            return String.format(ResManager.loadKDString("第%d行：原币或目标币为空。", "ExchangeRateMaintainPlugin_45", "fi-bcm-formplugin", new Object[0]), i + 1);
        }
        return "";
    }

    private boolean hasPerm() {
        // No scenario selected means no permission. Otherwise the user needs write permission on
        // the selected scenario member of the Scenario dimension.
        DynamicObject sceneDy = (DynamicObject) getModel().getValue(scene);
        return sceneDy == null ? false
                : PermissionServiceImpl.getInstance().isAllWritePerm(getModelId(), MemberReader.getDimensionIdByNum(getModelId(), "Scenario"), "bcm_scenemembertree", Collections.singletonList(sceneDy.getLong("id")));
    }

    private void resetElementStatus(boolean isInit) {
        Object modelDy = getModel().getValue(model);
        Object sceneDy = getModel().getValue(scene);
        Object fyDy = getModel().getValue(year);
        Object periodDy = getModel().getValue(period);
        // The four fields are listed twice, so a window of three entries starting at index i wraps
        // around.
        Object[] infos = { modelDy, sceneDy, fyDy, periodDy, modelDy, sceneDy, fyDy, periodDy };
        int i = 0;
        // On first load the window covers model, scenario and year; the period is not checked.
        if (isInit) {
            for (int k = 0; k < 3; k++) {
                if (infos[k + i] == null) {
                    this.getView().setEnable(false, btns);
                }
            }
            return;
        }
        String propName = this.getPageCache().get("propName");
        String newValueJson = this.getPageCache().get("newValue");
        DynamicObject newValue = null;
        if (!StringUtils.isEmpty(newValueJson)) {
            newValue = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj(this.getPageCache().get("entityNumber"), this.getPageCache().get("newValue"));
        }
        // A cleared filter value empties the grid and locks the buttons.
        if (newValue == null) {
            this.getModel().beginInit();
            getModel().deleteEntryData(entryentity);
            this.getModel().endInit();
            //设置控件不可用
            this.getView().setEnable(false, btns);
            return;
        }
        // The window checks the three other fields: model 1..3 means scenario, year and period;
        // scenario 2..4 means year, period and model; year 3..5 means period, model and scenario;
        // period 4..6 means model, scenario and year. An unknown name keeps i at 0.
        if ("model".equals(propName)) {
            i = 1;
        } else if (scene.equals(propName)) {
            i = 2;
        } else if (year.equals(propName)) {
            i = 3;
        } else if (period.equals(propName)) {
            i = 4;
        }
        for (int k = i; k < i + 3; k++) {
            if (infos[k] == null) {
                this.getModel().beginInit();
                getModel().deleteEntryData(entryentity);
                this.getModel().endInit();
                //设置控件不可用
                this.getView().setEnable(false, btns);

                return;
            }

        }
        // 过滤框设置可用
        this.getView().setEnable(true, btns);
    }

    private DynamicObject[] copy() {
        // Fills the current period from the previous one and saves, but only when the data period
        // is open and the previous period has non-zero rates; otherwise the grid is left as loaded
        // and the previous-period records are returned.
        ResultBox box = this.checkPeriodIsOpen();
        if (box.isError()) {
            this.getView().showTipNotification(box.getMessageText());
            return null;
        }
        this.getModel().beginInit();

        String searchFields = searchColumns + this.getSearchrateColumns();
        // 上一期间的汇率
        DynamicObject[] sourceRates = BusinessDataServiceHelper.load("bcm_exchagerate", searchFields, new QFilter[] { this.getFilter(true) }, "eseq");
        // 当前期间的汇率
        DynamicObject[] currentRates = BusinessDataServiceHelper.load("bcm_exchagerate", searchFields, new QFilter[] { this.getFilter(false) }, "eseq");
        // Ids of the rows after copying, cached as the loaded set once the save has run.
        Set<String> ids = new HashSet<>();

        if (this.checkHasRealData(sourceRates)) {
            // Current records are keyed by "sourceId:targetId". For each previous-period rate with
            // the same key, only the non-null base rates are copied onto the current record, which
            // keeps its id. Pairs without a match become new rows.
            Map<String, DynamicObject> currentRatesMap = new HashMap<>(currentRates.length);
            for (DynamicObject currentRate : currentRates) {
                String key = currentRate.getString("source.id") + ":" + currentRate.getString("target.id");
                currentRatesMap.put(key, currentRate);
            }
            List<DynamicObject> addRows = new ArrayList<>();
            String[] allRateColumnsOlap = ExchangeRateShareSceneHelper.getAllrateColumns(getModelId(), rateColumns4Olap).toArray(new String[0]);
            for (DynamicObject sourceRate : sourceRates) { // 期间复制时只需要复制汇率即可
                String key = sourceRate.getString("source.id") + ":" + sourceRate.getString("target.id");
                DynamicObject dy = currentRatesMap.get(key);
                if (dy != null) {
                    for (String s : allRateColumnsOlap) {
                        Object value = sourceRate.get(s);
                        if (value != null) {
                            dy.set(s, value);
                        }
                    }
                } else {
                    addRows.add(sourceRate);
                }
            }
            // New grid rows are appended for the unmatched pairs. The grid is expected to already
            // hold the current period's rows from the refresh that came before.
            if (addRows.size() > 0) {
                this.getModel().batchCreateNewEntryRow(entryentity, addRows.size());
            }
            int rowNum = 0;
            List<String> allRateCopyColumns = ExchangeRateShareSceneHelper.getAllrateColumns(getModelId(), allColumns);
            // Matched records fill the first grid rows in HashMap order, not eseq order. Each row
            // is stamped with the current user and time.
            for (DynamicObject object : currentRatesMap.values()) {
                DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, rowNum++);
                for (String column : allRateCopyColumns) {
                    rowObj.set(column, object.get(column));
                }
                rowObj.set("modifier", this.getUser());
                rowObj.set("modifytime", TimeServiceHelper.now());
                ids.add(rowObj.getString("id"));
            }

            // Each unmatched record gets a new id. Every other added record whose fromid pointed
            // to its old id is pointed to the new one. For example, a previous USD→CNY with id 11
            // and a CNY→USD with fromid 11 end as a new id N and fromid N.
            for (int i = 0; i < addRows.size(); i++) {
                DynamicObject object = addRows.get(i);
                Long id = GlobalIdUtil.genGlobalLongId();
                for (DynamicObject addRow : addRows) {

                    if (object.getLong("id") == addRow.getLong("fromid")) {
                        addRow.set("fromid", id);
                    }

                }
                object.set("id", id);
                DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, rowNum++);
                for (String column : allRateCopyColumns) {
                    rowObj.set(column, object.get(column));
                }
                rowObj.set("modifier", this.getUser());
                rowObj.set("modifytime", TimeServiceHelper.now());

                ids.add(rowObj.getString("id"));
            }
            // 手动进行保存操作
            this.isCopy = true;
            // The copied rows are saved at once; isCopy suppresses the ordinary save message so
            // the copy message below is the one shown.
            this.actionSave(false);
            this.getView().showSuccessNotification(ResManager.loadKDString("复制并保存成功，当前汇率从上一期复制得到。", "ExchangeRateMaintainPlugin_47", "fi-bcm-formplugin", new Object[0]));
            this.getPageCache().put(entryentity, SerializationUtils.toJsonString(getModel().getEntryEntity(entryentity)));
            this.getPageCache().put(source_rate, SerializationUtils.toJsonString(ids));
        }
        this.getModel().endInit();
        this.updateEntry(true);
        return sourceRates;
    }

    /**
     * 离开当前数据时，按变更前的情景、财年、期间或汇率方案构造上下文；
     * 原汇率方案在当前情景的共享中时，情景取0
     *
     * @param isLeave
     * @return 变更前的上下文
     */
    FixedItem getOldFixIten(FixedItem ctx, Boolean isLeave) {
        // Without isLeave, the context is returned unchanged.
        FixedItem newCtx = ctx;

        if (isLeave) {
            String propName = this.getPageCache().get("propName");
            Long oldId = LongUtil.toLong(this.getPageCache().get("oldValue_id"));
            if (LongUtil.isvalidLong(oldId)) {
                // Only the dimension named by propName is replaced, using the cached old id and
                // that member's number; the other parts stay as in the current context.
                if (scene.equals(propName)) {
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(oldId, "bcm_scenemembertree");
                    newCtx = FixedItem.newOne(ctx.getModel(),
                            SimpleItem.newOne(oldId, obj.getString("number")),
                            ctx.getFy(),
                            ctx.getPeriod(),
                            ctx.getEntity());
                } else if (year.equals(propName)) {
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(oldId, "bcm_fymembertree");
                    newCtx = FixedItem.newOne(ctx.getModel(),
                            ctx.getScenario(),
                            SimpleItem.newOne(oldId, obj.getString("number")),
                            ctx.getPeriod(),
                            ctx.getEntity());
                } else if (period.equals(propName)) {
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(oldId, "bcm_periodmembertree");
                    newCtx = FixedItem.newOne(ctx.getModel(),
                            ctx.getScenario(),
                            ctx.getFy(),
                            SimpleItem.newOne(oldId, obj.getString("number")),
                            ctx.getEntity());

                }
            }
            // For a plan switch, the plan comes from treeNode_CacheOldId. The scenario id becomes
            // 0 when the old plan shares the current scenario, matching where getFilter and
            // getContextFixItem store share-plan rates. The context is left unchanged when either
            // member cannot be found.
            if ("entity".equals(propName)) {
                Long entityId = LongUtil.toLong(this.getPageCache().get(treeNode_CacheOldId));
                if (LongUtil.isvalidLong(entityId)) {
                    IDNumberTreeNode entitynode = MemberReader.findEntityMemberById(ctx.getModelId(), entityId);
                    IDNumberTreeNode scenenode = MemberReader.findScenaMemberByNum(ctx.getModelNum(), ctx.getScenarioNum());
                    Long sceneId = scenenode.getId();
                    if (entitynode != IDNumberTreeNode.NotFoundTreeNode && scenenode != IDNumberTreeNode.NotFoundTreeNode) {
                        if (ExchangeRateShareSceneHelper.isInRateShare(entityId.toString(), scenenode.getId().toString())) {
                            sceneId = 0L;
                        }
                        newCtx = FixedItem.newOne(ctx.getModel(),
                                SimpleItem.newOne(sceneId, ctx.getScenarioNum()),
                                ctx.getFy(),
                                ctx.getPeriod(),
                                SimpleItem.newOne(entityId, entitynode.getNumber()));
                    }
                }
            }
        }
        return newCtx;
    }

    String get(Boolean isLeave, Long entityId, String prop4Name) {
        // Returns a member number. For "entity" it is loaded by id. When leaving, the property
        // that just changed returns its cached old number. Any other property returns the number
        // of the value shown in the view.
        if (isLeave) {
            String propName = this.getPageCache().get("propName");
            if (prop4Name.equalsIgnoreCase("entity")) {
                QFilter entityFilter = new QFilter("id", "=", entityId);
                DynamicObject entityDy = QueryServiceHelper.queryOne("bcm_entitymembertree", "number", new QFilter[] { entityFilter });
                return entityDy.getString("number");
            } else if (prop4Name.equalsIgnoreCase(propName) && this.getPageCache().get("oldValue_number") != null) {
                return this.getPageCache().get("oldValue_number");
            } else {
                return ((DynamicObject) getModel().getValue(prop4Name.toLowerCase(Locale.ENGLISH))).getString("number");
            }
        } else {
            if (prop4Name.equalsIgnoreCase("entity")) {
                QFilter entityFilter = new QFilter("id", "=", entityId);
                DynamicObject entityDy = QueryServiceHelper.queryOne("bcm_entitymembertree", "number", new QFilter[] { entityFilter });
                return entityDy.getString("number");
            } else {
                return ((DynamicObject) getModel().getValue(prop4Name.toLowerCase(Locale.ENGLISH))).getString("number");
            }
        }

    }

    private List<String> getUserdefinedrateList(boolean lowcase) {
        // Returns 20 column keys: userdefinedrate1..10 and then boyuserdefinedrate1..10, or the
        // capitalised account forms when lowcase is false.
        List<String> result = new ArrayList<>(20);
        String userdefinedrate = lowcase ? "userdefinedrate" : "UserdefinedRate";
        String bOYUserdefinedRate = lowcase ? "boyuserdefinedrate" : "BOYUserdefinedRate";
        for (int j = 1; j <= 10; j++) {
            result.add(userdefinedrate + j);
        }
        for (int i = 1; i <= 10; i++) {
            result.add(bOYUserdefinedRate + i);
        }
        return result;
    }

    /**
     * 按体系中的汇率科目设置自定义汇率列的可见性和列名
     */
    private void setUserdefinedrateVisible() {

        // Every custom rate column is hidden first, so only the accounts configured for the
        // current model become visible below.
        getUserdefinedrateList(true).forEach(item -> {
            this.getView().setVisible(false, item);
        });

        DynamicObjectCollection defineDyc = ExchangeRateShareSceneHelper.getAllRateAccount(getModelId());
        if (defineDyc != null && defineDyc.size() > 0) {
            defineDyc.forEach(item -> {
                // Each rate account shows its column and gives it the account's name as header.
                // For example an account numbered ClosingRate relabels the periodend column.
                String realNumber = getRealRateNumber(item.getString("number")).toLowerCase(Locale.ENGLISH);
                this.getView().setVisible(true, realNumber);
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryentity);
                entryGrid.setColumnProperty(realNumber, "header", new LocaleString(item.getString("name")));
            });
        }

    }

    /**
     * 获取用户自定义汇率的列名
     * userdefinedrate1,userdefinedrate2
     *
     * @return
     */
    private String getSearchrateColumns() {
        // Returns a comma followed by the model's rate columns, or "" when there are none, so the
        // result can be appended directly to searchColumns.
        String result = "";
        String[] columns = ExchangeRateShareSceneHelper.getAllrateColumns(getModelId(), rateColumns).toArray(new String[0]);
        if (columns != null && columns.length > 0) {
            result = "," + StringUtils.join(columns, ",");
        }
        return result;
    }

    /**
     * 获取当前上下文上如组件的相应选项的数据
     *
     * @return
     */
    private FixedItem getContextFixItem() {
        // Builds the context from the view's model, scenario, year and period and the cached plan.
        // When the plan shares the selected scenario, the scenario id becomes 0 while its number
        // is kept.
        String modelIdstr = UserSelectUtil.getF7SelectId(this.getView(), model);
        Long modelId = LongUtil.toLong(modelIdstr);
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String treeNodeId = this.getPageCache().get(treeNode_CacheId);

        String sceneIdstr = UserSelectUtil.getF7SelectId(this.getView(), scene);
        Long sceneId = LongUtil.toLong(sceneIdstr);
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber, sceneId);
        if (sceneNode != IDNumberTreeNode.NotFoundTreeNode && ExchangeRateShareSceneHelper.isInRateShare(treeNodeId, sceneNode.getId().toString())) {
            sceneId = 0L;
        }
        String yearIdstr = UserSelectUtil.getF7SelectId(this.getView(), year);
        Long yearId = LongUtil.toLong(yearIdstr);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNumber, yearId);
        String periodIdStr = UserSelectUtil.getF7SelectId(this.getView(), period);
        Long periodId = LongUtil.toLong(periodIdStr);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelNumber, periodId);
        Long entityId = LongUtil.toLong(treeNodeId);
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelNumber, entityId);
        return FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber),
                SimpleItem.newOne(sceneId, sceneNode.getNumber()),
                SimpleItem.newOne(yearId, yearNode.getNumber()),
                SimpleItem.newOne(periodId, periodNode.getNumber()),
                SimpleItem.newOne(entityId, entityNode.getNumber()));
    }

    private List<String> getMediumNum(List<DynamicObject> sourceDynamics, List<DynamicObject> targetDynamics, String srcCurrencyNum, String cvtCurrencyNum) {

        // Every currency number in the two record lists becomes a vertex of a directed graph, and
        // every record adds an edge from source to target. The method returns what
        // ListDGraph.visit gives for the two currency numbers.
        Set<String> nodeSet = new HashSet<>(10);
        sourceDynamics.forEach(dy -> {
            nodeSet.add(((DynamicObject) dy.get("source")).getString("number"));
            nodeSet.add(((DynamicObject) dy.get("target")).getString("number"));
        });

        targetDynamics.forEach(dy -> {
            nodeSet.add(((DynamicObject) dy.get("source")).getString("number"));
            nodeSet.add(((DynamicObject) dy.get("target")).getString("number"));
        });

        ListDGraph graph = new ListDGraph();
        for (String number : nodeSet) {
            graph.add(number);
        }
        sourceDynamics.forEach(dy -> {

            graph.add(new Edge(((DynamicObject) dy.get("source")).getString("number"), ((DynamicObject) dy.get("target")).getString("number")));
        });

        targetDynamics.forEach(dy -> {
            graph.add(new Edge(((DynamicObject) dy.get("source")).getString("number"), ((DynamicObject) dy.get("target")).getString("number")));
        });

        return graph.visit(srcCurrencyNum, cvtCurrencyNum);
    }


    /**
     * 在汇率方案树中查找匹配节点，并向前或向后移动定位
     *
     * @param searchText
     * @param foucesId
     * @param before
     */
    private void searchNext(String searchText, String foucesId, int before) {

        // Stops when no tree has been cached yet.
        TreeView treeView = getControl(RATETREE);
        TreeModel<OrgTreeNode> treeModel = (TreeModel<OrgTreeNode>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(CacheTree));
        if (treeModel == null) {
            return;
        }
        ITreeNode root = treeModel.getRoot();
        // Matches every node under the root except one numbered RateEntity, by lower-cased name or
        // number containing the text.
        List<OrgTreeNode> lists = treeModel.seekAllChildrenIf(root.getId(), p -> !"RateEntity".equalsIgnoreCase(p.getNumber()) && (p.getName().toLowerCase(Locale.ENGLISH).contains(searchText) || p.getNumber().toLowerCase(Locale.ENGLISH).contains(searchText)));

        if (lists.size() == 0) {
            this.getPageCache().put("resultlist", null);
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "AbstractInvShareBasePlugin_7", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The matching node ids are cached Base64-serialized as resultlist, which
        // getIndexBeforeOrNext requires.
        List<String> list = lists.stream().map(s -> {
            return s.getId();
        }).collect(Collectors.toList());

        this.getPageCache().put("resultlist", SerializationUtils.serializeToBase64(list));

        String focusnode = "";
        // A first search focuses the first hit.
        if (StringUtils.isEmpty(foucesId)) {
            //第一次进行查询
            focusnode = list.get(0);
            this.getPageCache().put("focus", "0");

        } else {
            // Moves from the current focus by the step. For example, with three hits and focus on
            // the second, -1 gives the first hit; the next step from the last hit gives 3 > 2 and
            // only shows the end-of-list tip, leaving the focus where it is.
            int index = list.indexOf(foucesId);
            if (index == -1) {
                getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "AbstractInvShareBasePlugin_7", "fi-bcm-formplugin", new Object[0]));
                this.getPageCache().remove("foucesId");
                return;
            }
            int newlyindex = index + before;
            if (newlyindex < 0) {
                getView().showTipNotification(MessageConstant.getSELECT_FIRST());
                return;
            }
            if (newlyindex > list.size() - 1) {
                getView().showTipNotification(MessageConstant.getSELECT_LAST());
                return;
            }
            //移动一个位置。
            focusnode = lists.get(newlyindex).getId();
            this.getPageCache().put("focus", String.valueOf(newlyindex));
        }
        // 直接更新左侧选择节点。
        ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
        // The node is focused and clicked in the tree control, and each ancestor is expanded up to
        // the root so the node is visible.
        String parentId = parent == null ? null : parent.getId();
        treeView.focusNode(new TreeNode(parentId, focusnode, ""));
        treeView.treeNodeClick(parentId, focusnode);

        // 遍历所有的父节点。
        while (parentId != null) {
            treeView.expand(parentId);
            if (treeModel.searchByNodeId(parentId).getParent() == null) {
                break;
            }
            parentId = treeModel.searchByNodeId(parentId).getParent().getId();
        }

        // The focus id and the search text are cached so the next Enter or arrow press continues
        // from this hit.
        this.getPageCache().put("foucesId", focusnode);
        this.getPageCache().put("lastsearch", searchText);
    }

    private Boolean isDisabled() {
        // A plan is disabled only when scene sharing is on (type "2") and the selected scenario is
        // not one of its shared scenarios.
        String entityId = this.getPageCache().get(treeNode_CacheId);
        String sceneId = UserSelectUtil.getF7SelectId(getView(), scene);
        if (!"2".equals(this.getPageCache().get(CurrentRateShareType)) || ExchangeRateShareSceneHelper.isInRateShare(entityId, sceneId)) {
            return Boolean.FALSE;
        } else {
            // 汇率方案开启了情景共享但未共享到当前情景，不可编辑
            return Boolean.TRUE;
        }
    }
}
