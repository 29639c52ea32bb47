package kd.fi.bcm.business.scheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The dimensions of a model (bcm_dimension, in their order): what the entries of its adjustments
 * and templates carry, one field (the dimension's field mapping) per dimension. Read once per
 * context.
 */
public class SchemeContext {

	private final long model;
	private String modelNumber;
	private List<Dimension> dimensions;
	private Map<String, Dimension> numberMap;

	public SchemeContext(long model) {
		this.model = model;
	}

	public long getModel() {
		return model;
	}

	public String getModelNumber() {
		// Read on first use and kept for the life of this context.
		if (modelNumber == null) {
			modelNumber = MemberReader.findModelNumberById(model);
		}
		return modelNumber;
	}

	/** The model's dimensions in their order. */
	public List<Dimension> getDimensions() {
		if (dimensions == null) {
			List<Dimension> dims = new ArrayList<>();
			for (DynamicObject row : QueryServiceHelper.query("bcm_dimension",
					"id,number,name,shortnumber,fieldmapped,membermodel,dseq", new QFilter("model", "=", model).toArray(),
					"dseq,id")) {
				Dimension dim = new Dimension(row);
				dim.setMembermodel(row.getString("membermodel"));
				dim.setSeq(row.getInt("dseq"));
				dims.add(dim);
			}
			// Unmodifiable, so callers cannot change the list this context keeps.
			dimensions = Collections.unmodifiableList(dims);
		}
		return dimensions;
	}

	/** The model's dimensions by number. */
	public Map<String, Dimension> getNumberMap() {
		// Built once from getDimensions; two dimensions with the same number leave the later one
		// in the map.
		if (numberMap == null) {
			Map<String, Dimension> map = new LinkedHashMap<>();
			for (Dimension dim : getDimensions()) {
				map.put(dim.getNumber(), dim);
			}
			numberMap = map;
		}
		return numberMap;
	}

	/** The dimension of the number; null when the model has none. */
	public Dimension getDimensionByNumber(String number) {
		return getNumberMap().get(number);
	}
}
