package kd.fi.bcm.business.extdata;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Where the extension data of a model's extension group is kept: the column of each user-defined
 * dimension (bcm_dimension.fieldmapped) and of each extension field of the group's models
 * (bcm_structofextend.fieldmapped).
 */
public class ExtFieldMappedService {

	private final Long modelId;
	private final String groupNumber;

	public ExtFieldMappedService(Long modelId, String groupNumber) {
		this.modelId = modelId;
		this.groupNumber = groupNumber;
	}

	/** Dimension number to its column, for the model's dimensions of the numbers that have one. */
	public Map<String, String> getDimsFieldMapped(String[] dimNumbers) {
		Map<String, String> mapped = new LinkedHashMap<>();
		// An empty array gives an empty map without a query.
		if (dimNumbers.length == 0) {
			return mapped;
		}
		// Rows come in dimension sequence (dseq), so the map follows that order, not the order of
		// the numbers given.
		for (DynamicObject d : QueryServiceHelper.query("bcm_dimension", "number,fieldmapped", new QFilter[] {
				new QFilter("model", "=", modelId), new QFilter("number", "in", Arrays.asList(dimNumbers)) }, "dseq")) {
			String column = d.getString("fieldmapped");
			// A dimension without a column is left out of the map.
			if (column != null && !column.isEmpty()) {
				mapped.put(d.getString("number"), column);
			}
		}
		return mapped;
	}

	/** Extension field number to its column, for the fields of the numbers the group's models have. */
	public Map<String, String> getColsFieldMapped(String[] fieldNumbers) {
		Map<String, String> mapped = new LinkedHashMap<>();
		if (fieldNumbers.length == 0) {
			return mapped;
		}
		for (DynamicObject f : QueryServiceHelper.query("bcm_extmodelfield", "extfield.number,extfield.fieldmapped",
				new QFilter[] { new QFilter("extmodelid.model", "=", modelId),
						new QFilter("extmodelid.extendsgroup.number", "=", groupNumber),
						new QFilter("extfield.number", "in", Arrays.asList(fieldNumbers)) })) {
			String column = f.getString("extfield.fieldmapped");
			if (column != null && !column.isEmpty()) {
				// When several models of the group have the field, the last row read sets its
				// column.
				mapped.put(f.getString("extfield.number"), column);
			}
		}
		// Puts the columns in the order of the numbers given; a number given twice appears once.
		Map<String, String> ordered = new LinkedHashMap<>();
		for (String n : fieldNumbers) {
			if (mapped.containsKey(n)) {
				ordered.put(n, mapped.get(n));
			}
		}
		return ordered;
	}
}
