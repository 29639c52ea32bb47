/*
 * Formula help window. It shows a category tree of bcm_rulehelpercatalog, a list of
 * bcm_rulehelperitem entries filtered by the focused category, and a Markdown pane with the
 * content of the clicked entry. On new data, initTree builds the tree under the root "0" and
 * caches item summaries in the page cache under "itemCache". Categories are cached under
 * "categoriesCache" on first use. Tree clicks and refresh actions filter the list to the focused
 * category and all its descendants. A search instead stores the matching item ids under "items"
 * and filters the list to those ids. All of these paths set the list filter through
 * refreshBillList.
 */
package kd.fi.bcm.formplugin.computing;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * 计算公式帮助器
 *
 */
public class BizRuleHelpItemTreePlugin extends AbstractListPlugin implements ClickListener, ListRowClickListener,
                                           TreeNodeClickListener, SearchEnterListener {

    private static final String KEY_TREEVIEW = "treeviewap";


    private static final String KEY_BILLLIST = "billlistap";

    private static final String KEY_SEARCH = "searchap";

    /**
     * Toolbar item key handled in itemClick, as distinct from the "refresh" control handled in
     * click.
     */
    private static final String BTN_REFRESH = "btn_refresh";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initTree();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList list = this.getControl(KEY_BILLLIST);
        list.addListRowClickListener(this);
        TreeView treeView = this.getControl(KEY_TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        Search search = this.getControl(KEY_SEARCH);
        search.addEnterListener(this);
        // Without this registration, itemClick never receives BTN_REFRESH.
        super.addItemClickListeners(new String[] {"toolbarap"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_REFRESH.equals(itemKey)) {
            TreeView tree = this.getControl(KEY_TREEVIEW);
            Map<String, Object> node = tree.getTreeState().getFocusNode();
            // With no focused node this falls back to root 0, which lists the entries of every
            // category.
            Long id = node == null ? 0 : Long.parseLong(node.get("id").toString());
            Search search = this.getControl(KEY_SEARCH);
            // Clears the search box because the list returns to category filtering rather than
            // search results.
            search.setSearchKey("");
            refreshBillList(id, true);
        }

    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Same refresh as the toolbar button, except that the search text is left in place.
        if ("refresh".equals(key)) {
            TreeView tree = this.getControl(KEY_TREEVIEW);
            Map<String, Object> node = tree.getTreeState().getFocusNode();
            Long id = node == null ? 0L : Long.parseLong(node.get("id").toString());
            refreshBillList(id, true);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Control source = (Control) evt.getSource();
        if (KEY_TREEVIEW.equals(source.getKey())) {
            // The focus node id is parsed as a long, so the root "0" shows the entries of all
            // categories.
            refreshBillList(
                    Long.valueOf(((TreeView) this.getControl("treeviewap")).getTreeState().getFocusNodeId()),
                    true);
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        BillList list = (BillList) this.getView().getControl(KEY_BILLLIST);
        ListSelectedRow info = list.getCurrentSelectedRowInfo();
        if (info != null) {
            Object pk = info.getPrimaryKeyValue();
            DynamicObject item = BusinessDataServiceHelper.loadSingle(pk, "bcm_rulehelperitem",
                                                                      "id,number,name,content");
            Markdown mk = this.getView().getControl("markdownap");
            String content = item.getString("content");
            // Empty content clears the pane, so the previous entry's text does not remain.
            if (StringUtils.isNotEmpty(content)) {
                mk.setText(content);
            } else {
                mk.setText("");
            }
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        if (StringUtils.isNotEmpty(searchText)) {
            String cache = this.getPageCache().get("itemCache");
            // Restores the id-to-"name:number:parent" map that loadItems stored during initTree.
            Map<String, String> itemCache = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(cache);
            boolean found = searchKeywords(searchText, itemCache);
            if (!found) {
                this.getView().showTipNotification(
                                                   ResManager.loadKDString("很抱歉没有找到匹配的帮助信息。", "BizRuleHelpItemTreePlugin_1",
                                                                           "fi-bcm-formplugin", new Object[] {}));
            }

        } else {
            // An empty search resets the list to the root category, which covers everything.
            refreshBillList(0L, true);
        }
    }

    /**
     * Has two modes. When nodeId is 0 and isNodeClick is false (search results), it filters by the
     * ids cached under "items", or by no filter if none are cached. Otherwise it filters by group
     * in the node plus all its descendants.
     */
    private void refreshBillList(Long nodeId, boolean isNodeClick) {
        BillList billList = this.getControl(KEY_BILLLIST);
        final FilterParameter fp = new FilterParameter();
        QFilter filter;
        if (nodeId == 0L && !isNodeClick) {
            //查询时 先加载缓存中的数据
            String items = this.getPageCache().get("items");
            if (StringUtils.isNotEmpty(items)) {
                filter = new QFilter("id", "in", getIDList(items));
            } else {
                filter = null;
            }
        } else {
            List<Long> asList = findChildrenNodes(nodeId);
            filter = new QFilter("group", "in", asList);

        }
        // Copied into a final local so the lambda can capture it. The listener adds the same
        // filter whenever the list asks for its filters.
        final QFilter finalFilter = filter;
        fp.setFilter(finalFilter);
        billList.setFilterParameter(fp);
        billList.addSetFilterListener(event -> {
            event.getQFilters().add(finalFilter);
        });
        billList.refresh();
        // Drops any selection that may not belong to the newly filtered rows.
        billList.clearSelection();

    }


    private boolean searchKeywords(String text, Map<String, String> items) {
        // Returns 0 on a match, which with isNodeClick false switches refreshBillList to id
        // filtering.
        Long nodeId = searchAndShowEntry(text, items);
        if (nodeId != null) {
            refreshBillList(nodeId, false);
            return true;
        } else {
            return false;
        }
    }


    //查找所有子节点
    private List<Long> findChildrenNodes(long id) {
        // A multimap of parent id string to child categories, read from the page cache.
        ArrayListMultimap<String, DynamicObject> allCategories = getAllCategories();
        List<DynamicObject> dynamicObjects = allCategories.get(String.valueOf(id));
        List<Long> childIds = new LinkedList<>();
        // Guava's get returns an empty list rather than null for an unknown key, so a leaf still
        // yields its own id.
        if (!(dynamicObjects == null)) {
            getChild(allCategories, String.valueOf(id), childIds);
        }
        return childIds;
    }


    /**
     * Post-order: descendants are added before the parent. For root 0 with child 10 whose child is
     * 11, the list becomes [11, 10, 0].
     */
    private void getChild(ArrayListMultimap<String, DynamicObject> allCategories, String parentId, List<Long> childIds) {
        List<DynamicObject> dynamicObjects = allCategories.get(parentId);
        for (DynamicObject dynamicObject : dynamicObjects) {
            getChild(allCategories, dynamicObject.getString("id"), childIds);
        }
        childIds.add(Long.parseLong(parentId));
    }


    /**
     * Turns a comma-separated id string into Long values for an "in" filter. A non-numeric piece
     * throws NumberFormatException.
     */
    private List<Object> getIDList(String group) {
        String[] strs = group.split(",");
        List<Object> ids = new ArrayList<>(strs.length);
        for (String str : strs) {
            ids.add(Long.parseLong(str));
        }
        return ids;
    }

    private void initTree() {

        TreeView tree = (TreeView) this.getControl(KEY_TREEVIEW);
        tree.deleteAllNodes();
        // Root node with id "0" and no parent. Categories grouped under the key "0" become its
        // children.
        TreeNode rootNode = new TreeNode("", "0", ResManager.loadKDString("全部",
                                                                           "BizRuleHelpItemTreePlugin_0",
                                                                           "fi-bcm-formplugin", new Object[] {}));
        tree.addNode(rootNode);

        tree.focusNode(rootNode);
        setChildrenNode(rootNode);

        tree.expand("0");
        // Fills "itemCache" so that search has data to read.
        loadItems();
    }

    private Long searchAndShowEntry(String text, Map<String, String> items) {
        // Clears the previous result ids first so that stale ids do not survive a new search.
        this.getPageCache().remove("items");
        StringJoiner joiner = new StringJoiner(",");
        items.forEach((key, value) -> {
            //选项 value= 名称:编码:父id
            if (value.toLowerCase().contains(text.toLowerCase())) {
                joiner.add(key);
            }
        });
        if (joiner.length() == 0) {
            return null;
        }
        // Focuses the root, because search results span all categories.
        showEntry("0");
        this.getPageCache().put("items", joiner.toString());
        return 0L;
    }


    /**
     * Builds the subtree recursively from the cached parent-to-children multimap and attaches
     * children only when at least one exists.
     */
    private void setChildrenNode(TreeNode parentNode) {
        String pNodeId = parentNode.getId();
        ArrayListMultimap<String, DynamicObject> allCategories = getAllCategories();
        List<DynamicObject> list = allCategories.get(pNodeId);
        if (list != null) {
            List<TreeNode> children = new ArrayList<>(10);
            for (DynamicObject dyn : list) {

                // The node's parent is pNodeId, which matches the multimap key it was found under.
                TreeNode node = new TreeNode(pNodeId, dyn.getString("id"), dyn.getString("name"));
                children.add(node);
                for (TreeNode child : children) {
                    setChildrenNode(child);
                }

            }
            if (children.size() > 0) {
                parentNode.setChildren(children);
            }
        }
    }

    private List<TreeNode> getChildNodes(String pNodeId) {
        ArrayListMultimap<String, DynamicObject> allCategories = getAllCategories();
        List<DynamicObject> list = allCategories.get(pNodeId);
        if (list != null) {

            for (DynamicObject dyn : list) {
                String id = dyn.getString("id");
                String title = dyn.getString("name");
                TreeNode node = new TreeNode(pNodeId, id, title);

                if (QueryServiceHelper.exists("bcm_rulehelpercatalog",
                                              new QFilter[] {new QFilter("parent", "=", Long.parseLong(id))})) {
                    //添加子节点
                    node.setChildren(getChildNodes(id));
                }
            }
        }
        DynamicObjectCollection categories = QueryServiceHelper.query("bcm_rulehelpercatalog", "id,parent,name", null);
        List<TreeNode> nodes = new ArrayList<>(categories.size());
        for (DynamicObject category : categories) {
            long pid = category.getLong("parent");
            String parentId = String.valueOf(pid);
            String id = String.valueOf(category.get("id"));
            String title = category.getString("name");
            TreeNode node = new TreeNode(parentId, id, title);
            if (QueryServiceHelper.exists("bcm_rulehelpercatalog",
                                          new QFilter[] {new QFilter("parent", "=", Long.parseLong(id))})) {
                //添加子节点
                node.setChildren(getChildNodes(id));
            }
        }

        return nodes;
    }


    private void showEntry(String nodeId) {

        TreeView tree = this.getControl(KEY_TREEVIEW);
        tree.showNode(nodeId);
        // Focus needs only the node id, so a placeholder node with empty parent and title is
        // passed.
        tree.focusNode(new TreeNode("", nodeId, ""));
    }

    private void loadItems() {
        // Ordered by number. Each entry is stored as id to "name:number:group id", which is the
        // text that search matches against.
        DynamicObjectCollection items = QueryServiceHelper.query("bcm_rulehelperitem", "id,group,number,name",
                                                                 null, "number");
        Map<String, String> cache = new HashMap<>(16);
        for (DynamicObject item : items) {
            long pid = item.getLong("group");
            String parent = String.valueOf(pid);
            String id = String.valueOf(item.get("id"));
            String number = item.getString("number");
            String title = item.getString("name");
            cache.put(id, title + ":" + number + ":" + parent);
        }
        this.getPageCache().put("itemCache", ObjectSerialUtil.toByteSerialized(cache));
    }

    /**
     * The first call queries all catalogs ordered by level and dseq, grouped by parent id. Later
     * calls deserialize the page-cache copy, so each caller gets a fresh object, and catalogs
     * added meanwhile are not seen until the cache entry is gone.
     */
    private ArrayListMultimap<String, DynamicObject> getAllCategories() {
        String categoriesCache = this.getPageCache().get("categoriesCache");
        if (StringUtils.isEmpty(categoriesCache)) {
            ArrayListMultimap<String, DynamicObject> map = ArrayListMultimap.create();
            DynamicObjectCollection categories = QueryServiceHelper.query("bcm_rulehelpercatalog", "id,parent,name",
                                                                          null, "level,dseq");
            for (DynamicObject category : categories) {
                map.put(category.getString("parent"), category);
            }
            categoriesCache = ObjectSerialUtil.toByteSerialized(map);
            this.getPageCache().put("categoriesCache", categoriesCache);
        }

        return (ArrayListMultimap<String, DynamicObject>) ObjectSerialUtil.deSerializedBytes(categoriesCache);
    }

}
