/*
 * Holds the entity and field names for assigning investment elimination templates, along with two
 * member range options for the range field.
 */
package kd.fi.bcm.common.constant.invest.invtemplate;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.RangeEnum;

public final class InvDistributeConstant {
	private InvDistributeConstant() {
		throw new IllegalStateException(
				ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0", "fi-bcm-common", getClass().getName()));
	}
	
	public static final String INV_TEMPLATE_ASSIGN_DETAIL = "bcm_invelimtplassigndetail";
	
	public static final String INV_TEMPLATE_BASE = "bcm_invelimtemplatebase";
	
	public static final String INV_TEMPLATE_CATALOG = "bcm_invtemplatecatalog";
	
	public static final String INV_TEMPLATE_DISTRIBUTION = "bcm_invelim_distribution";
	
	public static final String ENTITY_TYPE = "bcm_invelimtplassign";
	
	public static final String ID = "id";
	
	public static final String MODEL = "model";
	
	public static final String ENTITY = "entity";
	
	public static final String MEM_RANGE_COMBO = "range";
	
	public static final String PROPERTY = "property";
	
	public static final String PROPERTY_VALUE = "propertyvalue";
	
	public static final String SCENARIO = "scenario";
	
	public static final String TEMPLATE = "template";
	
	/**
	 * Each option copies its int value and name from RangeEnum once, when this enum is
	 * initialized: ONLY_SELF from VALUE_10, ALL_SUB_NONBASE from VALUE_110. getName then returns
	 * that stored string and does not reload it.
	 */
	public enum MemRangeComboEnum {
		ONLY_SELF(RangeEnum.VALUE_10.getValue(),RangeEnum.VALUE_10.getName()),
		ALL_SUB_NONBASE(RangeEnum.VALUE_110.getValue(),RangeEnum.VALUE_110.getName());
		

		MemRangeComboEnum(int e, String s) {
			this.code = e;
			this.name = s;
		}
		private int code;
		private String name;

		public int getCode() {
			return code;
		}
		public String getName() {
			return this.name;
		}
	}
}
