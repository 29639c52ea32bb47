/*
 * Runs the F7 list for picking an investment relation type, split into a static share-ratio tab
 * and a dynamic share-ratio tab. The active tab's category code is kept in the page cache under
 * "categorized". The tab-click, filter-search and pager handlers all rebuild the list filter from
 * three parts: the caller's "model" parameter, that cached category, and enabled status.
 * afterCreateNewData must run before searching or paging, because it seeds the cache with the
 * category of the caller's last selection, or with the static category if there was none.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ListboxItem;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;

public class InvRelationTypeF7formPlugin extends AbstractListPlugin implements ListboxClickListener, PagerClickListener {
	
	@Override
	public void registerListener(EventObject e) {
		// Tab clicks on the list box and page changes on the bill list both come back to this
		// plugin, so each of them can reapply the category filter.
		Listbox listbox = (Listbox) this.getView().getControl("listboxap");
		listbox.addListboxClickListener(this);

		BillList billList = (BillList) getView().getControl("billlistap");
		billList.addPagerClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// This is the value the caller had chosen before. It may be absent, which selects the else
		// branch below.
		JSONObject invrelatypebase = (JSONObject) this.getView().getFormShowParameter().getCustomParam("invrelatypebase");
		Listbox listbox = (Listbox) this.getView().getControl("listboxap");
		List<ListboxItem> listboxItems = new ArrayList<>();
		// 静态股比
		ListboxItem node = new ListboxItem();
		// These item ids are the keys that listboxClick switches on, so they must stay in step
		// with it.
		node.setId("relation_tab");
		node.setContent(ResManager.loadKDString("静态股比", "StandardF7FormPlugin_0", "bos-form-business", new Object[0]));
		listboxItems.add(node);
		// 动态股比
		node = new ListboxItem();
		node.setId("change_type_tab");
		node.setContent(ResManager.loadKDString("动态股比", "StandardF7FormPlugin_1", "bos-form-business", new Object[0]));
		listboxItems.add(node);

		listbox.addItems(listboxItems);
		// 字段传值，按上次所选页签显示
		if (Objects.nonNull(invrelatypebase)) {
			String categorized = invrelatypebase.getString("categorized");
			// Any category other than change_type, including unknown codes, opens the static tab.
			// The raw code is still cached as it is.
			if (categorized.equals(InvRelationTypeConstant.CatalogEnum.change_type.getCode()))
				listbox.activeItem("change_type_tab");
			else
				listbox.activeItem("relation_tab");
			getPageCache().put("categorized", categorized);
		} else {
			listbox.activeItem("relation_tab");
			// With no previous value, the static category is cached so that later searches and
			// page changes match the tab shown.
			getPageCache().put("categorized", InvRelationTypeConstant.CatalogEnum.relation.getCode());
		}
	}

	/**
	 * Switches the list to static-ratio types. For example, if the caller passed model 5, the
	 * filters become model.id = 5, categorized = relation code, status = enabled.
	 */
	private void loadAllDatas() {
		ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("model.id", "=", param.getCustomParam("model")));
		qFilters.add(new QFilter("categorized", "=", InvRelationTypeConstant.CatalogEnum.relation.getCode()));
		qFilters.add(new QFilter("status", "=", InvRelationTypeConstant.StatusEnum.ENABLE.getCode()));
		// Replaces the whole filter list, so any filters that were applied earlier are dropped.
		param.getListFilterParameter().setQFilters(qFilters);

		// Keeping the cache in step with the tab lets later search and pager events rebuild the
		// same category.
		getPageCache().put("categorized", InvRelationTypeConstant.CatalogEnum.relation.getCode());

		BillList billList = (BillList) getView().getControl("billlistap");
		// Going back to page 1 makes the newly filtered results start from their first page.
		billList.setPageIndex(1);
	}

	private void loadUserFavoriteDatas() {
		ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("model.id", "=", param.getCustomParam("model")));
		// Same steps as loadAllDatas, but restricted to the change_type category.
		qFilters.add(new QFilter("categorized", "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode()));
		qFilters.add(new QFilter("status", "=", InvRelationTypeConstant.StatusEnum.ENABLE.getCode()));
		param.getListFilterParameter().setQFilters(qFilters);

		getPageCache().put("categorized", InvRelationTypeConstant.CatalogEnum.change_type.getCode());

		BillList billList = (BillList) getView().getControl("billlistap");
		billList.setPageIndex(1);
	}
	/**
	 * 页签点击事件
	 */	
	@Override	
	public void listboxClick(ListboxEvent event) {			
		// Item ids other than the two tabs fall to the default branch and change nothing.
		String itemKey = event.getItemId();		
		switch (itemKey) {				
			case "relation_tab":						
				loadAllDatas();					
				break;				
			case "change_type_tab":					
				loadUserFavoriteDatas();					
				break;				
			default:		
				break;			
		}	
	}
	/**
	  * 重写过滤容器查询按钮点击事件
	  */	
	@Override	
	public void filterContainerSearchClick(FilterContainerSearchClickArgs filterContainerSearchClickArgs) {		
		// The base filters are added onto the user's quick filters, so a search can never leave
		// the model, the active category or the enabled records.
		List<QFilter> fastQFilters = filterContainerSearchClickArgs.getFastQFilters();
		ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter(); 
		fastQFilters.add(new QFilter("model.id", "=", param.getCustomParam("model")));
		// Reads the category cached by afterCreateNewData or by the last tab click.
		fastQFilters.add(new QFilter("categorized", "=", this.getPageCache().get("categorized")));
		fastQFilters.add(new QFilter("status", "=", InvRelationTypeConstant.StatusEnum.ENABLE.getCode()));
		param.getListFilterParameter().setQFilters(fastQFilters);	
	}	
	/**	
	 * 分页点击事件	
	 */	
	@Override	
	public void pagerClick(PagerClickEvent pagerClickEvent) {		
		ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();	
		// Rebuilds only the three base filters for the cached category before the list loads the
		// requested page.
		List<QFilter> qFilters = new ArrayList<>(16);		
		qFilters.add(new QFilter("model.id", "=", param.getCustomParam("model")));
		qFilters.add(new QFilter("categorized", "=", this.getPageCache().get("categorized")));
		qFilters.add(new QFilter("status", "=", InvRelationTypeConstant.StatusEnum.ENABLE.getCode()));
		param.getListFilterParameter().setQFilters(qFilters);	
	}
}
