package kd.fi.bcm.common.enums;

/**
 * What a single-member picker of a dimension lets the user choose.
 */
public enum SingleF7TypeEnum {

	/** Only leaf members. */
	LEAF,
	/** Any member, leaf or not (an org picked as a scope: its members below are meant). */
	NOLEAF,
	/** Any member of a dimension of a financial data (disclosure or analysis) model's source model. */
	DM;
}
