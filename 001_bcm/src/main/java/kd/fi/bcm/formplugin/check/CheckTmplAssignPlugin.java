/*
 * Assigns check templates to organisation members and lists the resulting records from
 * bcm_checktmplassignentry. Three controls work together: the template catalog tree, the dentity
 * grid of picked organisation rows, and the bill list, whose query is narrowed by the ticked
 * templates and the selected grid rows each time refreshBillList runs. afterCreateNewData must run
 * first, because it copies the model and scene ids from the show parameters into the page cache,
 * and later queries read them back from there. Assigning expands the chosen organisations by
 * range, rejects template pairs with the same dimension combination on overlapping members, then
 * saves the template-by-organisation records minus existing ones in a transaction and logs each.
 * Unassigning deletes the selected list records after a confirmation prompt.
 */
package kd.fi.bcm.formplugin.check;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.Save;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.util.ReportListUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * <p>Title:对账模板分配</p>
 */
public class CheckTmplAssignPlugin extends AbstractFormPlugin implements IOperationLog, TreeNodeCheckListener {
    /**
     * Grid key for the picked organisation rows. Each row carries entity (display name), oid
     * (member id), rangevalue (range code) and pid (property dimension id, blank for plain
     * members). The list filter, the conflict check and record building all read these fields.
     */
    public static final String ctl_selectorg = "dentity";
    /**
     * Tree key that lists template catalogs and templates as nodes of one tree. Catalog node ids
     * are stripped in getTemSelectedAndResultList, so only template ids reach filters and saved
     * records.
     */
    public static final String ctl_temcatalogtree = "temcatalogtree";
    /**
     * Bill list key for the saved assignment records. Its query is narrowed by the setFilter
     * listener registered in addListeners, and it is refreshed after every change to the template
     * or organisation choice.
     */
    public static final String ctl_billlistap = "billlistap";
    /**
     * Used both as the show-parameter name and as the page-cache key for the scene id. getSenceId
     * reads it during the conflict check, and getTemplateColls uses it to limit the tree to one
     * scenario.
     */
    public static final String KEY_SCENE = "scene";

    /**
     * Localised operation names and status words for the operation log. writeOperationLog appends
     * a status word directly after an operation name when it builds the log description.
     */
    private String getOperationSend() {
        return ResManager.loadKDString("分配", "CheckTmplAssignPlugin_0", "fi-bcm-formplugin", new Object[] { });
    }

    private final String getOperationBackSend() {
        return ResManager.loadKDString("反分配", "CheckTmplAssignPlugin_17", "fi-bcm-formplugin", new Object[] { });
    }

    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "CheckTmplAssignPlugin_1", "fi-bcm-formplugin", new Object[] { });
    }

    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "CheckTmplAssignPlugin_2", "fi-bcm-formplugin", new Object[] { });
    }

    @Override
    public void initialize() {
        super.initialize();
        this.addListeners();
    }

    /**
     * Registers every control listener once per view. The button keys here must match the
     * lowercase cases in click. The toolbar item btn_distribute is handled in itemClick.
     */
    private void addListeners() {
        // 添加点击事件监听
        this.addClickListeners(new String[] { "btn_selectorg", "btn_deleteorg", "btn_unassign", "btn_details" });
        this.addItemClickListeners("toolbarap");
        // 设置树勾选监听
        TreeView tree = this.getControl(ctl_temcatalogtree);
        // Ticking a node goes through treeNodeCheck, which caches the ticked ids in the page cache
        // and then refreshes the list.
        tree.addTreeNodeCheckListener(this::treeNodeCheck);

        EntryGrid orgeg = this.getControl(CheckTmplAssignPlugin.ctl_selectorg);
        // The organisation filter reads the grid's selected rows, so each row click re-runs the
        // list query with the new selection.
        orgeg.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(final RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);
                CheckTmplAssignPlugin.this.refreshBillList();
            }
        });
        final BillList billList = (BillList) this.getView().getControl(ctl_billlistap);
        billList.addSetFilterListener(new SetFilterListener() {

            @Override
            public void setFilter(final SetFilterEvent evt) {
                // Runs on every list refresh, on top of the model filter set in
                // afterCreateNewData. When both exist, the template and organisation conditions
                // are combined with AND. When only one exists, it is used alone.
                final List<QFilter> filters = evt.getQFilters();
                final QFilter filter1 = CheckTmplAssignPlugin.this.getTemQueryFilter(ctl_temcatalogtree, "template");
                final QFilter filter2 = CheckTmplAssignPlugin.this.getOrgQueryFilter(ctl_selectorg, "oid", "entity");
                if(filter1 == null && filter2 == null){
                    // With no template ticked and no organisation row selected, a 1 != 1 condition
                    // is added, which leaves the list empty instead of showing every assignment of
                    // the model.
                    filters.add(new QFilter("1", "!=", 1));
                }else if (filter1 == null) {
                    filters.add(filter2);
                } else if (filter2 == null) {
                    filters.add(filter1);
                } else {
                    filters.add(filter1.and(filter2));
                }
            }
        });
        billList.addCreateListColumnsListener(new CreateListColumnsListener() {
            @Override
            public void createListColumns(BeforeCreateListColumnsArgs args) {
                // Column order follows the viewcombo value: only for "20" do the two swaps run.
                // Trace: [A,B,C] first becomes [B,A,C], then [B,C,A], moving the first column to
                // third place. Any other value keeps the order.
                List<IListColumn> listCol = args.getListColumns();
                String viewid = ((String) CheckTmplAssignPlugin.this.getModel().getValue("viewcombo"));
                if(!viewid.equals("10")  && viewid.equals("20")){
                    Collections.swap(listCol, 0, 1);
                    Collections.swap(listCol, 1, 2);
                }
            }
        });

    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control c = (Control) evt.getSource();
        // The key is lowercased with a fixed locale, so the case labels below must stay lowercase
        // to match.
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case "btn_selectorg":
                this.actionSelectOrg();
                break;
            case "btn_deleteorg":
                this.actionDeleteOrg();
                break;
            case "btn_unassign":
                this.actionUnAssign();
                break;
            case "btn_details":
                this.actionViewDetail();
                break;
            default:
                break;
        }

    }

    @Override
    public void treeNodeCheck(final TreeNodeCheckEvent evt) {
        final TreeView source = (TreeView) evt.getSource();
        // Blank ids are dropped. Catalog node ids may remain in the list;
        // getTemSelectedAndResultList strips them later. The cached copy serves when the tree
        // state no longer reports a selection.
        final List<String> tids = source.getTreeState().getSelectedNodeId().stream()
                .filter(item -> StringUtils.isNotBlank(item)).collect(Collectors.toList());
        if (tids.isEmpty()) {
            // Removing the key, rather than caching an empty list, makes the cache fallback return
            // an empty list, so no template condition is added to the list filter.
            this.getPageCache().remove("templeteids");
        } else {
            this.getPageCache().put("templeteids", SerializationUtils.toJsonString(tids));
        }
        this.refreshBillList();
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String key = evt.getItemKey();
        // Only the distribute item starts an assignment; other toolbar items are left to the base
        // class.
        if ("btn_distribute".equals(key)) {
            this.actionAssign();
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String key = e.getProperty().getName();
        // A new viewcombo value only takes effect in the list once it is refreshed; the column
        // listener reads the combo value again.
        if ("viewcombo".equals(key)) {
            this.refreshBillList();
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // The model id must reach the page cache before setTemplateDate2View runs, because the
        // catalog query inside it reads the id back through getModelId.
        final String modelid = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("KEY_MODEL_ID", modelid);// 添加到缓存方便后续使用。
        final String sceneId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_SCENE);
        this.getPageCache().put(KEY_SCENE, sceneId);
        if (!StringUtils.isEmpty(modelid)) {
            this.setTemplateDate2View(Long.valueOf(modelid));
        }
        // Base filter that restricts the list to the current model. The setFilter listener adds
        // the template and organisation conditions on each refresh.
        final FilterParameter fp = new FilterParameter();
        final QFilter filter = new QFilter("model", "=", LongUtil.toLong(modelid));
        fp.setFilter(filter);
        final BillList billList = this.getControl(ctl_billlistap);
        billList.setFilterParameter(fp);
        this.refreshBillList();
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        super.closedCallBack(e);
        final String actionId = e.getActionId();
        final DynamicObjectCollection olddoc = this.getModel().getEntryEntity(CheckTmplAssignPlugin.ctl_selectorg);
        // Only the member picker opened by actionSelectOrg uses this action id. Returned data of
        // null is ignored, so the grid stays unchanged.
        if ("ccb_selectmember".equals(actionId) && e.getReturnData() != null) {// 选择组织成员
            final DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
            this.selectOrgMember(olddoc, newdoc);
            this.refreshBillList();

        }
    }

    @Override
    public String getBizEntityNumber() {
        // 根据业务场景，将需要的entityNumber在子类中覆盖
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        // 根据业务场景，将需要的appId在子类中覆盖
        return this.getView().getFormShowParameter().getAppId();
    }

    public void writeLog(final AfterDoOperationEventArgs afterDoOperationEventArgs, final String opName,
            final String operationStatus) {
        // Expects the event source to be a Save operation with at least one saved primary key.
        // Only the first key's name is looked up, and the bill number is read from the entry keyed
        // 0.
        final Save source = (Save) afterDoOperationEventArgs.getSource();
        final String entityId = source.getEntityId();
        final Long id = (Long) afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0);
        final QFilter qf = new QFilter("id", "=", id);
        final DynamicObject dy = QueryServiceHelper.queryOne(entityId, "name", new QFilter[] { qf });
        this.writeOperationLog(opName,
                afterDoOperationEventArgs.getOperationResult().getBillNos().get(Long.valueOf(0L)),
                dy.getString("name"), operationStatus);
    }

    @Override
    public void writeLog(final String opName, final String opDescriotion) {
        // Long.parseLong needs the KEY_MODEL_ID show parameter to be a numeric string. A missing
        // or non-numeric value throws NumberFormatException before any log is added.
        final String modelid = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        final ILogService logService = ServiceFactory.getService(ILogService.class);
        final AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, Long.parseLong(modelid),
                getBizEntityNumber());
        logService.addLog(logInfo);
    }

    public void writeSuccessLog(final String opName, final String objNumber) {
        // In the localised pattern, %1$s receives the object number and %2$s the operation name.
        this.writeLog(opName, String.format(ResManager.loadKDString("编号%1$s，%2$s成功", "CheckTmplAssignPlugin_18", "fi-bcm-formplugin", new Object[] { }), objNumber, opName));
    }

    public void writeFailLog(final String opName, final String objNumber) {
        this.writeLog(opName, String.format(ResManager.loadKDString("编号%1$s，%2$s失败", "CheckTmplAssignPlugin_19", "fi-bcm-formplugin", new Object[] { }), objNumber, opName));
    }

    /**
     * Same steps as writeLog, but the log is recorded against the entity number the caller passes,
     * instead of getBizEntityNumber.
     */
    public void writeLogWithEntityNumber(final String entityNumber, final String opName, final String opDescriotion) {
        final String modelid = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        final ILogService logService = ServiceFactory.getService(ILogService.class);
        final AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, Long.parseLong(modelid),
                entityNumber);
        logService.addLog(logInfo);
    }

    public void writeOperationLog(final String opName, final String objNumber, final String objName,
            final String result) {
        // The description is the number, a space, the name, a comma, then the operation name
        // immediately followed by the status word.
        this.writeLog(opName, objNumber + " " + objName + "," + opName + result);
    }

    public void writeOperationLog(final String opName, final String result) {
        this.writeLog(opName, opName + result);
    }

    public void writeSuccessLogWithEntityNumber(final String entityNumber, final String opName,
            final String objNumber) {
        this.writeLogWithEntityNumber(entityNumber, opName, String.format(ResManager.loadKDString("编号%1$s，%2$s成功", "CheckTmplAssignPlugin_18", "fi-bcm-formplugin", new Object[] { }), objNumber, opName));
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        final String callBackId = e.getCallBackId();
        // Reached only after the user answers yes to the prompt raised by actionUnAssign.
        if ("delete_comfirm".equals(callBackId) && e.getResult().equals(MessageBoxResult.Yes)) {// 反分配
            final BillList billlist = this.getControl(CheckTmplAssignPlugin.ctl_billlistap);
            final ListSelectedRowCollection listrows = billlist.getSelectedRows();
            // Template number and name are read through the assignment rows before deletion,
            // because backSendLog needs them and those rows are gone afterwards.
            final String selectFields = "id,template,template.number,template.name,entity,range,propertyvalue";
            final Object[] rows = listrows.getPrimaryKeyValues();
            final QFilter filter = new QFilter("id", "in", rows);
            final DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checktmplassignentry", selectFields,
                    new QFilter[] { filter });
            // Ids come from the query result, not from the selection, so selected keys that no
            // longer exist in the table are not passed to delete.
            final List<Long> idlist = new ArrayList<Long>(10);
            for (final DynamicObject d : doc) {
                idlist.add(Long.valueOf(d.getLong("id")));
            }
            if (idlist.size() > 0) {
                // Delete and logging share one transaction. On any failure, each row is logged as
                // failed, the transaction is marked for rollback and the exception is rethrown, so
                // the completion notice below is never shown.
                try (final TXHandle tx = TX.beginRequired()) {
                    try {
                        BusinessDataServiceHelper.delete(
                                EntityMetadataCache.getDataEntityType("bcm_checktmplassignentry"), idlist.toArray());
                        this.backSendLog(doc, this.getOperationStstusSuccess());
                    } catch (final KDBizException e1) {
                        this.backSendLog(doc, this.getOperationStstusFail());
                        tx.markRollback();
                        throw e1;
                    } catch (final Throwable e2) {
                        this.backSendLog(doc, this.getOperationStstusFail());
                        tx.markRollback();
                        throw e2;
                    }
                }
            }
            // Also reached when the query returned nothing. In that case nothing is deleted, but
            // the list still refreshes and the completion notice appears.
            this.refreshBillList();
            this.getView().showSuccessNotification(ResManager.loadKDString("反分配完成。", "CheckTmplAssignPlugin_5", "fi-bcm-formplugin", new Object[] { }));
        }
    }

    private void backSendLog(final DynamicObjectCollection doc, final String status) {
        // One log line per deleted assignment, using the template number and name of that row.
        for (final DynamicObject dy : doc) {
            final String number = dy.getString("template.number");
            final String name = dy.getString("template.name");
            this.writeOperationLog(this.getOperationBackSend(), number, name, status);
        }
    }

    private void selectOrgMember(final DynamicObjectCollection olddoc, final DynamicObjectCollection newdoc) {
        final IDataModel model = this.getModel();
        boolean isexist = false;
        final Set<Integer> list = new HashSet<>(10);
        final EntryGrid eg = this.getControl(CheckTmplAssignPlugin.ctl_selectorg);
        final int[] rows = eg.getSelectRows();
        // A picked member counts as already present only when both its member id (mid1 against
        // oid) and its range (filltypevalue1 against rangevalue) equal an existing row. The same
        // member with a different range is added as a new row.
        for (final DynamicObject newone : newdoc) {
            isexist = false;
            for (final DynamicObject oldone : olddoc) {
                if (newone.get("mid1").equals(oldone.get("oid")) // 成员id和范围都与已有行相同，则认定为已存在
                        && newone.get("filltypevalue1").equals(oldone.get("rangevalue"))) {
                    isexist = true;
                    break;
                }
            }
            if (!isexist) {
                final int index = model.createNewEntryRow(CheckTmplAssignPlugin.ctl_selectorg);
                model.setValue("entity", newone.get(3), index); // 成员名称
                model.setValue("rangevalue", newone.get(5), index); // 范围类型
                model.setValue("oid", newone.get(4), index); // 成员id
                model.setValue("pid", newone.get(6), index); // 维度id，有此字段表示选取的是组织的属性成员，id就是选取的属性成员id，没有此字段就是选取的组织id
                list.add(Integer.valueOf(index));
            }
        }
        // Rows that were selected before the picker opened stay selected alongside the newly added
        // rows.
        for (final int t : rows) {
            list.add(Integer.valueOf(t));
        }
        if (list.size() == 0) {
            return;
        }
        // The index set is copied to an array for selectRows. The focus row is whichever index the
        // HashSet yields first, not necessarily the lowest.
        int index = 0;
        int rows2[] = new int[list.size()];
        for (final Integer row : list) {
            rows2[index++] = row;
        }
        eg.selectRows(rows2, rows2[0]);
    }

    private void refreshBillList() {
        final BillList billlist = this.getControl(CheckTmplAssignPlugin.ctl_billlistap);
        // refresh re-runs the setFilter listener. Clearing the selection keeps unassign and
        // details from acting on rows chosen under the previous filter.
        billlist.refresh();
        billlist.clearSelection();
    }

    /**
     * Returns null when no template remains after catalog ids are stripped. The list listener then
     * adds no template condition.
     */
    private QFilter getTemQueryFilter(final String entityid, final String columnname) {
        final List<String> rows = this.getTemSelectedAndResultList(entityid);
        QFilter filter = null;
        if (rows.size() > 0) {
            filter = new QFilter(columnname, "in", LongUtil.toLongList(rows).toArray());
        }
        return filter;
    }

    // 获取选中的模板以及过滤父节点后的剩余节点
    private List<String> getTemSelectedAndResultList(final String entityid) {
        // 获取被选中的模板列表
        final TreeView tree = this.getControl(entityid);
        // When the tree state reports ids, they win and are copied into the cache. The cache only
        // serves as a fallback when the tree reports nothing.
        List<String> tids = tree.getTreeState().getSelectedNodeId().stream().filter(item -> StringUtils.isNotBlank(item))
                .collect(Collectors.toList());
        if (tids.isEmpty()) {// 树选中状态已经没有了，就从缓存里取
            final String cache = this.getPageCache().get("templeteids");
            // 现选的模板
            tids = StringUtils.isNotEmpty(cache) ? SerializationUtils.fromJsonString(cache, List.class)
                    : new ArrayList<>(10);
        } else {
            this.getPageCache().put("templeteids", SerializationUtils.toJsonString(tids));
        }
        // 过滤掉树状结构中的父节点，父节点值为分类id。
        final DynamicObjectCollection doc = this.getTemplatecatalogList();
        final List<String> clist = new LinkedList<String>();
        for (final DynamicObject dd : doc) {
            clist.add(dd.getString("id"));
        }
        // Example: a selection of ["11","51","57"] where "11" is a catalog id returns ["51","57"].
        // The catalog query needs the cached model id.
        tids.removeAll(clist); // 过滤父节点
        return tids;
    }

    private DynamicObjectCollection getTemplatecatalogList() {
        // Needs the model id that afterCreateNewData cached. Ordering by longnumber keeps parents
        // ahead of their children for tree building.
        final QFilter filter = new QFilter("model", QCP.equals, this.getModelId());
        final QFilter[] filters = new QFilter[] { filter };
        final String selectFields = "id,parent,name";
        final String orderBys = "longnumber";
        return QueryServiceHelper.query("bcm_checktmplcatalog", selectFields, filters, orderBys);
    }

    /**
     * The model and scene ids are stored as strings in the page cache by afterCreateNewData and
     * converted back to Long on each read.
     */
    private Long getModelId() {
        return ConvertUtil.convertStrToLong(this.getPageCache().get("KEY_MODEL_ID"));
    }

    private Long getSenceId() {
        return ConvertUtil.convertStrToLong(this.getPageCache().get(KEY_SCENE));
    }

    private QFilter getOrgQueryFilter(final String entityid, final String idname, final String columnname) {
        // 转换组织id
        final List<DynamicObject> orglist = this.getOrgSelectedAndResultList(entityid);
        // Each selected oid is mapped through bcm_entitymembertree: to copyfrom.id when that is
        // non-zero, otherwise to itself. mergeResult stores the same mapped id as the entity, so
        // saved records match this filter.
        Set<Long> orgids = orglist.stream().map(e -> e.getLong("oid")).collect(Collectors.toSet());
        QFBuilder qf = new QFBuilder();
        qf.add("model", QCP.equals, getModelId());
        qf.add("id", QCP.in, orgids);
        Map<Long, Long> idMap = new HashMap<>(orgids.size());
        QueryServiceHelper.query("bcm_entitymembertree", "id, copyfrom.id", qf.toArray()).forEach(e -> {
            Long baseid = e.getLong("copyfrom.id");
            Long id = e.getLong("id");
            if (baseid != null && baseid != 0) {
                idMap.put(id, baseid);
            } else {
                idMap.put(id, id);
            }
        });

        final List<Long> mrows = new LinkedList<Long>(); // 成员orgid
        final List<Long> lrows = new LinkedList<Long>(); // 属性orgid
        // Rows with a blank pid are plain members and filter the entity column by the mapped id.
        // Rows with a pid are property members and filter propertyvalue by their own id.
        for (final DynamicObject org : orglist) {
            if (StringUtils.isEmpty(org.getString("pid").trim())) {
                mrows.add(idMap.get(Long.valueOf(org.get(idname).toString())));
            } else {
                lrows.add(Long.valueOf(org.getLong(idname)));
            }
        }
        QFilter filter = null;
        if (mrows.size() > 0) {
            filter = new QFilter(columnname, "in", mrows.toArray());
        }
        if (lrows.size() > 0) {
            final QFilter filter2 = new QFilter("propertyvalue", "in", lrows.toArray());
            // Example: one member row that maps to 200 and one property row with id 300 give the
            // condition entity in (200) OR propertyvalue in (300).
            filter = (filter == null) ? filter2 : filter.or(filter2);
        }
        return filter;
    }

    private List<DynamicObject> getOrgSelectedAndResultList(final String entityid) {
        final EntryGrid eg = this.getControl(entityid);
        // Only the grid's selected rows count. Rows that are in the grid but not selected take no
        // part in filtering or assignment.
        final int[] rows = eg.getEntryState().getSelectedRows();
        final List<DynamicObject> list = new ArrayList<DynamicObject>(10);
        for (final int row : rows) {
            final DynamicObject dd = this.getModel().getEntryRowEntity(entityid, row);
            if (dd != null) {
                list.add(dd);
            }
        }
        return list;
    }

    // 选择组织成员
    private void actionSelectOrg() {
        final FormShowParameter formShowParameter = new FormShowParameter();
        // The multi-member picker opens modally with the dimension parameter "1". Its result
        // arrives in closedCallBack under the action id ccb_selectmember.
        formShowParameter.setFormId("bcm_mulmemberf7base_dis"); // 调用多成员选择插件
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "CheckTmplAssignPlugin_6", "fi-bcm-formplugin", new Object[] { }));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        final CloseCallBack closeCallBack = new CloseCallBack(this, "ccb_selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);

    }

    // 删除选中的组织成员
    private void actionDeleteOrg() {
        final EntryGrid eg = this.getControl(CheckTmplAssignPlugin.ctl_selectorg);
        final int[] row = eg.getEntryState().getSelectedRows(); // 获取当前选中行;
        if (row.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "CheckTmplAssignPlugin_7", "fi-bcm-formplugin", new Object[] { }));
            return;
        }
        // Removing rows changes the organisation filter, so the list is refreshed right away.
        this.getModel().deleteEntryRows(CheckTmplAssignPlugin.ctl_selectorg, row);
        this.refreshBillList();
    }

    // 删除右侧分配结果。
    private void actionUnAssign() {
        final BillList billlist = this.getControl(CheckTmplAssignPlugin.ctl_billlistap);
        final ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要反分配记录的数据行。", "CheckTmplAssignPlugin_8", "fi-bcm-formplugin", new Object[] { }));
            return;
        }
        // Nothing is deleted here. The deletion runs in confirmCallBack under the callback id
        // delete_comfirm once the user confirms.
        this.getView().showConfirm(ResManager.loadKDString("确认是否反分配？", "CheckTmplAssignPlugin_9", "fi-bcm-formplugin", new Object[] { }), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("delete_comfirm", this));
    }

    // 添加分配
    private void actionAssign() {
        // Order matters: catalog ids and skipped templates are removed from the template list
        // before the conflict check, and records are built and saved only after the check passes.
        final List<String> temlist = this.getTemSelectedAndResultList(CheckTmplAssignPlugin.ctl_temcatalogtree);// 模板节点
        final List<DynamicObject> orglist = this.getOrgSelectedAndResultList(CheckTmplAssignPlugin.ctl_selectorg);// 组织实体成员
        if (temlist.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的模板。", "CheckTmplAssignPlugin_10", "fi-bcm-formplugin", new Object[] { }));
            return;
        }
        if (orglist.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的组织。", "CheckTmplAssignPlugin_11", "fi-bcm-formplugin", new Object[] { }));
            return;
        }

        // 移除需跳过的模板
        final String msg = this.removeOrgMemberTemplate(temlist);
        // 没有可分配的模板
        if (temlist.size() < 1) {
            // removeOrgMemberTemplate mutates temlist and may empty it. In that case nothing is
            // saved and no notice is shown.
            return;
        }
        // 校验维度组合冲突后保存
        if (checkTempAssign(LongUtil.toLongList(temlist), orglist)) {
            // The skip message from removeOrgMemberTemplate is appended to the success notice
            // shown by saveDistributeRecord.
            this.saveDistributeRecord(this.mergeResult(orglist, temlist, this.getModelId()), msg);
        }
    }

    /**
     *
     * @param temlist 待分配模板集合
     * @param orglist 待分配组织集合
     * @return 没有重复维度组合时返回true
     */
    private boolean checkTempAssign(List<Long> temlist, List<DynamicObject> orglist) {
        // 基础组织集合
        Set<Long> baseOrgSet = new HashSet<Long>(16);
        // Every selected row is expanded by its range into concrete entity members. The ids feed
        // the overlap test against existing assignments; the numbers limit the organisations named
        // in the error.
        Set<String> baseOrgNumSet = new HashSet<>(16);
        for (DynamicObject org : orglist) {
            baseOrgSet.addAll(getOriginOrgs(org).stream().map(e -> NumberUtils.toLong((e.getId().toString()))).collect(Collectors.toSet()));
            baseOrgNumSet.addAll(getOriginOrgs(org).stream().map(SimpleItem::getNumber).collect(Collectors.toSet()));
        }
        // Duplicate template ids collapse in this set. tempMap is keyed by the id of each loaded
        // template.
        Set<Long> tempSet = new HashSet<>(temlist);
        //待分配的模板
        DynamicObject[] checkTmplDys = BusinessDataServiceHelper.load(tempSet.toArray(), EntityMetadataCache.getDataEntityType("bcm_checktmpl"));
        //模板id到模板的映射
        Map<Long, DynamicObject> tempMap = Arrays.stream(checkTmplDys).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        QFBuilder qf = new QFBuilder();
        qf.add("model", QCP.equals, getModelId());
        // Existing assignments are limited to this model and the cached scene, so templates of
        // another scene are never compared.
        qf.add("template.scenario.id", QCP.equals, getSenceId());
        qf.add("template.model.id", QCP.equals, getModelId());
        String selectFields = "entity.id, entity.number, template.id, template.number, property.id, property.number, propertyvalue.id, propertyvalue.number, range";
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_checktmplassignentry", selectFields, qf.toArray());
        Multimap<Long, DynamicObject> tempAssignMap = HashMultimap.create();
        docs.forEach(item -> tempAssignMap.put(item.getLong("template.id"), item));
        //待分配的key， 比较的value
        Map<DynamicObject, Set<DynamicObject>> compareMap = new HashMap<>(16);
        for (Long tempId : temlist) {
            //与其他的比较的选取着重在两个方面：与其他待分配的模板的比较，与已经分配的模板的比较
            Set<Long> needToCompareId = temlist.stream().filter(e -> !e.equals(tempId)).collect(Collectors.toSet());
            for (DynamicObject d : docs) {
                long tid = d.getLong("template.id");
                if (tempId.equals(tid)) continue;
                // An existing record is expanded by its own range: the property member when
                // propertyvalue is set, otherwise the entity member.
                Set<Long> dOrgIds = getOrgs(d).stream().map(e -> NumberUtils.toLong(e.getId().toString())).collect(Collectors.toSet());
                if (CollectionUtils.containsAny(baseOrgSet, dOrgIds)) {
                    needToCompareId.add(tid);
                }
            }
            DynamicObject[] tmps = BusinessDataServiceHelper.load(needToCompareId.toArray(), EntityMetadataCache.getDataEntityType("bcm_checktmpl"));
            // Maps each template being assigned to the loaded templates it must not share a
            // dimension combination with.
            compareMap.put(tempMap.get(tempId), Arrays.stream(tmps).collect(Collectors.toSet()));
        }
        // The model's year ids and every period member id are passed to CheckHelper.checkPeriod
        // for the period comparison.
        List<Long> allYearIds = DimensionServiceHelper.getYearIdsByModel(getModelId());
        Set<Long> allPeriodIds = MemberReader.getAllNodeFromCache("bcm_periodmembertree", getModelId()).keySet();
        // The first conflicting pair ends the whole check: an error is shown and false is
        // returned, so nothing is saved.
        for (Map.Entry<DynamicObject, Set<DynamicObject>> kv : compareMap.entrySet()) {
            for (DynamicObject tmp : kv.getValue()) {
                if (checkSameDims(kv.getKey(), tmp, allYearIds, allPeriodIds)) {
                    Set<String> orgNums = new HashSet<>(16);
                    // Named organisations are all selected members when the other template is also
                    // being assigned now, plus the members of its existing records, kept only
                    // where they are selected. Example: selecting O1 and O2, with the other
                    // template already on O2 and O3, names O1 and O2 if it is also being assigned,
                    // otherwise only O2.
                    if (tempSet.contains(tmp.getLong("id"))) {
                        for (DynamicObject item : orglist) {
                            orgNums.addAll(getOriginOrgs(item).stream().map(SimpleItem::getNumber).collect(Collectors.toSet()));
                        }
                    }
                    for (DynamicObject dyn : tempAssignMap.get(tmp.getLong("id"))) {
                        orgNums.addAll(getOrgs(dyn).stream().map(SimpleItem::getNumber).collect(Collectors.toSet()));
                    }
                    orgNums.retainAll(baseOrgNumSet);
                    showErrorNotification(orgNums, kv.getKey(), tmp);
                    return false;
                }
            }
        }
        return true;
    }


    private String getOrgNotice(Collection<String> orgNumbers) {
        // Null or empty input returns null.
        if (!CollectionUtils.isNotEmpty(orgNumbers)) {
            return null;
        }
        // More than four numbers are cut to four plus an ellipsis item, joined by a full-width
        // comma. Both collections are unordered, so which four appear and where the ellipsis falls
        // varies. Example: six numbers give five items.
        if (orgNumbers.size() > 4) {
            orgNumbers = orgNumbers.stream().limit(4).collect(Collectors.toSet());
            orgNumbers.add("……");
        }
        return StringUtils.join(orgNumbers.toArray(), "，");
    }

    /**
     * 判断两个模板是否存在相同的维度组合
     */
    private boolean checkSameDims(DynamicObject temp1, DynamicObject temp2, List<Long> allYearIds, Set<Long> allPeriodIds) {
        DynamicObjectCollection entries1 = temp1.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection entries2 = temp2.getDynamicObjectCollection("entryentity");

        // The period comparison runs first. When it reports no overlap, the entries are never
        // examined.
        if (!CheckHelper.checkPeriod(temp1, temp2, allYearIds, allPeriodIds)) {
            return false;
        }
        // One matching entry pair is enough for a conflict. A pair is passed over when either
        // entry is flagged diffitem, or when the four dimensions, the accounts or the detail
        // scopes differ. Otherwise the method returns true.
        for (DynamicObject entry1 : entries1) {
            for (DynamicObject entry2 : entries2) {
                if (checkDiffitem(entry1, entry2)
                        || (!checkDim(entry1, entry2, "datasort") ||
                        !checkDim(entry1, entry2, "multigaap") ||
                        !checkDim(entry1, entry2, "changetype") ||
                        !checkDim(entry1, entry2, "mycompany")
                        || !checkAccount(entry1, entry2) || !checkDetailscope(entry1, entry2))) {

                } else {
                    return true;
                }
            }
        }
        return false;
    }



    private Set<SimpleItem> getOrgs(DynamicObject org) {
        // Null input gives an empty set.
        Set<SimpleItem> orgIds = new HashSet<>(16);
        if (org == null) {
            return orgIds;
        }
        boolean isCustom;
        long mId;
        String mnumber;
        // A non-zero propertyvalue.id marks a property-based record, expanded as a custom member.
        // Otherwise the entity member and its number are used.
        if (org.getLong("propertyvalue.id") != 0) {
            isCustom = true;
            mId = org.getLong("propertyvalue.id");
            mnumber = org.getString("propertyvalue.number");
        } else {
            isCustom = false;
            mId = org.getLong("entity.id");
            mnumber = org.getString("entity.number");
        }
        RangeEnum range = RangeEnum.getRangeByVal(org.getInt("range"));
        MembRangeItem orgRangeItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber,
                range, isCustom, getModelId());
        // matchItems calls back once for each member the range covers, so the set ends up holding
        // every expanded member.
        orgRangeItem.matchItems(e -> orgIds.add(e));
        return orgIds;
    }

    private Set<SimpleItem> getOriginOrgs(DynamicObject org) {
        Set<SimpleItem> orgIds = new HashSet<>(16);
        if (org == null) {
            return orgIds;
        }
        // Reads the grid fields oid and rangevalue and always expands the row as a non-custom
        // entity member without a number.
        MembRangeItem orgRangeItem = new MembRangeItem( "bcm_entitymembertree", org.getLong("oid"), null,
                RangeEnum.getRangeByVal(org.getInt("rangevalue")), false, getModelId());
        orgRangeItem.matchItems(e -> orgIds.add(e));
        return orgIds;
    }

    /**
     * 显示错误提示
     */
    private void showErrorNotification(Set<String> orgNums, DynamicObject temp1, DynamicObject temp2) {
        // The notice names both template numbers and the organisation list built by getOrgNotice.
        String notice = getOrgNotice(orgNums);
        this.getView().showErrorNotification(String.format(
                ResManager.loadKDString("模板%1$s和%2$s有重复维度组合，不能分配给同一组织%3$s。",
                        "CheckTmplAssignPlugin_12",
                        "fi-bcm-formplugin",
                        new Object[]{}),
                temp1.getString("number"),
                temp2.getString("number"),
                notice));
    }

    private boolean checkDim(DynamicObject entry1, DynamicObject entry2, String dim) {
        DynamicObject changetype1 = entry1.getDynamicObject(dim);
        DynamicObject changetype2 = entry2.getDynamicObject(dim);
        // An unset value on either side counts as matching. Only two set values with different ids
        // make the dimension differ.
        if (changetype1 != null && changetype2 != null && changetype1.getLong("id") != changetype2.getLong("id"))
            return false;
        return true;
    }

    private boolean checkDetailscope(DynamicObject entry1, DynamicObject entry2) {
        DynamicObjectCollection scope1 = entry1.getDynamicObjectCollection("detailscope");
        DynamicObjectCollection scope2 = entry2.getDynamicObjectCollection("detailscope");
        // The scopes overlap only if all eight signs overlap. One disjoint sign makes the entry
        // pair differ.
        if (checkDetailscope(scope1, scope2, "audittrail", "bcm_audittrialmembertree")
                && checkDetailscope(scope1, scope2, "dim1", "bcm_userdefinedmembertree")
                && checkDetailscope(scope1, scope2, "dim2", "bcm_userdefinedmembertree")
                && checkDetailscope(scope1, scope2, "dim3", "bcm_userdefinedmembertree")
                && checkDetailscope(scope1, scope2, "dim4", "bcm_userdefinedmembertree")
                && checkDetailscope(scope1, scope2, "dim5", "bcm_userdefinedmembertree")
                && checkDetailscope(scope1, scope2, "dim6", "bcm_userdefinedmembertree")
                && checkDetailscope(scope1, scope2, "company", "bcm_icmembertree")) {
            return true;
        }
        return false;
    }

    private boolean checkDetailscope(DynamicObjectCollection detailscope1, DynamicObjectCollection detailscope2, String sign, String entity) {
        DynamicObject audittrail1 = null;
        // When several scope rows share the sign, the last one found is used.
        for (DynamicObject scope : detailscope1) {
            if (sign.equals(scope.getString("sign"))) {
                audittrail1 = scope;
            }
        }
        DynamicObject audittrail2 = null;
        for (DynamicObject scope : detailscope2) {
            if (sign.equals(scope.getString("sign"))) {
                audittrail2 = scope;
            }
        }
        // Each side is expanded through its own member and range code in the given member tree.
        // Any shared member id returns true; disjoint sets return false.
        if (audittrail1 != null && audittrail2 != null) {
            //获取平台提供的范围计算
            Set<Long> member1 = new HashSet<>(16);
            long mId = audittrail1.getLong("memberid");
            RangeEnum range = RangeEnum.getRangeByVal(audittrail1.getInt("scope"));
            MembRangeItem orgRangeItem = new MembRangeItem( entity, mId, null,
                    range, false, getModelId());
            orgRangeItem.matchItems(e -> member1.add(Long.valueOf(e.id.toString())));

            Set<Long> member2 = new HashSet<>(16);
            mId = audittrail2.getLong("memberid");
            range = RangeEnum.getRangeByVal(audittrail2.getInt("scope"));
            orgRangeItem = new MembRangeItem( entity, mId, null,
                    range, false, getModelId());
            orgRangeItem.matchItems(e -> member2.add(Long.valueOf(e.id.toString())));

            for (Long member : member1) {
                if (member2.contains(member)) {
                    return true;
                }
            }
            return false;
        }
        // When either side has no row for the sign, that dimension places no limit and counts as
        // overlapping.
        return true;
    }

    private void saveDistributeRecord(final List<DynamicObject> dlist, final String msg) {
        // Loads every existing assignment of the model so that new records which already exist can
        // be dropped.
        final QFilter filter = new QFilter("model", QCP.equals, this.getModelId());
        final QFilter[] filters = new QFilter[] { filter };
        final String selectFields = "id,entity,template,range,propertyvalue ";
        final DynamicObjectCollection oldoc = QueryServiceHelper.query("bcm_checktmplassignentry", selectFields,
                filters);
        // 查询待分配模板的编码和名称，用于记录日志
        final ArrayList<DynamicObject> tempList = new ArrayList<>(10);
        // One template lookup per record to build, that is, per template-organisation pair. After
        // the save, one log line is written for each.
        for (int i = 0; i < dlist.size(); i++) {
            final Long templateId = dlist.get(i).getLong("template");
            final QFilter qf = new QFilter("id", "=", templateId);
            final DynamicObject dy = QueryServiceHelper.queryOne("bcm_checktmpl", "number,name",
                    new QFilter[] { qf });
            tempList.add(dy);
        }
        // 去掉已存在的分配记录
        int index = 0;
        // Each existing record removes at most one equal new record. Records match on template,
        // range, and entity, or on propertyvalue when the new record has no entity. Example: an
        // existing record (template 5, range 1, entity 200) drops a new (5, 1, 200) but keeps (5,
        // 2, 200).
        for (final DynamicObject tem : oldoc) {
            index = 0;
            for (final DynamicObject dd : dlist) {
                final Object entityid = dd.get("entity");
                final String cloname = ObjectUtils.isEmpty(entityid) ? "propertyvalue" : "entity";
                if (tem.getLong("template") == dd.getLong("template") && tem.get("range").equals(dd.get("range"))
                        && tem.getLong(cloname) == dd.getLong(cloname)) {
                    // The break right after removing by index keeps the inner loop from continuing
                    // over the shortened list.
                    dlist.remove(index);
                    break;
                }
                index++;
            }
        }
        // When every built record already exists, nothing is saved and no notice is shown.
        if (dlist.size() < 1) {
            return;
        }
        try (final TXHandle tx = TX.required()) {
            try {
                final DynamicObject[] newdoc = dlist.toArray(new DynamicObject[dlist.size()]);
                final Object[] oo;
                // Success logs and the notice follow only when the save returned keys. Any failure
                // logs each template as failed, marks the transaction for rollback and rethrows.
                if ((oo = SaveServiceHelper.save(newdoc)).length > 0) {
                    // 记录日志
                    for (int i = 0; i < tempList.size(); i++) {
                        this.writeOperationLog(this.getOperationSend(), tempList.get(i).getString("number"),
                                tempList.get(i).getString("name"), this.getOperationStstusSuccess());
                    }
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("分配成功。%s", "CheckTmplAssignPlugin_13", "fi-bcm-formplugin", new Object[] { }), msg));
                }
            } catch (final KDBizException e) {
                for (int i = 0; i < tempList.size(); i++) {
                    this.writeOperationLog(this.getOperationSend(), tempList.get(i).getString("number"),
                            tempList.get(i).getString("name"), this.getOperationStstusFail());
                }
                tx.markRollback();
                throw e;
            } catch (final Throwable e) {
                for (int i = 0; i < tempList.size(); i++) {
                    this.writeOperationLog(this.getOperationSend(), tempList.get(i).getString("number"),
                            tempList.get(i).getString("name"), this.getOperationStstusFail());
                }
                tx.markRollback();
                throw e;
            }
        }
        // Runs only after a save that did not throw, so the list shows the new records.
        this.refreshBillList();
    }

    private List<DynamicObject> mergeResult(final List<DynamicObject> orglist, final List<String> temlist,
            final Long modelid) {
        // Returns null for an empty organisation list. actionAssign rejects that case before
        // calling, so the null is never passed on.
        if (!orglist.isEmpty()) {
            Set<Long> orgids = orglist.stream().map(e -> e.getLong("oid")).collect(Collectors.toSet());
            QFBuilder qf = new QFBuilder();
            qf.add("model", QCP.equals, modelid);
            qf.add("id", QCP.in, orgids);
            Map<Long, Long> idMap = new HashMap<>(orgids.size());
            // The same copyfrom mapping as in getOrgQueryFilter, so a saved entity id matches what
            // the list filter later asks for.
            QueryServiceHelper.query("bcm_entitymembertree", "id, copyfrom.id", qf.toArray()).forEach(e -> {
                Long baseid = e.getLong("copyfrom.id");
                Long id = e.getLong("id");
                if (baseid != null && baseid != 0) {
                    idMap.put(id, baseid);
                } else {
                    idMap.put(id, id);
                }
            });

            final List<DynamicObject> result = new ArrayList<DynamicObject>(10);
            // Cross product of templates and organisation rows. Example: two templates and three
            // rows build six records.
            for (final String tem : temlist) {
                for (final DynamicObject org : orglist) {

                    final DynamicObject distribute = BusinessDataServiceHelper
                            .newDynamicObject("bcm_checktmplassignentry");
                    // Plain members store the mapped entity id. Property members instead store the
                    // property dimension and the property member and leave entity empty, and
                    // saveDistributeRecord uses that empty entity to pick its comparison column.
                    if (StringUtils.isEmpty(org.getString("pid").trim())) {
                        distribute.set("entity", idMap.get(Long.valueOf(org.get("oid").toString())));
                    } else {
                        distribute.set("property", org.get("pid"));
                        distribute.set("propertyvalue", org.get("oid"));
                    }
                    distribute.set("range", org.get("rangevalue"));
                    distribute.set("template", tem);
                    distribute.set("model", modelid);
                    // The grid's display name is copied onto the record as its text name.
                    distribute.set("textname", org.get("entity"));
                    result.add(distribute);

                }
            }
            return result;
        }
        return null;
    }
    /*
     *移除缓存中需跳过的模板，并返回提示信息
     */
    private String removeOrgMemberTemplate(final List<String> tlist) {
        // Reads the id list that setTemplateDate2View cached under orgids. removeAll changes the
        // caller's list in place.
        final String oo = this.getPageCache().get("orgids");
        if (!StringUtils.isEmpty(oo)) {
            final List<String> temids = (List<String>) SerializationUtils.fromJsonString(oo, List.class);
            // The message naming the model's entity dimension is returned only when at least one
            // template was removed. Otherwise an empty string is returned.
            if (tlist.removeAll(temids)) {
                return String.format(ResManager.loadKDString("已跳过组织维度名称（%s）在视点维的报表模板。", "CheckTmplAssignPlugin_14", "fi-bcm-formplugin", new Object[] { }),getEntityName().getString("name"));
            }
        }
        return "";
    }

    private DynamicObject getEntityName() {
        // Looks up the model's entity dimension record by the dimension number from DimTypesEnum.
        final QFilter filter1 = new QFilter("model", QCP.equals, this.getModelId());
        final QFilter filter2 = new QFilter("number", QCP.equals, DimTypesEnum.ENTITY.getNumber());
        final QFilter[] filters = new QFilter[] { filter1, filter2 };
        return QueryServiceHelper.queryOne("bcm_dimension", "name", filters);
    }

    // 查看详情
    private void actionViewDetail() {
        final BillList billlist = this.getControl(CheckTmplAssignPlugin.ctl_billlistap);
        final FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_checktmplasgn_detail");
        param.setCaption(ResManager.loadKDString("对账模板分配详情", "CheckTmplAssignPlugin_16", "fi-bcm-formplugin", new Object[] { }));
        Object[] ids;
        // With no list rows selected, the ids of all rows in the list's current row collection are
        // passed instead.
        if (billlist.getSelectedRows().getPrimaryKeyValues().length < 1) {
            ids = billlist.getCurrentListAllRowCollection().getPrimaryKeyValues();
        } else {
            ids = billlist.getSelectedRows().getPrimaryKeyValues();
        }
        param.setCustomParam("ids", SerializationUtils.toJsonString(ids));
        // The model id is passed on as the cached string.
        param.setCustomParam("modelid", this.getPageCache().get("KEY_MODEL_ID"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    private void setTemplateDate2View(final Long modelid) {
        final DynamicObjectCollection temlist = this.getTemplateColls(modelid);
        // 构建对账模板目录树。
        final TreeNode rootview = ReportListUtil.getTemplateTree(this.mergeTemplateCatalogList(), temlist,
                new ArrayList(10), "0", new TreeNode());
        final TreeView tree = this.getControl(CheckTmplAssignPlugin.ctl_temcatalogtree);
        BCMTreeUtils.spreadAllNode(rootview);
        final List<Long> rows = (List<Long>) this.getView().getFormShowParameter().getCustomParam("rows");
        final List<String> orgIds = new ArrayList<String>(10);
        final List<TreeNode> selNodes = new ArrayList<>(10);
        // Templates whose ids appear in the rows show parameter are ticked on open and cached as
        // templeteids, so the list filter applies before the user touches the tree.
        for (final DynamicObject dd : temlist) {
            if (rows != null && rows.contains(dd.getLong("id"))) {
                final TreeNode node = rootview.getTreeNode(dd.getString("id"), 10);
                selNodes.add(node);
            }
        }
        tree.addNode(rootview);
        if (selNodes.size() > 0) {
            tree.checkNodes(selNodes);
            this.getPageCache().put("templeteids", SerializationUtils.toJsonString(selNodes.stream()
                    .map(selNode -> selNode.getId()).collect(Collectors.toList())));
        }
        // The orgIds list is stored under orgids, where removeOrgMemberTemplate reads it during
        // assignment.
        this.getPageCache().put("orgids", SerializationUtils.toJsonString(orgIds));

    }

    private DynamicObjectCollection getTemplateColls(final Long modelid) {
        final QFilter filter = new QFilter("model", "=", modelid);
        // tpks limits the query to the given template ids, the scene limits the scenario, and
        // noPermIds lists ids to exclude. Each condition is attached with and only when its value
        // is present.
        final Object pks = this.getView().getFormShowParameter().getCustomParam("tpks");
        final String scene = (String) this.getView().getFormShowParameter().getCustomParam(CheckTmplAssignPlugin.KEY_SCENE);
        final List<Long> noPermIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("noPermIds");
        if (pks != null) {
            final QFilter filter1 = new QFilter("id", "in", pks);
            filter.and(filter1);
        }
        if (scene != null) {
            final QFilter filter2 = new QFilter("scenario", "=", ConvertUtil.convertObjToLong(scene));
            filter.and(filter2);
        }
        if (CollectionUtils.isNotEmpty(noPermIds)) {
            QFilter filter3 = new QFilter("id", "not in", noPermIds);
            filter.and(filter3);
        }
        final QFilter[] filters = new QFilter[] { filter };
        final String selectFields = "id, name, number,templatecatalog";
        // Sorted by sequence and then id, which sets the order of templates inside each catalog
        // node.
        return QueryServiceHelper.query("bcm_checktmpl", selectFields, filters, "sequence asc,id asc");
    }

    private List<Map<String, String>> mergeTemplateCatalogList() {
        // Each catalog becomes a map with id, name and parentid entries, the shape passed to
        // ReportListUtil.getTemplateTree.
        final DynamicObjectCollection doc = this.getTemplatecatalogList();
        final List<Map<String, String>> clist = new ArrayList<Map<String, String>>(10);
        for (final DynamicObject dd : doc) {
            final Map<String, String> map = new HashMap<String, String>(16);
            map.put("id", dd.getString("id"));
            map.put("name", dd.getString("name"));
            map.put("parentid", dd.getString("parent"));
            clist.add(map);
        }
        return clist;
    }

    private boolean checkDiffitem(DynamicObject dnDiffitem, DynamicObject dyDiffitem) {
        // A diffitem flag on either entry keeps the pair from ever counting as a conflict.
        if (dnDiffitem.getBoolean("diffitem") || dyDiffitem.getBoolean("diffitem")) {
            return true;
        }
        return false;
    }

    private boolean checkAccount(DynamicObject entry1, DynamicObject entry2) {
        DynamicObjectCollection scope1 = entry1.getDynamicObjectCollection("detailscope");
        DynamicObjectCollection scope2 = entry2.getDynamicObjectCollection("detailscope");
        Set<Long> number1Set = new HashSet<>(16);
        // Accounts are compared by exact memberid, without range expansion. When either entry has
        // no accounttree row the method returns false, so that pair is not a conflict.
        for(DynamicObject account1Tmp : scope1){
            if ("accounttree".equals(account1Tmp.getString("sign"))) {
                number1Set.add(account1Tmp.getLong("memberid"));
            }
        }
        for(DynamicObject account2Tmp : scope2){
            if ("accounttree".equals(account2Tmp.getString("sign"))) {
                Long number2 = account2Tmp.getLong("memberid");
                if (number1Set.contains(number2)) {
                    return true;
                }
            }
        }
        return false;
    }

}
