package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * The two sides of an integration scheme's mapping: the source system (issrc) and the target
 * (istarg, the scheme's model). Before a scheme's mappings are preset each side puts out what the
 * mapping forms offer of it.
 */
public class MappingContext {

	/** One side of the mapping. */
	public static final class Side {
		private final boolean source;

		Side(boolean source) {
			this.source = source;
		}

		public boolean isSource() {
			return source;
		}

		/**
		 * Puts out the side's dimensions for the scheme. The source: one source dimension
		 * (bcm_isbaseentlist) for each column of the scheme's source table other than its measure,
		 * its text field and the keys, when the table exists. The target: the scheme's model must have
		 * dimensions to map to.
		 */
		public void preOutEntityData(DynamicObject scheme) {
			if (source) {
				presetSourceDimensions(scheme);
			} else if (!QueryServiceHelper.exists("bcm_dimension",
					new QFilter("model", "=", scheme.getLong("model.id")).toArray())) {
				throw new KDBizException(String.format(ResManager.loadKDString("体系%s没有可映射的维度。",
						"MappingContext_0", "fi-bcm-business"), scheme.getString("model.number")));
			}
		}

		private static void presetSourceDimensions(DynamicObject scheme) {
			String table = DIIntegrationUtil.getSourceTable(scheme);
			if (!DIIntegrationUtil.existsTable(table)) {
				return;
			}
			Set<String> skip = new HashSet<>();
			skip.add("fid");
			skip.add("fexecuteid");
			skip.add("fdatafrom");
			skip.add(("f" + scheme.getString("singlemetric")).toLowerCase(Locale.ENGLISH));
			skip.add(("f" + scheme.getString("textfield")).toLowerCase(Locale.ENGLISH));
			List<DynamicObject> rows = new ArrayList<>();
			for (String column : DB.getColumnNames(BCMConstant.DBROUTE, table)) {
				String c = column.toLowerCase(Locale.ENGLISH);
				if (skip.contains(c) || !c.startsWith("f")) {
					continue;
				}
				DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
				dim.set("id", GlobalIdUtil.genGlobalLongId());
				dim.set("number", c.substring(1));
				dim.set("name", c.substring(1));
				dim.set("scheme", scheme.getPkValue());
				rows.add(dim);
			}
			SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
		}
	}

	private final Side source = new Side(true);
	private final Side target = new Side(false);

	public MappingContext(DynamicObject scheme) {
		if (scheme.getDynamicObject("issrc") == null || scheme.getDynamicObject("istarg") == null) {
			throw new KDBizException(ResManager.loadKDString("方案未设置来源系统或目标系统。", "MappingContext_1",
					"fi-bcm-business"));
		}
	}

	public Side getSource() {
		return source;
	}

	public Side getTarget() {
		return target;
	}
}
