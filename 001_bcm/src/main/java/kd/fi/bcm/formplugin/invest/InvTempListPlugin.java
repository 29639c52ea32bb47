/*
 * Shows a selectable list of elimination templates and returns the rows the user picks to the
 * parent view. When the form is created, the list is limited to templates distributed to the given
 * org, the given relation-type number and category, the model, and the scenario when one is
 * passed. afterBindData also listens to the list's own bind events, and it preselects rows whose
 * primary keys appear in the "value" parameter. Pressing btn_ok sends the selected rows back and
 * closes the view.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.ListCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.fi.bcm.business.invest.sheet.InvTemplateDistributionService;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class InvTempListPlugin extends AbstractBaseFormPlugin {

	private static final Log logger = LogFactory.getLog(InvTempListPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btn_ok");
		BillList billlist = this.getControl("billlistap");
		// The same afterBindData handler is also registered for the list control, so preselection
		// runs again when the list binds its rows.
		billlist.addAfterBindDataListener(this::afterBindData);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		BillList billlist = this.getControl("billlistap");
		// The model and scenario parameters are cast directly and must already be Long values or
		// null. orgId is converted through LongUtil instead.
		Long model =(Long) this.getFormCustomParam("model");
		FilterParameter fp = new FilterParameter();
		Long orgId =LongUtil.toLong(this.getFormCustomParam("orgId"));
		Long scenarioId  = (Long) this.getFormCustomParam("scenario");
		// This returns the template numbers distributed to this org under the model. They limit
		// billno through the "in" filter below.
		Set<String> tplNumbers = InvTemplateDistributionService.queryTemplateByEntityId(model, orgId, "bcm_invelimtplassign");
		QFilter filter = new QFilter("invrelatypebase.number","=",this.getFormCustomParam("invrelatypeNumber"));
		filter.and(new QFilter("invrelatypebase.categorized","=",this.getFormCustomParam("categorized")));
		// Without a scenario, templates from every scenario of the matching relation type are
		// listed.
		if(scenarioId !=null){
			filter.and(new QFilter("scenario.id","=",scenarioId));
		}
		filter.and("billno","in",tplNumbers);
		List<QFilter> qlist=new ArrayList<>();
		qlist.add(filter);
		fp.setQFilters(qlist);
		// The model condition is added as a second QFilter next to the combined filter.
		fp.getQFilters().add(new QFilter("model","=",model));
		billlist.setFilterParameter(fp);
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		if(this.getFormCustomParam("value")!=null){
			// Each element must be a JSONObject carrying an "id" that is compared with the list's
			// primary keys.
			List value =(List) this.getFormCustomParam("value");
			List<Integer> list = new ArrayList();
			BillList billlistap = this.getControl("billlistap");
			int [] ints =null;
			// This is the fallback row set. It is replaced by the rows the list cache holds for
			// the current page, and if the reflection fails the error is logged and the fallback
			// is kept.
			ListSelectedRowCollection currentListAllRowCollection =billlistap.getCurrentListAllRowCollection();
			// 通过反射读取列表缓存中的当前页全部行
			try {
				Field listCache = billlistap.getClass().getDeclaredField("listCache");
				ReflectionUtils.makeAccessible(listCache);
				ListCache listCacheObj=(ListCache) listCache.get(billlistap);
				Method getAllRowsMethod = listCacheObj.getClass().getDeclaredMethod("getCurrentListAllRowCollection");
				ReflectionUtils.makeAccessible(getAllRowsMethod);
				currentListAllRowCollection = (ListSelectedRowCollection) getAllRowsMethod.invoke(listCacheObj);
			} catch (NoSuchFieldException | IllegalAccessException | NoSuchMethodException | InvocationTargetException exception) {
				logger.error(exception);
			}
			// Each requested id is checked against every row currently loaded. For example, ids
			// [10, 20] with id 20 at rowKey 3 give the selection [3], and ids not among the loaded
			// rows are skipped.
			for(Object object :value){
				JSONObject jsonObject =(JSONObject) object;
				Long id = jsonObject.getLong("id");
				for (ListSelectedRow listSelectedRow : currentListAllRowCollection) {
					// The cast assumes the list's primary keys are Long values.
					Long  primaryKeyValue = (Long)listSelectedRow.getPrimaryKeyValue();
					if(id.equals(primaryKeyValue)){
						list.add(listSelectedRow.getRowKey());
					}
				}
			}
			// selectRows needs a primitive int array, so the collected row keys are copied into
			// one.
			ints = new int[list.size()];
			for(int i=0;i< list.size();i++){
				int rowKey=list.get(i);
				ints[i]=rowKey;
			}
			if(ints!=null){
				billlistap.selectRows(ints);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if (StringUtils.equalsIgnoreCase("btn_ok", key)) {
			BillList billlistap = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
			// The parent receives the selected rows as a ListSelectedRowCollection, and only then
			// is the view closed.
			this.getView().returnDataToParent(selectedRows);
			this.getView().close();
		}

	}
}
