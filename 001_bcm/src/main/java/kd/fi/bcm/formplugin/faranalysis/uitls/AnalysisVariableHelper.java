package kd.fi.bcm.formplugin.faranalysis.uitls;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The variables of financial data models.
 */
public class AnalysisVariableHelper {

	private AnalysisVariableHelper() {
	}

	/**
	 * The global variables of the model (fidm_disc_variable of no chapter): id, number, name,
	 * valuetype, defaultvalue and, for a dimension variable, dimid; by number.
	 */
	public static List<Map<String, String>> getGlobalVariableList(Long dmModelId) {
		List<Map<String, String>> list = new ArrayList<>();
		for (DynamicObject v : QueryServiceHelper.query("fidm_disc_variable", "id,number,name,valuetype,defaultvalue,dimid",
				new QFilter[] { new QFilter("model", "=", dmModelId), new QFilter("chapterid", "=", 0L) }, "number")) {
			Map<String, String> variable = new LinkedHashMap<>();
			variable.put("id", v.getString("id"));
			variable.put("number", v.getString("number"));
			variable.put("name", v.getString("name"));
			variable.put("valuetype", v.getString("valuetype"));
			variable.put("defaultvalue", v.getString("defaultvalue"));
			// dimid is put only for a dimension variable (non-zero dimid), so its presence is what
			// marks one downstream.
			if (v.getLong("dimid") != 0L) {
				variable.put("dimid", v.getString("dimid"));
			}
			list.add(variable);
		}
		return list;
	}
}
