/*
 * Keeps a task catalog's system task configuration rows in bcm_taskconfig in step with the catalog
 * on save. A first save creates a root task named after the catalog and a parameter-prompt child
 * under it. It also creates a description child when issystaskexplain is set. A later save renames
 * the root task and then adds or deletes the description rows to match the option. The shared
 * helper builds and saves each configuration row with the current user and time.
 */
package kd.fi.bcm.opplugin.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 *
 * @Description : 任务管理界面保存插件
 */
public class TaskCatalogSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new TaskCatalogSaveValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		// 任务管理
        DynamicObject catalog = bills[0];
        Object catalogid = catalog.getPkValue();
        List<Object> list = new ArrayList<>();
        // Whether the primary key already exists in bcm_taskcatalog decides between an edit (true)
        // and a first save (false).
        boolean isExist = QueryServiceHelper.exists("bcm_taskcatalog", catalogid);// 新增or修改
        boolean isSystask = catalog.getBoolean("issystaskexplain");// 是否启用系统任务说明
        if (isExist) { // 修改任务管理
        	 // 更新根任务
            QFilter filter1 = new QFilter("taskcatalog", "=", catalogid);
            QFilter filter2 = new QFilter("tasktype", "=", 2);
            QFilter filter3 = new QFilter("number", "=", "root");
            // The root task is the row numbered "root" in this catalog. Only name, modifier and
            // modifytime are loaded, and the name is changed to match the catalog.
            DynamicObject roottask = BusinessDataServiceHelper.loadSingle("bcm_taskconfig","name,modifier,modifytime",new QFilter[]{filter1,filter3});
            roottask.set("name", catalog.getString("name"));
            roottask.set("modifier", RequestContext.get().getUserId());
            roottask.set("modifytime", TimeServiceHelper.getCurrentSystemTime());
            SaveServiceHelper.save(new DynamicObject[] { roottask});

    		// 判断是否生成了任务描述
            QFilter[] filters = new QFilter[] { filter1,filter2};
    		if (isSystask && !QueryServiceHelper.exists("bcm_taskconfig",filters)) {
				saveDefaultTaskConf(catalog,ResManager.loadKDString("任务说明", "TaskCatalogSaveOp_0", "fi-bcm-opplugin", new Object[] {}), "rootdiscribe", roottask.getLong("id"),"root.rootdiscribe", 1, 1,catalogid, 2, true);
			}
    		// Turning the option off deletes the catalog's description task rows and its
    		// bcm_taskexplain rows.
    		if (!isSystask) {
    			DeleteServiceHelper.delete("bcm_taskconfig", filters);
    			QFilter filter4 = new QFilter("taskcatalog", "=", catalogid);
    			DeleteServiceHelper.delete("bcm_taskexplain", new QFilter[]{filter4});
    		}
		} else {
			// 根任务
			Object[] pks = saveDefaultTaskConf(catalog,catalog.getString("name"), "root", 0, "root", 0, 1, catalogid, 0, false);
			// Save returns the saved objects, and the root's id becomes the parent of both
			// children. That is why the root must be saved before them.
			DynamicObject roottask = (DynamicObject) pks[0];
			// 提示重新配置任务参数
			saveDefaultTaskConf(catalog,ResManager.loadKDString("请点击配置任务参数", "TaskCatalogSaveOp_1", "fi-bcm-opplugin", new Object[] {}), "rootparam", roottask.getLong("id"),"root.rootparam", 1, 2,catalogid, 1, true);
			// 根任务描述
			if (isSystask) {
				saveDefaultTaskConf(catalog,ResManager.loadKDString("任务说明", "TaskCatalogSaveOp_0", "fi-bcm-opplugin", new Object[] {}), "rootdiscribe", roottask.getLong("id"),"root.rootdiscribe", 1, 1,catalogid, 2, true);
			}
			// 新建任务管理，将id放入集合
			list.add(catalog.getLong("id"));
		}
		// Only a new catalog's id goes into the success list, so an edit passes an empty list.
		operationResult.setSuccessPkIds(list);
	}

	// 生成系统任务
	private Object[]  saveDefaultTaskConf(DynamicObject catalog,String name, String number, Object parentid, String longnumber,int level, int seq, Object taskcatalogid, int tasktype, boolean isleaf) {
		// Builds one bcm_taskconfig row from the arguments, with creator and modifier set to the
		// current user and both times set to now. The model is taken from the catalog's model, so
		// the catalog must carry a model.
		DynamicObject taskconf = BusinessDataServiceHelper.newDynamicObject("bcm_taskconfig");
		taskconf.set("name", new LocaleString(name));
		taskconf.set("number", number);
		taskconf.set("parent", parentid);
		taskconf.set("longnumber", longnumber);
		taskconf.set("level", level);
		taskconf.set("isleaf", isleaf);
		taskconf.set("kseq", seq);
		taskconf.set("taskcatalog", taskcatalogid);
		taskconf.set("tasktype", tasktype);
		taskconf.set("createtime", TimeServiceHelper.getCurrentSystemTime());
		taskconf.set("creator", RequestContext.get().getUserId());
		taskconf.set("modifytime", TimeServiceHelper.getCurrentSystemTime());
		taskconf.set("modifier", RequestContext.get().getUserId());
		taskconf.set("model", catalog.getDynamicObject("model").getPkValue());
		return  SaveServiceHelper.save(new DynamicObject[] { taskconf });
	}

}
