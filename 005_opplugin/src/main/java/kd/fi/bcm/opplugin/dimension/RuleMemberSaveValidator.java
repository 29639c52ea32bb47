package kd.fi.bcm.opplugin.dimension;

/**
 * 规则成员保存校验: a rule member is checked as every dimension member is (number, name, a number new
 * in the dimension); RuleMemberSaveOp registers it in place of the base validator.
 */
public class RuleMemberSaveValidator extends DimensionMemberSaveValidator {
}
