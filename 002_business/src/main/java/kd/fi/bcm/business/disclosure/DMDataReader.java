package kd.fi.bcm.business.disclosure;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the datasets of financial data models: the datasets (fidm_dataset: type 1 single value, 2
 * multi-value), the definition of a dataset (fidm_dataset_single: its source, member combination,
 * value field, grouping, order and top) and the rows of multi-value datasets
 * (fidm_dataset_multivalue: a row takes a single-value dataset, formula type 1, or a calculation
 * formula, type 2).
 */
public class DMDataReader {

	private static final String SINGLE_FIELDS = "id,dataset,datasrctype,datasrcid,extendsmodelid,extendsmodelnumber,"
			+ "expression,defvalue,value,groupby,orderby,asc,top";

	private DMDataReader() {
	}

	/** The datasets with the ids (with their references, e.g. discmodel.modelsourcetype). */
	public static DynamicObject[] getDataSets(List<Long> dataSetIds) {
		// Loaded as whole objects rather than query rows, so references such as discmodel can be
		// followed.
		return BusinessDataServiceHelper.load(dataSetIds.toArray(), MetadataServiceHelper.getDataEntityType("fidm_dataset"));
	}

	/** The definition of the dataset (its fidm_dataset_single row); null when it has none. */
	public static DynamicObject getSingleDS(Long dataSetId) {
		return BusinessDataServiceHelper.loadSingle("fidm_dataset_single", SINGLE_FIELDS,
				new QFilter[] { new QFilter("dataset", "=", dataSetId) });
	}

	/** The rows of multi-value datasets the filters pass, by number. */
	public static DynamicObjectCollection getMultiDataSetValues(QFilter[] filters) {
		// Rows come in number order. The single columns matter for formula type 1 rows; type 2
		// rows take formulatext.
		return QueryServiceHelper.query("fidm_dataset_multivalue",
				"id,number,formulatype,formulatext,dataset,dataset.discmodel.id,single,single.dataset.id,single.dataset.number",
				filters, "number");
	}
}
