/*
 * Backs the report task list: it decides whether the user-task tab is shown, opens or refreshes
 * the embedded bcm_usertasktree sub-page, and uses the template ids that sub-page sends back to
 * narrow the selected templates. Shared state sits in the page cache under UsertaskTemplateIds,
 * RrefreshPageKey and "SUB_PAGEID_USERTASK", plus a thread-level copy of RrefreshPageKey.
 * saveTemplateIdByUserTask stores the sub-page's template ids and refresh flag, and
 * openUserTaskTreePage reads both flags. Opening sets the page flag to "false", so later opens are
 * skipped until refreshUserTaskTree(false, ...) or refreshUserTaskByImmediate sets it back to
 * "true". Other helpers build the template catalog tree and query cycle tables, template
 * distributions and template rows.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 任务列表：选择模板，过滤树节点帮助类
 */
public class TaskReportHelper {

	private static final String[] DimKeys = { "scenario","year","period" };
	/**
	 * Page-cache key for the JSON list of template ids from the user-task sub-page, and the key
	 * for that list in the sub-page's message parameters.
	 */
	public static final String UsertaskTemplateIds = "usertask_templateids";
	/**
	 * Used as a key in both ThreadCache and the page cache, holding the string "true" or "false";
	 * "false" in either place stops openUserTaskTreePage from running.
	 */
	public static final String RrefreshPageKey = "SUB_PAGEID_USERTASK_REFRESH_FLAG";


	/**
	 * True only when the form was opened under app id "cm".
	 */
	private static boolean isBCM(IFormView formView) {
		return Objects.equals("cm", formView.getFormShowParameter().getAppId());
	}

	/**
	 * The tab shows only when the global IS_SHOW_REPORTTASK flag is on, the app is "cm" and the
	 * form is bcm_report_list; a false at any step makes the rest false.
	 */
	public static boolean showUsertaskTabpage(IFormView formView,boolean isCycleTablesView) {
    	String formId = formView.getFormShowParameter().getFormId();
		boolean show =  ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SHOW_REPORTTASK.getNumber());
		show = show ? isBCM(formView) : false;
		show = show ? Objects.equals("bcm_report_list", formId) : false;
		return show;
	}

	/**
	 * Applies the same decision as visibility of the given tab page control.
	 */
	public static void showUsertaskTabpage(IFormView formView,boolean isCycleTablesView,String tabpageKey) {
		boolean show = showUsertaskTabpage(formView,isCycleTablesView);
		formView.setVisible(show, new String[]{tabpageKey});
	}

	/**
	 * Moves the org tree focus to the org last selected in the user-task list. It returns
	 * selectnode unchanged unless the app is "cm", a cached selection exists and differs from
	 * selectnode, and the form was jumped to from bcm_usertasklist.
	 */
	public static TreeNode getOrgFocusNode( IFormView formView, Long modelId, TreeNode rootTreeNode,TreeNode selectnode, String selectorgKey) {
		String seria = formView.getPageCache().get(selectorgKey);
		@SuppressWarnings("unchecked")
		List<String> selects = StringUtils.isNotEmpty(seria) ? (List<String>)ObjectSerialUtil.deSerializedBytes(seria) : Collections.emptyList();
		// The last cached entry is taken as the current selection; an empty or missing cache gives
		// null, which keeps selectnode.
		String selectorg = CollectionUtils.isNotEmpty(selects) ?selects.get(selects.size()-1) :null;
		if(!isBCM(formView) ||
				StringUtils.isEmpty(selectorg) ||
				Objects.equals(selectorg,selectnode.getId())
				|| !Objects.equals("bcm_usertasklist",TaskOpenMenuHelper.getJumpFrom(formView.getFormShowParameter().getFormId()))) {
             return selectnode;
        }
		// The cached value must be a numeric id string, or Long.valueOf throws
		// NumberFormatException.
		IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, Long.valueOf(selectorg));
		List<TreeNode> hitNode = new ArrayList<>(4);
		// Tree nodes are matched on their text against the member number, not on id.
		rootTreeNode.getTreeNodeListByText(hitNode,node.getNumber(),999);
		if(CollectionUtils.isEmpty(hitNode)) {
			return selectnode;
		}
		List<String> newSelects = new ArrayList<>(1);
		newSelects.add(hitNode.get(0).getId());
		// Replaces the cache with the id of the first hit only, so the cached selection now names
		// a node of this tree.
		formView.getPageCache().put(selectorgKey,ObjectSerialUtil.toByteSerialized(newSelects));
		return hitNode.get(0);
	}

	/**
	 * Shows bcm_usertasktree in the targetKey container, or sends a "refresh" command to a copy
	 * that is already open. It does nothing when the plugin is not a MainPage or the tab is
	 * hidden.
	 */
	@SuppressWarnings("unchecked")
	public static void openUserTaskTreePage(AbstractFormPlugin plugin, String targetKey, Long modelId, String orgName, Long orgId, boolean isCycletable, Map<String, Long> f7IdMap, boolean isCTStatus){

		if(!(plugin instanceof MainPage) || !showUsertaskTabpage(plugin.getView(),isCycletable)) {
			return ;
		}

		//处理刷新逻辑
		 Object fulshFlagOfUserTaskTab = ThreadCache.get(RrefreshPageKey);
		 // A "false" here is set by saveTemplateIdByUserTask from the sub-page's own message, so
		 // handling that message does not reload the sub-page.
		 if(Objects.equals(Boolean.FALSE.toString(),fulshFlagOfUserTaskTab)){
			 return ;
		 }
		 Object subFulshFlagOfUserTaskTab =  plugin.getPageCache().get(RrefreshPageKey);
		 if(Objects.equals(Boolean.FALSE.toString(),subFulshFlagOfUserTaskTab)){
			 return ;
		 }

		 // The sub-page always receives the base org, so a copied org shows the tasks of its
		 // source.
		 orgId = change2BaseOrg(modelId, orgId);
		 // Clears the flag before opening; repeat calls skip until something resets it to "true".
		 refreshUserTaskTree(plugin.getPageCache(),Boolean.FALSE.toString());
		//子页面
		Map<String, Object> params = new HashMap<>(8);
		params.put("KEY_MODEL_ID", modelId);
		params.put("orgName", orgName);
		params.put("orgId", orgId);
		params.put("isCycletable", isCycletable);
		params.put("isCTStatus", isCTStatus);
		// With a null f7IdMap the scenario, year and period keys are left out of the parameters.
		if (null != f7IdMap) {
			params.put(SysDimensionEnum.Scenario.getNumber(), f7IdMap.get("scenariof7id"));
			params.put(SysDimensionEnum.Year.getNumber(), f7IdMap.get("yearf7id"));
			params.put(SysDimensionEnum.Period.getNumber(), f7IdMap.get("periodf7id"));
		}

		String pageIdCacheKey = "SUB_PAGEID_USERTASK" ;
		String formId = "bcm_usertasktree" ;
		String oldPageId = plugin.getPageCache().get(pageIdCacheKey);
		// An existing sub-page is refreshed with the new parameters instead of opening a second
		// one; a stale cached id whose view is gone falls through to a new open.
		if(StringUtils.isNotEmpty(oldPageId) && plugin.getView().getView(oldPageId)!=null){
			CommandParam com = new CommandParam("bcm_report_list",formId,"refresh",params);
			((MainPage) plugin).sendMsg(plugin.getView(),com);
			return ;
		}

		// The new page id is cached so the next call can find this sub-page and send it a refresh.
		String pageId = ((MainPage) plugin).getPageIdAndCache(plugin.getPageCache(), formId);
		plugin.getPageCache().put(pageIdCacheKey,pageId);
		FormShowParameter formParameter = new FormShowParameter();
		formParameter.setFormId(formId);
		formParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formParameter.getOpenStyle().setTargetKey(targetKey);
		formParameter.setPageId(pageId);
		formParameter.setCustomParams(params);
		plugin.getView().showForm(formParameter);
	}



	/**
	 * Returns the member's copy-from id when LongUtil accepts it as valid, otherwise the given id;
	 * for example org 200 copied from 100 gives 100.
	 */
	public static Long change2BaseOrg(Long modelId,Long orgId) {
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		if(LongUtil.isvalidLong(orgNode.getCopyfromId())){
			orgId = orgNode.getCopyfromId();
		}
		return orgId;
	}

	/**
	 * Only a false isTabUsertask arms the next refresh; true leaves the flag as it is.
	 */
	public static void refreshUserTaskTree(boolean isTabUsertask,IPageCache pageCache) {
		if(!isTabUsertask) {
			refreshUserTaskTree(pageCache,Boolean.TRUE.toString());
		}
	}

	private static void refreshUserTaskTree(IPageCache pageCache,String refresh) {
		pageCache.put(RrefreshPageKey,refresh);
	}

	/**
	 * Acts only on the "bcm_usertasktree" operation. The first parameter is a map holding the
	 * template ids and a refresh flag. The ids go to the page cache for filterTemplateByUserTask,
	 * and the flag goes to ThreadCache so that openUserTaskTreePage, running later in the same
	 * thread, can skip reopening.
	 */
	@SuppressWarnings("unchecked")
	public static void saveTemplateIdByUserTask(IFormView formView,CommandParam com) {
		if(Objects.equals(com.getOperation(), "bcm_usertasktree")) {
			formView.getModel();
			IPageCache pageCache = formView.getPageCache();
			Map<String, Object> params = (Map<String, Object>) com.getParam().get(0);
			setFilterTemplateByUserTask(pageCache, (List<Long>) params.get(UsertaskTemplateIds));
			ThreadCache.put(RrefreshPageKey, params.get(RrefreshPageKey));
		}
	}

	private static void setFilterTemplateByUserTask(IPageCache pageCache,List<Long> templateIds) {
		pageCache.put(UsertaskTemplateIds,JacksonUtils.toJson(templateIds));
	}

	 @SuppressWarnings("unchecked")
	public static List<Long> getTemplateByUserTask(IPageCache pageCache) {
		String seria = pageCache.get(UsertaskTemplateIds);
		// A missing value and the literal "null" both give an empty list.
		if(StringUtils.isNotEmpty(seria) && !Objects.equals("null", seria)) {
			return  (List<Long>) JacksonUtils.fromJson(seria, List.class);
		}
		return Collections.emptyList();
	 }

	 /**
	  * When isTabUsertask is true, keeps only the ids the user task allows, taken from
	  * templateByUserTask or else from the cache. For example {1,2,3} with allowed {2} becomes
	  * {2}; an empty allowed list removes all ids.
	  */
	 public static void filterTemplateByUserTask(IPageCache pageCache,Set<Long> selectTemplateIdSet,boolean isTabUsertask,Set<Long> templateByUserTask) {
		if(isTabUsertask) {
			List<Long> tplIdsByUsertask = null==templateByUserTask ? TaskReportHelper.getTemplateByUserTask(pageCache):templateByUserTask.stream().collect(Collectors.toList());
			selectTemplateIdSet.removeIf(e->!(tplIdsByUsertask).contains(e));
		}
	}

 	 /**
 	  * Resetting the page flag first stops it from blocking the open, though a "false" in
 	  * ThreadCache still does.
 	  */
 	 public static void refreshUserTaskByImmediate(AbstractFormPlugin plugin, String targetKey, Long modelId, String orgName, Long orgId, boolean isCycletable, Map<String, Long> f7IdMap, boolean isCTStatus){
		 refreshUserTaskTree(false,plugin.getPageCache());
 		 openUserTaskTreePage(plugin, targetKey, modelId, orgName, orgId, isCycletable, f7IdMap, isCTStatus);
 	 }


	/**
	 * 根据模版目录id获取该目录下的所有子目录和模版
	 * @param templatecatalogList List<Map<String, String>>  模版目录
	 * @param templateColls   DynamicObjectCollection  模版明细
	 * @param templateNodeList	List<TreeNode>  当前目录下的模版节点
	 * @param rootid String   模版目录id
	 * @param root	TreeNode   父目录节点
	 * @param disable 模版节点是否禁用
	 * @return 父目录节点
	 */
	public static TreeNode getTemplateTree(List<Map<String, String>> templatecatalogList, DynamicObjectCollection templateColls,
										   List<TreeNode> templateNodeList, String rootid, TreeNode root, boolean disable) {
		//初始化该模版目录的模版子节点数据
		if (templateNodeList.size() != 0) {
			// Attaches the templates found by the caller as this node's children; catalog entries
			// added below go into that same list.
			root.setChildren(templateNodeList);
		}
		//模版目录没有数据时，返回空结果
		if (templatecatalogList.size() == 0) {
			// With no catalogs a new empty node is returned, not root.
			return new TreeNode();
		}
		//查询根目录下一层的目录与模版
		for (Iterator<Map<String, String>> iter = templatecatalogList.iterator(); iter.hasNext(); ) {
			Map<String, String> map = iter.next(); //获取目录信息
			String fieldId = map.get("id");//目录id
			String fieldName = map.get("name");//目录名
			String parentid = map.get("parentid");//上级目录id
			//如果目录的上级是要查询的目录，则获取这个目录下面的所有数据
			if (parentid.equals(rootid)) {
				//查询该目录下的模版
				if (templateColls != null && templateColls.size() > 0) {
					// Builds a new list per child catalog with the templates whose templatecatalog
					// equals its id; the recursive call attaches the list to that entry.
					templateNodeList = new ArrayList<>();
					for (Iterator<DynamicObject> templateIter = templateColls.iterator(); templateIter.hasNext(); ) {
						DynamicObject templateObject = templateIter.next();
						if (templateObject.get("templatecatalog").toString().equals(fieldId)) {
							TreeNode templateNode = new TreeNode();
							templateNode.setLeaf(true);
							templateNode.setDisabled(disable);
							templateNode.setParentid(fieldId);
							templateNode.setId(templateObject.get("id").toString());
							// When the row has a versionnumber property it is shown with one
							// decimal, so 2 becomes "V2.0" and the text reads "number   name
							// V2.0"; without the property the version part is empty.
							String versionnumber = templateObject.getDynamicObjectType().getProperty("versionnumber") == null ? ""
									: String.format("V%.1f", templateObject.getBigDecimal("versionnumber").floatValue());
							templateNode.setText(templateObject.get("number").toString() + "   " + templateObject.get("name").toString() + "   " + versionnumber);
							templateNode.setData(null);
							templateNodeList.add(templateNode);
						}
					}
				}
				//递归构建子目录
				TreeNode entry = new TreeNode();
				entry.setParentid(parentid);
				entry.setId(fieldId);
				entry.setText(fieldName);
				entry.setData(map.get("number"));
				// Each level scans the whole catalog list again to find its children.
				entry = getTemplateTree(templatecatalogList, templateColls, templateNodeList, fieldId, entry, disable);// 递归调用
				List<TreeNode> children = root.getChildren();
				if (children == null) {
					children = new ArrayList<>();
					root.setChildren(children);
				}
				// A catalog is kept only if it ended up with a child list, either from its
				// templates or from a subcatalog, so one with neither is left out.
				if (entry.getChildren() != null) {
					children.add(entry);
				}
				entry.setIsOpened(true);
			}
		}
		return root;
	}

	/**
	 * Distribution rows of the model; a null or empty cycletableIds means no cycle-table
	 * restriction.
	 */
	public static DynamicObjectCollection getTempDisCycletable(Long modelId, List<Long> cycletableIds) {
		QFilter filter = new QFilter("model", "=", modelId);
		if (CollectionUtils.isNotEmpty(cycletableIds)) {
			filter.and("cycletable", "in", cycletableIds);
		}
		String selectFields = "id, model, template, cycletable, template.number";
		return QueryServiceHelper.query("bcm_tempdiscycletable", selectFields,
				new QFilter[] { filter });
	}

	public static List<String> getTemplateNumbersByCycletable(Long modelId, List<Long> cycletableIds) {
		DynamicObjectCollection list = getTempDisCycletable(modelId, cycletableIds);
		// One entry per distribution row, so a template may repeat.
		return list.stream().map(e -> e.getString("template.number")).collect(Collectors.toList());
	}

	public static List<Long> getTemplateIdsByCycletable(Long modelId, List<Long> cycletableIds) {
		DynamicObjectCollection list = getTempDisCycletable(modelId, cycletableIds);
		return list.stream().map(e -> e.getLong("template")).collect(Collectors.toList());
	}

	public static Map<Long,Long> getTempDisCycletable(Long modelId){
		DynamicObjectCollection disObjs = getTempDisCycletable(modelId,null);
		// Collectors.toMap throws IllegalStateException if one template appears in two rows.
		return disObjs.stream().collect(Collectors.toMap(e->e.getLong("template"),e->e.getLong("cycletable")));
	}

	/**
	 * 查询业务规则
	 * @param modelId
	 * @return
	 */
	public static DynamicObjectCollection getCycleTableList(Long modelId, List<Long> ids, boolean isContainRoot) {
		return getCycleTableList(modelId, ids, isContainRoot, null);
	}


	/**
	 * 查询业务规则
	 * @param modelId
	 * @return
	 */
	public static DynamicObjectCollection getCycleTableList(Long modelId, List<Long> ids, boolean isContainRoot, List<Long> scenarioIds) {
		// isContainRoot false drops rows whose parent id is 0, and a non-empty scenarioIds limits
		// the scenarios.
		QFilter filter = new QFilter("model", "=", modelId);
		if(CollectionUtils.isNotEmpty(ids)){
			filter.and("id","in",ids);
		}
		if(!isContainRoot){
			filter.and("parent.id","!=",0);
		}
		if (CollectionUtils.isNotEmpty(scenarioIds)){
			// Adds 0 to the caller's own list so rows with scenario 0 also match; an unmodifiable
			// list throws here.
			scenarioIds.add(0L);//过滤无限制的
			filter.and("scenario","in", scenarioIds);
		}
		QFilter[] filters = new QFilter[] {filter };
		// number is read twice, the second time under the alias longnumber.
		String selectFields = "id,name,number,scenario,parent,number as longnumber,belongtask";
		String orderBys = "sequence";
		return QueryServiceHelper.query("bcm_cycletable", selectFields, filters,orderBys);
	}


	/**
	 * // 查询模型的所有业务规则
	 * @param modelid
	 * @return
	 */
	public static Set<Long> getAllCycleTables(Long modelid) {
		Collection<Long> allCycleIds = CycleTablesServiceHelper.getAllCycleTables(modelid);
		// A null result from the service becomes an empty set; otherwise a new HashSet of the ids
		// is returned.
		return null != allCycleIds ? Sets.newHashSet(allCycleIds) :Collections.emptySet();
	}

	/**
	 * 查询模版目录
	 * @param modelId
	 * @return
	 */
	public static DynamicObjectCollection getTemplatecatalogList(Long modelId) {
		QFilter filter = new QFilter("model", "=", modelId);
		// The model filter is passed together with the catalog-type filter from
		// TemplateCatalogTypeEnum, and rows come back ordered by longnumber.
		QFilter[] filters = new QFilter[] {filter,TemplateCatalogTypeEnum.getTemplateCalcogFilter() };
		String selectFields = "id,parent,name,longnumber,number";
		String orderBys = "longnumber";
		return QueryServiceHelper.query("bcm_templatecatalog", selectFields, filters,orderBys);
	}

	public static void replaceByCycletable(Long modelId, DynamicObjectCollection result) {
			// Any template row whose id has a valid distributed cycle table gets that cycle table
			// id as its templatecatalog, so grouping by templatecatalog puts it under the cycle
			// table.
			Map<Long, Long> cycletableMap = getTempDisCycletable(modelId);
			result.forEach((c)->{
				Long cycletableId = cycletableMap.get(c.getLong("id"));
				if(LongUtil.isvalidLong(cycletableId)){
					c.set("templatecatalog",cycletableId);
				}
			});
		}


	/**
	 * 查询模版
	 * @param filter
	 * @return
	 */
	public static DynamicObjectCollection queryTemplate(QFilter filter) {
		 // Sorted by sequence, then number and version ascending, so the versions of one template
		 // sit together.
		 String selectFields = "id,name,templatecatalog,number,group,templatecatalog.name";
			// 查询模版
			DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_templateentity",
					selectFields, filter.toArray(),"sequence,number asc,versionnumber asc");// 还是要排序好
		return queryResult;
	}

	/**
	 * 模版-组织范围的mapping
	 * @param selectTemplateIdSet
	 * @param orgRangeBsaeMembers
	 * @return
	*/
	public static Map<Long, Set<Long>> getTemplate2OrgMap(Set<Long> selectTemplateIdSet, Set<Long> orgRangeBsaeMembers) {
		// If either set is empty or null, the result is an immutable empty map.
		if (CollectionUtils.isEmpty(selectTemplateIdSet) || CollectionUtils.isEmpty(orgRangeBsaeMembers)) {
			return Collections.emptyMap();
		}
		// Every template maps to the same orgRangeBsaeMembers set instance, so a change to one
		// value shows in all.
		Map<Long, Set<Long>> map =  new HashMap<>(selectTemplateIdSet.size());
		selectTemplateIdSet.forEach(e ->
			map.put(e, orgRangeBsaeMembers)
		);
		return map;
	}


	/**
	 * {组织范围 [业务规则集1, 业务规则集2, 业务规则集3]}
	 * @param cycleIds 业务规则集合
	 * @param orgIds 组织集合
	 * @return Map<Long, Set < Long>>
	 */
	public static Map<Long, Set<Long>> getCycleTablesDisByOrg(Set<Long> cycleIds, Set<Long> orgIds) {
		// If either set is empty or null, the result is an immutable empty map.
		if (CollectionUtils.isEmpty(cycleIds) || CollectionUtils.isEmpty(orgIds)) {
			return Collections.emptyMap();
		}
		// Keyed by org, each org maps to the same cycleIds set instance.
		Map<Long, Set<Long>> map =  new HashMap<>(orgIds.size());
		orgIds.forEach( e ->
			map.put(e, cycleIds)
		);
		return map;
	}
}
