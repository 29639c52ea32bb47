/*
 * Holds the entity and field names for the investment elimination template bill, plus one helper
 * that joins some of them into a comma-separated select list.
 */
package kd.fi.bcm.common.constant.invest.elimtpl;

import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;

public final class InvElimTemplateConstant {
	/**
	 * Throws on any call, so the class cannot be instantiated, even through reflection; the
	 * message is a localized resource with the class name filled in.
	 */
	private InvElimTemplateConstant() {
		throw new IllegalStateException(
				ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0", "fi-bcm-common", getClass().getName()));
	}
	
	public static final String ENTITY_TYPE = "bcm_invelimtemplate";
	
	public static final String ID = "id";
	
	public static final String MODIFIER = "modifier";
	
	public static final String MODIFY_TIME = "modifytime";
	
	public static final String CREATOR = "creator";
	
	public static final String CREATE_TIME = "createtime";
	
	public static final String MODEL = "model";
	
	public static final String SCENARIO = "scenario";
	
	public static final String BILLNO = "billno";
	
	public static final String NAME = "name";
	
	public static final String TEMPLATE_CATALOG = "templatecatalog";
	
	public static final String STATUS = "billstatus";
	
	public static final String REMARK = "remark";

	public static final String INVRELATYPE = "invrelatype";

	public static final String INVRELATYPENUM = "invrelatypenum";

	public static final String CATEGORIZED="categorized";
	public static final String INVRELATYPEBASE="invrelatypebase";
	public static final String JOURNALTYPE="journaltype";
	public static final String ISCVTALONE="iscvtalone";
	public static final String PROCESS="process";
	

	public static final String INVELIMTPLENTRY = "invelimtplentry";
	
	public static final String ADJUSTMENT = "adjustment";
	
	/**
	 * Joins ten fields in a fixed order, giving
	 * "id,creator,createtime,model,billno,templatecatalog,scenario,billstatus,name,invelimtplentry";
	 * modifier, modifytime, remark and the relation, journal and process fields are left out.
	 */
	public static String getAllSelectFields() {
		StringJoiner sj = new StringJoiner(",");
		sj.add(ID);
		sj.add(CREATOR);
		sj.add(CREATE_TIME);
		sj.add(MODEL);
		sj.add(BILLNO);
		sj.add(TEMPLATE_CATALOG);
		sj.add(SCENARIO);
		sj.add(STATUS);
		sj.add(NAME);
		sj.add(INVELIMTPLENTRY);
		return sj.toString();
	}
}
