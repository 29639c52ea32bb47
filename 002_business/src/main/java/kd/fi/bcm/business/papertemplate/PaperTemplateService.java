package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

/**
 * The investment work-paper templates (bcm_papertemplate) as their papers read them.
 */
public final class PaperTemplateService {

	private static final String TEMPLATE = "bcm_papertemplate";

	private PaperTemplateService() {
	}

	/**
	 * The relation types of each template, by template id: one row per relation type (fields id,
	 * invrelationtype.fbasedataid and its number, name and categorized), in the order they were
	 * set; a template without relation types has none.
	 */
	public static Map<Long, List<DynamicObject>> buildTemp2RelationBy(Set<Long> templateIds) {
		Map<Long, List<DynamicObject>> result = new HashMap<>();
		// Null or empty ids return an empty map without a query, so the "in" filter never gets an
		// empty set.
		if (templateIds == null || templateIds.isEmpty()) {
			return result;
		}
		for (DynamicObject row : QueryServiceHelper.query(TEMPLATE,
				"id,invrelationtype.fbasedataid,invrelationtype.fbasedataid.number,"
						+ "invrelationtype.fbasedataid.name,invrelationtype.fbasedataid.categorized",
				new QFilter[] { new QFilter("id", "in", templateIds) })) {
			// Rows whose relation type id is 0 are skipped. A template without types is then
			// absent from the map rather than mapped to an empty list.
			if (row.getLong("invrelationtype.fbasedataid") != 0L) {
				result.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>()).add(row);
			}
		}
		return result;
	}

	/**
	 * The relation type a template's paper takes for a unit that names none: the first static
	 * relation type of the template, else its first one, else direct holding.
	 */
	public static String getDefaultRelationTypeNumber(long templateId) {
		List<DynamicObject> types = buildTemp2RelationBy(java.util.Collections.singleton(templateId))
				.getOrDefault(templateId, new ArrayList<>());
		for (DynamicObject type : types) {
			// A static (relation catalog) type is preferred even when another type was set before
			// it.
			if (InvRelationTypeConstant.CatalogEnum.relation.getCode()
					.equals(type.getString("invrelationtype.fbasedataid.categorized"))) {
				return type.getString("invrelationtype.fbasedataid.number");
			}
		}
		return types.isEmpty() ? InvRelaTypeEnum.DirectRelaType.getType()
				: types.get(0).getString("invrelationtype.fbasedataid.number");
	}

	/**
	 * The kind of the templates filed under a catalog (TemplateCatalogEnum's templatetype), by the
	 * root of the catalog's long number ("RptAdjust!Elim" is under RptAdjust); a catalog under
	 * no known root holds general adjustment templates, the tree's own kind.
	 */
	public static String getTemplateTypeByLongnumber(String longnumber) {
		// Only the first segment counts, so "RptAdjust!Elim" gives "RptAdjust". A null long number
		// is read as an empty root.
		String root = longnumber == null ? "" : longnumber.split("!")[0];
		kd.fi.bcm.common.enums.TemplateCatalogEnum kind = kd.fi.bcm.common.enums.TemplateCatalogEnum.getByNumber(root);
		// A root that getByNumber does not know falls back to PRTADJUST's template type.
		return (kind == null ? kd.fi.bcm.common.enums.TemplateCatalogEnum.PRTADJUST : kind).getTemplatetype();
	}
}
