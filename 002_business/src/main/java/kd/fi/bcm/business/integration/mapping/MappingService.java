package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;

/**
 * Presets the dimension mappings of a scheme: a model dimension whose number or short number is
 * the number of one of the scheme's source dimensions gets a simple mapping from it
 * ("DIMENSION-SOURCE").
 */
public class MappingService {

	private final DynamicObject scheme;
	private final boolean keepMapped;

	/**
	 * @param keepMapped a dimension that a mapping of the scheme already feeds keeps it and gets no
	 *                   preset one
	 */
	public MappingService(DynamicObject scheme, boolean keepMapped) {
		this.scheme = scheme;
		this.keepMapped = keepMapped;
	}

	/** Inserts the preset mappings; the number of mappings inserted. */
	public int insertDimPreData() {
		Object schemeId = scheme.getPkValue();
		Set<String> mapped = new HashSet<>();
		if (keepMapped) {
			for (DynamicObject m : QueryServiceHelper.query("bcm_isdimmap", "number",
					new QFilter("scheme", "=", schemeId).toArray())) {
				mapped.add(m.getString("number").split("-")[0].toLowerCase(Locale.ENGLISH));
			}
		}
		List<DynamicObject> sources = new ArrayList<>();
		for (DynamicObject s : QueryServiceHelper.query("bcm_isbaseentlist", "number",
				new QFilter("scheme", "=", schemeId).toArray(), "number")) {
			sources.add(s);
		}
		List<DynamicObject> maps = new ArrayList<>();
		for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber",
				new QFilter("model", "=", scheme.getLong("model.id")).toArray(), "dseq")) {
			String number = dim.getString("number");
			if (mapped.contains(number.toLowerCase(Locale.ENGLISH))) {
				continue;
			}
			for (DynamicObject s : sources) {
				String src = s.getString("number");
				if (src.equalsIgnoreCase(number) || src.equalsIgnoreCase(dim.getString("shortnumber"))) {
					DynamicObject map = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
					map.set("number", number + "-" + src);
					map.set("name", dim.getString("name"));
					map.set("scheme", schemeId);
					map.set("mappedtype", DimMappTypeEnum.SIMPLE.getCode());
					maps.add(map);
					break;
				}
			}
		}
		SaveServiceHelper.save(maps.toArray(new DynamicObject[0]));
		return maps.size();
	}
}
