package kd.fi.bcm.business.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.adjust.convert.AdjustConvertPathNode;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.csl.CslCalculator;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The application's currency conversion service (registered as bcm.ConvertService): converts the
 * cells of an org's data of a scenario, year and period from a source currency into a target
 * currency at the closing rate of the org's rate plan (the exchange rates of the period), as the
 * JSON text of a ConvertParam asks: the fixed members (org, scenario, year, period, source
 * currency; by number and id) and the members of other dimensions to convert (none: all). The
 * converted cells (rounded to 2 decimals) replace the target currency's cells of the same scope; a
 * target cell whose source is gone is cleared. With "needMonitorDataStatus" the org's data must
 * not be archived or submitted.
 */
public class ConvertService {

	/** Converts as the parameter (its JSON text) says; the errors (none: empty). */
	public List<String> convert(String param) {
		List<String> errors = new ArrayList<>();
		try {
			// Only KDBizException becomes an entry in the list. Any other exception, such as one
			// from text that is not JSON, propagates to the caller.
			convert(JSONObject.parseObject(param));
		} catch (KDBizException e) {
			errors.add(e.getMessage());
		}
		return errors;
	}

	private void convert(JSONObject param) {
		JSONObject model = param.getJSONObject("model");
		long modelId = model.getLongValue("id");
		String modelNum = model.getString("number");
		String target = param.getJSONObject("cvtCurrency").getString("number");
		JSONObject fixed = param.getJSONObject("fixScope");
		Map<String, String[]> filters = new LinkedHashMap<>();
		// Each fixed dimension filters on its member's number, as a single value. fixScope must
		// hold the currency dimension, because the source currency is read from it.
		for (String dim : fixed.keySet()) {
			filters.put(dim, new String[] { fixed.getJSONObject(dim).getString("number") });
		}
		JSONObject scope = param.getJSONObject("scope");
		if (scope != null) {
			// A scope dimension that is also fixed replaces the fixed member's filter with its own
			// members.
			for (String dim : scope.keySet()) {
				JSONArray members = scope.getJSONArray(dim);
				filters.put(dim, members.toArray(new String[0]));
			}
		}
		long orgId = id(fixed, PresetConstant.ENTITY_DIM);
		long sceneId = id(fixed, PresetConstant.SCENE_DIM);
		long yearId = id(fixed, PresetConstant.FY_DIM);
		long periodId = id(fixed, PresetConstant.PERIOD_DIM);
		String source = fixed.getJSONObject(PresetConstant.CURRENCY_DIM).getString("number");
		if (param.getBooleanValue("needMonitorDataStatus")) {
			McStatus status = MergeStatusHelper.getMcStatus(modelId, sceneId, yearId, periodId, orgId);
			// An archived or submitted org stops the conversion before anything is read or
			// written.
			if (status.getArchive().isArchive() || status.getPcFlow().isSubmit()) {
				throw new KDBizException(String.format(ResManager.loadKDString("组织%s的数据已归档或已提交，不能折算。",
						"ConvertService_0", "fi-bcm-business"), fixed.getJSONObject(PresetConstant.ENTITY_DIM).getString("number")));
			}
		}
		AdjustConvertPathNode path = new AdjustConvertPathNode();
		path.setCvtOrg(orgId);
		path.setSrcCurrency(currencyId(modelNum, source));
		path.setTarCurrency(currencyId(modelNum, target));
		// The rate is resolved before any cell is read.
		BigDecimal rate = new AdjustConvertService(modelId, sceneId, yearId, periodId).resolveConvertPathRate(path);

		List<String> dims = CslCalculator.dimensions(modelId);
		int currency = dims.indexOf(PresetConstant.CURRENCY_DIM);
		Map<List<String>, BigDecimal> writes = new HashMap<>();
		// Target cells are read first and marked null (to clear). Source cells are put afterwards,
		// so only target cells that have no source stay null. Swapping the two reads would clear
		// every converted cell.
		filters.put(PresetConstant.CURRENCY_DIM, new String[] { target });
		CslCalculator.read(modelNum, dims, filters).keySet().forEach(key -> writes.put(key, null));
		// The same scope is read again, now with the source currency as the only currency.
		filters.put(PresetConstant.CURRENCY_DIM, new String[] { source });
		CslCalculator.read(modelNum, dims, filters).forEach((key, value) -> {
			// The key holds the cell's members in the order of dims. Only the currency member is
			// changed, to the target.
			List<String> to = new ArrayList<>(key);
			to.set(currency, target);
			// For example, 123.45 at a rate of 6.8912 is 850.71864, which rounds to 850.72.
			writes.put(to, value.multiply(rate).setScale(2, RoundingMode.HALF_UP));
		});
		CslCalculator.write(modelNum, dims, writes);
	}

	private static long id(JSONObject fixed, String dim) {
		JSONObject member = fixed.getJSONObject(dim);
		// A fixed dimension missing from fixScope is an error that names the dimension. A member
		// without "id" yields 0.
		if (member == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("折算范围缺少维度%s。", "ConvertService_1",
					"fi-bcm-business"), dim));
		}
		return member.getLongValue("id");
	}

	private static Long currencyId(String modelNum, String number) {
		IDNumberTreeNode node = MemberReader.findCurrencyMemberByNum(modelNum, number);
		// An id of 0 or below counts as no such currency in the model.
		if (node.getId() <= 0) {
			throw new KDBizException(String.format(ResManager.loadKDString("币别%s不存在。", "ConvertService_2",
					"fi-bcm-business"), number));
		}
		return node.getId();
	}
}
