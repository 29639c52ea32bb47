/*
 * Gives account members extra script properties read from the member's tree node: type,
 * debit/credit direction and exchange rate as integers, and several flags as booleans. Any other
 * name goes to the parent ScriptMember.
 */
package kd.fi.bcm.computing.member;

import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;

/**
 * 脚本科目成员
 *
 */
public class ScriptMemberAccountNode extends ScriptMember {

	public ScriptMemberAccountNode(String number, ScriptDimension dimension, long id) {
		super(number,dimension,id);
	}
	
	@Override
	public Object __getUndefinedProperty(String propertyName){
		if(propertyName != null && !propertyName.isEmpty()){
			if("accountType".equalsIgnoreCase(propertyName))
				return Integer.valueOf(getIDNumberTreeNode().getProperty("accounttype").toString());
			if("dcDirect".equalsIgnoreCase(propertyName))
				return Integer.valueOf(getIDNumberTreeNode().getProperty("drcrdirect").toString());
			if("exchangeRate".equalsIgnoreCase(propertyName))
				return Integer.valueOf(getIDNumberTreeNode().getProperty("exchange").toString());
			if("isCon".equalsIgnoreCase(propertyName))
				return Boolean.valueOf(getIDNumberTreeNode().getProperty("isparticipmerge").toString());
			if("isElim".equalsIgnoreCase(propertyName))
				return Boolean.valueOf(getIDNumberTreeNode().getProperty("accountpart.isaccountoffset").toString());
			if("isPlCarry".equalsIgnoreCase(propertyName))
				return Boolean.valueOf(getIDNumberTreeNode().getProperty("islosscarry").toString());
			if("isCalc".equalsIgnoreCase(propertyName))
				return Boolean.valueOf(getIDNumberTreeNode().getProperty("iscaltype").toString());
		}
		return super.__getUndefinedProperty(propertyName);
	}
	

}
