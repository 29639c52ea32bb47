package kd.fi.bcm.business.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * The common record fields of a row the application writes.
 */
public final class CommonSqlMsgUtil {

	private CommonSqlMsgUtil() {
	}

	/** Marks the row as changed now by the current user (modifier, modifytime). */
	public static void modifi(DynamicObject row) {
		// Only sets the two fields on the row; the row is not saved here.
		row.set("modifier", RequestContext.get().getCurrUserId());
		row.set("modifytime", new Date());
	}
}
