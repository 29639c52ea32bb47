package kd.fi.bcm.business.bizrule.logicconfig.component;

/**
 * A part of a visually configured business rule's logic entry (its conditions, its scope, the
 * whole logic) that turns into a piece of the rule's script.
 */
public interface BizRuleComponent {

	/** The script of this part; empty when the part says nothing (no conditions, say). */
	String generateJsScript();
}
