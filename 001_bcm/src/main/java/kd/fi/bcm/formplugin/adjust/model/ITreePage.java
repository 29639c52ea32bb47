/*
 * Defines a contract for pages that host an organization tree and a template tree, together with
 * the control and cache keys those pages share. The click hooks and selection accessors are no-op
 * defaults, so each page overrides only what it tracks. getTreeModel rebuilds a TreeModel from the
 * page cache of the tree view. getTreeView finds that view either as the current view or through
 * the page pool of the current view's plugins. sendMsg routes a command to the parent view, to the
 * MainPage default, or to both, depending on its receiver.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

/**
 * <h1>树页面接口</h1>
 *
 */
public interface ITreePage extends MainPage {
	
	/**
	 * Control keys for the tab container, the two tree tabs and their tree views.
	 */
	public static String tabap="tabap";

	public static String tabpageap_entity = "myorg_tree";

	public static String tabpageap_template = "myreport_tree";

	public static String treeview_entity = "treeview_entity";

	public static String treeview_template = "treeview_template";

	/**
	 * 树页面需要支持该缓存区
	 */
	public static String cache_treeorg = "cache_treeentity";
	
        /**
	 * 树页面需要支持该缓存区
	 */
    public static String cache_treetemplate = "cache_treetemplate";
	
    /**
     * Keys for storing the selected organization path and id.
     */
    public static String selectOrgPathStr = "selectOrgPathStr"; 
    
    public static String selectOrgIdStr = "selectOrgId"; 
	
	/**
	 * 树结点变化时执行，需要各页面分别实现细节
	 * @param e
	 */
	default void orgTreeNodeClick(TreeNodeEvent e) {
		
	}
	
	/**
	 * 树结点变化时执行，需要各页面分别实现细节
	 * @param e
	 */
	default void templateTreeNodeClick(TreeNodeEvent e) {
		
	}
	
	/**
	 * 获取当前选中自定义类型报告的节点为哪个树id
	 * @return
	 */
	default String getSelectTmpId() {
		// Default when a page does not track a template selection.
		return "0";
	}
	
	default void setSelectTmpId(String selectTmpId) {}
	
	/**
	 * 获取当前选中单据实体节点树id(树id是每棵树自己的id)
	 * @return
	 */
	default String getSelectOrgId() {
		return "0";
	}
	
	default void setSelectOrgId(String selectOrgId) {}
	
	/**
	 * 激活某页签
	 * @param tabKey
	 */
	default void activeTreeTab(String tabKey) {}
	
	default String getActiveTreeTabKey() {return null;}
	
	
	/**
	 * 从树页面缓存区反序列化出树模型
	 * @return
	 */
	default TreeModel<?> getTreeModel(IFormView view,String treeKey) {
		return TreeModel.toTreeModel(getTreeViewPageCache(view), treeKey);
	}

	
	/**
	 * 获取树页面缓存区
	 * @return 页面缓存区
	 */
	default IPageCache getTreeViewPageCache(IFormView view) {
		return getTreeView(view).getPageCache();
	}
	
	/**
	 * 获取树视图页面
	 * @return 树视图页面
	 */
	default IFormView getTreeView(IFormView view) {
		
		// When called from the tree form itself, that view is its own tree view.
		if("bcm_adjusttree_bottom".equals(view.getFormShowParameter().getFormId())) {
			return view;
		}
		
		FormViewPluginProxy curproxy = view.getService(FormViewPluginProxy.class);
		IPageCache iPageCache = null;
		// If several plugins extend AbstractFormPlugin, the loop keeps the page cache of the last
		// one.
		for(IFormPlugin pl: curproxy.getPlugIns()){
			if (AbstractFormPlugin.class.isAssignableFrom(pl.getClass())) {
				iPageCache = AbstractFormPlugin.class.cast(pl).getPageCache();
			}
		}
		// With no such plugin there is no page pool to search, so null is returned.
		if(iPageCache == null) return null;
		Map<String,String> pagePool = getPagePool(iPageCache);
		// Uses the key of the first page-pool entry whose form is bcm_adjusttree_bottom as the
		// page id; if no entry matches, get throws NoSuchElementException.
		return view.getView(pagePool.entrySet().stream().filter(p -> p.getValue().equals("bcm_adjusttree_bottom")).findFirst().get().getKey());
	}
	
	@Override
	default void sendMsg(IFormView curview,CommandParam com) {
		String receiver = com.getReceiver();
		// With no receiver, the command goes to the parent and also through the MainPage default.
		if(StringUtils.isEmpty(receiver)) {
			sendMsgToParent(curview, com);
			MainPage.super.sendMsg(curview, com);
		}else {
			// A receiver equal to the parent's form id goes only to the parent; any other receiver
			// goes only through the MainPage default.
			if(curview.getParentView().getFormShowParameter().getFormId().equals(receiver)) {
				sendMsgToParent(curview, com);
			}else {
				MainPage.super.sendMsg(curview, com);
			}
		}
	}
	
	default void sendMsgToParent(IFormView curview,CommandParam com) {
		// Without a current view or a parent there is nothing to send to.
		if(curview == null || curview.getParentView() == null) {
			return ;
		}
		
		MainPage.super.sendMsg(curview.getParentView(), com);
		curview.sendFormAction(curview.getParentView());
	}
	
}
