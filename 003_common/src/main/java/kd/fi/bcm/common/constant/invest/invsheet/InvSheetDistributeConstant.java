package kd.fi.bcm.common.constant.invest.invsheet;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The distribution of investment work-paper templates (bcm_papertemplate) to orgs: each record
 * (bcm_templateassignrecord) names a template, an org or a custom property value, and the range of
 * the org the template reaches.
 */
public final class InvSheetDistributeConstant {

	/**
	 * The entity the distribution records are read from and saved to.
	 */
	public static final String ENTITY_TYPE = "bcm_templateassignrecord";

	private InvSheetDistributeConstant() {
		// Throwing, rather than only being private, also stops instances made by reflection. The
		// message names the class.
		throw new IllegalStateException(
				ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0", "fi-bcm-common", getClass().getName()));
	}

	/** The ranges a work-paper template is distributed with; the code is the value stored. */
	public enum MemRangeComboEnum {
		/** The org and every org below it that is no independent legal person. */
		INDEPENDENT_LEGAL_PERSON_ALL_SUB("300", new MultiLangEnumBridge("非独立法人及所有下级", "InvSheetDistributeConstant_0", "fi-bcm-common"));

		private final String code;
		private final MultiLangEnumBridge name;

		MemRangeComboEnum(String code, MultiLangEnumBridge name) {
			this.code = code;
			this.name = name;
		}

		public String getCode() {
			return code;
		}

		public String getName() {
			return name.loadKDString();
		}
	}
}
