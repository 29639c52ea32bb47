package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The system dimensions of a model, by the number the model's dimension rows carry.
 */
public enum DimTypesEnum {

	ENTITY("Entity", "组织"),
	ACCOUNT("Account", "科目"),
	PERIOD("Period", "期间"),
	YEAR("Year", "财年"),
	SCENARIO("Scenario", "情景"),
	CURRENCY("Currency", "币种"),
	PROCESS("Process", "过程"),
	AUDITTRIAL("AuditTrail", "审计线索"),
	CHANGETYPE("ChangeType", "变动类型"),
	INTERCOMPANY("InternalCompany", "往来组织"),
	MYCOMPANY("MyCompany", "我方组织"),
	DATASORT("DataSort", "数据分类"),
	MULTIGAAP("MultiGAAP", "多准则");

	private final String number;
	private final String name;

	DimTypesEnum(String number, String name) {
		this.number = number;
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return ResManager.loadKDString(name, "DimTypesEnum_" + ordinal(), "fi-bcm-common");
	}
}
