/*
 * Names the entity and fields of the investment working-paper template, builds three fixed select
 * lists from them, and defines the coded values stored in some of its fields. The dotted constants
 * are paths through the invrelationtype, extdimid, process and effective fields, and they sit in
 * the select lists next to flat field names. Each nested enum pairs a stored string code with a
 * MultiLangEnumBridge. The float-field enum can also be looked up by its code.
 */
package kd.fi.bcm.common.constant.invest.invsheet;

import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public final class InvSheetTemplateConstant {
	/**
	 * Always throws, so the constants class is never instantiated; the message is a localized
	 * resource with the class name inserted.
	 */
	private InvSheetTemplateConstant() {
		throw new IllegalStateException(
				ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0", "fi-bcm-common", getClass().getName()));
	}
	
	public static final String ENTITY_TYPE = "bcm_papertemplate";
	
	public static final String ID = "id";
	
	public static final String MODIFIER = "modifier";
	
	public static final String MODIFY_TIME = "modifytime";
	
	public static final String CREATOR = "creator";
	
	public static final String CREATE_TIME = "createtime";
	
	public static final String MODEL = "model";
	
	public static final String VERSION_NUMBER = "versionnumber";
	
	public static final String SEQUENCE = "seq";
	
	public static final String EFFECTIVE_DATE = "effectivedate";
	
	public static final String EXPIRING_DATE = "expiringdate";
	
	public static final String NUMBER = "number";
	
	public static final String TEMPLATE_CATALOG = "templatecatalog";
	
	public static final String PERM_CLASS = "permclass";
	
	public static final String SCENARIO = "scenario";
	
	public static final String STATUS = "status";
	
	public static final String NAME = "name";
	
	public static final String SPREAD_TYPE = "spreadtype";
	
	public static final String INV_RELATION_TYPE = "invrelationtype";
	
	public static final String TYPE_BASE_DATA = "fbasedataid";
	
	/**
	 * These are paths under the invrelationtype field: fbasedataid is the same name as
	 * TYPE_BASE_DATA, and its number, name and categorized values sit one level further down.
	 */
	public static final String TEMPLATE_RLT_PK="invrelationtype.pkid";
	
	public static final String INV_RELATION_BASE_DATA="invrelationtype.fbasedataid";
	
	public static final String RELATION_BASE_DATA_NUMBER = "invrelationtype.fbasedataid.number";
	
	public static final String RELATION_BASE_DATA_NAME="invrelationtype.fbasedataid.name";
	
	public static final String RELATION_BASE_DATA_CATEGORIZED="invrelationtype.fbasedataid.categorized";

	public static final String DATA = "data";
	
	public static final String SPREAD_JSON = "spreadjson";
	
	public static final String COUNT = "count";
	
	public static final String GROUP = "group";
	
	public static final String VERSION_DESCRIPTION = "versiondescription";
	
	public static final String EXT_DIM_ID = "extdimid";
	
	public static final String EXT_DIM_NUMBER = "extdimid.number";
	
	/**
	 * Holds the same path as EXT_DIM_NUMBER, so the two constants select the same value.
	 */
	public static final String DATA_MODEL_NUMBER = "extdimid.number";
	
	public static final String CB_PROCESS = "cb_process";
	
	public static final String CB_PROCESS_VALUE = "cb_process_value";
	
	public static final String PROCESS = "process";
	
	public static final String PROCESS_NUM = "process.number";
	
	public static final String PROCESS_NUMBER = "processNumber";
	
	public static final String EFFECTIVE_SCOPE = "effectivescope";

	public static final String FLOAT_FIELD_ORDER = "floatfieldorder";

	public static final String EFFECTIVE = "effective";

	/**
	 * The effective.* paths name sub-fields of the effective field; allSelectFields selects all
	 * six of them along with EFFECTIVE itself.
	 */
	public static final String EFFECTIVE_ID = "effective.id";

	public static final String EFFECTIVE_SEQ = "effective.seq";

	public static final String EFFECTIVE_EFFECTIVEYEAR = "effective.effectiveyear";

	public static final String EFFECTIVE_APPLYTYPE = "effective.applytype";

	public static final String EFFECTIVE_YEARSCOPE = "effective.yearscope";

	public static final String EFFECTIVE_EFFECTIVEPERIOD = "effective.effectiveperiod";

	public static final String EFFECTIVE_DATA = "effectivedata";

	public static final String EFFECTIVE_TEXT = "effectivetext";


	/**
	 * Joins 30 names into one comma-separated string, starting "id,creator,createtime" and ending
	 * "effective.effectiveperiod,floatfieldorder". The add calls fix the order, and modifier,
	 * modifytime, count and the dotted invrelationtype paths are left out.
	 */
	public static String allSelectFields() {
		StringJoiner sj = new StringJoiner(",");
		sj.add(ID);
		sj.add(CREATOR);
		sj.add(CREATE_TIME);
		sj.add(MODEL);
		sj.add(VERSION_NUMBER);
		sj.add(SEQUENCE);
		sj.add(EFFECTIVE_DATE);
		sj.add(EXPIRING_DATE);
		sj.add(NUMBER);
		sj.add(TEMPLATE_CATALOG);
		sj.add(PERM_CLASS);
		sj.add(SCENARIO);
		sj.add(STATUS);
		sj.add(NAME);
		sj.add(SPREAD_TYPE);
		sj.add(INV_RELATION_TYPE);
		sj.add(DATA);
		sj.add(SPREAD_JSON);
		sj.add(GROUP);
		sj.add(VERSION_DESCRIPTION);
		sj.add(EXT_DIM_ID);
		sj.add(PROCESS);
		sj.add(EFFECTIVE);
		sj.add(EFFECTIVE_ID);
		sj.add(EFFECTIVE_SEQ);
		sj.add(EFFECTIVE_EFFECTIVEYEAR);
		sj.add(EFFECTIVE_APPLYTYPE);
		sj.add(EFFECTIVE_YEARSCOPE);
		sj.add(EFFECTIVE_EFFECTIVEPERIOD);
		sj.add(FLOAT_FIELD_ORDER);
		return sj.toString();
	}

	/**
	 * Returns a new eight-element array on each call, so one caller's changes never reach another;
	 * it mixes flat fields with the dotted extdimid.number and invrelationtype paths.
	 */
	public static String[] getSelectFields() {
		return new String[] { ID, NUMBER, SPREAD_TYPE, EXT_DIM_ID, INV_RELATION_TYPE, EXT_DIM_NUMBER,
				INV_RELATION_BASE_DATA, RELATION_BASE_DATA_NUMBER };
	}

	/**
	 * Joins twelve names, from "id,name,number" to "process,process.number,status". It includes
	 * the template content fields spreadjson and data, but none of the audit or effective fields.
	 */
	public static String getExcRuleFields() {
		StringJoiner sj = new StringJoiner(",");
		sj.add(ID);
		sj.add(NAME);
		sj.add(NUMBER);
		sj.add(SPREAD_JSON);
		sj.add(DATA);
		sj.add(SPREAD_TYPE);
		sj.add(VERSION_NUMBER);
		sj.add(TEMPLATE_CATALOG);
		sj.add(EXT_DIM_ID);
		sj.add(PROCESS);
		sj.add(PROCESS_NUM);
		sj.add(STATUS);
		return sj.toString();
	}
	/**
	 * @Description 底稿类型
	 */
	public enum SpreadTypeEnum {
		/**
		 * The codes are the strings "1" and "2"; getCode returns them as stored, and getDesc loads
		 * the localized text on each call.
		 */
		FLOAT_COL("1",new MultiLangEnumBridge("权益抵销底稿（浮动列）","InvSheetTemplateConstant_0","fi-bcm-common")),
		FLOAT_ROW("2",new MultiLangEnumBridge("权益抵销底稿（浮动行）","InvSheetTemplateConstant_1","fi-bcm-common"));
		
		private String code;
		private MultiLangEnumBridge desc;
		SpreadTypeEnum(String code, MultiLangEnumBridge desc) {
			this.code = code;
			this.desc=desc;
		}
		public String getCode() {
			return code;
		}
		public String getDesc() {
			return desc.loadKDString();
		}
	}
	/**
	 * @Description 单据状态
	 */
	public enum BillStatusEnum {
		
		/**
		 * Codes are strings and do not follow declaration order: PRE_SAVE is "2", DISABLE "0" and
		 * ENABLE "1", so ordinal() does not match the code.
		 */
		PRE_SAVE("2", new MultiLangEnumBridge("提前保存","InvSheetTemplateConstant_2","fi-bcm-common")),

		DISABLE("0", new MultiLangEnumBridge("禁用","InvSheetTemplateConstant_3","fi-bcm-common")),

		ENABLE("1", new MultiLangEnumBridge("启用","InvSheetTemplateConstant_4","fi-bcm-common"));

		private String code;

		private MultiLangEnumBridge name;

		BillStatusEnum(String code, MultiLangEnumBridge name) {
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
	
	/**
	 * @Description 执行规则类型
	 */
	public enum EexcRuleTypeEnum {
		/**
		 * The stored codes are the lowercase words "execwhenopen" and "manual", not digits.
		 */
		EXECWHENOPEN("execwhenopen",new MultiLangEnumBridge("打开时执行规则","InvSheetTemplateConstant_5","fi-bcm-common")),
		MANUAL("manual",new MultiLangEnumBridge("手工执行规则","InvSheetTemplateConstant_6","fi-bcm-common"));
		
		private String code;
		private MultiLangEnumBridge desc;
		EexcRuleTypeEnum(String code, MultiLangEnumBridge desc) {
			this.code = code;
			this.desc=desc;
		}
		public String getCode() {
			return code;
		}
		public String getDesc() {
			return desc.loadKDString();
		}
	}

	public enum FloatFeildEnum {
		/**
		 * Codes are the single letters A, B and C, and getFloatFeildEnum maps them back to
		 * constants.
		 */
		INVRELATIONTYPE("A",new MultiLangEnumBridge("股比类型","InvSheetTemplateConstant_5","fi-bcm-common")),
		HOLDER("B",new MultiLangEnumBridge("投资单位","InvSheetTemplateConstant_6","fi-bcm-common")),
		INVESTCOMPANY("C",new MultiLangEnumBridge("被投资单位","InvSheetTemplateConstant_6","fi-bcm-common"));

		private String code;
		private MultiLangEnumBridge desc;

		FloatFeildEnum(String code, MultiLangEnumBridge desc) {
			this.code = code;
			this.desc = desc;
		}
		public String getCode() {
			return code;
		}
		public String getDesc() {
			return desc.loadKDString();
		}

		/**
		 * Scans the constants in declaration order and returns the first whose code equals the
		 * argument, so "B" gives HOLDER. An unknown code such as "D", or null, matches nothing,
		 * and the method throws KDBizException rather than returning null.
		 */
		public static FloatFeildEnum getFloatFeildEnum(String code) {
			for (FloatFeildEnum obc : FloatFeildEnum.values()) {
				if (obc.getCode().equals(code)) {
					return obc;
				}
			}
			throw new KDBizException(String.format("not fount FloatFeildEnum value %s", code));
		}
	}

}
