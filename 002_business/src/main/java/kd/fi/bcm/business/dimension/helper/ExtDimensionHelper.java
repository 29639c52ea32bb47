package kd.fi.bcm.business.dimension.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The extension dimension of a model: its groups of extension data models (bcm_extendsgroup).
 */
public class ExtDimensionHelper {

	private ExtDimensionHelper() {
	}

	/** The model's extension group with the number (id, number, name, grouptype); null when none. */
	public static DynamicObject getExtGroupByNumber(Long modelId, String groupNumber) {
		return QueryServiceHelper.queryOne("bcm_extendsgroup", "id,number,name,grouptype",
				new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", groupNumber) });
	}

	/**
	 * The members of the extension model of a work-paper template (its extdimid) among the numbers
	 * (fields id, number, name, dataType: the DataTypeEnum code); none when the template has no
	 * extension model.
	 */
	public static DynamicObjectCollection getSheetExtMemberByTemplate(long modelId, Set<String> numbers, Long templateId) {
		DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "extdimid",
				new QFilter[] { new QFilter("id", "=", templateId) });
		// A missing template does not return early. The query runs with extension model id 0.
		long extModelId = template == null ? 0L : template.getLong("extdimid");
		// The extmodelid.model filter keeps a template of another model from giving fields here.
		return QueryServiceHelper.query("bcm_extmodelfield",
				"extfield.id as id,extfield.number as number,extfield.name as name,extfield.datatype as dataType",
				new QFilter[] { new QFilter("extmodelid", "=", extModelId), new QFilter("extmodelid.model", "=", modelId),
						new QFilter("extfield.number", "in", numbers) });
	}
}
