package kd.fi.bcm.business.integrationnew.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The import mode of an integration scheme.
 */
public class ISImportModeUtil {

	private ISImportModeUtil() {
	}

	/** The code of the import mode the scheme is linked to (ISImpModeEnum); "" when it has none. */
	public static String getImportModeBySchemeDI(long schemeId) {
		DynamicObject row = QueryServiceHelper.queryOne("bcm_isscheme", "importmode.importmode",
				new QFilter("id", "=", schemeId).toArray());
		String mode = row == null ? null : row.getString("importmode.importmode");
		return mode == null ? "" : mode;
	}
}
