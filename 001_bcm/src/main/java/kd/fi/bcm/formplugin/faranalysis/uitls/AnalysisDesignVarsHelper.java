package kd.fi.bcm.formplugin.faranalysis.uitls;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The variables of analysis designs as their parameters (items of queryConfig.dimList).
 */
public class AnalysisDesignVarsHelper {

	private AnalysisDesignVarsHelper() {
	}

	/**
	 * The variables as query parameters (JSON objects): number, name, valuetype, vartype and
	 * defaultvalue; a dimension variable also its dimid and the member of its default
	 * (membernum, membername, member {id, number, name}), when that member exists in the
	 * dimension's member tree (of the financial data model's source: epm_dimension for a budget
	 * model).
	 */
	public static List<Map<String, Object>> buildCommonVarParams(List<Map<String, String>> variables, Long dmModelId) {
		List<Map<String, Object>> params = new ArrayList<>(variables.size());
		DynamicObject dmModel = QueryServiceHelper.queryOne("fidm_model", "modeltype",
				new QFilter[] { new QFilter("id", "=", dmModelId) });
		// A missing model, or any model type other than the budget type, falls back to the
		// bcm_dimension tree.
		String dimEntity = dmModel != null && DisModelTypeEnum.EB.getType().equals(dmModel.getString("modeltype"))
				? "epm_dimension" : "bcm_dimension";
		for (Map<String, String> v : variables) {
			// The ordered JSONObject keeps the keys in the order they are put, so every parameter
			// lists its fields the same way.
			JSONObject param = new JSONObject(true);
			param.put("number", v.get("number"));
			param.put("name", v.get("name"));
			// A null valuetype stays null; a value that is not an integer throws
			// NumberFormatException and fails the whole list.
			param.put("valuetype", v.get("valuetype") == null ? null : Integer.valueOf(v.get("valuetype")));
			param.put("vartype", v.get("valuetype"));
			param.put("defaultvalue", v.get("defaultvalue"));
			String dimId = v.get("dimid");
			// Only dimension variables carry a dimid, so only they get a dimid and member fields.
			if (dimId != null) {
				param.put("dimid", dimId);
				DynamicObject dim = QueryServiceHelper.queryOne(dimEntity, "membermodel",
						new QFilter[] { new QFilter("id", "=", LongUtil.toLong(dimId)) });
				long memberId = LongUtil.toLong(v.get("defaultvalue"));
				// The default value is read as a member id. With no dimension found or an id of 0,
				// no query runs and the member fields are left out.
				DynamicObject member = dim == null || memberId == 0L ? null
						: QueryServiceHelper.queryOne(dim.getString("membermodel"), "id,number,name",
								new QFilter[] { new QFilter("id", "=", memberId) });
				if (member != null) {
					JSONObject m = new JSONObject(true);
					m.put("id", member.getString("id"));
					m.put("number", member.getString("number"));
					m.put("name", member.getString("name"));
					param.put("membernum", member.getString("number"));
					param.put("membername", member.getString("name"));
					param.put("member", m);
				}
			}
			params.add(param);
		}
		return params;
	}
}
