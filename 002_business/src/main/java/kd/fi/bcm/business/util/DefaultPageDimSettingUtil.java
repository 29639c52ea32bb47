package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The default members of templates' page dimensions (bcm_pagedimsetting): a row gives, for a
 * template and a dimension, the member its page starts on, either for one org or for every org
 * (org 0).
 */
public final class DefaultPageDimSettingUtil {

	private DefaultPageDimSettingUtil() {
	}

	/**
	 * The default-member rows (template.id, org.id, dimension.id, dimension.number, member: the
	 * member's id) of the templates for the orgs and the rows for every org; with dimension ids,
	 * only the rows of those dimensions. No template gives no rows.
	 */
	public static DynamicObjectCollection getPageDimSetting(Collection<Long> templateIds, Collection<Long> orgIds, Collection<Long> dimensionIds) {
		Set<Long> orgs = new HashSet<>(orgIds == null ? new ArrayList<>() : orgIds);
		// Org 0 is always added, so the rows for every org come back with the given orgs' rows;
		// callers tell them apart by org.id.
		orgs.add(0L);
		// Null template ids become an empty in-list, which gives no rows.
		QFilter filter = new QFilter("template", "in", templateIds == null ? new ArrayList<>() : new ArrayList<>(templateIds));
		filter.and(new QFilter("org", "in", new ArrayList<>(orgs)));
		// Null dimension ids leave the dimension unfiltered.
		if (dimensionIds != null) {
			filter.and(new QFilter("dimension", "in", new ArrayList<>(dimensionIds)));
		}
		return QueryServiceHelper.query("bcm_pagedimsetting", "id,template.id,org.id,dimension.id,dimension.number,member",
				new QFilter[] { filter }, "template.id,dimension.id");
	}
}
