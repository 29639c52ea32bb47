package kd.fi.bcm.formplugin.faranalysis;

import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.DataSetExtService;

/**
 * The calculation of analysis cards: the values of a dataset's variables.
 */
public class AnalysisCalcHelper {

	private AnalysisCalcHelper() {
	}

	/**
	 * The values of the variables of the dataset of the financial data model: the defaults its
	 * chapter and itself give, then the values of the variable list (modifyvalue: a dimension
	 * variable's member number, the value of any other), by variable number. A dataset the model
	 * does not have is refused.
	 */
	public static Map<String, Object> getVarParams(Long dmModelId, Long datasetId, JSONArray varList) {
		// The dataset must belong to this financial data model (discmodel), so an id from another
		// model is refused rather than computed.
		if (!QueryServiceHelper.exists("fidm_dataset",
				new QFilter[] { new QFilter("id", "=", datasetId), new QFilter("discmodel", "=", dmModelId) })) {
			throw new KDBizException(ResManager.loadKDString("数据集不存在。", "AnalysisCalcHelper_0", "fi-bcm-formplugin"));
		}
		Map<String, Object> vars = new DataSetExtService().getDataSetVars(Collections.singleton(datasetId));
		if (varList != null) {
			for (Object o : varList) {
				// Every entry of the list must be a JSON object; anything else throws
				// ClassCastException.
				JSONObject variable = (JSONObject) o;
				Object value = variable.get("modifyvalue");
				// A null or empty modifyvalue keeps the default. When a number repeats in the
				// list, the later entry wins.
				if (value != null && !value.toString().isEmpty()) {
					vars.put(variable.getString("number"), value);
				}
			}
		}
		return vars;
	}
}
