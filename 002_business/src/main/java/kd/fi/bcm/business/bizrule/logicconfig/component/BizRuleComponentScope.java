package kd.fi.bcm.business.bizrule.logicconfig.component;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleScope;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * The scope of a calculation logic of a visually configured business rule: the members (with their
 * ranges) whose cells the logic's formulas are worked out for, on top of the run's context.
 * {@link #toString()} is the text kept in the logic entry (logic_scope, the rows as JSON);
 * {@link #generateJsScript()} the scope of the script, e.g.
 * {@code scope(Account["A100"].children(), UD1["U01"])}.
 */
public class BizRuleComponentScope implements BizRuleComponent {

	private final List<BizRuleScope> scopes;
	private final long modelId;

	public BizRuleComponentScope(List<BizRuleScope> scopes, long modelId) {
		// Copied, so later changes to the caller's list do not reach the scope; null becomes an
		// empty list, for which the script is "" and toString() gives "[]".
		this.scopes = scopes == null ? new ArrayList<>() : new ArrayList<>(scopes);
		this.modelId = modelId;
	}

	/**
	 * The scope of the rows; empty when there are none. A row may not name a dimension of the run's
	 * context (its member is the context's: the engine refuses a scope that names another), its
	 * member must be a member of its dimension in the model, and its range one the script can take
	 * (the member itself, its children, descendants, itself and descendants, or leaves).
	 */
	@Override
	public String generateJsScript() {
		if (scopes.isEmpty()) {
			return "";
		}
		// Looked up once for all rows; with no model number, every row is refused below as a
		// member not found.
		String modelNumber = MemberReader.findModelNumberById(modelId);
		List<String> parts = new ArrayList<>();
		for (BizRuleScope s : scopes) {
			if (BizRuleConstant.ExecuteDims.contains(s.getDimension())) {
				throw new KDBizException(String.format(ResManager.loadKDString("计算范围不能包含执行维度[%s]，其成员由执行时的上下文确定。",
						"BizRuleComponentScope_2", "fi-bcm-business"), s.getDimension()));
			}
			// A row without a dimension or member, or a model without a number, is not looked up
			// and counts as not found.
			IDNumberTreeNode node = modelNumber == null || s.getDimension() == null || s.getMember() == null
					? IDNumberTreeNode.NotFoundTreeNode
					: MemberReader.findMemberByNumber(modelNumber, s.getDimension(), s.getMember());
			if (node == null || node.getId() == -1L) {
				throw new KDBizException(String.format(ResManager.loadKDString("维度[%1$s]中不存在该成员编码[%2$s]",
						"BizRuleComponentScope_0", "fi-bcm-business"), s.getDimension(), s.getMember()));
			}
			// The number goes in as a JSON string literal, so quotes or backslashes in it stay
			// inside the script's string: A100 in Account gives Account["A100"].
			String part = s.getDimension() + "[" + JSON.toJSONString(s.getMember()) + "]";
			// Ranges 0 and RangeEnum.VALUE_10 add no function call, so the part names the member
			// alone.
			if (s.getRange() != 0 && s.getRange() != RangeEnum.VALUE_10.getValue()) {
				String function = BizRuleUtil.getFunctionNameByScope(s.getRange());
				// An empty name means the range has no function the script can take; the row is
				// refused with its member and range.
				if (function.isEmpty()) {
					throw new KDBizException(String.format(ResManager.loadKDString("成员[%1$s]的范围%2$s不能用于计算范围。",
							"BizRuleComponentScope_1", "fi-bcm-business"), s.getMember(), s.getRange()));
				}
				part = part + "." + function;
			}
			parts.add(part);
		}
		return "scope(" + String.join(", ", parts) + ")";
	}

	/** The scope as kept in the logic entry: a JSON array of the rows. */
	@Override
	public String toString() {
		return JSON.toJSONString(scopes);
	}
}
