package kd.fi.bcm.business.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The log of member saves (bcm_dimmemberlog): one row per member-tree node about to be saved, with
 * its model, dimension, entity, number and name, whether it is new or edited, who saved it and
 * when.
 */
public class SaveDimMemberHelper {

	private SaveDimMemberHelper() {
	}

	/** Writes the log row of a node that is about to be saved. */
	public static void saveLog(DynamicObject node) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_dimmemberlog");
		DynamicObject model = node.getDynamicObject("model");
		DynamicObject dimension = node.getDynamicObject("dimension");
		log.set("model", model == null ? 0L : model.getPkValue());
		log.set("dimension", dimension == null ? 0L : dimension.getPkValue());
		log.set("membertype", node.getDataEntityType().getName());
		log.set("memberid", node.getPkValue());
		log.set("number", node.getString("number"));
		Object name = node.get("name");
		log.set("name", name == null ? "" : name.toString());
		log.set("optype", node.getDataEntityState().getFromDatabase() ? "edit" : "new");
		log.set("operator", RequestContext.get().getCurrUserId());
		log.set("optime", new Date());
		SaveServiceHelper.save(new DynamicObject[] { log });
	}
}
