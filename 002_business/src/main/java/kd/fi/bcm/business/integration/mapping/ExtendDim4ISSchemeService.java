package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Presets the dimension data of a scheme on an extension model (bcm_extendsmodel): each
 * extension dimension the model lists becomes a source dimension of the scheme (bcm_isbaseentlist,
 * the extension table's column of the same number) and an extension mapping (mapping type "5",
 * number "DIMENSION-DIMENSION") from that column to the dimension.
 */
public class ExtendDim4ISSchemeService {

	/** The mapping type of an extension dimension's mapping. */
	public static final String EXTEND_MAPPING_TYPE = "5";

	private final DynamicObject scheme;

	public ExtendDim4ISSchemeService(DynamicObject scheme) {
		this.scheme = scheme;
	}

	/** Inserts the source dimensions and extension mappings of the scheme's extension dimensions. */
	public void insertDimPerData() {
		DynamicObject extendsModel = scheme.getDynamicObject("extendsmodel");
		if (extendsModel == null) {
			return;
		}
		DynamicObject model = BusinessDataServiceHelper.loadSingle(extendsModel.getPkValue(), "bcm_extendsmodel");
		if (model == null) {
			return;
		}
		Object schemeId = scheme.getPkValue();
		List<DynamicObject> saved = new ArrayList<>();
		for (DynamicObject row : model.getDynamicObjectCollection("dimentry")) {
			DynamicObject dim = row.getDynamicObject("dimension");
			if (dim == null) {
				continue;
			}
			String number = dim.getString("number");
			DynamicObject source = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
			source.set("id", GlobalIdUtil.genGlobalLongId());
			source.set("number", number);
			source.set("name", dim.getString("name"));
			source.set("scheme", schemeId);
			saved.add(source);

			DynamicObject map = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
			map.set("number", number + "-" + number);
			map.set("name", dim.getString("name"));
			map.set("scheme", schemeId);
			map.set("mappedtype", EXTEND_MAPPING_TYPE);
			DynamicObjectCollection targets = map.getDynamicObjectCollection("isdimmaptargentry");
			targets.addNew().set("tagdimension", dim.getPkValue());
			DynamicObjectCollection sources = map.getDynamicObjectCollection("isdimmapsrcentry");
			sources.addNew().set("srcdimension", source.getPkValue());
			saved.add(map);
		}
		SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
	}
}
