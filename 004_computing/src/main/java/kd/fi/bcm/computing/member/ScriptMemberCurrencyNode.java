/*
 * Marks a script member as a currency member, adding only a constructor to ScriptMember.
 */
package kd.fi.bcm.computing.member;

import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;

/**
 * 脚本币种成员
 * 
 */
public class ScriptMemberCurrencyNode extends ScriptMember {

	public ScriptMemberCurrencyNode(String name, ScriptDimension dimension, long id) {
		super(name,dimension,id);
	}
	
}
