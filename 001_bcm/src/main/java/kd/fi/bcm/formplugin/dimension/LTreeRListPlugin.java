/*
 * Drives a selection dialog with a tree of non-leaf members on the left and a member list on the
 * right. initialize binds the list to the entity passed in the "entity" custom parameter.
 * afterCreateNewData builds the tree and simulates a click on its root. Each tree click, or each
 * change of "includesubordinates", caches the focused node id in the page cache and refreshes the
 * list. getFilters rebuilds the list filter from that cached id together with the model,
 * dimension, permission and caller filters. click returns the selected row's full record to the
 * parent view and closes the dialog, unless the parent needs leaf members and a non-leaf row is
 * selected.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CommonModelEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.tree.dimension.ICEntityTreeBuilder;

/**
 * 列表树
 *
 */
public class LTreeRListPlugin extends AbstractBaseFormPlugin {
    private static final String TREELEFT = "treeleft";
    private static final String LEFT_TREE_FOCUS_NODE_ID = "LeftTreeFocusNodeId";
    private static final String BILLLISTAP = "billlistap";
    /**
     * Id of the synthetic "dimension variable" tree node; getFilters recognises it and switches
     * the list to the dimension-variable model instead of a member subtree.
     */
    private final static long DIM_VAR_NODE_ID = 1234567891L;

    /**
     * 功能注册
     */
    @Override
    public void initialize() {
        super.initialize();
        addClickListeners("btnok");
        TreeView tree = (TreeView) this.getView().getControl(TREELEFT);
        // The list is bound to the requested entity here, before any filter or refresh uses it; an
        // empty "entity" parameter leaves the list's configured form unchanged.
        this.setFormId((String) this.getFormCustomParam("entity"));
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            public void treeNodeClick(TreeNodeEvent evt) {
                LTreeRListPlugin.this.treeClick(tree);
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = getControl(BILLLISTAP);
        // The filter from getFilters is appended whenever the list sets up its filters, so the
        // same restrictions also apply outside treeRefresh.
        billList.addSetFilterListener(event -> event.getQFilters().add(getFilters()));
    }
    /**
     * 控件的点击事件委派
     */
    @Override
    public void click(EventObject evt) {
        // 获取选中的行
        BillList billList = this.getControl(BILLLISTAP);
        ListSelectedRow selectRow = billList.getCurrentSelectedRowInfo();
        // Only btnok is registered for clicks; with no selected row nothing happens and the dialog
        // stays open.
        if (selectRow == null) {
            return;
        }
        // The record is reloaded by primary key from the entity named by getEntityName, so the
        // parent receives the whole stored object rather than the list row.
        long id = (long) selectRow.getPrimaryKeyValue();
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, this.getEntityName());
        boolean isLeaf = dy.getBoolean("isleaf");
        String parentView = this.getView().getParentView().getEntityId();
        // isOnlyLeaf is tested against the parent view's entity id; for those parents a non-leaf
        // choice shows a tip and keeps the dialog open.
        if(isOnlyLeaf(parentView) && !isLeaf) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择明细成员。", "LTreeRListPlugin_0",
                            "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 返回数据
        this.getView().setReturnData(dy);
        this.getView().returnDataToParent(dy);
        // 关闭窗口
        this.getView().close();
    }



    /**
     * 新建的新时候触发此事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Set before the tree is built, so the filter used when buildLeftTree clicks the root
        // includes subordinates.
        this.getModel().setValue("includesubordinates", true);
        initLeftTree();
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    private void treeClick(TreeView tree) {
        TreeView.TreeState state = tree.getTreeState();
        // Without a focus node, the previously cached id is kept and the refresh reuses the last
        // selection.
        if (state.getFocusNode() != null) {
            String focusNodeId = (String) state.getFocusNode().get("id");
            getPageCache().put(LEFT_TREE_FOCUS_NODE_ID, focusNodeId);
        }
        this.treeRefresh();
    }

    /**
     * 初始化左侧组织树
     */
    public void initLeftTree() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", getModelId()));
        // Unlike getDimId, no lookup is done here; without dimId the tree spans all dimensions of
        // the model.
        Long dimId = (Long) getFormCustomParam("dimId");
        if (dimId != null) {
            qfBuilder.add(new QFilter("dimension.id", "=", dimId));
        }
        // Only non-leaf members (isleaf "0") form the tree, so leaf members appear only in the
        // right-hand list.
        QFilter filter = new QFilter("isleaf", "=", "0");

        if ("bcm_icmembertree".equalsIgnoreCase(getEntityName())) {
            //内部往来树额外包含 ICOEntity、ICNone 节点
            filter.or(new QFilter("number", "in", new String[] {"ICOEntity", "ICNone"}));
        }
        qfBuilder.add(filter);
        DynamicObjectCollection doc = QueryServiceHelper.query(getEntityName(),
                "id,name,number,longnumber,parent,isleaf,storagetype,level,dseq", qfBuilder.toArray(), "level,dseq");
        AbstractTreeNode root = ICEntityTreeBuilder.getICEntityTreeNode(doc);
        if (root != null) {
            TreeView tree = this.getControl(TREELEFT);
            tree.deleteAllNodes();
            this.buildLeftTree(root);
        }
    }

    private void buildLeftTree(AbstractTreeNode<Object> root) {
        TreeView tree = this.getControl(TREELEFT);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
            TreeNode nodeRoot = treemodel.buildEntryTree(tree);
            // First closes nodes up to a depth of 999, then reopens nodes within depth 1, leaving
            // only the top of the tree expanded.
            nodeRoot.iterate(999, v -> v.setIsOpened(false));
            nodeRoot.iterate(1, v -> v.setIsOpened(true));
            // A root without children gets no variable node and no simulated click, so the list is
            // not refreshed here.
            if (root.getChildren() == null) {
                return;
            }
            // The "isIncludeVar" custom parameter must be present, because its value is unboxed
            // directly to a boolean.
            boolean isIncludeVar = (boolean) getFormCustomParam("isIncludeVar");
            if (isIncludeVar) {
                // An empty parent id adds the node at the top level beside the root, with
                // DIM_VAR_NODE_ID as a string for its id.
                TreeNode varNode = new TreeNode("", String.valueOf(DIM_VAR_NODE_ID),
                        ResManager.loadKDString("维度变量", "LTreeRListPlugin_3",
                                "fi-bcm-formplugin", new Object[0]));
                tree.addNode(varNode);

            }
            // The root id is cached before the simulated click, so the refresh that follows
            // filters on the root even if the event carries no focus node.
            getPageCache().put(LEFT_TREE_FOCUS_NODE_ID, root.getId());
            tree.treeNodeClick("", root.getId());
        }
    }

    /**
     * 值发生变化时触发该事件
     *
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("includesubordinates".equals(propertyName)) {
            TreeView tree = (TreeView) this.getView().getControl(TREELEFT);
            treeClick(tree);
        }
    }

    private void setCustomerFilter(QFilter qFilter) {
        // Defaults to true, so shared-storage members stay in the list unless the caller passes
        // false.
        boolean isContainShare = (boolean) getFormCustomParam("isContainShare", true);
        if (!isContainShare) {
            qFilter.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
        }
        //自定义过滤
        String customFilter = (String) getView().getFormShowParameter().getCustomParam("customFilter");
        if(StringUtils.isNotEmpty(customFilter)) {
            // customFilter holds a QFilter serialized by the caller and is ANDed onto the filter
            // being built.
            QFilter filter = QFilter.fromSerializedString(customFilter);
            qFilter.and(filter);
        }
    }

    private QFilter getFilters() {
        String focusNodeId = getPageCache().get(LEFT_TREE_FOCUS_NODE_ID);
        QFilter qFilter = new QFilter("model", "=", getModelId());
        long dimId = getDimId();
        if (dimId != 0) {
            qFilter.and(new QFilter("dimension.id", "=", dimId));
        }
        // Restricts the list to member ids the current user may read or write for this model and
        // dimension.
        qFilter.and(PermissionServiceImpl.getInstance().getReadOrWritePermFilter(getModelId(), dimId, getEntityName(), "id"));
        setCustomerFilter(qFilter);

        // 排除掉ICNone，只取明细成员
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        // For these three parent forms, ICNone and all non-leaf members are excluded.
        if ("bcm_invsharechange".equals(parentFormId) || "bcm_invrelation_search".equals(parentFormId)
                || "bcm_invsheetrelationadd".equals(parentFormId)){

            QFilter invFilter = new QFilter("number", "!=", "ICNone");
                invFilter.and("isleaf", "=", "1");
                qFilter.and(invFilter);
        }

        if (StringUtils.isNotEmpty(focusNodeId)) {
            long id = LongUtil.toLong(focusNodeId);
            // Returns a new filter and drops everything built above, including the permission and
            // caller filters; the list then shows records of the dimension-variable model.
            if (id == DIM_VAR_NODE_ID ) {
                //维度变量
                return new QFilter("model", "=", CommonModelEnum.DIMENSION_VAR.getModelId());

            }
            IDNumberTreeNode focusNode = MemberReader.findMemberById(getModelId(), getEntityName(), id);
            // 没有该属性时默认包含下级
            Object includeAll = getModel().getProperty("includesubordinates");
            // If the form has no "includesubordinates" property, subordinates are included.
            boolean includeSubordinates = includeAll == null ? true : (boolean) getModel().getValue("includesubordinates");

            // Example: a focused member with long number "A!B" matches "A!B!C" and deeper members
            // through "A!B!%", plus itself by id. A member that MemberReader cannot find falls to
            // the direct-children branch.
            if (includeSubordinates && IDNumberTreeNode.NotFoundTreeNode != focusNode) {
                qFilter.and(
                        new QFilter("longnumber", "like", focusNode.getLongNumber() + '!' + "%")
                        .or(new QFilter("id", "=", id)));
            } else {
                // Only direct children of the focused node and the node itself are shown.
                qFilter.and(new QFilter("parent.id", "=", id).or(new QFilter("id", "=", id)));
            }
        }
        return qFilter;
    }


    private long getDimId() {
        Long dimId = (Long) getFormCustomParam("dimId");
        // With no dimId or a zero dimId, the dimension is looked up as the one in this model whose
        // membermodel equals the entity name.
        if (dimId == null || dimId == 0) {
            QFilter qFilter = new QFilter("model", "=", getModelId());
            qFilter.and(new QFilter("membermodel", "=", getEntityName()));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_dimension", "id", qFilter.toArray());
            dimId = dynamicObject.getLong("id");

        }
        return dimId;
    }

    /**
     * 树形刷新重新加载分录数据
     */
    private void treeRefresh() {
        BillList billList = getControl(BILLLISTAP);
        billList.setFilter(getFilters());
        // Uses the same level,dseq order as the tree query in initLeftTree.
        billList.setOrderBy("level,dseq");
        billList.refresh();
    }

    /**
     * 设置FormId
     * @param entityId
     */
    private void setFormId(String entityId) {
        BillList billList = getControl(BILLLISTAP);
        if (StringUtils.isNotEmpty(entityId)) {
            billList.setBillFormId(entityId);
            billList.getContext().getEntryEntityDtos().clear();
            billList.setEntityId(entityId);
            billList.setEntryEntity(entityId);
        }

    }

    private String getEntityName() {
        if (StringUtils.isNotEmpty((String) getFormCustomParam("entity"))) {
            return (String) this.getFormCustomParam("entity");
        }
        // Falls back to the intercompany member tree entity when no "entity" parameter is given.
        return "bcm_icmembertree";
    }

    /**
     * 只有这些界面只能选择叶子成员
     * 1. bcm_rptadjustdraft_merge
     * 2. bcm_rptadjustdraft_offset
     * 3. bcm_rptadjustdraft_adjust
     * 4. bcm_invsheetttplentrys
     * 5. bcm_invelimtemplate
     */
    private boolean isOnlyLeaf(String parentView) {
        return "bcm_rptadjustdraft_merge".equals(parentView)
        || "bcm_rptadjustdraft_offset".equals(parentView)
        || "bcm_rptadjustdraft_adjust".equals(parentView)
            || "bcm_invsheetttplentrys".equals(parentView)
                || "bcm_invelimtemplate".equals(parentView);
    }
}
