package kd.fi.bcm.business.permission.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The permission items of the application's pages (bcm_permitemconfig): which item of which entity
 * a page's button needs, and which items a user of a public model views with. Read from the
 * configuration on each call, so a changed configuration counts at once.
 */
public class BcmPermSingleModel {

	/**
	 * The class holds no state of its own, so one shared instance serves every caller.
	 */
	private static final BcmPermSingleModel INSTANCE = new BcmPermSingleModel();

	private static final String ENTITY = "bcm_permitemconfig";

	private BcmPermSingleModel() {
	}

	public static BcmPermSingleModel getInstance() {
		return INSTANCE;
	}

	/** Page entity -> (button key -> "permentity@permitem"). */
	public Map<String, Map<String, String>> getPermitem() {
		Map<String, Map<String, String>> items = new LinkedHashMap<>();
		for (DynamicObject row : QueryServiceHelper.query(ENTITY, "entity,opkey,permentity,permitemid",
				new QFilter[] { new QFilter("opkey", "!=", "") }, "id")) {
			items.computeIfAbsent(row.getString("entity"), k -> new LinkedHashMap<>()).put(row.getString("opkey"),
					row.getString("permentity") + "@" + row.getString("permitemid"));
		}
		return items;
	}

	/** Entity -> the permission items a public model's users view it with. */
	public Map<String, List<String>> getPermbyentity() {
		Map<String, List<String>> items = new LinkedHashMap<>();
		for (DynamicObject row : QueryServiceHelper.query(ENTITY, "permentity,permitemid",
				new QFilter[] { new QFilter("isquery", "=", Boolean.TRUE) }, "id")) {
			List<String> list = items.computeIfAbsent(row.getString("permentity"), k -> new ArrayList<>());
			// Each permission item is listed once per entity, in the order of its first row by id.
			if (!list.contains(row.getString("permitemid"))) {
				list.add(row.getString("permitemid"));
			}
		}
		return items;
	}
}
