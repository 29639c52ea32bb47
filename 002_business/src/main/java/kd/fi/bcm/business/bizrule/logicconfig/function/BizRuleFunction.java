package kd.fi.bcm.business.bizrule.logicconfig.function;

/**
 * The formula of a logic entry of a visually configured business rule: its text as the user wrote
 * it ({@link #toString()}) and the script it turns into.
 */
public interface BizRuleFunction {

	/** The script of the formula; throws a business exception naming the fault of a bad formula. */
	String generateFunctionScript();
}
