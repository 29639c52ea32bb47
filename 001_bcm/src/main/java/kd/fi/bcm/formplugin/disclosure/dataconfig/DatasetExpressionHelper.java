package kd.fi.bcm.formplugin.disclosure.dataconfig;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.disclosure.util.DmPeriodAndFyUtil;

/**
 * The checks of datasets' member combinations ("dimension.member,..."), with the values of their
 * variables.
 */
public class DatasetExpressionHelper {

	/**
	 * A variable is written $name$, using letters, digits and underscores.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$([a-zA-Z0-9_]+)\\$");

	private DatasetExpressionHelper() {
	}

	/**
	 * Refuses the dataset's member combination when, its variables replaced by the values, a
	 * variable has no value, an item is no "dimension.member", a dimension is not one of the
	 * source model's (by short number), is named twice, or a member is not one of its members
	 * ($cur members, sets in braces and ranges are taken as they are).
	 */
	public static void checkExpression(Long dmModelId, Long datasetId, Map<String, Object> varParams) {
		DynamicObject single = DMDataReader.getSingleDS(datasetId);
		// A missing dataset or an empty expression leaves nothing to check.
		String expression = single == null ? null : single.getString("expression");
		if (expression == null || expression.trim().isEmpty()) {
			return;
		}
		Matcher m = VARIABLE.matcher(expression);
		StringBuffer replaced = new StringBuffer();
		while (m.find()) {
			Object value = varParams.get(m.group(1));
			// A variable that is missing from varParams, or whose text is empty, is refused.
			// varParams is only read when the expression holds a variable.
			if (value == null || value.toString().isEmpty()) {
				throw new KDBizException(String.format(ResManager.loadKDString("变量 %s 没有值。", "DatasetExpressionHelper_0",
						"fi-bcm-formplugin"), m.group(1)));
			}
			// quoteReplacement keeps "$" and "\" in a value literal. Without it, appendReplacement
			// would read a value such as "$cur" as a group reference.
			m.appendReplacement(replaced, Matcher.quoteReplacement(value.toString()));
		}
		m.appendTail(replaced);
		DynamicObject dmModel = QueryServiceHelper.queryOne("fidm_model", "model",
				new QFilter[] { new QFilter("id", "=", dmModelId) });
		// If the financial data model or its source model is not found, the map stays empty, so
		// the first item fails as an unknown dimension.
		String cube = dmModel == null ? null : MemberReader.findModelNumberById(dmModel.getLong("model"));
		Map<String, String> shortToNumber = cube == null ? new java.util.HashMap<>()
				: MemberReader.getDimensionShortNumber2NumberMap(cube);
		Set<String> dims = new HashSet<>();
		// Splitting happens after replacement, so a value that holds "," becomes several items.
		for (String item : replaced.toString().split(",")) {
			String[] dm = VDmFormula.splitDimAndMemb(item);
			if (dm.length < 2) {
				throw new KDBizException(String.format(ResManager.loadKDString("“维度组合”中的 %s 格式不正确，应为“维度.成员”。",
						"DatasetExpressionHelper_1", "fi-bcm-formplugin"), item));
			}
			// Items name dimensions by short number, which this map turns into the full number.
			String dim = shortToNumber.get(dm[0]);
			if (dim == null) {
				throw new KDBizException(String.format(ResManager.loadKDString("维度 %s 不存在。", "DatasetExpressionHelper_2",
						"fi-bcm-formplugin"), dm[0]));
			}
			// Dimensions are compared by full number, so two short numbers that map to one
			// dimension also count as a repeat.
			if (!dims.add(dim)) {
				throw new KDBizException(String.format(ResManager.loadKDString("“维度组合”中维度 %s 重复。",
						"DatasetExpressionHelper_3", "fi-bcm-formplugin"), dm[0]));
			}
			String member = dm[1];
			// Sets in braces, $cur in any case, and whatever validCur accepts skip the member
			// lookup.
			boolean taken = member.startsWith("{") || "$cur".equalsIgnoreCase(member) || DmPeriodAndFyUtil.validCur(member);
			if (!taken && MemberReader.findMemberByNumber(cube, dim, member) == IDNumberTreeNode.NotFoundTreeNode) {
				throw new KDBizException(String.format(ResManager.loadKDString("维度 %1$s 中不存在成员 %2$s。",
						"DatasetExpressionHelper_4", "fi-bcm-formplugin"), dm[0], member));
			}
		}
	}
}
