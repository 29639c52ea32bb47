package kd.fi.bcm.opplugin.dimension;

/**
 * 情景成员保存校验: a scenario member is checked as every dimension member is (number, name, a number
 * new in the dimension); SceneMemberSaveOp registers it in place of the base validator.
 */
public class SceneMemberSaveValidator extends DimensionMemberSaveValidator {
}
