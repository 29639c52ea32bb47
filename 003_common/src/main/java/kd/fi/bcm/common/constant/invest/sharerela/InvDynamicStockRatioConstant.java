package kd.fi.bcm.common.constant.invest.sharerela;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The dynamic share ratios (bcm_dynamicstockratio): per merge node, shareholder, investee and
 * change type the confirmed opening, change and closing ratios of a period.
 */
public final class InvDynamicStockRatioConstant {

	/**
	 * The entity the ratios are read from and saved to.
	 */
	public static final String ENTITY_TYPE = "bcm_dynamicstockratio";

	private InvDynamicStockRatioConstant() {
		// Throwing, rather than only being private, also stops instances made by reflection.
		throw new IllegalStateException(
				ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0", "fi-bcm-common", getClass().getName()));
	}

	/** The fields a dynamic ratio is read with, comma-joined. */
	public static String getSelectFields() {
		// The ".number" fields read each referenced record's number along with its id. Whatever
		// reads a row by these names needs every field listed here.
		return String.join(",", "id", "model", "scenario", "year", "period", "merge", "merge.number", "shareholder",
				"shareholder.number", "investeecompany", "investeecompany.number", "invchangetype",
				"invchangetype.number", "confirmopenscale", "confirmchangescale", "confirmsharescale", "level",
				"seqnum", "status");
	}

	/**
	 * The states of a dynamic ratio: saved and confirmed ones are live; a deleted one keeps its row
	 * as disabled.
	 */
	public enum StatusEnum {
		/**
		 * The codes "0" to "2" are the stored values and must stay unchanged.
		 */
		SAVE("0", new MultiLangEnumBridge("保存", "InvDynamicStockRatioConstant_0", "fi-bcm-common")),
		CONFIRM("1", new MultiLangEnumBridge("确认", "InvDynamicStockRatioConstant_1", "fi-bcm-common")),
		/**
		 * A disabled row stays in the table, so a reader of live ratios has to leave out code "2".
		 */
		DISABLE("2", new MultiLangEnumBridge("失效", "InvDynamicStockRatioConstant_2", "fi-bcm-common"));

		private final String code;
		private final MultiLangEnumBridge name;

		StatusEnum(String code, MultiLangEnumBridge name) {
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
